// Stand-in for Minecraft's Holder: a reference to a registered value, with its key and bound tags.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean is(TagKey<T> tag) {
        return false;
    }

    default boolean is(ResourceKey<T> key) {
        return false;
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        /** Puts this entry in a tag (the host's stand-in for loading tag data). */
        public void addTag(TagKey<T> tag) {
            tags.add(tag);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            return this.key.equals(key);
        }
    }
}

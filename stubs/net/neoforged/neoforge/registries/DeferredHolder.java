// Stand-in for NeoForge's DeferredHolder: a named registry entry resolved from its registry once registered.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceKey<R> key;
    private Holder.Reference<R> holder;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.key = ResourceKey.create(registryKey, id);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    /** The registered value; throws while nothing is registered under this id. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) reference().value();
    }

    @Override
    public R value() {
        return get();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public boolean isBound() {
        if (holder == null) {
            Registry<R> registry = registry();
            if (registry == null || !registry.containsKey(key.location())) {
                return false;
            }
            reference();
        }
        return true;
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return isBound() && holder.is(tag);
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return key.equals(other);
    }

    private Holder.Reference<R> reference() {
        if (holder == null) {
            Registry<R> registry = registry();
            if (registry == null) {
                throw new IllegalStateException("Registry not present for " + key);
            }
            holder = registry.getHolderOrThrow(key);
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    private Registry<R> registry() {
        return (Registry<R>) BuiltInRegistries.REGISTRY.get(registryKey.location());
    }

    @Override
    public boolean equals(Object o) {
        // Here only another DeferredHolder with the same key counts as equal; NeoForge's also
        // equals any reference Holder of that key.
        return this == o || o instanceof DeferredHolder<?, ?> other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}

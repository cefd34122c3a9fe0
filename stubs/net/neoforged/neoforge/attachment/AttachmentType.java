// Stand-in for NeoForge's AttachmentType: a registered kind of data attachment with its default-value factory.
package net.neoforged.neoforge.attachment;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

public class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> factory;
    /** Values per holder; weak keys, so a dropped holder takes its data with it. */
    private final Map<IAttachmentHolder, T> values = Collections.synchronizedMap(new WeakHashMap<>());

    private AttachmentType(Function<IAttachmentHolder, T> factory) {
        this.factory = factory;
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> factory) {
        return new Builder<>(factory);
    }

    T getOrCreate(IAttachmentHolder holder) {
        synchronized (values) {
            T value = values.get(holder);
            if (value == null) {
                value = factory.apply(holder);
                values.put(holder, value);
            }
            return value;
        }
    }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> factory;

        private Builder(Function<IAttachmentHolder, T> factory) {
            this.factory = factory;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(factory);
        }
    }
}

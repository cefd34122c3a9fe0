// Stand-in for Minecraft's SynchedEntityData: an entity's defined data slots with values and dirty flags.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Object holder;
    private final Map<Integer, DataItem<?>> items;
    private boolean dirty;

    private SynchedEntityData(Object holder, Map<Integer, DataItem<?>> items) {
        this.holder = holder;
        this.items = items;
    }

    /** Ids come from one global counter, so they never clash within an entity's class hierarchy. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<?> item = items.get(key.id());
        if (item == null) {
            throw new IllegalArgumentException("Data value id " + key.id() + " is not defined for " + holder);
        }
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    /** Stores the value; when it differs (or force is set) marks it dirty and tells the holder. */
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            if (holder instanceof SyncedDataHolder syncedHolder) {
                syncedHolder.onSyncedDataUpdated(key);
            }
        }
    }

    /** Takes every value of the other entity's data that this one defines too, as a client does from the server's. */
    @SuppressWarnings("unchecked")
    public void assignValues(SynchedEntityData from) {
        for (DataItem<?> item : from.items.values()) {
            if (items.containsKey(item.accessor.id())) {
                set((EntityDataAccessor<Object>) item.accessor, item.value);
            }
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The slots changed since the last call (null if none), clearing their dirty flags. */
    public List<EntityDataAccessor<?>> packDirty() {
        if (!dirty) {
            return null;
        }
        List<EntityDataAccessor<?>> changed = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (item.dirty) {
                item.dirty = false;
                changed.add(item.accessor);
            }
        }
        dirty = false;
        return changed;
    }

    private static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;
        private boolean dirty;

        private DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public static class Builder {
        private final Object holder;
        private final Map<Integer, DataItem<?>> items = new LinkedHashMap<>();

        /** The holder is normally the entity; if it is a SyncedDataHolder it hears about changes. */
        public Builder(Object holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            }
            items.put(key.id(), new DataItem<>(key, value));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(holder, items);
        }
    }
}

// Stand-in for Minecraft's LevelEntityGetterAdapter: the live entity store of a level (by id, by UUID, by section).
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class LevelEntityGetterAdapter<T extends Entity> implements LevelEntityGetter<T> {
    private final Map<Integer, T> byId = new LinkedHashMap<>();
    private final Map<UUID, T> byUuid = new HashMap<>();
    private final EntitySectionStorage<T> sectionStorage;

    public LevelEntityGetterAdapter(EntitySectionStorage<T> sectionStorage) {
        this.sectionStorage = sectionStorage;
    }

    /** Stores the entity; false when its id or UUID is already taken. */
    public boolean add(T entity) {
        if (byId.containsKey(entity.getId()) || byUuid.containsKey(entity.getUUID())) {
            return false;
        }
        byId.put(entity.getId(), entity);
        byUuid.put(entity.getUUID(), entity);
        return true;
    }

    public void remove(T entity) {
        byId.remove(entity.getId(), entity);
        byUuid.remove(entity.getUUID(), entity);
    }

    /** Every stored entity, removed ones included, in insertion order. */
    public List<T> stored() {
        return new ArrayList<>(byId.values());
    }

    public void refreshSections() {
        sectionStorage.rebuild(getAll());
    }

    @Override
    public T get(int id) {
        T entity = byId.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    @Override
    public T get(UUID uuid) {
        T entity = byUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    @Override
    public Iterable<T> getAll() {
        List<T> live = new ArrayList<>();
        for (T entity : byId.values()) {
            if (!entity.isRemoved()) {
                live.add(entity);
            }
        }
        return live;
    }

    @Override
    public void get(AABB box, Consumer<T> output) {
        // Scans every live entity here, while Minecraft searches only the sections near the box
        // and skips sections that are not accessible.
        for (T entity : getAll()) {
            if (entity.getBoundingBox().intersects(box)) {
                output.accept(entity);
            }
        }
    }

    @Override
    public <U extends T> void get(EntityTypeTest<T, U> test, AABB box, AbortableIterationConsumer<U> output) {
        for (T entity : getAll()) {
            U cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && output.accept(cast).shouldAbort()) {
                return;
            }
        }
    }
}

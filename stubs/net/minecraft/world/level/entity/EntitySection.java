// Stand-in for Minecraft's EntitySection: the entities inside one 16x16x16 section.
package net.minecraft.world.level.entity;

import net.minecraft.util.ClassInstanceMultiMap;

public class EntitySection<T> {
    private final ClassInstanceMultiMap<T> storage;
    /**
     * Always TICKING here, since nothing updates it, unlike Minecraft's section status.
     */
    private Visibility chunkStatus = Visibility.TICKING;

    public EntitySection(Class<T> entityClass) {
        this.storage = new ClassInstanceMultiMap<>(entityClass);
    }

    public void add(T entity) {
        storage.add(entity);
    }

    public Visibility getStatus() {
        return chunkStatus;
    }
}

// Stand-in for Minecraft's PersistentEntitySectionManager: owns a level's entity section storage.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

public class PersistentEntitySectionManager<T extends Entity> {
    final EntitySectionStorage<T> sectionStorage;

    public PersistentEntitySectionManager(EntitySectionStorage<T> sectionStorage) {
        this.sectionStorage = sectionStorage;
    }
}

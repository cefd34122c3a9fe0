/*
 * Mixin accessor that reads the private section storage field of a persistent entity section
 * manager, letting other code reach its stored entity sections.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the section storage of a persistent entity section manager.
 */
@Mixin(PersistentEntitySectionManager.class)
public interface DnvPersistentEntitySectionsAccess {
    /**
     * Mixin generates this getter; the string must match the target field's name.
     */
    @Accessor("sectionStorage")
    EntitySectionStorage<Entity> dnv$getSectionStorage();
}

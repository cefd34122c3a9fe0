/*
 * Mixin accessor that exposes the private sectionStorage field of LevelEntityGetterAdapter, giving
 * direct access to its entity section storage.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.LevelEntityGetterAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelEntityGetterAdapter.class)
public interface DnvEntityGetterSectionsAccess {
    @Accessor("sectionStorage")
    EntitySectionStorage<Entity> dnv$getSectionStorage();
}

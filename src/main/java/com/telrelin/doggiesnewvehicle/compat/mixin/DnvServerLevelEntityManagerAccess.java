/*
 * Mixin accessor that reads a server level's private entity manager; its manager type is the one
 * the section storage accessor targets, which links a level to its entity sections.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the entity manager of a server level.
 */
@Mixin(ServerLevel.class)
public interface DnvServerLevelEntityManagerAccess {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> dnv$getEntityManager();
}

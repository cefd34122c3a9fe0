package com.telrelin.doggiesnewvehicle.compat.mixin;

import it.unimi.dsi.fastutil.longs.LongSortedSet;

import net.minecraft.world.level.entity.EntitySectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the sorted set of section keys held by an entity section storage.
 */
@Mixin(EntitySectionStorage.class)
public interface DnvEntitySectionKeysAccess {
    /**
     * Mixin generates the getter for the named field; renaming the field in the storage class
     * breaks this accessor at load time.
     */
    @Accessor("sectionIds")
    LongSortedSet dnv$getSectionIds();
}

package com.telrelin.doggiesnewvehicle.api.combat;

import net.minecraft.world.entity.Entity;

/** Lets DNV reject a candidate while Superb Warfare searches for a lock. */
public interface DnvNativeLockTargetFilter {
    /** Whether the filter currently needs to be consulted. */
    boolean nativeLockFilterActive();

    /**
     * Return false to reject the candidate for locking.
     */
    boolean admitsNativeLockTarget(Entity source, Entity candidate);
}

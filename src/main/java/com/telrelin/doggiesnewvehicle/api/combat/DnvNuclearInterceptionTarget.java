package com.telrelin.doggiesnewvehicle.api.combat;

import net.minecraft.world.entity.Entity;

/** Armed-state and owner of a nuclear interception target. */
public interface DnvNuclearInterceptionTarget {
    boolean armed();
    /**
     * The entity that owns this interception target.
     */
    Entity interceptionOwner();
}

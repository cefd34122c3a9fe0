package com.telrelin.doggiesnewvehicle.api.combat;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** Collision volume made up of several boxes. */
public interface DnvCompoundCollider {
    /**
     * The boxes that together make up this collision volume.
     */
    List<AABB> dnv$collisionBoxes();
}

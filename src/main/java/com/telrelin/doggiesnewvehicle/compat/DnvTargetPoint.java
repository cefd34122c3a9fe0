/*
 * Gives a target's box center, moved back toward its previous tick position by the unfinished part
 * of the tick.
 */
package com.telrelin.doggiesnewvehicle.compat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class DnvTargetPoint {
    private DnvTargetPoint() {
    }

    public static Vec3 center(Entity target, float partialTick) {
        // For example, a clamped tick of 0.25 with xo 10 and x 12 gives remaining 0.75, which
        // moves a center at x 12 back to 10.5.
        double remaining = 1.0F - Math.max(0.0F, Math.min(1.0F, partialTick));
        return target.getBoundingBox().getCenter().add(
                (target.xo - target.getX()) * remaining,
                (target.yo - target.getY()) * remaining,
                (target.zo - target.getZ()) * remaining
        );
    }
}

/*
 * Holds one actor's pending aim: target block, radius, arc choice, launch direction and expiry
 * tick. Callers check whether a later request matches it, whether it has expired, and whether a
 * fired direction agrees with it.
 */
package com.telrelin.doggiesnewvehicle.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

record DnvM1IndicatorAim(
        UUID actor,
        BlockPos target,
        int radius,
        boolean depressed,
        Vec3 launch,
        long expiresAt) {

    boolean matches(UUID requester, BlockPos position, int spread, boolean lowArc) {
        return this.actor.equals(requester)
                && this.target.equals(position)
                && this.radius == spread
                && this.depressed == lowArc;
    }

    /**
     * The check is strict, so with expiresAt 200 the aim is still valid at tick 200 and expired
     * from tick 201.
     */
    boolean expired(long now) {
        return now > this.expiresAt;
    }

    /** Accepts only a non-zero direction that lies within a small angle of the launch direction. */
    boolean aligned(Vec3 actual) {
        return actual != null
                && actual.lengthSqr() > 1.0E-8D
                && actual.normalize().dot(this.launch) > 0.9993D;
    }
}

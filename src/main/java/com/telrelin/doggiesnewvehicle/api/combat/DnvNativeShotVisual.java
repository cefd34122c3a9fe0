/*
 * Gives gun items a hook to prepare a projectile's visuals before launch, plus a bounds check for
 * visual segments. The nested trail types pair a starter, given a world start point, with a sink
 * that sends lifetime and offsets per projectile id.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import com.atsuishio.superbwarfare.data.gun.ShootParameters;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface DnvNativeShotVisual {
    void prepareShotVisual(Entity projectile, Vec3 shooterEye);

    /** Lets the shot's gun item prepare visual state on the projectile, if it supports it. */
    static void prepare(Entity projectile, ShootParameters parameters) {
        if (parameters.data.item instanceof DnvNativeShotVisual visual) {
            visual.prepareShotVisual(projectile, parameters.shootPosition);
        }
    }

    /**
     * Accepts a segment only when both ends are valid and it is at most 512 blocks long. 262144.0
     * is 512 squared, compared against the squared distance so no square root is needed.
     */
    static boolean validSegment(Vec3 from, Vec3 to) {
        return finite(from) && finite(to)
                && from.distanceToSqr(to) <= 262144.0;
    }

    /**
     * A null vector counts as invalid, and each axis must be finite and within ±30,000,000.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z) && Math.abs(value.x) <= 30_000_000
                && Math.abs(value.y) <= 30_000_000 && Math.abs(value.z) <= 30_000_000;
    }

    @FunctionalInterface
    interface TrailSink {
        void send(ServerLevel level, UUID projectileId, int lifetime,
                  Vec3 startOffset, Vec3 endOffset);
    }

    interface Trail {
        void dnv$startDsx1Trail(Vec3 worldStart, TrailSink sink);
    }
}

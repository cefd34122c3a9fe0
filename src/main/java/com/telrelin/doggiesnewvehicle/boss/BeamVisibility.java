/*
 * Measures how far a camera is from a beam segment, decides whether the beam is within
 * VIEW_DISTANCE of it, and builds a box around the segment padded by one unit on each side.
 */
package com.telrelin.doggiesnewvehicle.boss;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BeamVisibility {
    public static final double VIEW_DISTANCE = 256.0;

    private BeamVisibility() {
    }

    /**
     * Projects the camera onto the segment, clamps the fraction to 0..1 and measures to that
     * point; e.g. start (0,0,0), end (10,0,0) and camera (15,3,0) clamp to 1, giving 25 + 9 = 34.
     */
    public static double distanceSquared(Vec3 camera, Vec3 start, Vec3 end) {
        Vec3 axis = end.subtract(start);
        double lengthSq = axis.lengthSqr();
        // Non-finite endpoints make the beam count as never nearby.
        if (!Double.isFinite(lengthSq)) {
            return Double.POSITIVE_INFINITY;
        }
        double along = lengthSq < 1.0e-12D ? 0.0
                : Math.max(0.0, Math.min(1.0, camera.subtract(start).dot(axis) / lengthSq));
        return camera.distanceToSqr(start.add(axis.scale(along)));
    }

    public static boolean nearby(Vec3 camera, Vec3 start, Vec3 end) {
        return distanceSquared(camera, start, end) < VIEW_DISTANCE * VIEW_DISTANCE;
    }

    public static AABB bounds(Vec3 start, Vec3 end) {
        return new AABB(start, end).inflate(1.0D);
    }
}

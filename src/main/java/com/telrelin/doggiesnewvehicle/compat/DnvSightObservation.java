package com.telrelin.doggiesnewvehicle.compat;

import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cached line-of-sight result for a target.
 * <p>Reuse is valid from {@link #checkedTick} up to, but not including,
 * {@link #nextCheckTick}, as long as the target identity and pose key match,
 * the origin and both bounding-box corners moved within the tolerance, and
 * the eye height changed by at most 0.25.</p>
 */
public record DnvSightObservation(UUID targetId, Vec3 origin, AABB targetBounds, double eyeY,
        long poseKey, int checkedTick, int nextCheckTick, boolean clear) {

    private static final double MAX_MOVEMENT_SQR = 0.25D * 0.25D;

    /**
     * All conditions must hold; any change of pose key or target forces a fresh check even if
     * nothing moved.
     */
    public boolean reusable(UUID currentId, Vec3 currentOrigin, AABB currentBounds, double currentEyeY,
            long currentPoseKey, int tick) {
        return targetId.equals(currentId)
                && tick >= checkedTick
                && tick < nextCheckTick
                && origin.distanceToSqr(currentOrigin) <= MAX_MOVEMENT_SQR
                && endpointMovedSqr(targetBounds.minX, targetBounds.minY, targetBounds.minZ,
                        currentBounds.minX, currentBounds.minY, currentBounds.minZ) <= MAX_MOVEMENT_SQR
                && endpointMovedSqr(targetBounds.maxX, targetBounds.maxY, targetBounds.maxZ,
                        currentBounds.maxX, currentBounds.maxY, currentBounds.maxZ) <= MAX_MOVEMENT_SQR
                && Math.abs(currentEyeY - eyeY) <= 0.25D
                && poseKey == currentPoseKey;
    }

    private static double endpointMovedSqr(double ax, double ay, double az,
            double bx, double by, double bz) {
        double x = ax - bx;
        double y = ay - by;
        double z = az - bz;
        return x * x + y * y + z * z;
    }
}

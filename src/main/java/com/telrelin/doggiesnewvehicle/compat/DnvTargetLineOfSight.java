/*
 * Finds a point on a target entity that a straight ray from a given position can reach without
 * hitting block collision shapes. orderedAimPoints builds up to three candidate points on the
 * vertical line through the target box's center: the center, then a point near eye height, then a
 * lower point. clearAimPoint clips a ray to each candidate in that order and returns the first one
 * that nothing blocks.
 */
package com.telrelin.doggiesnewvehicle.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DnvTargetLineOfSight {
    /**
     * Squared distance under which two candidates count as one point, which is about 1.0E-4 blocks
     * apart.
     */
    private static final double POINT_EPSILON_SQR = 1.0E-8D;

    private DnvTargetLineOfSight() {
    }

    public static Optional<Vec3> clearAimPoint(
            Level level,
            Entity source,
            Vec3 from,
            Entity target
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(target, "target");
        for (Vec3 aimPoint : orderedAimPoints(target.getBoundingBox(), target.getEyeY())) {
            HitResult hit = level.clip(new ClipContext(
                    from,
                    aimPoint,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    source
            ));
            // A MISS means the ray reached the aim point without meeting a block collider; fluids
            // are ignored because of Fluid.NONE.
            if (hit.getType() == HitResult.Type.MISS) {
                return Optional.of(aimPoint);
            }
        }
        // Empty when every candidate is blocked.
        return Optional.empty();
    }

    public static List<Vec3> orderedAimPoints(AABB bounds, double eyeY) {
        Objects.requireNonNull(bounds, "bounds");
        // The 0.01 floor keeps the height fractions below from collapsing onto one Y for a flat
        // box.
        double height = Math.max(0.01D, bounds.getYsize());
        double x = (bounds.minX + bounds.maxX) * 0.5D;
        double z = (bounds.minZ + bounds.maxZ) * 0.5D;
        double centerY = (bounds.minY + bounds.maxY) * 0.5D;
        double upperFallback = bounds.minY + height * 0.82D;
        // Eye height is clamped to lie between 62% and 95% of the box height. For example, box Y 0
        // to 2 with eyeY 1.8 gives upper 1.8, center 1.0 and lower 0.56. A NaN or infinite eyeY
        // falls back to 82% of the height, which is 1.64 here.
        double upperY = Double.isFinite(eyeY)
                ? Math.max(bounds.minY + height * 0.62D, Math.min(bounds.maxY - height * 0.05D, eyeY))
                : upperFallback;
        double lowerY = bounds.minY + height * 0.28D;

        List<Vec3> points = new ArrayList<>(3);
        addDistinct(points, new Vec3(x, centerY, z));
        addDistinct(points, new Vec3(x, upperY, z));
        addDistinct(points, new Vec3(x, lowerY, z));
        return List.copyOf(points);
    }

    private static void addDistinct(List<Vec3> points, Vec3 candidate) {
        if (points.stream().noneMatch(existing -> existing.distanceToSqr(candidate) <= POINT_EPSILON_SQR)) {
            points.add(candidate);
        }
    }
}

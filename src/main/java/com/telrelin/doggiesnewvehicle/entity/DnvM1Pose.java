/*
 * Converts M1 model-space points and directions into world-relative offsets for a given yaw and
 * pitch in degrees. Points are rotated around the PITCH pivot, turned by yaw, and scaled by 1.5.
 */
package com.telrelin.doggiesnewvehicle.entity;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Model-space pose constants and helpers for the deployed M1. */
final class DnvM1Pose {
    static final Vec3 PITCH = new Vec3(0.0D, 1.9761392D, -0.5223889D);
    static final Vec3 MUZZLE = new Vec3(0.0D, 2.0125761D, 3.2200498D);
    static final Vec3 CAMERA = new Vec3(0.8142857D, 2.5622189D, 0.6785714D);

    private DnvM1Pose() {
    }

    /**
     * The point is offset from the pivot, pitched about the x axis and shifted back. It is then
     * rotated about the y axis by the negated yaw and scaled, so MUZZLE or CAMERA follow the gun.
     */
    static Vec3 pitched(Vec3 model, float yaw, float pitch) {
        Vec3 relative = model.subtract(PITCH);
        Vec3 elevated = PITCH.add(relative.xRot(pitch * (float) (Math.PI / 180.0D)));
        return elevated.yRot(-yaw * (float) (Math.PI / 180.0D)).scale(1.5D);
    }

    /**
     * The same rotations are applied to unit +Z, with no pivot or scale, giving a unit direction
     * that pitched offsets agree with.
     */
    static Vec3 direction(float yaw, float pitch) {
        return new Vec3(0.0D, 0.0D, 1.0D)
                .xRot(pitch * (float) (Math.PI / 180.0D))
                .yRot(-yaw * (float) (Math.PI / 180.0D))
                .normalize();
    }

    /**
     * Only the barrel box turns with yaw: its eight rotated corners are merged into an
     * axis-aligned box that encloses them. The two body boxes stay fixed, and all three are scaled
     * by 1.5.
     */
    static List<AABB> deploymentClearance(float yaw) {
        AABB barrel = new AABB(-0.37957, 1.75652, 0.2033, 0.37957, 2.51567, 3.22006);
        AABB barrelBounds = null;
        for (double x : new double[] {barrel.minX, barrel.maxX})
            for (double y : new double[] {barrel.minY, barrel.maxY})
                for (double z : new double[] {barrel.minZ, barrel.maxZ}) {
                    Vec3 point = new Vec3(x, y, z).yRot(-yaw * (float) (Math.PI / 180.0D));
                    AABB box = new AABB(point, point);
                    barrelBounds = barrelBounds == null ? box : barrelBounds.minmax(box);
                }
        List<AABB> boxes = List.of(
                new AABB(-2.45D, 0.0D, -2.45D, 2.45D, 2.90D, 2.45D),
                new AABB(-2.29817D, 0.0D, -3.15621D, 2.29817D, 0.55366D, 3.15621D),
                barrelBounds);
        double scale = 1.5D;
        return boxes.stream()
                .map(box -> new AABB(
                        box.minX * scale, box.minY * scale, box.minZ * scale,
                        box.maxX * scale, box.maxY * scale, box.maxZ * scale))
                .toList();
    }
}

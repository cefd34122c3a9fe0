package com.telrelin.doggiesnewvehicle.boss;

import net.minecraft.world.phys.Vec3;

public final class DnvBossMainAim {
    private DnvBossMainAim() {
    }

    /**
     * Checks whether the facing given by yaw and pitch points along the direction within an
     * allowance. The allowance grows for close targets, capped at 25 degrees. Invalid inputs
     * return false.
     */
    public static boolean aligned(float yaw, float pitch, Vec3 direction, double distance) {
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || direction == null || !Double.isFinite(distance)
                || distance <= 0.0D || !Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < 1.0e-8D) {
            return false;
        }
        double radians = Math.toRadians(yaw);
        double elevation = Math.toRadians(pitch);
        Vec3 facing = new Vec3(-Math.sin(radians) * Math.cos(elevation), Math.sin(elevation),
                Math.cos(radians) * Math.cos(elevation));
        // The allowance is atan2(4, distance) plus 2 degrees, capped at 25; at distance 40 it is
        // about 7.7 degrees.
        double allowance = Math.min(Math.toRadians(25.0D),
                Math.atan2(4.0D, distance) + Math.toRadians(2.0D));
        // Compares the facing with the normalized direction through the cosine of the allowance,
        // so a larger dot means a narrower angle.
        return facing.dot(direction.normalize()) >= Math.cos(allowance);
    }
}

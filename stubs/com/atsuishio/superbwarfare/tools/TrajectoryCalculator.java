// Stand-in for Superb Warfare's TrajectoryCalculator: launch vector for a projectile to reach a point under per-tick gravity.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.phys.Vec3;

public final class TrajectoryCalculator {
    private TrajectoryCalculator() {
    }

    /**
     * Velocity vector (length = velocity) that reaches target from origin for a projectile that each tick moves by its
     * velocity and then loses gravity from its vertical speed (after n ticks: x = n*vx, y = n*vy - g*n*(n-1)/2).
     * lowArc picks the flatter of the two solutions; null when the target is out of reach.
     */
    public static Vec3 calculateLaunchVector(Vec3 origin, Vec3 target, double velocity, double gravity, boolean lowArc) {
        Vec3 offset = target.subtract(origin);
        double x = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        double y = offset.y;
        if (velocity <= 0) return null;
        if (gravity <= 1.0E-9 || x < 1.0E-9) {
            return offset.lengthSqr() < 1.0E-12 ? null : offset.normalize().scale(velocity);
        }
        double limit = Math.toRadians(89.9);
        double low = -limit, high = limit;
        for (int i = 0; i < 100; i++) {
            double a = low + (high - low) / 3, b = high - (high - low) / 3;
            if (height(a, x, velocity, gravity) < height(b, x, velocity, gravity)) low = a;
            else high = b;
        }
        double peak = (low + high) / 2;
        if (height(peak, x, velocity, gravity) < y) return null;
        double from = lowArc ? -limit : limit;
        if ((height(from, x, velocity, gravity) - y) > 0) return null;
        double a = from, b = peak;
        for (int i = 0; i < 100; i++) {
            double mid = (a + b) / 2;
            if (height(mid, x, velocity, gravity) < y) a = mid;
            else b = mid;
        }
        double angle = (a + b) / 2;
        double cos = Math.cos(angle);
        return new Vec3(offset.x / x * cos, Math.sin(angle), offset.z / x * cos).scale(velocity);
    }

    /** Height reached at horizontal distance x when launched at the given angle. */
    private static double height(double angle, double x, double velocity, double gravity) {
        double horizontal = velocity * Math.cos(angle);
        if (horizontal < 1.0E-9) return Double.NEGATIVE_INFINITY;
        double n = x / horizontal;
        return n * velocity * Math.sin(angle) - gravity * n * (n - 1) / 2;
    }
}

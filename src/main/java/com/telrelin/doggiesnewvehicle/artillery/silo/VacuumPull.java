/*
 * Computes one step of velocity toward the vacuum centre from the offset to the centre, the
 * current velocity and the vacuum's age, capped at MAX_SPEED; non-finite input yields zero.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

public final class VacuumPull {
    public static final double MAX_SPEED = 1.2D;

    public record Motion(double x, double y, double z) {
    }

    private VacuumPull() {
    }

    public static Motion velocity(double dx, double dy, double dz, double vx, double vy, double vz, int age) {
        if (!Double.isFinite(dx) ||
            !Double.isFinite(dy) ||
            !Double.isFinite(dz) ||
            !Double.isFinite(vx) ||
            !Double.isFinite(vy) ||
            !Double.isFinite(vz)) {
            return new Motion(0.0D, 0.0D, 0.0D);
        }
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Beyond 32 blocks, or at ages outside 0 to 119, the velocity passes through unchanged.
        if (distance > 32.0D || age < 0 || age >= 120) {
            return new Motion(vx, vy, vz);
        }

        // Pull ramps up over 20 ticks: age 0 gives 0.05 and age 19 gives 1. At full ramp and
        // distance 16, acceleration is 0.045 + 0.1375 × 0.5 = 0.11375.
        double ramp = Math.min(1.0D, (age + 1) / 20.0D);
        double acceleration = distance < 0.15D ? 0.0D : (0.045D + 0.1375D * (1.0D - distance / 32.0D)) * ramp;
        double lift = dy > 0.15D ? 0.08D * ramp : 0.0D;
        double damping = distance < 0.15D ? 0.5D : 0.9D;
        // Within 0.15 blocks there is no acceleration and velocity halves each step; the divisor
        // floor avoids dividing by zero at the centre.
        double divisor = Math.max(distance, 0.15D);
        double x = vx * damping + dx / divisor * acceleration;
        double y = vy * damping + dy / divisor * acceleration + lift;
        double z = vz * damping + dz / divisor * acceleration;
        double speed = Math.sqrt(x * x + y * y + z * z);
        double scale = speed > MAX_SPEED ? MAX_SPEED / speed : 1.0D;
        return new Motion(x * scale, y * scale, z * scale);
    }
}

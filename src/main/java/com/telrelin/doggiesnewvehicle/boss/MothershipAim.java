/*
 * Angle helpers for the mothership: arc checks for the doomsday weapon, rate-limited hull turning
 * and per-weapon turret clamping. All angles are degrees wrapped into [-180, 180).
 */
package com.telrelin.doggiesnewvehicle.boss;

public final class MothershipAim {
    public static final double HULL_TURN_PER_TICK = 0.15;

    public record Aim(double yaw, double elevation, boolean mayFire) {
    }

    private MothershipAim() {
    }

    public static boolean doomsdayArc(double relativeYaw) {
        return Double.isFinite(relativeYaw) && Math.abs(wrap(relativeYaw)) <= 90.0;
    }

    public static boolean mayBeginDoomsdayLock(double relativeYaw) {
        return Double.isFinite(relativeYaw) && Math.abs(wrap(relativeYaw)) <= 5.0;
    }

    /**
     * Steps at most 0.15 degrees toward the desired yaw the short way; e.g. current 179.9, desired
     * -179.9: the difference wraps to 0.2, the step is 0.15, and 180.05 wraps to -179.95.
     */
    public static double turnHull(double current, double desired) {
        if (!Double.isFinite(current) || !Double.isFinite(desired)) {
            throw new IllegalArgumentException("Invalid yaw");
        }
        return wrap(current + Math.max(-HULL_TURN_PER_TICK,
                Math.min(HULL_TURN_PER_TICK, wrap(desired - current))));
    }

    /**
     * Yaw is clamped to ±150 for the twin laser and ±100 otherwise; elevation to -70..-5 for HE
     * rockets and -80..0 otherwise. mayFire is true only if the inputs were already within limits,
     * while the clamped aim is still returned.
     */
    public static Aim turret(MothershipArmament.Kind kind, double yaw, double elevation) {
        if (kind == null || !Double.isFinite(yaw) || !Double.isFinite(elevation)) {
            return new Aim(0.0, 0.0, false);
        }
        double yawLimit = kind == MothershipArmament.Kind.TWIN_LASER ? 150.0 : 100.0;
        double minimum = kind == MothershipArmament.Kind.HE_ROCKET ? -70.0 : -80.0;
        double maximum = kind == MothershipArmament.Kind.HE_ROCKET ? -5.0 : 0.0;
        double relative = wrap(yaw);
        boolean valid = Math.abs(relative) <= yawLimit && elevation >= minimum && elevation <= maximum;
        return new Aim(Math.max(-yawLimit, Math.min(yawLimit, relative)),
                Math.max(minimum, Math.min(maximum, elevation)), valid);
    }

    /**
     * Java % keeps the sign, so adding 540 makes the value positive before the second modulo; e.g.
     * 190 → 730%360=10 → -170.
     */
    private static double wrap(double degrees) {
        return (degrees % 360.0 + 540.0) % 360.0 - 180.0;
    }
}

/*
 * Static helpers clamp main and rocket gun elevations by turret yaw, wrap and step angles, and
 * turn a firing rate into an interval.
 */
package com.telrelin.doggiesnewvehicle.armored;

/** Pure Apocalypse motion math: speeds, angle wrapping and elevation limits. */
public final class ApocalypseMotion {
    public static final double FORWARD_SPEED = .30;
    public static final double REVERSE_SPEED = .15;
    public static final float HULL_TURN = .65F, TURRET_TURN = .9F;
    public static final float ELEVATION_SPEED = .9F;

    private ApocalypseMotion() {
    }

    public static double wrap(double value, double period) {
        // Adding period before the second modulo keeps negatives in range: wrap(-30, 360) is 330.
        return (value % period + period) % period;
    }

    public static float degrees(float value) {
        return (float) wrap(value + 180, 360) - 180;
    }

    public static float floor(float relativeYaw, boolean rocket) {
        // Weight rises from 0 at 120 degrees off front to 1 at 140; yaw 130 gives main floor -2.5.
        float rear = Math.max(0, Math.min(1, (Math.abs(degrees(relativeYaw)) - 120) / 20));
        return (rocket ? -3 : -5) + 5 * rear;
    }

    public static float elevation(float requested, float relativeYaw, boolean rocket) {
        // Non-finite input yields a fixed fallback angle.
        if (!Float.isFinite(requested) || !Float.isFinite(relativeYaw))
            return rocket ? 2 : 0;
        float floor = floor(relativeYaw, rocket);
        return Math.max(floor, Math.min(rocket ? 10F : 25F, requested));
    }

    public static float approach(float current, float requested, float step) {
        return current + Math.max(-step, Math.min(step, requested - current));
    }

    public static boolean cleared(float yaw, float main, float rocket) {
        // The 1e-4 slack tolerates float rounding at the floor.
        return Float.isFinite(yaw) && main >= floor(yaw, false) - 1.0e-4F
                && main <= 25F && rocket >= floor(yaw, true) - 1.0e-4F && rocket <= 10F;
    }

    public static float interpolateCycle(float previous, float current, float partial, float period) {
        // Takes the shorter way round: 350 to 10 in period 360 moves +20.
        double delta = wrap(current - previous + period / 2F, period) - period / 2F;
        return (float) (previous + delta * partial);
    }

    public static int fireInterval(int rpm) {
        // Rates below 1 count as 1; 500 gives ceil(2.4) = 3.
        return Math.max(1, (int) Math.ceil(1200D / Math.max(1, rpm)));
    }
}

/*
 * Holds the vehicle's tuning constants and stateless per-tick formulas: energy costs, the hover
 * spring, the acceleration curve, drag, steering and attitude damping. Movement code feeds each
 * result back in as the next tick's input.
 */
package com.telrelin.doggiesnewvehicle.armored;

public final class BlizzardRules {
    public static final int DAMAGE_INTERVAL = 10;
    public static final int MODE2_CHARGE_TICKS = 60, MODE2_COOLDOWN_TICKS = 40, MODE2_DECAY_TICKS = 120, TRAIL_TICKS = 24;
    public static final float MODE2_DAMAGE_SCALE = 21f;
    public static final int PULSE_FE = 3_000;
    private static final int MODE2_PULSE_FE = 75_000;
    /** Steady hover draw; drive demand is added on top while driving. */
    public static final int HOVER_FE = 16;
    public static final int DRIVE_FE = 128;
    public static final int ACCELERATION_TICKS = 40;
    public static final double BOLT_SPEED = 8.0;
    public static final double RANGE = 256.0;
    /**
     * ceil(256 / 8) = 32 ticks.
     */
    public static final int BOLT_LIFE = (int) Math.ceil(RANGE / BOLT_SPEED);
    public static final double MODE2_RANGE = 80.0;
    public static final int JUMP_FE = 100_000, JUMP_COOLDOWN = 1_200, JUMP_HOLD_TICKS = 100;
    public static final double FORWARD_SPEED = 0.5071428571428571;
    public static final double REVERSE_SPEED = 0.4071428571428572;

    private BlizzardRules() {
    }

    public static int pulseCost(boolean mode2) {
        return mode2 ? MODE2_PULSE_FE : PULSE_FE;
    }

    /** Hover draw plus drive draw scaled by throttle, rounded up. */
    public static int motionCost(int driveTicks, boolean driving) {
        // For example, 20 drive ticks give a throttle of about 0.1824. Then 128 × 0.1824 ≈ 23.35,
        // which rounds up to 24, for a total of 40.
        return HOVER_FE + (driving ? (int) Math.ceil(DRIVE_FE * throttle(driveTicks)) : 0);
    }

    public static double vertical(double velocity, double hullY, double groundY, boolean powered) {
        return vertical(velocity, hullY, groundY, powered, 0.5);
    }

    /** Powered hulls spring toward the given height above ground; unpowered ones fall. */
    public static double vertical(double velocity, double hullY, double groundY, boolean powered,
                                  double centroidLift) {
        if (!powered || !Double.isFinite(groundY)) {
            // Gravity adds 0.04 per tick, with falling capped at 0.8.
            return Math.max(-0.8, velocity - 0.04);
        }
        double correction = groundY + centroidLift - hullY;
        // This is a damped spring: 55% of the velocity is kept, and 0.14 per block of height error
        // is added, limited to ±0.12. For example, being 0.5 below target adds 0.07. The result is
        // capped at ±0.3.
        velocity = velocity * 0.55 + Math.max(-0.12, Math.min(0.12, correction * 0.14));
        return Math.max(-0.3, Math.min(0.3, velocity));
    }

    public static double throttle(int ticks) {
        // An exponential ease-in from 0 at tick 0 to 1 at tick 40, clamped at both ends. Tick 20
        // gives about 0.18.
        return Math.expm1(3 * Math.max(0, Math.min(ACCELERATION_TICKS, ticks)) / (double) ACCELERATION_TICKS) / Math.expm1(3.0);
    }

    public static double horizontal(double current, int input, boolean powered, int ticks,
                                    boolean supported) {
        // With no power, no input, or input against the current motion, the hull only slows: by
        // ×0.55 on support, ×0.88 otherwise. It snaps to 0 below 0.002.
        if (!powered || input == 0 || current * input < -0.002) {
            double drag = supported ? 0.55 : 0.88;
            current *= drag;
            return Math.abs(current) < 0.002 ? 0.0 : current;
        }
        double max = (input > 0 ? FORWARD_SPEED : -REVERSE_SPEED) * throttle(ticks);
        // Moves at most 0.025 per call toward the throttled top speed. For example, forward from
        // rest moves 0 to 0.025.
        return current + Math.max(-0.025, Math.min(0.025, max - current));
    }

    public static double lateralRetention(boolean supported, boolean powered) {
        return supported ? (powered ? 0.45 : 0.25) : 0.82;
    }

    public static float steering(float rate, int input, double speed, boolean powered) {
        double normal = Math.min(1.0, Math.abs(speed) / FORWARD_SPEED);
        // The target turn rate falls from 3.2 at rest to 2.0 at full forward speed. Without power
        // it is 0. The rate changes by at most 0.45 per call.
        float target = powered ? input * (float) (3.2 - 1.2 * normal) : 0f;
        float delta = Math.max(-0.45f, Math.min(0.45f, target - rate));
        return rate + delta;
    }

    public static float attitudeRate(float angle, float rate, double target) {
        // Keeps 62% of the rate, adds 0.12 per degree of error, and limits the result to ±1.2.
        return (float) Math.max(-1.2, Math.min(1.2, rate * 0.62 + (target - angle) * 0.12));
    }

    public static double terrainAngle(double front, double rear, double span) {
        // For example, a rise of 1 over a span of 1 gives 45 degrees. Non-finite heights give 0.
        return Double.isFinite(front) && Double.isFinite(rear) ? Math.toDegrees(Math.atan2(front - rear, span)) : 0.0;
    }
}

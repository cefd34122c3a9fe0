/*
 * Defines the 140-tick drop animation as eased phases: a fast slam to tick 48, braking to 55, a
 * hold or release to 66, a lift to 78, then a rise until activation at tick 139. The rig, vehicle
 * and exhaust curves all share these phase boundaries, which renderElapsedTicks feeds from a
 * counter of remaining ticks. The overloads that take a start offset fit the same timing to a
 * lower starting height, and mothershipStartOffset and sanitizeStartOffset produce and check that
 * height, with -1 meaning "use the fixed curve".
 */
package com.telrelin.noise.entity;

public final class NoiseDropTimeline {
    public static final int SLAM_END_TICK = 48;
    public static final int BRAKE_END_TICK = 55;
    public static final int RELEASE_END_TICK = 66;
    public static final int LIFT_END_TICK = 78;
    public static final int TOTAL_TICKS = 140;
    /** Elapsed tick on which the drop activates. */
    public static final int ACTIVATION_TICK = TOTAL_TICKS - 1;

    /**
     * Each rig offset is the matching vehicle offset plus CARRIER_SEPARATION during the slam and
     * brake (52.277664 = 48.0 + 4.277664, 9.777664 = 5.5 + 4.277664), which keeps the two curves
     * joined.
     */
    private static final double RIG_START_OFFSET = 52.277664;
    private static final double RIG_SLAM_OFFSET = 9.777664;
    private static final double RIG_GROUND_OFFSET = 8.277664;
    private static final double RIG_LIFT_OFFSET = 12.277664;
    private static final double RIG_END_OFFSET = 70.277664;
    private static final double VEHICLE_START_OFFSET = 48.0;
    private static final double VEHICLE_SLAM_OFFSET = 5.5;
    private static final double VEHICLE_CARRIED_OFFSET = 4.0;
    public static final double RIG_TOP = 3.454667;
    public static final double RIG_HALF_WIDTH = 4.712681;
    public static final double RIG_HALF_LENGTH = 6.082219;
    private static final double CARRIER_SEPARATION = 4.2776640000000015;

    /** Returns the vehicle start offset that fits below the given height, or -1 when there is not enough room. */
    public static float mothershipStartOffset(double bottomAboveGround) {
        // Subtracts the carrier gap, the rig's top and a 0.75 margin (8.482331 in all): a bottom
        // 60 above ground gives 51.52, capped to 48; 14 gives 5.52; 13 gives 4.52, below the slam
        // offset, so -1.
        double origin = bottomAboveGround - CARRIER_SEPARATION - RIG_TOP - 0.75;
        // NaN or infinite heights also fail here and return -1.
        if (!Double.isFinite(origin) || origin < VEHICLE_SLAM_OFFSET) {
            return -1.0F;
        }
        return (float) Math.min(VEHICLE_START_OFFSET, origin);
    }

    /** Returns the value if it is a usable start offset, otherwise -1. */
    public static float sanitizeStartOffset(float value) {
        // Accepts only offsets between the slam height 5.5 and the full start height 48 inclusive,
        // so any value mothershipStartOffset returns passes unchanged.
        return Float.isFinite(value) && value >= VEHICLE_SLAM_OFFSET && value <= VEHICLE_START_OFFSET
                ? value : -1.0F;
    }

    /** Starts the descent from the given offset instead of the fixed start height. */
    public static double vehicleVerticalOffset(double elapsedTicks, float startOffset) {
        if (sanitizeStartOffset(startOffset) < 0.0F) {
            return vehicleVerticalOffset(elapsedTicks);
        }
        // After tick 48 the fixed curve takes over; both curves give 5.5 at tick 48, so the
        // position does not jump.
        if (elapsedTicks > SLAM_END_TICK) {
            return vehicleVerticalOffset(elapsedTicks);
        }
        // With a start offset of 20, tick 24 gives easeOutQuint 0.96875 and an offset of 20 + (5.5
        // - 20) * 0.96875 = 5.95.
        double progress = easeOutQuint(progress(elapsedTicks, 0, SLAM_END_TICK));
        return lerp(progress, startOffset, VEHICLE_SLAM_OFFSET);
    }

    /** Rig offset for a drop starting from the given vehicle offset, returning to that height afterwards. */
    public static double rigVerticalOffset(double elapsedTicks, float startOffset) {
        if (sanitizeStartOffset(startOffset) < 0.0F) {
            return rigVerticalOffset(elapsedTicks);
        }
        // Through tick 55 the rig rides at the vehicle offset plus the carrier gap, so it stays
        // above the vehicle during the brake as well.
        if (elapsedTicks <= BRAKE_END_TICK) {
            return vehicleVerticalOffset(elapsedTicks, startOffset) + CARRIER_SEPARATION;
        }
        double slamOffset = startOffset + CARRIER_SEPARATION;
        if (elapsedTicks <= RELEASE_END_TICK) {
            return RIG_GROUND_OFFSET;
        }
        // The lift target is capped by slamOffset, so a low start never lifts the rig above where
        // it will end; with start 5.5, slamOffset is 9.78 and the rig lifts to that and holds.
        double maximumAssemblyCrush = Math.min(RIG_LIFT_OFFSET, slamOffset);
        if (elapsedTicks <= LIFT_END_TICK) {
            return lerp(easeOutCubic(progress(elapsedTicks, RELEASE_END_TICK, LIFT_END_TICK)),
                    RIG_GROUND_OFFSET, maximumAssemblyCrush);
        }
        // The last rise ends at slamOffset, the rig's height at tick 0, so the rig leaves from
        // where it arrived; start 20 rises from 12.28 to 24.28 over ticks 78 to 139.
        return lerp(easeInCubic(progress(elapsedTicks, LIFT_END_TICK, ACTIVATION_TICK)),
                maximumAssemblyCrush, slamOffset);
    }

    private NoiseDropTimeline() {
    }

    /** Whether the rig is drawn at the given elapsed tick. */
    public static boolean isRigVisible(double elapsedTicks) {
        // The rig is hidden from tick 139 on, which is also the activation tick.
        return elapsedTicks >= 0.0 && elapsedTicks < ACTIVATION_TICK;
    }

    public static boolean shouldActivate(int elapsedTicks) {
        return elapsedTicks == ACTIVATION_TICK;
    }

    /** Converts remaining phase ticks plus the partial tick into elapsed ticks, clamped to the animation range. */
    public static double renderElapsedTicks(int phaseRemainingTicks, float partialTick) {
        // A full 140-tick counter with partial tick 0.5 gives elapsed 0.5; one tick left with
        // partial 0.9 gives 139.9, clamped to 139.
        double elapsed = TOTAL_TICKS - phaseRemainingTicks + clamp(partialTick);
        return Math.max(0.0, Math.min(ACTIVATION_TICK, elapsed));
    }

    /** Returns the rig's vertical offset for the elapsed animation tick. */
    public static double rigVerticalOffset(double elapsedTicks) {
        if (elapsedTicks <= SLAM_END_TICK) {
            double progress = progress(elapsedTicks, 0, SLAM_END_TICK);
            // easeOutQuint covers 97% of the drop by mid-slam: at tick 24 the rig is at 52.28 -
            // 42.5 * 0.96875 = 11.11.
            return lerp(easeOutQuint(progress), RIG_START_OFFSET, RIG_SLAM_OFFSET);
        }
        if (elapsedTicks <= BRAKE_END_TICK) {
            double progress = progress(elapsedTicks, SLAM_END_TICK, BRAKE_END_TICK);
            return lerp(easeOutCubic(progress), RIG_SLAM_OFFSET, RIG_GROUND_OFFSET);
        }
        if (elapsedTicks <= RELEASE_END_TICK) {
            return RIG_GROUND_OFFSET;
        }
        if (elapsedTicks <= LIFT_END_TICK) {
            double progress = progress(elapsedTicks, RELEASE_END_TICK, LIFT_END_TICK);
            return lerp(easeOutCubic(progress), RIG_GROUND_OFFSET, RIG_LIFT_OFFSET);
        }

        // The final phase spans 61 ticks, 78 to 139, with easeInCubic so the rig speeds up as it
        // leaves.
        double progress = progress(elapsedTicks, LIFT_END_TICK, ACTIVATION_TICK);
        return lerp(easeInCubic(progress), RIG_LIFT_OFFSET, RIG_END_OFFSET);
    }

    /** Returns the vehicle's vertical offset for the same timing curve. */
    public static double vehicleVerticalOffset(double elapsedTicks) {
        if (elapsedTicks <= SLAM_END_TICK) {
            double progress = progress(elapsedTicks, 0, SLAM_END_TICK);
            return lerp(easeOutQuint(progress), VEHICLE_START_OFFSET, VEHICLE_SLAM_OFFSET);
        }
        if (elapsedTicks <= BRAKE_END_TICK) {
            double progress = progress(elapsedTicks, SLAM_END_TICK, BRAKE_END_TICK);
            return lerp(easeOutCubic(progress), VEHICLE_SLAM_OFFSET, VEHICLE_CARRIED_OFFSET);
        }
        if (elapsedTicks <= RELEASE_END_TICK) {
            double progress = progress(elapsedTicks, BRAKE_END_TICK, RELEASE_END_TICK);
            // The vehicle eases from 4 down to 0 through the release and stays at 0 afterwards.
            return lerp(easeInCubic(progress), VEHICLE_CARRIED_OFFSET, 0.0);
        }
        return 0.0;
    }

    /** Tapers exhaust through the descent, then builds it again during the lift. */
    public static double exhaustStrength(int elapsedTicks) {
        if (elapsedTicks <= SLAM_END_TICK) {
            double progress = progress(elapsedTicks, 0, SLAM_END_TICK);
            return lerp(easeOutQuint(progress), 1.0, 0.28);
        }
        if (elapsedTicks <= BRAKE_END_TICK) {
            double progress = progress(elapsedTicks, SLAM_END_TICK, BRAKE_END_TICK);
            return lerp(easeOutCubic(progress), 0.28, 0.16);
        }
        if (elapsedTicks <= RELEASE_END_TICK) {
            double progress = progress(elapsedTicks, BRAKE_END_TICK, RELEASE_END_TICK);
            return lerp(progress, 0.16, 0.12);
        }
        // The lift phase starts its exhaust at 0.4, not at the 0.12 the release phase ends on.
        if (elapsedTicks <= LIFT_END_TICK) {
            double progress = progress(elapsedTicks, RELEASE_END_TICK, LIFT_END_TICK);
            return lerp(easeOutCubic(progress), 0.4, 0.68);
        }

        double progress = progress(elapsedTicks, LIFT_END_TICK, ACTIVATION_TICK);
        return lerp(easeInCubic(progress), 0.68, 1.0);
    }

    private static double progress(double value, int phaseStart, int phaseEnd) {
        // A zero-length or reversed phase acts as a step, giving 1 once value reaches phaseEnd.
        if (phaseEnd <= phaseStart) {
            return value >= phaseEnd ? 1.0 : 0.0;
        }

        // The clamp pins values before phaseStart to 0 and past phaseEnd to 1, so each eased curve
        // stays between its start and end values.
        return clamp((value - phaseStart) / (phaseEnd - phaseStart));
    }

    private static double easeOutQuint(double value) {
        return 1.0 - Math.pow(1.0 - value, 5.0);
    }

    private static double easeOutCubic(double value) {
        return 1.0 - Math.pow(1.0 - value, 3.0);
    }

    private static double easeInCubic(double value) {
        return value * value * value;
    }

    private static double lerp(double progress, double start, double end) {
        return start + (end - start) * progress;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}

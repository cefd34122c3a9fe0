package com.telrelin.doggiesnewvehicle.artillery.silo;

/** Tick and frame timing for the silo's mechanical animation. */
public final class NuclearMechanicalTimeline {
        public static final int PREPARATION_TICKS = 600;
    public static final int CLEARANCE_TICKS = 520;
    public static final int READY_LEAD_TICKS = 600;
    public static final int ANIMATION_START_TICKS = 1720;
    public static final int RACK_ARRIVED_FRAME = 1381;
    public static final int READY_FRAME = 1681;
    public static final int LAUNCH_FRAME = 1903;
    public static final int CLOSE_FRAME = 2384;
    public static final int END_FRAME = 2944;

    private NuclearMechanicalTimeline() {
    }

    /** Remaining ticks, counted down from the observed time only while running. */
    public static double remaining(int remaining, long observed, double time, boolean running) {
        // Time only elapses while running. A clock behind the observed time subtracts nothing, and
        // the result never goes below zero.
        return Math.max(0.0D, remaining - (running ? Math.max(0.0D, time - observed) : 0.0D));
    }

    /** Radar frame, held at the halt time when one is set. */
    public static float radarFrame(long haltedAt, double time) {
        // The cycle is 120 frames at 1.5 frames per tick, so it repeats every 80 ticks. A negative
        // haltedAt means the frame is not held.
        return 1.0F + (float) (((haltedAt >= 0L ? haltedAt : time) * 1.5D) % 120.0D);
    }

    /** Animation frame for a phase and its remaining ticks. */
    public static float frame(SiloCycle.Phase phase, double remaining, NuclearRules rules) {
        return switch (phase) {
            // Reloading maps ticks 1720 down to 600 onto frames 1 to 1681. The last 600 ticks hold
            // at READY_FRAME.
            case RELOADING -> 1.0F + 1680.0F * progress(1120, remaining - READY_LEAD_TICKS);
            case READY -> READY_FRAME;
            case OPENING -> READY_FRAME + (LAUNCH_FRAME - READY_FRAME) * progress(rules.openTicks(), remaining);
            // Returning plays the opening frames in reverse.
            case RETURNING -> READY_FRAME + (LAUNCH_FRAME - READY_FRAME) * (1.0F - progress(rules.openTicks(), remaining));
            case DEPARTING -> LAUNCH_FRAME + (CLOSE_FRAME - LAUNCH_FRAME) * progress(rules.departureTicks(), remaining);
            case CLOSING -> CLOSE_FRAME + (END_FRAME - CLOSE_FRAME) * progress(rules.closeTicks(), remaining);
            default -> 1.0F;
        };
    }

    private static float progress(int duration, double remaining) {
        // Progress is clamped to the range 0 to 1. A zero duration gives NaN, so every configured
        // tick count must be positive.
        return (float) Math.max(0.0D, Math.min(1.0D, (duration - remaining) / duration));
    }
}

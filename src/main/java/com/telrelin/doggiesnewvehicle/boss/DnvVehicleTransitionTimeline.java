/*
 * Maps the boss's phase-two transition tick to animation values: hatch opening, halo ring
 * visibility and fade, and staggered needle eject, settle and upright progress. Every progress
 * value passes through smoothProgress, so it stays within 0..1. Once phaseTwo is set, the
 * visibility flags are true and the hatch reads closed.
 */
package com.telrelin.doggiesnewvehicle.boss;

public final class DnvVehicleTransitionTimeline {
    private static final float HATCH_OPEN_START = 20.0F;
    private static final float HATCH_OPEN_END = 60.0F;
    private static final float HATCH_CLOSE_START = 250.0F;
    private static final float HATCH_CLOSE_END = 290.0F;

    private static final float NEEDLE_FIRST_START_TICK = 70.0F;
    private static final float NEEDLE_PAIR_INTERVAL_TICKS = 30.0F;
    private static final float NEEDLE_EJECT_TICKS = 30.0F;
    private static final float NEEDLE_SETTLE_TICKS = 90.0F;
    private static final float NEEDLE_UPRIGHT_DELAY_TICKS = 66.0F;
    private static final float NEEDLE_UPRIGHT_TICKS = 54.0F;

    private static final int HALO_RING_VISIBLE_TICK = 330;
    private static final float HALO_RING_FADE_TICKS = 30.0F;

    private DnvVehicleTransitionTimeline() {
    }

    public static boolean haloNeedleVisible(boolean phaseTwo, boolean transitioning, int transitionTick, int index) {
        return phaseTwo || (transitioning && transitionTick >= needleStartTick(index));
    }

    public static boolean haloRingVisible(boolean phaseTwo, boolean transitioning, int transitionTick) {
        return phaseTwo || (transitioning && transitionTick >= HALO_RING_VISIBLE_TICK);
    }

    public static boolean haloRotationActive(boolean phaseTwo, boolean transitioning, float transitionTick) {
        return phaseTwo || (transitioning && transitionTick >= HALO_RING_VISIBLE_TICK);
    }

    /**
     * Returns 0 before tick 20, eases to 1 over 20–60, holds until 250, then eases shut by 290;
     * e.g. tick 40 gives t 0.5 and a result of 0.5.
     */
    public static float hatchOpenProgress(boolean phaseTwo, boolean transitioning, float transitionTick) {
        if (phaseTwo || !transitioning || transitionTick < HATCH_OPEN_START) {
            return 0.0F;
        }
        if (transitionTick < HATCH_OPEN_END) {
            return smoothProgress((transitionTick - HATCH_OPEN_START) / (HATCH_OPEN_END - HATCH_OPEN_START));
        }
        if (transitionTick < HATCH_CLOSE_START) {
            return 1.0F;
        }
        return 1.0F - smoothProgress((transitionTick - HATCH_CLOSE_START) / (HATCH_CLOSE_END - HATCH_CLOSE_START));
    }

    public static float haloRingOpacity(boolean phaseTwo, boolean transitioning, float transitionTick) {
        if (phaseTwo) {
            return 1.0F;
        }
        if (!transitioning) {
            return 0.0F;
        }
        // Before tick 330 the input is negative and clamps to 0; opacity reaches 1 at tick 360.
        return smoothProgress((transitionTick - HALO_RING_VISIBLE_TICK) / HALO_RING_FADE_TICKS);
    }

    /**
     * Six needles in three pairs: index and index+3 share a start, giving 70, 100 or 130; e.g.
     * index 4 → 4%3=1 → 100.
     */
    public static float needleStartTick(int index) {
        if (index < 0 || index >= 6) {
            throw new IllegalArgumentException("Needle index out of range: " + index);
        }
        return NEEDLE_FIRST_START_TICK + (index % 3) * NEEDLE_PAIR_INTERVAL_TICKS;
    }

    public static float needleEjectProgress(float transitionTick, int index) {
        return smoothProgress((transitionTick - needleStartTick(index)) / NEEDLE_EJECT_TICKS);
    }

    public static float needleSettleProgress(float transitionTick, int index) {
        float localTick = transitionTick - needleStartTick(index) - NEEDLE_EJECT_TICKS;
        return smoothProgress(localTick / NEEDLE_SETTLE_TICKS);
    }

    /**
     * Upright begins 66 ticks after the needle's start, overlapping the settle phase, and ends at
     * start+120.
     */
    public static float needleUprightProgress(float transitionTick, int index) {
        float localTick = transitionTick - needleStartTick(index) - NEEDLE_UPRIGHT_DELAY_TICKS;
        return smoothProgress(localTick / NEEDLE_UPRIGHT_TICKS);
    }

    /**
     * Start plus 30 eject plus 90 settle; e.g. index 0 docks at tick 190.
     */
    public static float needleDockTick(int index) {
        return needleStartTick(index) + NEEDLE_EJECT_TICKS + NEEDLE_SETTLE_TICKS;
    }

    /**
     * Smoothstep 3t²−2t³ of the clamped input; e.g. 0.25 gives 0.15625.
     */
    public static float smoothProgress(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }
}

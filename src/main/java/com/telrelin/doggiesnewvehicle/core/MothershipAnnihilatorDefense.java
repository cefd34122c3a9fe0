/*
 * Scales laser damage down and limits how much damage a caller may apply within one tick. Both
 * functions depend only on their arguments and return zero for non-finite or non-positive input.
 */
package com.telrelin.doggiesnewvehicle.core;

public final class MothershipAnnihilatorDefense {
    /** Factor applied to raw laser damage. */
    public static final float LASER_MULTIPLIER = 0.02F;
    /** Upper bound on the total damage applied within a single tick. */
    public static final float MAX_TICK_DAMAGE = 80.0F;

    private MothershipAnnihilatorDefense() {}

    public static float laser(float raw) {
        return Float.isFinite(raw) && raw > 0.0F ? raw * LASER_MULTIPLIER : 0.0F;
    }

    /**
     * Clamps the requested damage so that, together with what was already applied this tick,
     * it never exceeds {@link #MAX_TICK_DAMAGE}.
     */
    public static float withinTick(float alreadyApplied, float requested) {
        if (!Float.isFinite(requested) || requested <= 0.0F) return 0.0F;
        // A negative already-applied total counts as zero. For example, 70 already applied with 30
        // requested leaves 10, and 90 already applied leaves 0.
        float remaining = Math.max(0.0F, MAX_TICK_DAMAGE - Math.max(0.0F, alreadyApplied));
        return Math.min(requested, remaining);
    }
}

/*
 * Cuts incoming laser damage to 2% and limits the total damage applied in one tick to 80;
 * non-finite or non-positive amounts give 0.
 */
package com.telrelin.doggiesnewvehicle.boss;

public final class MothershipAnnihilatorDefense {
    public static final float LASER_MULTIPLIER = 0.02F;
    public static final float MAX_TICK_DAMAGE = 80.0F;

    private MothershipAnnihilatorDefense() {
    }

    public static float laser(float raw) {
        return Float.isFinite(raw) && raw > 0.0F ? raw * LASER_MULTIPLIER : 0.0F;
    }

    /**
     * Returns the part of the request that fits under the cap; e.g. 70 already applied and 25
     * requested gives 10. A negative amount already applied counts as 0.
     */
    public static float withinTick(float alreadyApplied, float requested) {
        if (!Float.isFinite(requested) || requested <= 0.0F) {
            return 0.0F;
        }
        float remaining = Math.max(0.0F, MAX_TICK_DAMAGE - Math.max(0.0F, alreadyApplied));
        return Math.min(requested, remaining);
    }
}

package com.telrelin.doggiesnewvehicle.entity;

/**
 * Countdown phases of the Apocalypse Tank teleport sequence, expressed as
 * remaining ticks.
 */
public final class DnvVehicleTeleportTimeline {
    /**
     * Charge 60 + hidden 40 + recovery 60 = 160; counting down, the vehicle hides at 100 remaining
     * and teleports at 60.
     */
    public static final int CHARGE_TICKS = 60;
    public static final int PRE_TELEPORT_HIDDEN_TICKS = 40;
    public static final int RECOVERY_TICKS = 60;
    public static final int ARRIVAL_HIDDEN_TICKS = 5;
    public static final int TOTAL_TICKS = 160;

    public static final int DISAPPEAR_REMAINING_TICKS = 100;
    public static final int TELEPORT_REMAINING_TICKS = 60;
    public static final int ARRIVAL_VISIBLE_REMAINING_TICKS = 55;

    private DnvVehicleTeleportTimeline() {}

    public static boolean isActive(int remainingTicks) { return remainingTicks > 0; }

    /**
     * Hidden for remaining 56..100; at 55 and below it is visible again, five ticks after the
     * teleport at 60.
     */
    public static boolean isHidden(int remainingTicks) {
        return remainingTicks > ARRIVAL_VISIBLE_REMAINING_TICKS
            && remainingTicks <= DISAPPEAR_REMAINING_TICKS;
    }

    /**
     * Returns the 0..1 intensity of the white overlay: it fades in during the
     * charge and fades out after the vehicle becomes visible again.
     */
    public static float whiteOverlayProgress(int remainingTicks) {
        // At 130 remaining, elapsed is 30 and progress 0.5; it is nearly 1 just before the hide
        // begins.
        if (remainingTicks > DISAPPEAR_REMAINING_TICKS) {
            float elapsed = TOTAL_TICKS - remainingTicks;
            return clamp(elapsed / CHARGE_TICKS);
        }
        // Fades from 1 at 55 remaining down to about 0.02 at 1.
        if (remainingTicks > 0 && remainingTicks <= ARRIVAL_VISIBLE_REMAINING_TICKS) {
            return clamp(remainingTicks / (float) ARRIVAL_VISIBLE_REMAINING_TICKS);
        }
        return 0F;
    }

    public static int clampRemaining(int remainingTicks) {
        return Math.max(0, Math.min(TOTAL_TICKS, remainingTicks));
    }

    private static float clamp(float value) {
        return Math.max(0F, Math.min(1F, value));
    }
}

/*
 * Gives each phase's health capacity, the damage that drops health to a small floor before a phase
 * transition, and the health bar's fill fraction.
 */
package com.telrelin.silentheaven.entity;

public final class SilentHeavenPhaseHealth {
    public static final float FIRST_CAPACITY = 4000.0F;
    public static final float SECOND_CAPACITY = 3000.0F;
    public static final float TRANSITION_SURVIVAL = 1.0F;

    private SilentHeavenPhaseHealth() {
    }

    public static float capacity(int phase) {
        return phase == 0 ? FIRST_CAPACITY : SECOND_CAPACITY;
    }

    // Damage that leaves TRANSITION_SURVIVAL health, or halves health already at or below it.
    public static float beforeTransitionDamage(float currentHealth) {
        if (!Float.isFinite(currentHealth) || currentHealth <= 0.0F) {
            return 0.0F;
        }

        // For example, 2.5 health takes 1.5 damage and is left at 1.0, while 0.6 health takes 0.3.
        return currentHealth > TRANSITION_SURVIVAL ? currentHealth - TRANSITION_SURVIVAL : currentHealth * 0.5F;
    }

    public static float barProgress(int phase, int transitionTick, int healTicks, float health) {
        // During the first healTicks ticks of phase 1, the bar shows empty whatever the health.
        if (phase == 1 && transitionTick < healTicks) {
            return 0.0F;
        }

        if (!Float.isFinite(health)) {
            return 0.0F;
        }

        // Clamped to 0..1, so 1500 health in phase 1 gives 0.5.
        return Math.max(0.0F, Math.min(1.0F, health / capacity(phase)));
    }
}

/*
 * All functions here are pure functions of age in ticks, eased by a clamped smoothstep. The pull
 * and core run from 0, fully formed by 12 ticks, and close between 112 and 120. The dog reveal
 * starts at 120, holds until 160 and fades out by 222. The blast and shock wave both start at 160.
 */
package com.telrelin.doggiesnewvehicle.client;

/**
 * Client-only presentation clock for the vacuum sequence: decides when each
 * visual layer appears and how strongly.
 */
public final class VacuumVisualTimeline {
    public static final int ARMS = 12;

    public static final int SEGMENTS = 24;

    public static final float SHOCK_RADIUS = 48.0F;

    public static final float FIREBALL_RADIUS = 18.0F;

    private static final float PULL_START = 0.0F;

    private static final float PRESSURE = 12.0F;

    private static final float COLLAPSE = 112.0F;

    private static final float CORE_END = 120.0F;

    private static final float FIREBALL_START = 160.0F;

    private static final float DOG_START = 120.0F;

    private static final float DOG_PEAK = 160.0F;

    private static final float DOG_END = 222.0F;

    private VacuumVisualTimeline() {}

    /**
     * The input is clamped to [0, 1] before applying 3v² − 2v³, so 0.25 gives 0.15625 and anything
     * past the ends holds at 0 or 1.
     */
    private static float smooth(float value) {
        value = Math.max(0.0F, Math.min(1.0F, value));
        return value * value * (3.0F - 2.0F * value);
    }

    public static float core(float age) {
        if (age < PULL_START || age >= 222.0F) {
            return 0.0F;
        }

        // Charge grows from 1.6 to 2.2 over the first 100 ticks. At age 60 the core radius is 1.6
        // + 0.6 × 0.648 ≈ 1.99, since formation and closure are both 1.
        final float charge = 1.6F + 0.6F * smooth(age / 100.0F);
        final float formation = smooth(age / PRESSURE);
        final float irisClosure = 1.0F - smooth((age - COLLAPSE) / (CORE_END - COLLAPSE));
        return charge * formation * irisClosure;
    }

    public static float dogAlpha(final float age) {
        if (age < DOG_START) {
            return 0.0F;
        }

        // Before the peak the argument is negative and clamps to 0, so alpha holds at 1 from 120
        // to 160.
        return 1.0F - smooth((age - DOG_PEAK) / (DOG_END - DOG_PEAK));
    }

    public static float dogWidth(final float age) {
        if (age < DOG_START) {
            return 0.0F;
        }

        final float appear = smooth((age - DOG_START) / 4.0F);
        // The width grows from 1.2 to 8 over the first 4 ticks.
        return 8.0F * (0.15F + 0.85F * appear);
    }

    public static float shockRadius(final float age) {
        // There is no early return here: before 160 the clamp yields 0, and the radius reaches 48
        // at age 186.
        return SHOCK_RADIUS * smooth((age - FIREBALL_START) / 26.0F);
    }

    public static float shockAlpha(final float age) {
        if (age < FIREBALL_START) {
            return 0.0F;
        }

        return 1.0F - smooth((age - FIREBALL_START) / 30.0F);
    }

    public static float blastRadius(final float age) {
        if (age < FIREBALL_START) {
            return 0.0F;
        }

        return 2.0F + (FIREBALL_RADIUS - 2.0F) * smooth((age - FIREBALL_START) / 8.0F);
    }

    public static float blastAlpha(final float age) {
        if (age < FIREBALL_START) {
            return 0.0F;
        }

        // Alpha stays full for 3 ticks, then fades over 23, reaching zero at age 186.
        return 1.0F - smooth((age - FIREBALL_START - 3.0F) / 23.0F);
    }

    public static float pullAlpha(final float age) {
        return smooth(age / PRESSURE) * (1.0F - smooth((age - COLLAPSE) / (CORE_END - COLLAPSE)));
    }

    public static float revealGlow(final float age) {
        if (age < DOG_START || age >= FIREBALL_START) {
            return 0.0F;
        }

        final float fadeIn = smooth((age - DOG_START) / 4.0F);
        // Breathe holds at 0.45 until age 148, then rises toward 0.75 at 160, where the glow is
        // cut to zero.
        final float breathe = 0.45F + 0.30F * smooth((age - 148.0F) / 12.0F);
        return fadeIn * breathe;
    }

    public static Flow flow(final int arm, final float progress, final float age) {
        final float t = Math.max(0.0F, Math.min(1.0F, progress));
        // Inward falls from 1 at the outer end to 0 at the mouth, so the radius goes from 27.8 to
        // 1.8. The angle turns −0.035 rad per tick and twists 4.6 rad along the arm. Height climbs
        // from −0.7 to 2.0 under a wobble that vanishes at the mouth. The half-width widens from
        // 0.025 to 0.175.
        final float inward = (float) Math.pow(1.0F - t, 1.6D);
        final double angle = arm * Math.PI * 2.0D / ARMS - age * 0.035D - t * 4.6D;
        final float radius = 1.8F + 26.0F * inward;

        return new Flow(
                (float) Math.cos(angle) * radius,
                -0.7F + 2.7F * t + (float) Math.sin(angle * 1.5D + arm) * inward * 2.0F,
                (float) Math.sin(angle) * radius,
                0.025F + 0.15F * t * t);
    }

    /**
     * A point on a vortex arm in entity-local coordinates, with the strip's
     * half-width at that point.
     */
    public record Flow(float x, float y, float z, float width) {}
}

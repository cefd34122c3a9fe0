/*
 * Static rules a caller can check before firing and before applying damage; withinArc relies on
 * wrapDegrees to measure the target bearing against the hull.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.telrelin.doggiesnewvehicle.core.DnvArmorRules;

/**
 * Shared numeric rules for the Apocalypse Tank: firing arcs and damage scaling
 * by damage category and phase.
 */
public final class DnvVehicleCombatRules {
    public enum DamageCategory { BULLET, HEAVY_DIRECT, EXPLOSION, SPECIAL_EXPLOSION, OTHER }

    private DnvVehicleCombatRules() {}

    /**
     * World yaw puts +Z at 0 and is made hull-relative, e.g. a target straight along +Z with hull
     * yaw 0 gives local yaw 0; pitch is positive upward. Non-finite input or a target at the
     * origin is rejected.
     */
    public static boolean withinArc(double deltaX, double deltaY, double deltaZ, float hullYaw, float maxLocalYaw, float minPitch, float maxPitch) {
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY) || !Double.isFinite(deltaZ) || !Float.isFinite(hullYaw)) return false;
        double horizontal = Math.hypot(deltaX, deltaZ);
        if (horizontal <= 1.0E-9D && Math.abs(deltaY) <= 1.0E-9D) return false;
        double worldYaw = Math.toDegrees(Math.atan2(deltaZ, deltaX)) - 90.0D;
        double localYaw = wrapDegrees(worldYaw - hullYaw);
        double pitch = Math.toDegrees(Math.atan2(deltaY, horizontal));
        return Math.abs(localYaw) <= maxLocalYaw && pitch >= minPitch && pitch <= maxPitch;
    }

    /**
     * Phase 0 or below counts as the first phase: OTHER keeps 40% then 30%, SPECIAL_EXPLOSION 60%
     * then 70%, so 10 raw OTHER damage in phase 1 becomes 3. NaN, infinite or non-positive damage
     * yields 0.
     */
    public static float applyPhaseDamage(int phase, DamageCategory category, float rawDamage) {
        if (rawDamage <= 0F || !Float.isFinite(rawDamage)) return 0F;
        if (category == DamageCategory.OTHER) return rawDamage * (phase <= 0 ? 0.40F : 0.30F);
        if (category == DamageCategory.SPECIAL_EXPLOSION) return rawDamage * (phase <= 0 ? 0.60F : 0.70F);
        return DnvArmorRules.apply(phase <= 0 ? DnvArmorRules.Profile.MEDIUM : DnvArmorRules.Profile.SPECIAL, rawDamage);
    }

    public static float applyBaseDamage(DamageCategory category, float rawDamage) {
        if (rawDamage <= 0F || !Float.isFinite(rawDamage)) return 0F;
        return category == DamageCategory.OTHER ? rawDamage * 0.40F
            : category == DamageCategory.SPECIAL_EXPLOSION ? rawDamage * 0.60F
            : DnvArmorRules.apply(DnvArmorRules.Profile.HEAVY, rawDamage);
    }

    /**
     * Java's % keeps the sign, so the two shifts map into [-180, 180): 540 becomes -180 and -190
     * becomes 170.
     */
    public static double wrapDegrees(double value) {
        double wrapped = value % 360.0D;
        if (wrapped >= 180.0D) wrapped -= 360.0D;
        if (wrapped < -180.0D) wrapped += 360.0D;
        return wrapped;
    }
}

/*
 * Scales raw damage down by a fixed fraction per armor profile, and separately decides from a
 * damage source's type and tags whether it counts as ordinary physical damage. apply does not call
 * ordinaryPhysical.
 */
package com.telrelin.doggiesnewvehicle.core;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.init.ModTags;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Final armor damage layer.
 *
 * <p>Each profile applies a bounded fractional reduction to ordinary
 * physical damage.</p>
 */
public final class DnvArmorRules {

    /**
     * Each value is the fraction of damage removed, so HEAVY at 0.75 keeps a quarter of the hit.
     */
    public enum Profile {
        SUPERHEAVY(0.80F), HEAVY(0.75F), MEDIUM(0.55F), SPECIAL(0.80F), LIGHT(0.30F);
        private final float reduction;
        Profile(float reduction) { this.reduction = reduction; }
        public float reduction() { return reduction; }
    }

    private DnvArmorRules() {
    }

    public static float apply(final Profile profile, final float rawDamage) {
        return apply(profile.reduction(), rawDamage);
    }

    public static float apply(final float reduction, final float rawDamage) {
        // Non-positive, NaN or infinite damage yields 0 before the reduction is checked, so a bad
        // reduction throws only for positive finite damage.
        if (rawDamage <= 0.0F || !Float.isFinite(rawDamage)) {
            return 0.0F;
        }
        if (!Float.isFinite(reduction) || reduction < 0.0F || reduction > 1.0F) {
            throw new IllegalArgumentException("reduction");
        }
        // Example: MEDIUM at 0.55 with 20 raw damage gives 20 * 0.45 = 9.
        return rawDamage * (1.0F - reduction);
    }

    public static boolean ordinaryPhysical(final DamageSource source) {
        // Direct-penetration sources count as physical before the special and laser exclusions are
        // tested.
        if (source instanceof DnvDirectArmorPenetration) {
            return true;
        }
        // Special-tagged and laser damage are excluded even when they also carry an explosion or
        // projectile tag, because this test runs first.
        if (source.is(DnvArmorDamageTags.SPECIAL) || source.is(ModDamageTypes.LASER)) {
            return false;
        }
        // Any listed explosion or projectile type or tag qualifies, and every other source returns
        // false.
        return source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(ModDamageTypes.CUSTOM_EXPLOSION)
                || source.is(ModDamageTypes.PROJECTILE_EXPLOSION)
                || source.is(ModDamageTypes.VEHICLE_EXPLOSION)
                || source.is(ModDamageTypes.PROJECTILE_HIT)
                || source.is(ModDamageTypes.PROJECTILE_HIT_HEADSHOT)
                || source.is(ModDamageTypes.GRAPESHOT_HIT)
                || source.is(ModTags.DamageTypes.PROJECTILE)
                || source.is(ModTags.DamageTypes.PROJECTILE_ABSOLUTE)
                || source.is(DamageTypeTags.IS_PROJECTILE);
    }
}

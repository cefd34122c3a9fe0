/*
 * Restores a share of the damage that armor removed, for tagged hits. mark stores a fraction on a
 * projectile. fraction later resolves it from the damage source, either from a
 * DnvDirectArmorPenetration source or from the tag on a projectile that hit with one of the listed
 * projectile or gun damage types. apply then passes it to penetrate, which moves the mitigated
 * damage back toward the incoming damage.
 */
package com.telrelin.doggiesnewvehicle.core;

import com.atsuishio.superbwarfare.init.ModDamageTypes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/** Tags projectiles with an armor penetration fraction and applies it to mitigated damage. */
public final class DnvTaggedProjectileArmor {
    private static final String KEY = "DnvProjectileArmorBoost";

    private DnvTaggedProjectileArmor() {}

    public static void mark(Entity projectile, float fraction) {
        // Non-finite or out-of-range fractions are ignored and leave any earlier tag in place.
        if (projectile != null && Float.isFinite(fraction) && fraction > 0.0F && fraction <= 1.0F) {
            projectile.getPersistentData().putFloat(KEY, fraction);
        }
    }

    public static float apply(DamageSource source, float incoming, float mitigated) {
        return penetrate(incoming, mitigated, fraction(source));
    }

    public static float fraction(DamageSource source) {
        // A source that carries its own fraction takes precedence over any projectile tag.
        if (source instanceof DnvDirectArmorPenetration directHit) return directHit.fraction();
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile &&
                isDirectProjectile(source)) {
            // A projectile that was never marked reads 0, which penetrate treats as no change.
            return direct.getPersistentData().getFloat(KEY);
        }
        return 0.0F;
    }

    public static boolean isDirectProjectile(DamageSource source) {
        return source.is(ModDamageTypes.PROJECTILE_HIT) ||
                source.is(ModDamageTypes.PROJECTILE_HIT_HEADSHOT) ||
                source.is(ModDamageTypes.GUN_FIRE) ||
                source.is(ModDamageTypes.GUN_FIRE_HEADSHOT) ||
                source.is(ModDamageTypes.GUN_FIRE_ABSOLUTE) ||
                source.is(ModDamageTypes.GUN_FIRE_HEADSHOT_ABSOLUTE);
    }

    public static float penetrate(float incoming, float mitigated, float fraction) {
        // Returns mitigated unchanged on invalid input, when armor removed nothing (incoming not
        // above mitigated), or when mitigated is zero or below.
        if (!Float.isFinite(incoming) || !Float.isFinite(mitigated) || !Float.isFinite(fraction) ||
                mitigated <= 0.0F || incoming <= mitigated || fraction <= 0.0F || fraction > 1.0F) {
            return mitigated;
        }
        // Example: incoming 20, mitigated 8, fraction 0.25 gives 8 + 12 * 0.25 = 11 damage.
        return mitigated + (incoming - mitigated) * fraction;
    }
}

/*
 * Works out how much of an incoming hit a mothership takes. mitigate first scales laser hits. It
 * then sends only the damage that DnvArmorRules treats as ordinary physical through reduction and
 * DnvArmorRules.apply, and gives DnvTaggedProjectileArmor both the raw and the armored amount.
 * Other damage passes through unchanged. reduction ranks each source by the weapon behind it, and
 * lighter weapons map to higher fractions.
 */
package com.telrelin.doggiesnewvehicle.core;

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class MothershipDefense {
    /**
     * Gun ids in registry form, matched after reduction has converted translation-key ids. Every
     * gun listed here maps to 0.98.
     */
    private static final Set<String> LIGHT_GUNS = Set.of(
            "superbwarfare:aa_12", "superbwarfare:ak_12", "superbwarfare:ak_47",
            "superbwarfare:awm", "superbwarfare:devotion", "superbwarfare:glock_17",
            "superbwarfare:glock_18", "superbwarfare:hk_416", "superbwarfare:homemade_shotgun",
            "superbwarfare:hunting_rifle", "superbwarfare:insidious", "superbwarfare:k_98",
            "superbwarfare:m_1911", "superbwarfare:m_4", "superbwarfare:m_60",
            "superbwarfare:m_870", "superbwarfare:m_98b", "superbwarfare:marlin",
            "superbwarfare:minigun", "superbwarfare:mk_14", "superbwarfare:mosin_nagant",
            "superbwarfare:mp_443", "superbwarfare:mp_5", "superbwarfare:qbz_191",
            "superbwarfare:qbz_95", "superbwarfare:rpk", "superbwarfare:sentinel",
            "superbwarfare:sks", "superbwarfare:svd", "superbwarfare:trachelium",
            "superbwarfare:vector");

    private MothershipDefense() {}

    public static float apply(DamageSource source, float amount) {
        return DnvArmorRules.apply(reduction(source), amount);
    }

    public static float mitigate(DamageSource source, float amount, boolean laser) {
        // Laser scaling happens before the physical check, so a non-physical laser hit still
        // returns the scaled amount.
        if (laser) amount = MothershipAnnihilatorDefense.laser(amount);
        return DnvArmorRules.ordinaryPhysical(source)
                ? DnvTaggedProjectileArmor.apply(source, amount, apply(source, amount))
                : amount;
    }

    static float reduction(DamageSource source) {
        // These two damage types are checked before the direct entity, so they get 0.95 whatever
        // caused them.
        if (source.is(ModDamageTypes.SUPER_STAR_HIT) || source.is(ModDamageTypes.SUPER_STAR_SLASH)) return 0.95F;
        Entity direct = source.getDirectEntity();
        if (direct == null) return 0.80F;
        if (direct instanceof ProjectileEntity bullet) {
            String gun = bullet.getGunItemId();
            // A bullet may report a translation key instead of a registry id. For example,
            // item.superbwarfare.ak_47 becomes superbwarfare:ak_47 so that it can match
            // LIGHT_GUNS.
            if (gun != null && gun.startsWith("item.superbwarfare.")) {
                gun = "superbwarfare:" + gun.substring("item.superbwarfare.".length());
            }
            if (gun != null && LIGHT_GUNS.contains(gun)) return 0.98F;
            if ("superbwarfare:m_2_hb".equals(gun) || "superbwarfare:ntw_20".equals(gun)) return 0.90F;
        }
        // Bullets from guns on neither list fall through to this entity-type lookup, like any
        // other direct entity. Types outside the superbwarfare namespace, and paths not named
        // below, get the default 0.80.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType());
        if (id == null || !id.getNamespace().equals("superbwarfare")) return 0.80F;
        return switch (id.getPath()) {
            case "small_cannon_shell", "gun_grenade", "grapeshot" -> 0.95F;
            case "cannon_shell", "mortar_shell", "small_rocket" -> 0.90F;
            case "medium_rocket" -> 0.85F;
            default -> 0.80F;
        };
    }
}

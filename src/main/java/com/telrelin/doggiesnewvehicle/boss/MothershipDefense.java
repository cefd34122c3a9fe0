/*
 * Picks a damage reduction fraction for each hit on the mothership and passes it with the raw
 * amount to DnvArmorRules.apply. reduction checks in order: the two super star damage types, then
 * sources with no direct entity, then Superb Warfare bullets by the gun that fired them, then the
 * direct entity's registry id. Each step falls back to 0.80.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.telrelin.doggiesnewvehicle.core.DnvArmorRules;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * Damage reduction matrix for Superb Warfare and vanilla damage against the mothership. */
public final class MothershipDefense {
    /**
     * Gun ids whose bullets get the highest reduction, 0.98. Ids are compared after the
     * translation-key rewrite below.
     */
    private static final Set<String> LIGHT_GUNS = Set.of(
            "superbwarfare:aa_12", "superbwarfare:ak_12", "superbwarfare:ak_47", "superbwarfare:awm",
            "superbwarfare:devotion", "superbwarfare:glock_17", "superbwarfare:glock_18",
            "superbwarfare:hk_416", "superbwarfare:homemade_shotgun", "superbwarfare:hunting_rifle",
            "superbwarfare:insidious", "superbwarfare:k_98", "superbwarfare:m_1911", "superbwarfare:m_4",
            "superbwarfare:m_60", "superbwarfare:m_870", "superbwarfare:m_98b", "superbwarfare:marlin",
            "superbwarfare:minigun", "superbwarfare:mk_14", "superbwarfare:mosin_nagant",
            "superbwarfare:mp_443", "superbwarfare:mp_5", "superbwarfare:qbz_191", "superbwarfare:qbz_95",
            "superbwarfare:rpk", "superbwarfare:sentinel", "superbwarfare:sks", "superbwarfare:svd",
            "superbwarfare:trachelium", "superbwarfare:vector");

    private MothershipDefense() {}

    public static float apply(DamageSource source, float amount) {
        return DnvArmorRules.apply(reduction(source), amount);
    }

    static float reduction(DamageSource source) {
        if (source.is(ModDamageTypes.SUPER_STAR_HIT) || source.is(ModDamageTypes.SUPER_STAR_SLASH))
            return 0.95F;

        Entity direct = source.getDirectEntity();
        if (direct == null)
            return 0.80F;

        if (direct instanceof ProjectileEntity bullet) {
            String gun = bullet.getGunItemId();
            if (gun != null && gun.startsWith("item.superbwarfare."))
                gun = "superbwarfare:" + gun.substring("item.superbwarfare.".length());
            if (gun != null && LIGHT_GUNS.contains(gun))
                return 0.98F;
            // A bullet from a gun in neither list falls through to the entity type lookup below.
            if ("superbwarfare:m_2_hb".equals(gun) || "superbwarfare:ntw_20".equals(gun))
                return 0.90F;
        }

        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType());
        // Only Superb Warfare entity types get per-type values. Any other namespace, or an
        // unlisted path, gets 0.80.
        if (id != null && id.getNamespace().equals("superbwarfare"))
            return switch (id.getPath()) {
                case "small_cannon_shell", "gun_grenade", "grapeshot" -> 0.95F;
                case "medium_rocket" -> 0.85F;
                case "cannon_shell", "mortar_shell", "small_rocket" -> 0.90F;
                default -> 0.80F;
            };
        return 0.80F;
    }
}

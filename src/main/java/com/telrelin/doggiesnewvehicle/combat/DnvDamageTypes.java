/*
 * Builds damage sources for the boss attacks, resolving each damage-type key against the live
 * damage-type registry at call time. The three keys are fixed at class load, and two of the
 * factories share the laser key. The four-argument laser factory returns a plain source. The
 * five-argument one hands the same holder plus a ratio to DnvDirectHitSource. No state is kept
 * between calls.
 */
package com.telrelin.doggiesnewvehicle.combat;

import com.telrelin.doggiesnewvehicle.core.DnvArmorDamageTags;
import com.telrelin.doggiesnewvehicle.core.DnvDirectHitSource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class DnvDamageTypes {
    /**
     * BOSS_PIERCING_LASER reuses the key held by DnvArmorDamageTags, so both classes name one
     * registry entry. The halo key sits under the silent_heaven namespace, and no factory here
     * uses it.
     */
    public static final ResourceKey<DamageType>
            BOSS_PIERCING_LASER = DnvArmorDamageTags.BOSS_PIERCING_LASER,
            MOTHERSHIP_DOOMSDAY_BLAST = bossType("mothership_doomsday_blast"),
            SILENT_HEAVEN_HALO_PIERCING = ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("silent_heaven", "halo_piercing"));

    private DnvDamageTypes() {
    }

    /**
     * Puts every local key under the doggiesnewvehicle namespace, so "mothership_doomsday_blast"
     * becomes doggiesnewvehicle:mothership_doomsday_blast.
     */
    private static ResourceKey<DamageType> bossType(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", path));
    }

    /**
     * registryOrThrow and getHolderOrThrow throw when the type is not registered, so this must run
     * after registries and data are loaded.
     */
    public static DamageSource piercingLaser(
            RegistryAccess registries,
            Entity direct,
            Entity attacker
    ) {
        return new DamageSource(
                registries.registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(BOSS_PIERCING_LASER),
                direct,
                attacker
        );
    }

    /**
     * Same lookup as the plain overload, but the ratio is passed through unchanged to
     * DnvDirectHitSource rather than being checked here.
     */
    public static DamageSource piercingLaser(
            RegistryAccess registries,
            Entity direct,
            Entity attacker,
            float baseCurrentHealthRatio
    ) {
        return new DnvDirectHitSource(
                registries.registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(BOSS_PIERCING_LASER),
                direct,
                attacker,
                baseCurrentHealthRatio
        );
    }

    public static DamageSource doomsdayBlast(
            RegistryAccess registries,
            Entity direct,
            Entity attacker
    ) {
        return new DamageSource(
                registries.registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(MOTHERSHIP_DOOMSDAY_BLAST),
                direct,
                attacker
        );
    }
}

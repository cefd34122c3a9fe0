// Stand-in for Superb Warfare's ModDamageTypes: its damage type keys and the damage sources built from them.
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class ModDamageTypes {
    public static final ResourceKey<DamageType> GUN_FIRE = key("gunfire");
    public static final ResourceKey<DamageType> GUN_FIRE_ABSOLUTE = key("gunfire_absolute");
    public static final ResourceKey<DamageType> GUN_FIRE_HEADSHOT = key("gunfire_headshot");
    public static final ResourceKey<DamageType> GUN_FIRE_HEADSHOT_ABSOLUTE = key("gunfire_headshot_absolute");
    public static final ResourceKey<DamageType> PROJECTILE_HIT = key("projectile_hit");
    public static final ResourceKey<DamageType> PROJECTILE_HIT_HEADSHOT = key("projectile_hit_headshot");
    public static final ResourceKey<DamageType> PROJECTILE_EXPLOSION = key("projectile_explosion");
    public static final ResourceKey<DamageType> CUSTOM_EXPLOSION = key("custom_explosion");
    public static final ResourceKey<DamageType> VEHICLE_EXPLOSION = key("vehicle_explosion");
    public static final ResourceKey<DamageType> VEHICLE_STRIKE = key("vehicle_strike");
    public static final ResourceKey<DamageType> GRAPESHOT_HIT = key("grapeshot_hit");
    public static final ResourceKey<DamageType> LASER = key("laser");
    public static final ResourceKey<DamageType> LASER_HEADSHOT = key("laser_headshot");
    public static final ResourceKey<DamageType> LASER_STATIC = key("laser_static");
    public static final ResourceKey<DamageType> SUPER_STAR_HIT = key("super_star_hit");
    public static final ResourceKey<DamageType> SUPER_STAR_SLASH = key("super_star_slash");

    private ModDamageTypes() {
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("superbwarfare", name));
    }

    public static DamageSource causeProjectileHitDamage(RegistryAccess access, Entity direct, Entity attacker) {
        return new DamageSources(access).source(PROJECTILE_HIT, direct, attacker);
    }

    public static DamageSource causeCustomExplosionDamage(RegistryAccess access, Entity direct, Entity attacker) {
        return new DamageSources(access).source(CUSTOM_EXPLOSION, direct, attacker);
    }

    public static DamageSource causeVehicleStrikeDamage(RegistryAccess access, Entity direct, Entity attacker) {
        return new DamageSources(access).source(VEHICLE_STRIKE, direct, attacker);
    }
}

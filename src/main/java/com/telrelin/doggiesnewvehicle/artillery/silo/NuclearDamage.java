/*
 * Builds damage sources for the mod's two damage-type keys, looking each key up in the level's
 * damage-type registry every time a source is made.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Damage type keys and sources for the nuclear payload. */
public final class NuclearDamage {
    public static final ResourceKey<DamageType> BLAST = key("nuclear_cold_blast");
    public static final ResourceKey<DamageType> RADIATION = key("nuclear_radiation");
    private NuclearDamage() {
    }
    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", name));
    }
    /**
     * The two-argument constructor makes actor both the direct and the causing entity;
     * getHolderOrThrow throws when the level's registry has no entry for the key.
     */
    public static DamageSource source(Level level, ResourceKey<DamageType> type, Entity actor) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type), actor);
    }
    /**
     * Unlike source, the direct entity is null, actor is only the causing entity, and position is
     * given as where the damage originates.
     */
    public static DamageSource blast(Level level, Entity actor, Vec3 position) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(BLAST), null, actor, position);
    }
}

/*
 * Holds the registry keys that the armor code checks damage against: one damage-type tag and one
 * damage-type key, both in the doggiesnewvehicle namespace. The class only stores them and cannot
 * be instantiated.
 */
package com.telrelin.doggiesnewvehicle.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class DnvArmorDamageTags {
    public static final TagKey<DamageType> SPECIAL = TagKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "armor_special")
    );

    public static final ResourceKey<DamageType> BOSS_PIERCING_LASER = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "boss_piercing_laser")
    );

    private DnvArmorDamageTags() {}
}

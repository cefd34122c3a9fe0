/*
 * Computes cold damage against a target, resolving multipart pieces to their parent first.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvColdArmor;
import com.telrelin.doggiesnewvehicle.api.combat.DnvPhysicalArmor;
import com.telrelin.doggiesnewvehicle.artillery.ArtilleryPercentDamage;
import com.telrelin.doggiesnewvehicle.core.DnvPercentDamage;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.entity.PartEntity;

/** Cold damage is 10 by default, lowered to 6 or 3 by cold-armor tier or ordinary armor reduction. */
final class BlizzardColdDamage {
    private BlizzardColdDamage() {}
    static float amount(Object target, boolean mode2) {
        if (target instanceof PartEntity<?> part) target = part.getParent();
        // Mode 2 multiplies both the base 10 and the armor-adjusted value by 21, so medium cold
        // armor gives 126 against a base of 210. Both then go to merge with max health, 0 for
        // other targets, and the configured fraction.
        float scale = mode2 ? 21f : 1f;
        float health = target instanceof LivingEntity living ? living.getMaxHealth()
                : target instanceof VehicleEntity vehicle ? vehicle.getMaxHealth() : 0f;
        return DnvPercentDamage.merge(10f * scale,
                amount(target) * scale, health, ArtilleryPercentDamage.fraction(mode2 ? "blizzard_mode2" : "blizzard_mode1")); }
    static float amount(Object target) {
        if (target instanceof PartEntity<?> part) target = part.getParent();
        // Cold armor is checked before physical armor; MEDIUM gives 6 and every other tier 3.
        if (target instanceof DnvColdArmor armor)
            return armor.coldArmorTier() == DnvColdArmor.Tier.MEDIUM ? 6f : 3f;
        if (target instanceof DnvPhysicalArmor physical) {
            // A reduction of 0.75 or more gives 3, from 0.55 up to 0.75 gives 6, and lower values
            // keep 10.
            float reduction=physical.ordinaryArmorReduction(); if(reduction>=.75f)return 3f; if(reduction>=.55f)return 6f; }
        return 10f;
    }
}

/*
 * Defines an unpushable carrier with heavy cold armour whose damage intake passes through
 * mothership mitigation, percent-hit rules and a per-tick limit on Annihilator hits. hurt first
 * rejects invalid or repeated hits and then mitigates the amount. It stages Annihilator damage
 * within one game tick, and reads the real health loss to record hits.
 */
package com.telrelin.carriercube;

import com.atsuishio.superbwarfare.entity.vehicle.AnnihilatorEntity;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.telrelin.doggiesnewvehicle.api.combat.DnvColdArmor;
import com.telrelin.doggiesnewvehicle.core.DnvArmorDamageTags;
import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;
import com.telrelin.doggiesnewvehicle.core.DnvStarProjectileHits;
import com.telrelin.doggiesnewvehicle.core.MothershipAnnihilatorDefense;
import com.telrelin.doggiesnewvehicle.core.MothershipDefense;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class YueCarrier extends CubeVehicle implements DnvColdArmor {
    /**
     * A single shared default-constructed modifier, returned in place of the inherited one.
     */
    private static final DamageModifier IDENTITY = new DamageModifier();
    /**
     * Damage already dealt this game tick, keyed by Annihilator UUID; pulseTick starts at
     * MIN_VALUE so that the first staged hit always clears it.
     */
    private final Map<UUID, Float> pulseDamage = new HashMap<>();
    private long pulseTick = Long.MIN_VALUE;

    YueCarrier(EntityType<? extends CubeVehicle> type, Level level) {
        super(type, level);
    }

    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public void pushNew(double x, double y, double z) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public DnvColdArmor.Tier coldArmorTier() {
        return DnvColdArmor.Tier.HEAVY;
    }

    @Override
    public DamageModifier getDamageModifier() {
        return IDENTITY;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Rejects client calls, dead or removed carriers, self-damage, non-finite or non-positive
        // amounts, and star projectiles that already hit this carrier.
        if (level().isClientSide || isRemoved() || getHealth() <= 0.0f || source.getEntity() == this
                || !Float.isFinite(amount) || amount <= 0.0f || DnvStarProjectileHits.starAlreadyHit(source, getUUID())) {
            return false;
        }
        boolean beam = source.is(ModDamageTypes.LASER) || source.is(DnvArmorDamageTags.BOSS_PIERCING_LASER);
        float mitigated = MothershipDefense.mitigate(source, amount, beam);
        Entity direct = source.getDirectEntity();
        boolean staged = direct instanceof AnnihilatorEntity && (beam || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(ModDamageTypes.CUSTOM_EXPLOSION));
        if (staged) {
            long gameTick = level().getGameTime();
            if (gameTick != pulseTick) {
                pulseDamage.clear();
                pulseTick = gameTick;
            }
            // With two Annihilator hits in one tick, if the first dealt 50, the second call passes
            // 50 to withinTick along with its own mitigated amount.
            mitigated = MothershipAnnihilatorDefense.withinTick(
                    pulseDamage.getOrDefault(direct.getUUID(), 0.0f), mitigated);
        }
        if (mitigated <= 0.0f) {
            return false;
        }

        float before = getHealth();
        // The damage dealt is measured as the health drop, so only real loss is recorded and added
        // to the tick total.
        boolean accepted = super.hurt(source, DnvPercentHits.apply(this, source, amount, mitigated));
        float dealt = before - getHealth();
        if (dealt > 0.0f) {
            DnvStarProjectileHits.recordStarHit(source, getUUID());
            if (staged) {
                pulseDamage.merge(direct.getUUID(), dealt, Float::sum);
            }
        }
        // Reports success if the parent accepted the hit or health actually fell.
        return accepted || dealt > 0.0f;
    }
}

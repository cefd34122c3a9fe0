/*
 * Harmful mob effect that, on the server only, cuts health directly by a flat amount plus a
 * fraction of max health at a fixed tick interval.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class NuclearRadiationEffect extends MobEffect {
    public NuclearRadiationEffect() { super(MobEffectCategory.HARMFUL, 0xddaa22); }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // With an interval of 20, ticks fire at remaining durations 1, 21, 41 and so on; a
        // duration of 0 never fires.
        return duration > 0
                && (duration - 1) % NuclearPayloadRules.DEFAULT.radiationInterval() == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (!entity.level().isClientSide) {
            float health = entity.getHealth();
            float max = entity.getMaxHealth();
            // Skips dead entities and any NaN or infinite health or max-health values; the new
            // health is clamped at 0.
            if (Float.isFinite(health) && health > 0 && Float.isFinite(max) && max > 0) {
                var rules = NuclearPayloadRules.DEFAULT;
                entity.setHealth(Math.max(0, health
                        - rules.radiationDamage() - max * rules.radiationFraction()));
            }
        }
        // Returning true keeps the effect active.
        return true;
    }
}

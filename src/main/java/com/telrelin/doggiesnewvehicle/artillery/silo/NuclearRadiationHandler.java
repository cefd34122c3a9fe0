/*
 * Pluggable hook for putting radiation on a target.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface NuclearRadiationHandler {
    void apply(LivingEntity target, Entity source, int durationTicks);

    /**
     * The default adds an amplifier-0 RADIATION effect for the given ticks, crediting the source
     * entity.
     */
    static NuclearRadiationHandler dnv() {
        return (target, source, durationTicks) -> target.addEffect(
                new MobEffectInstance(NuclearEffects.RADIATION, durationTicks, 0), source);
    }
}

package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes the damage left after armour through DnvPercentHits, which decides the
 * final value from the source, the raw amount and the armour result.
 */
@Mixin(LivingEntity.class)
public abstract class DnvLivingPercentDamageMixin {

    /**
     * Injecting at RETURN sees the armour-reduced value, so DnvPercentHits gets both the raw
     * amount and the armour result.
     */
    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("RETURN"), cancellable = true)
    private void dnv$percent(DamageSource source, float amount,
                             CallbackInfoReturnable<Float> result) {
        // The return value is always replaced, so DnvPercentHits must hand back the armour result
        // when it has nothing to change.
        result.setReturnValue(DnvPercentHits.apply((LivingEntity) (Object) this, source, amount,
                result.getReturnValueF()));
    }
}

/*
 * Hooks the head of TurretWreckEntity.baseTick so DnvWreckLifetime.tick sees the wreck first. When
 * that tick returns true, the native base tick is cancelled for that tick; otherwise it runs
 * unchanged.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.TurretWreckEntity;
import com.telrelin.doggiesnewvehicle.compat.DnvWreckLifetime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TurretWreckEntity.class, remap = false)
public abstract class TurretWreckLifetimeMixin {

    @Inject(method = "baseTick", at = @At("HEAD"), cancellable = true)
    private void dnv$expireTurretWreck(CallbackInfo ci) {
        if (DnvWreckLifetime.tick((TurretWreckEntity) (Object) this)) {
            ci.cancel();
        }
    }
}

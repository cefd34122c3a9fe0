/*
 * At the head of each VehicleEntity.baseTick, DnvWreckLifetime.tick inspects the vehicle. A true
 * result cancels the native base tick for that tick; false leaves it running unchanged.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.compat.DnvWreckLifetime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VehicleEntity.class, remap = false)
public abstract class VehicleWreckLifetimeMixin {

    @Inject(method = "baseTick", at = @At("HEAD"), cancellable = true)
    private void dnv$expireWreck(CallbackInfo ci) {
        if (DnvWreckLifetime.tick((VehicleEntity) (Object) this)) {
            ci.cancel();
        }
    }
}

/*
 * Makes the ground-proximity warning overlay treat a vehicle as not an aircraft while
 * CubePrototype reports it in stationary flight; otherwise the original isAircraft check runs
 * unchanged.
 */
package com.telrelin.carriercube.mixin;

import com.atsuishio.superbwarfare.client.overlay.GPWSOverlay;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.carriercube.CubePrototype;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GPWSOverlay.class, remap = false)
public abstract class CarrierGpwsMixin {
    @Inject(method = "isAircraft", at = @At("HEAD"), cancellable = true)
    private void carrier$ignoreStationHolding(VehicleEntity vehicle, CallbackInfoReturnable<Boolean> callback) {
        if (CubePrototype.stationaryFlight(vehicle)) {
            // Setting the return value also cancels the original method body.
            callback.setReturnValue(false);
        }
    }
}

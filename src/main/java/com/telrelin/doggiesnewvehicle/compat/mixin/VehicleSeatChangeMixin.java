/*
 * After VehicleEntity.changeSeat returns, passes the vehicle to
 * DnvVehicleCrewServices.vehicleSeatChanged, but only when the native method reported success.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.compat.DnvVehicleCrewServices;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VehicleEntity.class, remap = false)
public abstract class VehicleSeatChangeMixin {

    @Inject(method = "changeSeat", at = @At("RETURN"), remap = false)
    private void dnv$vehicleSeatChanged(Entity player, int seat, CallbackInfoReturnable<Boolean> cir) {
        // A false return means the seat did not change, so nothing is sent. The player and seat
        // index are never forwarded.
        if (cir.getReturnValueZ()) {
            DnvVehicleCrewServices.vehicleSeatChanged((VehicleEntity) (Object) this);
        }
    }
}

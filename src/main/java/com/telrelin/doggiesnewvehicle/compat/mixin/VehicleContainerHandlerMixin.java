/*
 * After a slot of a vehicle's container handler changes, passes the owning vehicle to
 * DnvVehicleCrewServices.vehicleInventoryChanged.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.inventory.handler.VehicleContainerHandler;
import com.telrelin.doggiesnewvehicle.compat.DnvVehicleCrewServices;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VehicleContainerHandler.class, remap = false)
public abstract class VehicleContainerHandlerMixin {

    /**
     * Shadow of the handler's own accessor, bound to the target class when the mixin is applied.
     */
    @Shadow(remap = false)
    public abstract VehicleEntity getVehicle();

    /**
     * TAIL placement means the notification comes after the native change handling finishes. The
     * slot index is not forwarded.
     */
    @Inject(method = "onContentsChanged", at = @At("TAIL"), remap = false)
    private void dnv$vehicleCrewCoreChanged(int slot, CallbackInfo ci) {
        DnvVehicleCrewServices.vehicleInventoryChanged(this.getVehicle());
    }
}

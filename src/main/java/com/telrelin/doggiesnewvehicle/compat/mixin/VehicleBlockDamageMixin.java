/*
 * Skips native block collision processing for vehicles that DnvBlockDamagePolicy owns whenever it
 * does not allow terrain damage in their level.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleMotionUtils;
import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VehicleMotionUtils.class, remap = false)
public abstract class VehicleBlockDamageMixin {
    /**
     * Vehicles the policy does not own always keep the native collideBlocks behaviour.
     */
    @Inject(method = "collideBlocks", at = @At("HEAD"), cancellable = true,
            require = 1)
    private static void dnv$collisionTerrain(VehicleEntity vehicle,
            CallbackInfo callback) {
        if (DnvBlockDamagePolicy.owned(vehicle)
                && !DnvBlockDamagePolicy.terrainAllowed(vehicle.level(),
                vehicle)) {
            callback.cancel();
        }
    }
}

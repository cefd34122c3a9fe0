/*
 * Lets a vehicle veto native client-side vehicle firing before clientShootVehicle runs.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotAdmission;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientEventHandler.class, remap = false)
public abstract class ApocalypseClientFireMixin {
    @Inject(method = "clientShootVehicle", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnv$missileLock(Player player, VehicleEntity vehicle, GunData data, CallbackInfo ci) {
        // Vehicles that implement DnvNativeShotAdmission are asked with the handler's current
        // lock-on entity and lock state, and a false answer cancels the shot. Other vehicles
        // always fire natively.
        if (vehicle instanceof DnvNativeShotAdmission admission
                && !admission.permitsNativeClientFire(player, ClientEventHandler.lockingEntityVehicle,
                ClientEventHandler.lockOnVehicle, data)) ci.cancel();
    }
}

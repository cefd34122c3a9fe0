/*
 * Keeps the client's shot prediction from playing vehicle firing sounds when the vehicle asks to
 * defer them.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotAdmission;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ClientEventHandler.class, remap = false)
public abstract class DragonClientPredictionMixin {
    /**
     * allow = 1 limits this to a single playVehicleClientSounds call in clientShootVehicle.
     * Vehicles that do not implement DnvNativeShotAdmission always get the native sound.
     * Implementers get it only when deferNativeClientSound returns false.
     */
    @Redirect(method = "clientShootVehicle", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/event/ClientEventHandler;"
                    + "playVehicleClientSounds"
                    + "(Lnet/minecraft/world/entity/player/Player;"
                    + "Lcom/atsuishio/superbwarfare/entity/vehicle/base/"
                    + "VehicleEntity;)V"),
            require = 1, allow = 1, remap = false)
    private void dnv$acceptedLocalSound(ClientEventHandler handler,
            Player player, VehicleEntity vehicle) {
        if (!(vehicle instanceof DnvNativeShotAdmission host)
                || !host.deferNativeClientSound()) {
            handler.playVehicleClientSounds(player, vehicle);
        }
    }
}

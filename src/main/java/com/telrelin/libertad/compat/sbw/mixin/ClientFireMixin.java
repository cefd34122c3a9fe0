/*
 * Replaces SuperbWarfare's client-side vehicle firing for the Libertad hull with a bare
 * VehicleFireMessage that carries only the vehicle's entity id. The server is left to decide the
 * shot, and every other vehicle falls through to the native code.
 */
package com.telrelin.libertad.compat.sbw.mixin;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.network.message.send.VehicleFireMessage;
import com.atsuishio.superbwarfare.tools.MinecraftUtil;
import com.telrelin.libertad.ship.LibertadEntity;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The main hull only sends the fire request and skips SBW's ordinary client-side vehicle firing path.
 * 主舰体只发送射击请求，跳过 SBW 普通载具的客户端射击路径。
 */
@Mixin(value = ClientEventHandler.class, remap = false)
abstract class ClientFireMixin {

    @Inject(method = "clientShootVehicle", at = @At("HEAD"), cancellable = true)
    private void libertad$fireWithoutPredictedSound(Player passenger, VehicleEntity vehicle, GunData gun, CallbackInfo callback) {
        if (!(vehicle instanceof LibertadEntity)) return;
        // The three leading fields are sent as null, so the message tells the server nothing
        // beyond which vehicle fired.
        MinecraftUtil.sendPacketToServer(new VehicleFireMessage(null, null, null, vehicle.getId()));
        callback.cancel();
    }
}

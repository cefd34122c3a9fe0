/*
 * Hooks the server handling of a fire-key message so that a ridden vehicle is told when the player
 * releases fire.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.network.message.send.FireKeyMessage;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotAdmission;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes a fire-key release (type 1) on to the ridden vehicle's native shot admission. */
@Mixin(value = FireKeyMessage.class, remap = false)
public abstract class DnvBlizzardFireReleaseMixin {
    @Shadow public abstract int getType();

    /**
     * Injected at HEAD without cancelling, so the vehicle is told before the native handler runs
     * and native release handling still follows; require = 1 fails loading if the handler is not
     * found.
     */
    @Inject(method = "handler", at = @At("HEAD"), require = 1, remap = false)
    private void dnv$releaseColdBeam(IPayloadContext context, CallbackInfo callback) {
        // Only the release message is acted on; presses and other types go straight to native
        // handling.
        if (getType() != 1) return;
        // A player that is not a server player resolves to null and is ignored.
        ServerPlayer player = context.player() instanceof ServerPlayer server ? server : null;
        if (player != null && player.getVehicle() instanceof DnvNativeShotAdmission host) {
            host.releaseNativeFire(player);
        }
    }
}

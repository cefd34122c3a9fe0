/*
 * Skips the virtual render-position transform for small cannon shells fired by a player flying a
 * fighter, leaving the pose stack as it was for those tracers; all other projectiles go through
 * the original method.
 */
package com.telrelin.carriercube.mixin;

import com.atsuishio.superbwarfare.client.ClientRenderHandler;
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;
import com.telrelin.carriercube.CubePrototype;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientRenderHandler.class, remap = false)
public abstract class CarrierTracerMixin {
    @Inject(method = "transformVirtualRenderPosition", at = @At("HEAD"), cancellable = true)
    private static void carrier$useMountedMuzzle(
        PoseStack pose, Projectile projectile, float partialTicks, CallbackInfo callback
    ) {
        if (projectile instanceof SmallCannonShellEntity && projectile.getOwner() instanceof Player player
            && CubePrototype.fliesFighter(player)) {
            // Cancelling at HEAD means none of the original transform runs for that shell in this
            // frame.
            callback.cancel();
        }
    }
}

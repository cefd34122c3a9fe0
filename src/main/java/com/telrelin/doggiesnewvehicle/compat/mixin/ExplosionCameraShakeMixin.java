/*
 * Gates the camera shake that CustomExplosion's constructors send to nearby players. A redirect
 * replaces the shake-message call inside both constructors with a method that first asks
 * DnvProjectileBlastEffects whether the explosion's entity may shake cameras. Only then does it
 * forward the same arguments unchanged.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.network.message.receive.ShakeClientMessage;
import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.telrelin.doggiesnewvehicle.compat.DnvProjectileBlastEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Both CustomExplosion constructors send a camera shake to nearby players; the
 * shake is only sent when DnvProjectileBlastEffects allows it for the explosion's
 * entity. require=2 expects both constructors to match.
 */
@Mixin(value = CustomExplosion.class, remap = false)
public abstract class ExplosionCameraShakeMixin {

    /**
     * Shadow of the explosion's entity field. The check reads whatever value the field holds at
     * the moment the constructor reaches the shake call.
     */
    @Shadow @Final private Entity entity;

    /**
     * The two descriptors differ only by the trailing Explosion.BlockInteraction parameter, so
     * each constructor overload is covered.
     */
    @Redirect(
            method = {
                    "<init>(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;FDDDFLnet/minecraft/world/level/Explosion$BlockInteraction;)V",
                    "<init>(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;FDDDF)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/network/message/receive/ShakeClientMessage$Companion;sendToNearbyPlayers(Lnet/minecraft/world/level/Level;DDDDDD)V"
            ),
            require = 2
    )
    private void dnv$cameraShake(
            ShakeClientMessage.Companion sender,
            Level level, double x, double y, double z,
            double radius, double duration, double intensity
    ) {
        // When the check fails, the message is simply not sent; the rest of the constructor runs
        // as before.
        if (DnvProjectileBlastEffects.cameraShakeAllowed(entity)) {
            sender.sendToNearbyPlayers(level, x, y, z, radius, duration, intensity);
        }
    }
}

/*
 * Cancels ParticleTool's explosion particle shake at its start whenever DnvProjectileBlastEffects
 * reports suppression. The check takes no arguments, so the decision cannot depend on the particle
 * type, level or center passed to this call.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.tools.ParticleTool;
import com.telrelin.doggiesnewvehicle.compat.DnvProjectileBlastEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the explosion particle shake while DnvProjectileBlastEffects suppresses it.
 */
@Mixin(value = ParticleTool.class, remap = false)
public abstract class ExplosionParticleShakeMixin {

    @Inject(
            method = "playExplosionShake",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void dnv$particleShake(
            ParticleTool.ParticleType type,
            ServerLevel level,
            Vec3 center,
            CallbackInfo callback
    ) {
        // Cancelling at the head skips the whole method body, so no part of the shake runs for
        // this call.
        if (DnvProjectileBlastEffects.particleShakeSuppressed()) {
            callback.cancel();
        }
    }
}

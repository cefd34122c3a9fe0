/*
 * Lets DnvExplosionExposure decide how much of a target an explosion sees. At the start of
 * Explosion's seen-percent method, it computes an exposure for the center and the target. A value
 * of zero or more is returned directly and the native calculation is skipped.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.telrelin.doggiesnewvehicle.compat.DnvExplosionExposure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets DnvExplosionExposure supply the explosion exposure of a target; a negative
 * value keeps the vanilla calculation.
 */
@Mixin(value = Explosion.class, remap = false)
public abstract class HullExplosionExposureMixin {

    @Inject(
            method = {
                    "getSeenPercent(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/Entity;)F",
                    "m_46064_(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/Entity;)F"
            },
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private static void dnv$hullExposure(
            Vec3 center,
            Entity target,
            CallbackInfoReturnable<Float> callback
    ) {
        float exposure = DnvExplosionExposure.exposure(center, target);
        // Zero is a real result, meaning nothing is seen, so the test uses >= rather than >.
        if (exposure >= 0f) {
            callback.setReturnValue(exposure);
        }
    }
}

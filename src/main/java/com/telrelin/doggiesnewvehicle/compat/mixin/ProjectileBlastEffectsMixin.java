/*
 * Adjusts the CustomExplosion builder for projectile blasts. When DnvTurretShells reports the
 * blast area is not ready, explode is cancelled before anything happens. Right after construction,
 * DnvProjectileBlastEffects may reconfigure the builder from its source. The explosion particle
 * call is routed through the same class, so particles can depend on the direct source.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.atsuishio.superbwarfare.tools.ParticleTool;
import com.telrelin.doggiesnewvehicle.compat.DnvProjectileBlastEffects;
import com.telrelin.doggiesnewvehicle.compat.DnvTurretShells;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CustomExplosion.Builder.class, remap = false)
public abstract class ProjectileBlastEffectsMixin {
    /**
     * Read only; they are passed to the readiness check and the particle routing.
     */
    @Shadow
    private Entity directSource;

    @Shadow
    private float radius;

    /**
     * A cancelled explode produces no explosion, damage or particles at all.
     */
    @Inject(method = "explode", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void dnv$loadedBlastArea(CallbackInfo callback) {
        Vec3 point = ((CustomExplosion.Builder) (Object) this).getPosition();
        if (!DnvTurretShells.blastAreaReady(directSource, point, radius)) {
            callback.cancel();
        }
    }

    /**
     * The injection takes the Entity constructor argument, so it only fits the builder constructor
     * with that signature. Running at TAIL means the native defaults are already set when apply
     * changes them.
     */
    @Inject(method = "<init>", at = @At("TAIL"), require = 1)
    private void dnv$blastPresentation(Entity source, CallbackInfo callback) {
        DnvProjectileBlastEffects.apply(
                (CustomExplosion.Builder) (Object) this, source);
    }

    /**
     * The native particle call is replaced entirely. Whether any particles appear depends on
     * spawnExplosionParticles.
     */
    @Redirect(method = "explode", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/tools/ParticleTool;"
                    + "spawnExplosionParticles"
                    + "(Lcom/atsuishio/superbwarfare/tools/ParticleTool"
                    + "$ParticleType;Lnet/minecraft/world/level/Level;"
                    + "Lnet/minecraft/world/phys/Vec3;)V"),
            require = 1)
    private void dnv$particleFeedback(ParticleTool.ParticleType type,
            Level level, Vec3 point) {
        DnvProjectileBlastEffects.spawnExplosionParticles(directSource,
                type, level, point);
    }
}

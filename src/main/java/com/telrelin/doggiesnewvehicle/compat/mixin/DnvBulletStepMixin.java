/*
 * Wraps the native bullet tick so managed bullets obey their expiry and never move past loaded
 * chunks. At HEAD, expired bullets are dropped and a step that would leave loaded ground is
 * shortened. The flag set there makes the tail hook discard the bullet once that shortened step is
 * done.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.telrelin.doggiesnewvehicle.compat.DnvTurretShells;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Ends a crossing step before native collision walks into unloaded chunks. */
@Mixin(value = ProjectileEntity.class, remap = false)
abstract class DnvBulletStepMixin {
    /**
     * Set when this tick's movement was cut short; it is reset at the start of every tick so a
     * value from an earlier tick never carries over.
     */
    @Unique
    private boolean dnv$terminalBulletStep;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 1)
    private void dnv$limitBulletStep(CallbackInfo callback) {
        var bullet = (ProjectileEntity) (Object) this;
        dnv$terminalBulletStep = false;
        if (DnvTurretShells.beforeTick(bullet)) {
            callback.cancel();
            return;
        }
        double limit = DnvTurretShells.stepLimit(bullet);
        // Zero means no part of the step is loaded, so the bullet is removed without moving.
        if (limit == 0) {
            bullet.discard();
            callback.cancel();
        } else if (limit < 1) {
            // A partial limit shrinks the velocity, so native collision runs only over the loaded
            // part and the bullet ends at the edge.
            bullet.setDeltaMovement(bullet.getDeltaMovement().scale(limit));
            dnv$terminalBulletStep = true;
        }
    }

    /**
     * A managed bullet already removed by a hit earlier in this tick stops before the water check,
     * so it does not keep moving after being discarded.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/ProjectileEntity;onHitWater(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/BlockHitResult;)V"),
            cancellable = true, require = 1)
    private void dnv$noBulletMovementAfterHit(CallbackInfo callback) {
        var bullet = (ProjectileEntity) (Object) this;
        if (bullet.isRemoved() && DnvTurretShells.managed(bullet)) callback.cancel();
    }

    @Inject(method = "tick", at = @At("TAIL"), require = 1)
    private void dnv$finishBulletAtLoadedEdge(CallbackInfo callback) {
        if (dnv$terminalBulletStep) ((ProjectileEntity) (Object) this).discard();
    }
}

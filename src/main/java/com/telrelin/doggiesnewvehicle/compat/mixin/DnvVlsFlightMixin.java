/*
 * Wraps the Javelin missile tick so that DnvTurretShells and DnvVlsFlight can take over. Either
 * may consume the whole tick at its head. After the parent MissileProjectile tick, a removed
 * managed missile skips the rest of its guidance. While VLS flight is active, native steering is
 * suppressed. DnvVlsFlight.tick then runs at the end of every tick that was not cancelled earlier.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.telrelin.doggiesnewvehicle.compat.DnvTurretShells;
import com.telrelin.doggiesnewvehicle.compat.DnvVlsFlight;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JavelinMissileEntity.class, remap = false)
public abstract class DnvVlsFlightMixin {
    /**
     * The shell check runs first. Because the || short-circuits, a tick consumed by
     * DnvTurretShells never reaches DnvVlsFlight.beforeNativeTick.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void dnv$discardLostTarget(CallbackInfo callback) {
        JavelinMissileEntity missile = (JavelinMissileEntity) (Object) this;
        if (DnvTurretShells.beforeTick(missile)
                || DnvVlsFlight.beforeNativeTick(missile)) {
            callback.cancel();
        }
    }

    /**
     * The parent tick may discard the missile, and the Javelin guidance after it would otherwise
     * still run on a removed entity.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/"
                    + "MissileProjectile;tick()V", shift = At.Shift.AFTER),
            cancellable = true, require = 1)
    private void dnv$skipRemovedGuidance(CallbackInfo callback) {
        JavelinMissileEntity missile = (JavelinMissileEntity) (Object) this;
        if (missile.isRemoved() && DnvTurretShells.managed(missile)) {
            callback.cancel();
        }
    }

    /**
     * Every turn call in tick is redirected. While DnvVlsFlight is active, the native turn is
     * dropped so that only one steering source moves the missile.
     */
    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/"
                    + "JavelinMissileEntity;"
                    + "turn(Lnet/minecraft/world/phys/Vec3;F)V"))
    private void dnv$singleSteering(JavelinMissileEntity missile,
            Vec3 direction, float speed) {
        if (!DnvVlsFlight.active(missile)) {
            missile.turn(direction, speed);
        }
    }

    /**
     * TAIL is reached only when no earlier hook cancelled the tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void dnv$intercept(CallbackInfo callback) {
        DnvVlsFlight.tick((JavelinMissileEntity) (Object) this);
    }
}

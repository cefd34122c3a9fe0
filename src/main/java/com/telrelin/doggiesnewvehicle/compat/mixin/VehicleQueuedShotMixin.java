/*
 * Intercepts the warfare library's VehicleEntity.vehicleShoot at three points. The queued shot
 * task is wrapped by the vehicle if it is a DnvNativeRemoteShotGuard, then handed to
 * DnvSbwShotExecution.queue with queueServerWork as its scheduler argument. The queue result is
 * reported back to the guard. Right after queueing, the rest of vehicleShoot is cancelled when a
 * shot is being submitted or the guard asks to defer. Inside the queued method, GunData.shoot is
 * routed through DnvSbwShotExecution.shoot.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.Mod;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.compat.DnvSbwShotExecution;
import com.telrelin.doggiesnewvehicle.core.DnvNativeRemoteShotGuard;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VehicleEntity.class, remap = false)
public abstract class VehicleQueuedShotMixin {

    @Redirect(
            method = "vehicleShoot(Lnet/minecraft/world/entity/LivingEntity;Ljava/lang/String;Ljava/util/UUID;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/Mod$Companion;queueServerWork(ILjava/lang/Runnable;)Z"
            ),
            remap = false
    )
    private boolean dnv$queueShot(Mod.Companion companion, int ticks, Runnable task) {
        VehicleEntity vehicle = (VehicleEntity) (Object) this;
        // Non-guard vehicles queue the original task unwrapped.
        Runnable guardedTask = vehicle instanceof DnvNativeRemoteShotGuard guard
                ? guard.guardNativeShot(task)
                : task;
        boolean queued = DnvSbwShotExecution.queue(vehicle, ticks, guardedTask, companion::queueServerWork);
        // The guard is told the result whether queuing succeeded or failed, and only after queue
        // has returned.
        if (vehicle instanceof DnvNativeRemoteShotGuard guard) {
            guard.onNativeShotQueueResult(queued);
        }
        // Returns the real result, so vehicleShoot still sees whether the task was queued.
        return queued;
    }

    /**
     * With the AFTER shift the check runs once the queue call has returned. Cancelling skips only
     * what vehicleShoot does afterwards, never the queuing itself.
     */
    @Inject(
            method = "vehicleShoot(Lnet/minecraft/world/entity/LivingEntity;Ljava/lang/String;Ljava/util/UUID;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/Mod$Companion;queueServerWork(ILjava/lang/Runnable;)Z",
                    shift = At.Shift.AFTER
            ),
            cancellable = true,
            remap = false
    )
    private void dnv$deferEffects(
            LivingEntity player,
            String hand,
            UUID shooterUuid,
            Vec3 forward,
            CallbackInfo ci) {
        VehicleEntity vehicle = (VehicleEntity) (Object) this;
        // Either condition alone cancels; the deferral question is asked only of
        // DnvNativeRemoteShotGuard vehicles.
        if (DnvSbwShotExecution.submitting(vehicle)
                || vehicle instanceof DnvNativeRemoteShotGuard guard && guard.deferNativeShotEffects()) {
            ci.cancel();
        }
    }

    /**
     * The target is given by full name and descriptor, so a redirect has to find exactly that
     * method. Being static, the handler has no vehicle instance.
     */
    @Redirect(
            method = "vehicleShoot$lambda$26$lambda$25(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lnet/minecraft/world/entity/LivingEntity;Ljava/lang/String;Ljava/util/UUID;Lnet/minecraft/world/phys/Vec3;Lcom/atsuishio/superbwarfare/data/gun/GunData;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/data/gun/GunData;shoot(Lcom/atsuishio/superbwarfare/data/gun/ShootParameters;)V"
            ),
            remap = false
    )
    private static void dnv$validateParameters(GunData data, ShootParameters parameters) {
        // Receives the same data and parameters the native shoot call would have received.
        DnvSbwShotExecution.shoot(data, parameters);
    }
}

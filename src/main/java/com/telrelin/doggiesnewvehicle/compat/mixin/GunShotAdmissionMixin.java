/*
 * Puts every projectile that shootBullet spawns through DnvSbwShotExecution instead of spawning it
 * directly. The return value of shootBullet may also be changed. The projectile is prepared for
 * shot visuals first, then admitted to the world. At RETURN, bulletResult may replace the method's
 * own success flag based on the same parameters.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotVisual;
import com.telrelin.doggiesnewvehicle.compat.DnvSbwShotExecution;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GunItem.class, remap = false)
public abstract class GunShotAdmissionMixin {
    /**
     * The redirect also receives the ShootParameters argument of shootBullet. This gives admission
     * the shot context that a plain addFreshEntity call does not have. Its boolean result becomes
     * the addFreshEntity result that the rest of the method sees.
     */
    @Redirect(method = "shootBullet(Lcom/atsuishio/superbwarfare/data/gun/"
            + "ShootParameters;)Z", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;"
                    + "addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"),
            remap = false)
    private boolean dnv$worldAdmission(ServerLevel level, Entity projectile,
            ShootParameters parameters) {
        // Preparing runs before admission so that the visual state is set by the time the entity
        // can enter the world.
        DnvNativeShotVisual.prepare(projectile, parameters);
        return DnvSbwShotExecution.admit(level, projectile, parameters);
    }

    /**
     * This runs at every return of shootBullet, including early ones.
     */
    @Inject(method = "shootBullet(Lcom/atsuishio/superbwarfare/data/gun/"
            + "ShootParameters;)Z", at = @At("RETURN"), cancellable = true,
            remap = false)
    private void dnv$admissionResult(ShootParameters parameters,
            CallbackInfoReturnable<Boolean> callback) {
        boolean original = callback.getReturnValueZ();
        boolean accepted = DnvSbwShotExecution.bulletResult(
                parameters, original);
        // The return value is set only when it differs, so unchanged results keep the native flow.
        if (accepted != original) {
            callback.setReturnValue(accepted);
        }
    }
}

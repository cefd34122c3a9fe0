/*
 * Applies one hook to five projectile classes whose tick calls the shared FastThrowableProjectile
 * tick, and checks the shell's state right after that call returns.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.DestroyableProjectile;
import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.atsuishio.superbwarfare.entity.projectile.RpgRocketStandardEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallRocketEntity;
import com.telrelin.doggiesnewvehicle.compat.DnvTurretShells;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the subclass tick once the base tick has removed a managed shell. */
@Mixin(value = {CannonShellEntity.class, SmallCannonShellEntity.class, SmallRocketEntity.class,
        RpgRocketStandardEntity.class, DestroyableProjectile.class}, remap = false)
abstract class DnvFastShellTailMixin {
    // Cancels only when the shell is both removed and managed, so unmanaged shells keep their full
    // native tick even after removal; require = 1 makes loading fail for any target class whose
    // tick lacks the super-tick call.
    @Inject(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/FastThrowableProjectile;tick()V",
            shift = At.Shift.AFTER), cancellable = true, require = 1)
    private void dnv$skipRemovedSubclassTick(CallbackInfo callback) {
        var shell = (FastThrowableProjectile) (Object) this;
        if (shell.isRemoved() && DnvTurretShells.managed(shell)) callback.cancel();
    }
}

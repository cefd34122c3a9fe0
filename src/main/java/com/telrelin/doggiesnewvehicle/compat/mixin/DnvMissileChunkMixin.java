/*
 * Applies the managed-projectile rules to missiles: they do not force-load chunks, and once the
 * shared DestroyableProjectile tick has removed them, the rest of their own tick is skipped.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.telrelin.doggiesnewvehicle.compat.DnvTurretShells;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MissileProjectile.class, remap = false)
public abstract class DnvMissileChunkMixin {
    /** Stops managed missiles from force-loading chunks. */
    @Inject(method = "forceLoadChunk", at = @At("HEAD"), cancellable = true)
    private void dnv$boundedChunks(CallbackInfoReturnable<Boolean> callback) {
        // The force-load is skipped only for managed missiles; all others reach the native method.
        var missile = (MissileProjectile) (Object) this;
        if (DnvTurretShells.managed(missile)) callback.setReturnValue(false);
    }

    /**
     * Checked right after the super tick returns, so a managed missile discarded there runs none
     * of its remaining subclass tick code; unmanaged missiles are unaffected.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/atsuishio/superbwarfare/entity/projectile/DestroyableProjectile;tick()V",
            shift = At.Shift.AFTER), cancellable = true, require = 1)
    private void dnv$skipRemovedMissileTick(CallbackInfo callback) {
        var missile = (MissileProjectile) (Object) this;
        if (missile.isRemoved() && DnvTurretShells.managed(missile)) callback.cancel();
    }
}

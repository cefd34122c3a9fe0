/*
 * Lets NativeShells overrule the boolean that SuperbWarfare's shootBullet returns, after the
 * native shot has already run. The override is written only when the confirmed value differs, so
 * ordinary shots pass the native result through untouched.
 */
package com.telrelin.libertad.compat.sbw.mixin;

import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.telrelin.libertad.compat.sbw.NativeShells;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GunItem.class, remap = false)
abstract class GunAdmissionMixin {

    @Inject(method = "shootBullet(Lcom/atsuishio/superbwarfare/data/gun/ShootParameters;)Z",
            at = @At("RETURN"), cancellable = true)
    private void libertad$confirmedAdmission(ShootParameters shot, CallbackInfoReturnable<Boolean> callback) {
        boolean actual = callback.getReturnValueZ();
        boolean confirmed = NativeShells.actualResult(shot, actual);
        if (actual != confirmed) callback.setReturnValue(confirmed);
    }
}

/*
 * Intercepts SuperbWarfare's ammo-type switch on a gun. When the ammo supplier is a Libertad ship
 * and the ship's deferAmmoChange accepts the request, the native switch is skipped; otherwise it
 * runs unchanged.
 */
package com.telrelin.libertad.compat.sbw.mixin;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.telrelin.libertad.ship.LibertadEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunData.class, remap = false)
abstract class AmmoSwitchMixin {

    @Inject(method = "changeAmmoConsumer(ILnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void libertad$preserveMainReload(int ammoType, Entity supplier, CallbackInfo callback) {
        if (supplier instanceof LibertadEntity ship && ship.deferAmmoChange((GunData) (Object) this, ammoType)) {
            callback.cancel();
        }
    }
}

/*
 * Hooks the start of GunData's ammo switch so that an apocalypse vehicle can take over ammo
 * selection.
 */
package com.telrelin.doggiesnewvehicle.compat.mixin;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.telrelin.doggiesnewvehicle.armored.DnvApocalypseEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 让世界末日自行处理弹种选择；被接受时取消原生切换。 */
@Mixin(value = GunData.class, remap = false)
public abstract class ApocalypseAmmoSelectionMixin {
    @Inject(method = "changeAmmoConsumer(ILnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void dnv$queueApocalypseAmmo(int weaponIndex, Entity vehicleEntity, CallbackInfo ci) {
        // The native switch still runs unless the vehicle is a DnvApocalypseEntity and
        // requestAmmoSelection returns true; the GunData instance and the weapon index are passed
        // through.
        if (vehicleEntity instanceof DnvApocalypseEntity v
                && v.requestAmmoSelection((GunData) (Object) this, weaponIndex)) ci.cancel();
    }
}

package com.telrelin.doggiesnewvehicle.client.mixin;

import com.telrelin.doggiesnewvehicle.client.BlizzardTvCamera;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Offers mouse turns to the Blizzard TV camera first; when it consumes the
 * turn, the entity's own turning is skipped.
 */
@Mixin(value = Entity.class, priority = 2000)
public abstract class BlizzardTvMouseMixin {
    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void dnv$tvTurn(double deltaYaw, double deltaPitch, CallbackInfo callback) {
        // Cancelling skips vanilla turning while the TV camera takes the mouse input. Priority
        // 2000 applies this mixin after default-priority mixins on Entity.
        if (BlizzardTvCamera.turn((Entity) (Object) this, deltaYaw, deltaPitch)) callback.cancel();
    }
}

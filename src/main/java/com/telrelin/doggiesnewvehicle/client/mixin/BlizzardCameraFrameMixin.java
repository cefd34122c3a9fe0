/*
 * Captures the partial tick that Camera.setup receives and exposes it through the
 * BlizzardCameraFrame interface. Code holding a Camera can then read the value used for the
 * current frame's setup.
 */
package com.telrelin.doggiesnewvehicle.client.mixin;

import com.telrelin.doggiesnewvehicle.client.BlizzardCameraFrame;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Camera.class, priority = 2000)
public abstract class BlizzardCameraFrameMixin implements BlizzardCameraFrame {
    @Unique private float dnv$setupPartialTick;

    @Inject(method = "setup", at = @At("HEAD"))
    private void dnv$captureSetupPartial(BlockGetter level, Entity entity, boolean thirdPerson,
                                         boolean mirror, float partialTick, CallbackInfo callback) {
        // Runs at the head of setup, so the value is already current while setup runs. It then
        // holds until the next setup call.
        dnv$setupPartialTick = partialTick;
    }

    @Override
    public float dnv$setupPartialTick() {
        return dnv$setupPartialTick;
    }
}

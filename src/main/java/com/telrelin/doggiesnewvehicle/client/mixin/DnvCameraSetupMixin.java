package com.telrelin.doggiesnewvehicle.client.mixin;

import com.telrelin.doggiesnewvehicle.client.BlizzardCameraFrame;
import com.telrelin.doggiesnewvehicle.client.BlizzardTvCamera;
import com.telrelin.doggiesnewvehicle.client.DnvM1RemoteCrewView;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Once the game has placed the camera, the missile TV and the M1 crew view move it, with the
 * partial tick that BlizzardCameraFrameMixin recorded at the start of the same setup.
 */
@Mixin(value = Camera.class, priority = 2000)
public abstract class DnvCameraSetupMixin {
    @Inject(method = "setup", at = @At("TAIL"))
    private void dnv$afterSetup(CallbackInfo callback) {
        Camera camera = (Camera) (Object) this;
        float partialTick = ((BlizzardCameraFrame) camera).dnv$setupPartialTick();
        BlizzardTvCamera.afterSetup(camera, partialTick);
        DnvM1RemoteCrewView.afterSetup(camera, partialTick);
    }
}

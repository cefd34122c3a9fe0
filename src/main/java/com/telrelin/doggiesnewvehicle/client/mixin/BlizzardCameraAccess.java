package com.telrelin.doggiesnewvehicle.client.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes vanilla Camera's position and rotation setters so the Blizzard
 * camera code can place the view directly.
 */
@Mixin(Camera.class)
public interface BlizzardCameraAccess {
    /**
     * The setters are protected on Camera, so these invokers make them callable from outside.
     */
    @Invoker("setPosition")
    void dnv$blizzardPosition(double x, double y, double z);

    @Invoker("setRotation")
    void dnv$blizzardRotation(float yaw, float pitch);
}

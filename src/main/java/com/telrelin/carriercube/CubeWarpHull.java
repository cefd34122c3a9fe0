/*
 * Turns a CubeVehicle's warp charge and arrival age into a hull glow value, and supplies a shared
 * emissive translucent render type.
 */
package com.telrelin.carriercube;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

final class CubeWarpHull {
    static final RenderType GLOW = RenderType.entityTranslucentEmissive(
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "textures/entity/white.png"));

    private CubeWarpHull() {
    }

    static int whiteness(CubeVehicle ship, float partialTick) {
        // Uses whichever is larger, charge or a 40-tick arrival fade: at age 10 the fade is 0.75,
        // which beats a charge of 0.5.
        double level = Math.max(ship.chargeFraction(partialTick), 1.0 - ship.arrivalAge(partialTick) / 40.0);
        return (int) Math.round(30800.98 * Mth.clamp(level, 0.0, 1.0));
    }
}

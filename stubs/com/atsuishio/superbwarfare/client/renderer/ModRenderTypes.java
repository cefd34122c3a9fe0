// Stand-in for Superb Warfare's ModRenderTypes: its texture-keyed render types.
package com.atsuishio.superbwarfare.client.renderer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import java.util.function.Function;

public final class ModRenderTypes {
    public static final Function<ResourceLocation, RenderType> LASER = RenderType::entityTranslucentEmissive;
    public static final Function<ResourceLocation, RenderType> MUZZLE_FLASH_TYPE = RenderType::entityTranslucentEmissive;

    private ModRenderTypes() {
    }
}

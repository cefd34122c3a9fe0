// Stand-in for Superb Warfare's RenderHelper: float-precision GUI blits (draw nothing here).
package com.atsuishio.superbwarfare.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class RenderHelper {
    private RenderHelper() {
    }

    public static void preciseBlit(GuiGraphics graphics, ResourceLocation texture, float x, float y, float u, float v,
                                   float width, float height, float textureWidth, float textureHeight) {
    }

    public static void preciseBlit(GuiGraphics graphics, ResourceLocation texture, float x, float y, float z, float u,
                                   float v, float width, float height, float textureWidth, float textureHeight) {
    }

    public static void preciseBlitWithColor(GuiGraphics graphics, ResourceLocation texture, float x, float y, float u,
                                            float v, float width, float height, float textureWidth, float textureHeight,
                                            int color) {
    }
}

// Stand-in for Minecraft's OverlayTexture: the packed "no overlay" constant.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}

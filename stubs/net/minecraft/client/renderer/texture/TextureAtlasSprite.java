// Stand-in for Minecraft's TextureAtlasSprite: maps 0..1 sprite coordinates into its atlas area (the whole atlas here).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final float u0 = 0.0F;
    private final float u1 = 1.0F;
    private final float v0 = 0.0F;
    private final float v1 = 1.0F;

    public float getU(float u) {
        return u0 + (u1 - u0) * u;
    }

    public float getV(float v) {
        return v0 + (v1 - v0) * v;
    }
}

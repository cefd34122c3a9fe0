// Stand-in for NeoForge's QuadBakingVertexConsumer: builds one quad from four vertices (their positions are kept).
package net.neoforged.neoforge.client.model.pipeline;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * Keeps only the first four vertex positions and ignores colour, UV, light, normal, sprite, tint,
 * shade and direction, which NeoForge bakes into the quad.
 */
public class QuadBakingVertexConsumer {
    private final float[] positions = new float[12];
    private int vertices;

    public QuadBakingVertexConsumer() {
    }

    public QuadBakingVertexConsumer addVertex(float x, float y, float z) {
        if (vertices < 4) {
            positions[vertices * 3] = x;
            positions[vertices * 3 + 1] = y;
            positions[vertices * 3 + 2] = z;
            vertices++;
        }
        return this;
    }

    public QuadBakingVertexConsumer setColor(float red, float green, float blue, float alpha) {
        return this;
    }

    public QuadBakingVertexConsumer setUv(float u, float v) {
        return this;
    }

    public QuadBakingVertexConsumer setLight(int packedLight) {
        return this;
    }

    public QuadBakingVertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    public void setSprite(TextureAtlasSprite sprite) {
    }

    public void setTintIndex(int tintIndex) {
    }

    public void setShade(boolean shade) {
    }

    public void setDirection(Direction direction) {
    }

    public BakedQuad bakeQuad() {
        return new BakedQuad(positions.clone());
    }
}

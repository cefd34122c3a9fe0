// Stand-in for NeoForge's QuadBakingVertexConsumer: builds one quad from four vertices (nothing is baked here).
package net.neoforged.neoforge.client.model.pipeline;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class QuadBakingVertexConsumer {
    public QuadBakingVertexConsumer() {
    }

    public QuadBakingVertexConsumer addVertex(float x, float y, float z) {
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
        return null;
    }
}

// Stand-in for Minecraft's BakedQuad: one baked model face, its four vertex positions.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    private final float[] positions;

    /** x, y, z of the four vertices in order. */
    public BakedQuad(float[] positions) {
        this.positions = positions;
    }

    public float[] positions() {
        return positions;
    }
}

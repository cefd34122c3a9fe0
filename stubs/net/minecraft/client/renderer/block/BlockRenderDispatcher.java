// Stand-in for Minecraft's BlockRenderDispatcher: draws a single block as the six faces of its unit cube.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** Air draws nothing; any other state gives six quads (0..1 on each axis) to the solid buffer. */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        if (state.isAir()) {
            return;
        }
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.solid());
        for (int face = 0; face < 6; face++) {
            int axis = face / 2;
            for (int corner = 0; corner < 4; corner++) {
                float[] xyz = new float[3];
                xyz[axis] = face % 2;
                xyz[(axis + 1) % 3] = corner == 1 || corner == 2 ? 1 : 0;
                xyz[(axis + 2) % 3] = corner >= 2 ? 1 : 0;
                buffer.addVertex(poseStack.last(), xyz[0], xyz[1], xyz[2]).setColor(255, 255, 255, 255)
                        .setOverlay(packedOverlay).setLight(packedLight);
            }
        }
    }
}

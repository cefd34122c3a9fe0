/*
 * Builds the cube by hand each frame: render sizes it from the entity's current bounding box,
 * turns the pose about +Y, then walks the six faces of FACES and emits four vertices per face, 24
 * in all, into one cutout buffer with the given light. The push and pop keep the rotation from
 * reaching the base renderer, which runs last.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.telrelin.doggiesnewvehicle.entity.DnvHoverCubeBossEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the hover cube boss as a textured cube filling its box, turned to its body yaw. Every face
 * maps the whole texture.
 */
public final class DnvHoverCubeBossRenderer extends EntityRenderer<DnvHoverCubeBossEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle", "textures/entity/hover_cube_boss.png");
    /** Corner indices (bit 0 = +x, bit 1 = +y, bit 2 = +z) of each face, counter-clockwise seen from outside, with its normal. */
    private static final int[][] FACES = {
        {0, 4, 6, 2, -1, 0, 0}, {1, 3, 7, 5, 1, 0, 0},
        {0, 1, 5, 4, 0, -1, 0}, {2, 6, 7, 3, 0, 1, 0},
        {0, 2, 3, 1, 0, 0, -1}, {4, 5, 7, 6, 0, 0, 1}
    };
    /**
     * UVs go by a corner's place within a face, not by cube corner. On the -x face, corners 0 and
     * 4 sit at y 0 and take v 1, so the image stands upright.
     */
    private static final float[][] UV = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};

    public DnvHoverCubeBossRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 1.5F;
    }

    @Override
    public void render(DnvHoverCubeBossEntity entity, float entityYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The cube is centred on the entity's x and z and rises from its feet, so a box 3 wide and
        // 3 tall spans -1.5 to 1.5 across and 0 to 3 up.
        float half = entity.getBbWidth() / 2.0F;
        float height = entity.getBbHeight();
        poseStack.pushPose();
        // Negated because the game's yaw grows clockwise seen from above, while a positive turn
        // about +Y goes counter-clockwise.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        for (int[] face : FACES) {
            for (int corner = 0; corner < 4; corner++) {
                int bits = face[corner];
                // Each bit picks one side per axis: corner 6 has bits 2 and 4, giving (-half,
                // height, +half).
                consumer.addVertex(pose.pose(), (bits & 1) == 0 ? -half : half,
                                (bits & 2) == 0 ? 0.0F : height, (bits & 4) == 0 ? -half : half)
                        .setColor(255, 255, 255, 255)
                        .setUv(UV[corner][0], UV[corner][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(pose, face[4], face[5], face[6]);
            }
        }
        poseStack.popPose();
        // Called after the pop, so the base renderer works in the unrotated pose.
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(DnvHoverCubeBossEntity entity) {
        return TEXTURE;
    }
}

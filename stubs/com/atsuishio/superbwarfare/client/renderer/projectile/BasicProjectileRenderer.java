// Stand-in for Superb Warfare's BasicProjectileRenderer: renders a model-based projectile as a box of its size, along its heading, with its texture.
package com.atsuishio.superbwarfare.client.renderer.projectile;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class BasicProjectileRenderer<T extends Entity> extends EntityRenderer<T> {
    public BasicProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float half = entity.getBbWidth() / 2;
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutout(getTextureLocation(entity)));
        PoseStack.Pose pose = poseStack.last();
        // The six faces of a box half its width across and twice its width long, each corner once per face.
        float[][] faces = {{-1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1}, {-1, -1, 1, -1, 1, 1, 1, 1, 1, 1, -1, 1},
                {-1, -1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1}, {1, -1, -1, 1, -1, 1, 1, 1, 1, 1, 1, -1},
                {-1, -1, -1, -1, -1, 1, 1, -1, 1, 1, -1, -1}, {-1, 1, -1, 1, 1, -1, 1, 1, 1, -1, 1, 1}};
        for (float[] face : faces) {
            for (int i = 0; i < 12; i += 3) {
                buffer.addVertex(pose, face[i] * half, face[i + 1] * half, face[i + 2] * half * 2).setColor(255, 255, 255, 255)
                        .setUv(face[i] > 0 ? 1 : 0, face[i + 1] > 0 ? 1 : 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                        .setNormal(pose, 0, 1, 0);
            }
        }
        poseStack.popPose();
    }
}

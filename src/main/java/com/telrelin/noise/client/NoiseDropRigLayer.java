/*
 * Draws a textured rig beneath a vehicle entity, but only while the entity reports an entrance in
 * progress and the drop timeline says the rig is visible at the frame-interpolated elapsed time.
 * The rig is turned to the entity's interpolated yaw and shifted vertically by the entity's
 * presented rig offset for that time. Each of five named body groups is then taken from the shared
 * rig mesh and unpacked into quads. Every vertex is emitted in white with the caller's packed
 * light.
 */
package com.telrelin.noise.client;

import com.telrelin.doggiesnewvehicle.client.mesh.DnvQuadStream;
import com.telrelin.noise.NoiseContent;
import com.telrelin.noise.client.mesh.NoiseDropRigMesh;
import com.telrelin.noise.entity.NoiseDropTimeline;
import com.telrelin.noise.entity.NoiseVehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Renders the drop rig mesh under the vehicle while its entrance is playing. */
public final class NoiseDropRigLayer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            NoiseContent.ASSET_NAMESPACE, "textures/entity/noise_drop_rig.png");
    /**
     * Each name gets "/body" appended to look up a mesh part, and the groups are drawn in this
     * order.
     */
    private static final String[] GROUPS = {
            "drop_rig_core", "drop_rig_thruster_fl", "drop_rig_thruster_fr",
            "drop_rig_thruster_rl", "drop_rig_thruster_rr"
    };

    private NoiseDropRigLayer() {
    }

    public static void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            NoiseVehicleEntity entity, float partialTick) {
        if (!entity.isEntering()) return;
        double elapsedTicks = NoiseDropTimeline.renderElapsedTicks(entity.getEntranceTicks(), partialTick);
        if (!NoiseDropTimeline.isRigVisible(elapsedTicks)) return;

        NoiseDropRigMesh mesh = NoiseDropRigMesh.get();
        // An empty mesh returns before the pose stack is pushed, so there is no push left to undo.
        if (mesh.isEmpty()) return;

        poseStack.pushPose();
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        // Rotating about Y before translating along Y keeps the rig offset purely vertical
        // whatever the yaw.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.translate(0.0, entity.presentedRigOffset(elapsedTicks), 0.0);

        // The no-cull cutout type draws both sides of every quad and drops fully transparent
        // texels.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        for (String group : GROUPS) {
            renderStream(mesh.part(group + "/body").stream(), poseStack, consumer, packedLight);
        }
        poseStack.popPose();
    }

    private static void renderStream(float[] stream, PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        PoseStack.Pose normal = pose;
        float[] data = DnvQuadStream.quads(stream);
        // Each vertex: position (3), normal (3), uv (2)
        int stride = 8;
        // Steps one quad at a time, which is four vertices or 32 floats. The unpacked array length
        // must therefore be a multiple of 32, or the last emit reads past the end.
        for (int i = 0; i < data.length; i += stride * 4) {
            emit(data, i, matrix, normal, consumer, packedLight);
            emit(data, i + stride, matrix, normal, consumer, packedLight);
            emit(data, i + stride * 2, matrix, normal, consumer, packedLight);
            emit(data, i + stride * 3, matrix, normal, consumer, packedLight);
        }
    }

    private static void emit(float[] stream, int index, Matrix4f matrix, PoseStack.Pose normal,
            VertexConsumer consumer, int packedLight) {
        // The colour is fixed opaque white so the texture shows unchanged, and the normal is
        // transformed by the pose's normal matrix.
        consumer.addVertex(matrix, stream[index], stream[index + 1], stream[index + 2])
                .setColor(255, 255, 255, 255)
                .setUv(stream[index + 6], stream[index + 7])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(normal, stream[index + 3], stream[index + 4], stream[index + 5]);
    }
}

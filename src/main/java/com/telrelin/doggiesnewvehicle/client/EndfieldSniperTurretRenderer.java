/*
 * Draws the sniper turret from a triangle mesh in up to three passes that all follow the same
 * transform tree: a fixed base, a part yawed about the vertical axis, a part pitched about a fixed
 * pivot on top of that yaw, and a barrel that slides back on recoil. renderTurret picks the passes
 * from the entity's health and activation. renderPass applies the poses, renderPart picks the
 * vertex stream and tint, and renderStream with emitVertex send the vertices to the buffer. Every
 * push in renderPass is matched by a pop, so the pose stack comes back balanced for the next pass.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModel;
import com.atsuishio.superbwarfare.client.renderer.entity.VehicleRenderer;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.client.mesh.EndfieldTurretMesh;
import com.telrelin.doggiesnewvehicle.entity.ChangfengCannonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class EndfieldSniperTurretRenderer extends VehicleRenderer<ChangfengCannonEntity> {

    private static final ResourceLocation MAIN_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle",
            "textures/entity/endfield_sniper_turret.png"
    );
    private static final ResourceLocation LIGHTS_ON_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle",
            "textures/entity/endfield_sniper_turret_lights_on.png"
    );
    private static final ResourceLocation LIGHTS_OFF_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle",
            "textures/entity/endfield_sniper_turret_lights_off.png"
    );

    /**
     * The main texture and both lamp-base textures draw with cutout; the glow type draws the lit
     * lamp texture as an emissive eyes layer.
     */
    private static final RenderType MAIN_RENDER_TYPE = RenderType.entityCutout(MAIN_TEXTURE);
    private static final RenderType LIGHTS_ON_BASE_RENDER_TYPE = RenderType.entityCutout(LIGHTS_ON_TEXTURE);
    private static final RenderType LIGHTS_OFF_BASE_RENDER_TYPE = RenderType.entityCutout(LIGHTS_OFF_TEXTURE);
    private static final RenderType LIGHTS_GLOW_RENDER_TYPE = RenderType.eyes(LIGHTS_ON_TEXTURE);
    /**
     * The pitch rotation turns about this point, in mesh units; it is applied after the yaw
     * rotation, so it turns with the yaw assembly.
     */
    private static final float PITCH_PIVOT_X = 0.0F;
    private static final float PITCH_PIVOT_Y = 1.88638F;
    private static final float PITCH_PIVOT_Z = -0.069457F;
    /**
     * The barrel slides back at most 0.14 units and eases out over 7 ticks of CANNON_RECOIL_TIME.
     */
    private static final float RECOIL_DISTANCE = 0.14F;
    private static final float RECOIL_TICKS = 7.0F;
    /**
     * Vertex tint for a wrecked turret: 72 of 255 on each colour channel darkens the texture to
     * about 28% brightness.
     */
    private static final int WRECK_COLOR = 72;

    public EndfieldSniperTurretRenderer(EntityRendererProvider.Context context) {
        super(context, new VehicleModel());
        addRenderLayer(new VehicleMeshRenderLayer<>(this, EndfieldSniperTurretRenderer::renderTurret));
    }

    private static void renderTurret(ChangfengCannonEntity entity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        EndfieldTurretMesh mesh = EndfieldTurretMesh.get();
        // Health at or below zero counts as wrecked, and a wrecked turret never lights its lamps,
        // whatever isTurretActivated reports.
        boolean wrecked = entity.getHealth() <= 0.0F;
        boolean lampsOn = !wrecked && entity.isTurretActivated();

        renderPass(entity, partialTicks, poseStack, mesh, bufferSource.getBuffer(MAIN_RENDER_TYPE), packedLight, wrecked, MeshPass.MAIN);
        // The lamp base is always drawn, with the lit or unlit texture, so lamp surfaces exist
        // even when the glow pass is skipped.
        renderPass(entity, partialTicks, poseStack, mesh, bufferSource.getBuffer(lampsOn ? LIGHTS_ON_BASE_RENDER_TYPE : LIGHTS_OFF_BASE_RENDER_TYPE), packedLight, wrecked, MeshPass.LAMP_BASE);
        if (lampsOn) {
            // 0x00F000F0 is full block and sky light, so the glow ignores local lighting; lampsOn
            // already excludes wrecks, so the glow is drawn untinted.
            renderPass(entity, partialTicks, poseStack, mesh, bufferSource.getBuffer(LIGHTS_GLOW_RENDER_TYPE), 0x00F000F0, false, MeshPass.LAMP_GLOW);
        }
    }

    private static void renderPass(ChangfengCannonEntity entity, float partialTicks, PoseStack poseStack, EndfieldTurretMesh mesh, VertexConsumer consumer, int packedLight, boolean wrecked, MeshPass pass) {
        // The static base is drawn before any push, under the entity's own pose.
        renderPart(mesh.part("base_static"), poseStack, consumer, packedLight, wrecked, pass);

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.getVisualTurretYaw(partialTicks)));
        renderPart(mesh.part("yaw_assembly"), poseStack, consumer, packedLight, wrecked, pass);

        // Translate to the pivot, rotate, then translate back, so the pitch turns about the pivot
        // rather than the mesh origin.
        poseStack.translate(PITCH_PIVOT_X, PITCH_PIVOT_Y, PITCH_PIVOT_Z);
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.getVisualTurretPitch(partialTicks)));
        poseStack.translate(-PITCH_PIVOT_X, -PITCH_PIVOT_Y, -PITCH_PIVOT_Z);

        renderPart(mesh.part("pitch_assembly"), poseStack, consumer, packedLight, wrecked, pass);

        int recoilTime = entity.getEntityData().get(VehicleEntity.CANNON_RECOIL_TIME);
        // The phase falls from 1 to 0 as the recoil timer runs down and is clamped, with
        // partialTicks smoothing between ticks; smoothstep then eases it. Example: recoilTime 3
        // with partialTicks 0.5 gives a phase of 2.5/7 ≈ 0.357 and progress ≈ 0.292, so the barrel
        // sits 0.041 back; at 7 or more it sits the full 0.14 back.
        float recoilPhase = Math.min(1.0F, Math.max(0.0F, (recoilTime - partialTicks) / RECOIL_TICKS));
        float recoilProgress = recoilPhase * recoilPhase * (3.0F - 2.0F * recoilPhase);
        // The inner push keeps the recoil offset off later parts; the final pop then undoes yaw
        // and pitch.
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.0F, -RECOIL_DISTANCE * recoilProgress);
        renderPart(mesh.part("barrel_recoil"), poseStack, consumer, packedLight, wrecked, pass);
        poseStack.popPose();

        poseStack.popPose();
    }

    private static void renderPart(EndfieldTurretMesh.MeshPart part, PoseStack poseStack, VertexConsumer consumer, int packedLight, boolean wrecked, MeshPass pass) {
        // The main pass uses the part's main stream; both lamp passes use its emissive stream.
        float[] stream = pass == MeshPass.MAIN ? part.main() : part.emissive();
        // The glow pass is never darkened by the wreck tint.
        int color = wrecked && pass != MeshPass.LAMP_GLOW ? WRECK_COLOR : 255;
        renderStream(stream, poseStack, consumer, packedLight, color);
    }

    private enum MeshPass {
        MAIN,
        LAMP_BASE,
        LAMP_GLOW
    }

    /**
     * The stream holds 8 floats per vertex (position, normal, UV) and 24 per triangle, so its
     * length must be a multiple of 24. Entity render types draw quads, so each triangle is sent as
     * a quad whose fourth corner repeats the third, which collapses back to the triangle.
     */
    private static void renderStream(float[] stream, PoseStack poseStack, VertexConsumer consumer, int packedLight, int color) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f positionMatrix = pose.pose();
        int vertexStride = 8;
        int triangleStride = vertexStride * 3;
        for (int triangle = 0; triangle < stream.length; triangle += triangleStride) {
            emitVertex(stream, triangle, positionMatrix, pose, consumer, packedLight, color);
            emitVertex(stream, triangle + vertexStride, positionMatrix, pose, consumer, packedLight, color);
            emitVertex(stream, triangle + vertexStride * 2, positionMatrix, pose, consumer, packedLight, color);
            emitVertex(stream, triangle + vertexStride * 2, positionMatrix, pose, consumer, packedLight, color);
        }
    }

    private static void emitVertex(float[] stream, int index, Matrix4f positionMatrix, PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int color) {
        // The position goes through the pose matrix and the normal through the pose's normal
        // transform; the colour is a grey tint with full alpha and no damage overlay.
        consumer.addVertex(positionMatrix, stream[index], stream[index + 1], stream[index + 2])
                .setColor(color, color, color, 255)
                .setUv(stream[index + 6], stream[index + 7])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, stream[index + 3], stream[index + 4], stream[index + 5]);
    }
}

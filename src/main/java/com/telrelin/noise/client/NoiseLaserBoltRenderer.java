/*
 * Draws a laser bolt as three nested, full-bright, square-section bars stretched along its
 * velocity, pulsing slightly in thickness and fading as its lifetime runs out. Before anything is
 * drawn, shouldRender requires BeamVisibility to report the camera position near the segment from
 * the bolt to its beam end, and then requires the usual frustum test to pass. The render method
 * turns the velocity into yaw and pitch and moves the frame forward by half the beam length. It
 * then draws a red outer glow, an orange middle layer and a pale core, with shrinking radius and
 * rising alpha. Each bar is built from four side quads through drawBar, quad and vertex.
 */
package com.telrelin.noise.client;

import com.atsuishio.superbwarfare.client.renderer.ModRenderTypes;
import com.telrelin.doggiesnewvehicle.boss.BeamVisibility;
import com.telrelin.noise.entity.NoiseLaserBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders a laser bolt using the Superb Warfare laser render type. */
public final class NoiseLaserBoltRenderer extends EntityRenderer<NoiseLaserBoltEntity> {
    /**
     * A plain white texture, so the per-vertex colour alone sets each layer's tint.
     */
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "superbwarfare", "textures/entity/white.png");

    public NoiseLaserBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(NoiseLaserBoltEntity bolt, Frustum frustum, double x, double y, double z) {
        return BeamVisibility.nearby(new Vec3(x, y, z), bolt.position(), bolt.beamEnd())
                && frustum.isVisible(bolt.getBoundingBoxForCulling());
    }

    @Override
    public void render(NoiseLaserBoltEntity bolt, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        Vec3 direction = bolt.getDeltaMovement();
        // A near-zero velocity has no usable direction for atan2, so nothing is drawn.
        if (direction.lengthSqr() <= 1.0E-8) return;
        double horizontalLength = Math.hypot(direction.x, direction.z);
        // 57.2957763671875 is 180/π as a float, converting radians to degrees. Because yaw is
        // atan2(x, z), a yaw of zero points along +Z.
        float renderYaw = (float) (Mth.atan2(direction.x, direction.z) * 57.2957763671875);
        // The negation makes a rising velocity tilt the +Z axis upward under the X rotation.
        float renderPitch = (float) (-Mth.atan2(direction.y, horizontalLength) * 57.2957763671875);
        float beamLength = bolt.getBeamLength();
        // This is the fraction of life left. For example, tickCount 6, partialTick 0.5 and
        // lifetime 13 give 1 − 6.5/13 = 0.5.
        float lifeRemaining = Mth.clamp(1.0F - (bolt.tickCount + partialTick) / bolt.getLifetime(), 0.0F, 1.0F);
        // This also skips beams too short to see.
        if (lifeRemaining <= 0.0F || beamLength <= 0.05F) return;
        // Thickness oscillates between 0.88 and 1.0 of each layer's base radius.
        float pulse = 0.94F + 0.06F * Mth.sin((bolt.tickCount + partialTick) * 2.4F);
        // Alpha stays at 1 until less than 1/2.25 ≈ 0.44 of life remains. It then falls linearly
        // to a floor of 0.45, which it reaches at 0.2 life. At 0.3 life, for example, alpha is
        // 0.675.
        float alpha = Mth.clamp(lifeRemaining * 2.25F, 0.45F, 1.0F);

        poseStack.pushPose();
        // Nested boxes along the velocity axis, from outer glow to inner core.
        poseStack.mulPose(Axis.YP.rotationDegrees(renderYaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(renderPitch));
        // Bars span −half to +half, so this shift makes each one run from the bolt's position
        // forward to beamLength along the travel direction.
        poseStack.translate(0.0, 0.0, beamLength * 0.5F);
        VertexConsumer consumer = bufferSource.getBuffer(ModRenderTypes.LASER.apply(WHITE));
        // Layers go from widest and faintest to narrowest and most opaque. At full alpha they get
        // 105, 210 and 255.
        drawBar(poseStack, consumer, 0.22F * pulse, beamLength * 0.5F, 255, 12, 2, Math.round(105.0F * alpha));
        drawBar(poseStack, consumer, 0.115F * pulse, beamLength * 0.5F, 255, 92, 24, Math.round(210.0F * alpha));
        drawBar(poseStack, consumer, 0.052F * pulse, beamLength * 0.5F, 255, 250, 232, Math.round(255.0F * alpha));
        poseStack.popPose();
    }

    private static void drawBar(PoseStack poseStack, VertexConsumer consumer, float radius, float halfLength,
            int red, int green, int blue, int alpha) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        PoseStack.Pose normal = pose;
        // The bar covers z from −halfLength to halfLength in the rotated frame and has no end
        // caps, so it is open when viewed straight along its axis.
        float z0 = -halfLength;
        float z1 = halfLength;
        // Bottom, top, left, right.
        quad(consumer, matrix, normal, -radius, -radius, z0, radius, -radius, z0, radius, -radius, z1, -radius, -radius, z1, 0.0F, -1.0F, 0.0F, red, green, blue, alpha);
        quad(consumer, matrix, normal, -radius, radius, z1, radius, radius, z1, radius, radius, z0, -radius, radius, z0, 0.0F, 1.0F, 0.0F, red, green, blue, alpha);
        quad(consumer, matrix, normal, -radius, -radius, z1, -radius, radius, z1, -radius, radius, z0, -radius, -radius, z0, -1.0F, 0.0F, 0.0F, red, green, blue, alpha);
        quad(consumer, matrix, normal, radius, -radius, z0, radius, radius, z0, radius, radius, z1, radius, -radius, z1, 1.0F, 0.0F, 0.0F, red, green, blue, alpha);
    }

    private static void quad(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normal,
            float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float nx, float ny, float nz, int red, int green, int blue, int alpha) {
        // The four vertices take the texture's corners in order, so each face maps the whole
        // texture.
        vertex(consumer, matrix, normal, x0, y0, z0, 0.0F, 0.0F, nx, ny, nz, red, green, blue, alpha);
        vertex(consumer, matrix, normal, x1, y1, z1, 1.0F, 0.0F, nx, ny, nz, red, green, blue, alpha);
        vertex(consumer, matrix, normal, x2, y2, z2, 1.0F, 1.0F, nx, ny, nz, red, green, blue, alpha);
        vertex(consumer, matrix, normal, x3, y3, z3, 0.0F, 1.0F, nx, ny, nz, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normal,
            float x, float y, float z, float u, float v, float nx, float ny, float nz,
            int red, int green, int blue, int alpha) {
        // Full-bright light keeps the beam at the same brightness regardless of world lighting.
        consumer.addVertex(matrix, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normal, nx, ny, nz);
    }

    @Override
    public ResourceLocation getTextureLocation(NoiseLaserBoltEntity entity) {
        // Only the block atlas is reported here, while render binds WHITE itself through the laser
        // render type.
        return InventoryMenu.BLOCK_ATLAS;
    }
}

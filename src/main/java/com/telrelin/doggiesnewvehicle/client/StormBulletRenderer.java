/*
 * Draws a bullet entity as a short glowing tracer pointed along its current velocity. render skips
 * entities that are almost still, moves and rotates the pose stack from the velocity, and then
 * emits two crossed quads through emitQuad and emitVertex. One quad lies flat and the other stands
 * upright, so the streak stays visible from most angles. All vertices are full-bright and untinted
 * and use one texture, which getTextureLocation also reports.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.atsuishio.superbwarfare.client.ClientRenderHandler;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleVecUtils;
import com.telrelin.doggiesnewvehicle.entity.StormBulletEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class StormBulletRenderer extends EntityRenderer<StormBulletEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle", "textures/entity/storm_turret_lights_on.png");
    /**
     * The tracer runs along local Z from 0.12 to 0.62, so it is 0.5 long, and TRACER_RADIUS makes
     * each quad 0.05 wide.
     */
    private static final float TRACER_START = 0.12F;
    private static final float TRACER_END = 0.62F;
    private static final float TRACER_RADIUS = 0.025F;

    public StormBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(StormBulletEntity entity, float entityYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Vec3 velocity = entity.getDeltaMovement();

        // A squared speed under 1.0E-8 means a speed under 1.0E-4 per tick, which gives no usable
        // direction to aim the tracer, so nothing is drawn.
        if (velocity.lengthSqr() < 1.0E-8D) {
            return;
        }

        poseStack.pushPose();
        // The client render handler's position transform is applied first, so the two rotations
        // below act about the origin it leaves.
        ClientRenderHandler.transformVirtualRenderPosition(poseStack, entity, partialTicks);
        // Yaw is applied before pitch, so the pitch turns about the already-yawed X axis; both
        // angles come from the velocity vector.
        poseStack.mulPose(Axis.YP.rotationDegrees((float) VehicleVecUtils.getYRotFromVector(velocity)));
        poseStack.mulPose(Axis.XP.rotationDegrees((float) -VehicleVecUtils.getXRotFromVector(velocity)));

        // The eyes render type draws the texture as an emissive layer, and together with
        // full-bright vertices this keeps the tracer lit in the dark.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.eyes(TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        // This quad lies in the local XZ plane with an up-facing normal.
        emitQuad(consumer, pose,
                -TRACER_RADIUS, 0.0F, TRACER_START,
                TRACER_RADIUS, 0.0F, TRACER_START,
                TRACER_RADIUS, 0.0F, TRACER_END,
                -TRACER_RADIUS, 0.0F, TRACER_END,
                0.0F, 1.0F, 0.0F);
        // This quad lies in the local YZ plane with an X-facing normal, crossing the first along
        // the Z axis.
        emitQuad(consumer, pose,
                0.0F, -TRACER_RADIUS, TRACER_START,
                0.0F, TRACER_RADIUS, TRACER_START,
                0.0F, TRACER_RADIUS, TRACER_END,
                0.0F, -TRACER_RADIUS, TRACER_END,
                1.0F, 0.0F, 0.0F);

        // Popping restores the caller's pose stack, so later renderers in the frame are not
        // shifted.
        poseStack.popPose();
    }

    /**
     * The four corners are stretched over the whole texture: corner 0 gets UV (0,1), corner 1 gets
     * (1,1), corner 2 gets (1,0) and corner 3 gets (0,0). All four share the given normal.
     */
    private static void emitQuad(VertexConsumer consumer, PoseStack.Pose pose,
            float x0, float y0, float z0,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float normalX, float normalY, float normalZ) {
        emitVertex(consumer, pose, x0, y0, z0, 0.0F, 1.0F, normalX, normalY, normalZ);
        emitVertex(consumer, pose, x1, y1, z1, 1.0F, 1.0F, normalX, normalY, normalZ);
        emitVertex(consumer, pose, x2, y2, z2, 1.0F, 0.0F, normalX, normalY, normalZ);
        emitVertex(consumer, pose, x3, y3, z3, 0.0F, 0.0F, normalX, normalY, normalZ);
    }

    private static void emitVertex(VertexConsumer consumer, PoseStack.Pose pose,
            float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
        // The position is transformed by the current pose matrix, and the normal by the pose's
        // normal matrix in setNormal.
        Matrix4f positionMatrix = pose.pose();
        consumer.addVertex(positionMatrix, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    @Override
    public ResourceLocation getTextureLocation(StormBulletEntity entity) {
        return TEXTURE;
    }
}

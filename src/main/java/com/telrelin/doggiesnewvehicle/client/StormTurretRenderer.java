/*
 * Renders a two-axis turret from a baked StormTurretMesh rather than from the GeckoLib model. The
 * constructor registers renderTurret as a mesh render layer. Each frame renderTurret runs up to
 * three passes through renderPass, and each pass draws the static base unrotated, the yaw assembly
 * turned by the visual yaw, and the pitch assembly turned by both yaw and pitch about a fixed
 * pivot. When the lights are on and a client flash is pending, randomized flare quads are also
 * drawn at one of two mirrored barrel positions. Wrecks are tinted dark, and wrecks never show the
 * lamp glow or flash.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModel;
import com.atsuishio.superbwarfare.client.renderer.ModRenderTypes;
import com.atsuishio.superbwarfare.client.renderer.entity.VehicleRenderer;
import com.telrelin.doggiesnewvehicle.client.mesh.StormTurretMesh;
import com.telrelin.doggiesnewvehicle.entity.StormTurretEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class StormTurretRenderer extends VehicleRenderer<StormTurretEntity> {

    private static final ResourceLocation MAIN_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle", "textures/entity/storm_turret.png");
    private static final ResourceLocation LIGHTS_ON_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle", "textures/entity/storm_turret_lights_on.png");
    private static final ResourceLocation LIGHTS_OFF_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle", "textures/entity/storm_turret_lights_off.png");
    private static final ResourceLocation MUZZLE_FLASH_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "superbwarfare", "textures/entity/hpj_11_e.png");
    /**
     * The render types are built once from the static textures; the glow type reuses the lights-on
     * texture through the emissive eyes type.
     */
    private static final RenderType MAIN_RENDER_TYPE = RenderType.entityCutout(MAIN_TEXTURE);
    private static final RenderType LIGHTS_ON_BASE_RENDER_TYPE = RenderType.entityCutout(LIGHTS_ON_TEXTURE);
    private static final RenderType LIGHTS_OFF_BASE_RENDER_TYPE = RenderType.entityCutout(LIGHTS_OFF_TEXTURE);
    private static final RenderType LIGHTS_GLOW_RENDER_TYPE = RenderType.eyes(LIGHTS_ON_TEXTURE);
    private static final float HPJ_FLASH_LENGTH = 3.84F;
    private static final float HPJ_FLASH_WIDTH = 0.81F;
    private static final float HPJ_STAR_SIZE = 0.81F;
    /**
     * The streak samples the texture from U 0.90234375 to 1 and from V 0.78125 (50/64) to 1.
     */
    private static final float HPJ_STREAK_U0 = 0.90234375F;
    private static final float HPJ_STREAK_V0 = 50.0F / 64.0F;
    /**
     * The star samples the square UV region from 0.78125 to 1 on both axes.
     */
    private static final float HPJ_STAR_U0 = 50.0F / 64.0F;
    private static final float HPJ_STAR_V0 = 50.0F / 64.0F;
    /**
     * Each angle is one streak rotated about the local Z axis, so three streaks fan out around the
     * barrel axis.
     */
    private static final float[] HPJ_STREAK_ANGLES = {-60.0F, -121.0F, 179.0F};
    /**
     * This multiplies the random factor, which lies between 1.6 and 2.4, so the flash scale ranges
     * from 0.352 to 0.528.
     */
    private static final float HPJ_EFFECT_SCALE = 0.22F;
    /**
     * Model-space barrel tip; the X value is negated for the opposite barrel.
     */
    private static final float MUZZLE_X = 0.306176F;
    private static final float MUZZLE_Y = 2.082112F;
    private static final float MUZZLE_Z = 1.209418F;
    /**
     * Pitch rotates about this point, done by translating to it, rotating, then translating back.
     */
    private static final float PITCH_PIVOT_X = 0.0F;
    private static final float PITCH_PIVOT_Y = 2.10268F;
    private static final float PITCH_PIVOT_Z = 0.0F;

    /**
     * Vertex colour multiplies the texture, so 72 of 255 leaves wrecks at about 28% brightness.
     */
    private static final int WRECK_COLOR = 72;

    public StormTurretRenderer(EntityRendererProvider.Context context) {
        super(context, new VehicleModel());
        this.addRenderLayer(new VehicleMeshRenderLayer<>(this, StormTurretRenderer::renderTurret));
    }

    private static void renderTurret(StormTurretEntity entity, float partialTicks,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // lightsOn requires a non-wreck, so a wreck always uses the lights-off base texture and
        // skips the glow and flash.
        StormTurretMesh mesh = StormTurretMesh.get();
        boolean wreck = entity.isWreck();
        boolean lightsOn = !wreck && entity.isTurretActivated();
        // The main pass uses the world packedLight, and the lamp base pass does too, so the lamp
        // housing is shaded like the rest of the body.
        renderPass(entity, partialTicks, poseStack, mesh, bufferSource.getBuffer(MAIN_RENDER_TYPE),
                packedLight, wreck, MeshPass.MAIN);
        renderPass(entity, partialTicks, poseStack, mesh,
                bufferSource.getBuffer(lightsOn ? LIGHTS_ON_BASE_RENDER_TYPE : LIGHTS_OFF_BASE_RENDER_TYPE),
                packedLight, wreck, MeshPass.LAMP_BASE);
        if (lightsOn) {
            // The glow pass draws the emissive stream again at full brightness; wreck is false
            // here because this branch already needs a non-wreck turret.
            renderPass(entity, partialTicks, poseStack, mesh,
                    bufferSource.getBuffer(LIGHTS_GLOW_RENDER_TYPE), LightTexture.FULL_BRIGHT, false,
                    MeshPass.LAMP_GLOW);
        }
        if (lightsOn && entity.hasClientMuzzleFlash()) {
            renderMuzzleFlash(entity, partialTicks, poseStack, bufferSource);
        }
    }

    private static void renderPass(StormTurretEntity entity, float partialTicks,
            PoseStack poseStack, StormTurretMesh mesh, VertexConsumer consumer, int light, boolean wreck,
            MeshPass pass) {
        // The static base is drawn before the push, so it uses only the pose the layer was given.
        renderPart(mesh.part("base_static"), poseStack, consumer, light, wreck, pass);

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.getVisualTurretYaw(partialTicks)));
        renderPart(mesh.part("yaw_assembly"), poseStack, consumer, light, wreck, pass);

        poseStack.translate(PITCH_PIVOT_X, PITCH_PIVOT_Y, PITCH_PIVOT_Z);
        // This pitch rotation stacks on the yaw rotation above, so the pitch assembly follows both
        // angles while the yaw assembly follows only yaw.
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.getVisualTurretPitch(partialTicks)));
        poseStack.translate(-PITCH_PIVOT_X, -PITCH_PIVOT_Y, -PITCH_PIVOT_Z);
        renderPart(mesh.part("pitch_assembly"), poseStack, consumer, light, wreck, pass);

        // This pop matches the push above; keeping them paired stops the yaw and pitch from
        // leaking into the next pass.
        poseStack.popPose();
    }

    private static void renderMuzzleFlash(StormTurretEntity entity, float partialTicks,
            PoseStack poseStack, MultiBufferSource bufferSource) {
        // The yaw and pitch steps repeat renderPass exactly, so the flash stays on the moving
        // barrel tips.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.getVisualTurretYaw(partialTicks)));
        poseStack.translate(PITCH_PIVOT_X, PITCH_PIVOT_Y, PITCH_PIVOT_Z);
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.getVisualTurretPitch(partialTicks)));
        poseStack.translate(-PITCH_PIVOT_X, -PITCH_PIVOT_Y, -PITCH_PIVOT_Z);

        // Alternate between the two barrels on each shot
        float oneShotMuzzleX = (entity.getShotSequence() & 1) == 1 ? MUZZLE_X : -MUZZLE_X;
        renderHpj11MuzzleFlash(poseStack, bufferSource, oneShotMuzzleX);
        poseStack.popPose();
    }

    private static void renderHpj11MuzzleFlash(PoseStack poseStack, MultiBufferSource bufferSource, float muzzleX) {
        // Math.random is drawn anew every frame, so the flash size and roll flicker between
        // frames.
        float randomX = HPJ_EFFECT_SCALE * (float) (2.0D + 0.8D * (Math.random() - 0.5D));
        float randomY = HPJ_EFFECT_SCALE * (float) (2.0D + 0.8D * (Math.random() - 0.5D));
        // The roll is a random value from -0.25 to 0.25 radians about the barrel axis.
        float randomRot = (float) (0.5D * (Math.random() - 0.5D));

        poseStack.pushPose();
        poseStack.translate(muzzleX, MUZZLE_Y, MUZZLE_Z);
        poseStack.mulPose(Axis.ZP.rotation(randomRot));
        // Depth scales by the mean of the two random factors, so the streak length keeps pace with
        // the flare's size.
        poseStack.scale(randomX, randomY, (randomX + randomY) * 0.5F);

        // The streak quads and the star quad all use this one consumer of the library's muzzle
        // flash render type.
        VertexConsumer consumer = bufferSource.getBuffer(ModRenderTypes.MUZZLE_FLASH_TYPE.apply(MUZZLE_FLASH_TEXTURE));
        for (float angle : HPJ_STREAK_ANGLES) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.ZP.rotationDegrees(angle));
            PoseStack.Pose pose = poseStack.last();
            // With a width of 0.81 this is 0.405; each streak is a flat quad at y = 0 reaching
            // from the muzzle out to z = 3.84 before scaling.
            float halfWidth = HPJ_FLASH_WIDTH * 0.5F;
            emitFlareVertex(consumer, pose, -halfWidth, 0.0F, 0.0F, HPJ_STREAK_U0, 1.0F, 0.0F, -1.0F, 0.0F);
            emitFlareVertex(consumer, pose, halfWidth, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, -1.0F, 0.0F);
            emitFlareVertex(consumer, pose, halfWidth, 0.0F, HPJ_FLASH_LENGTH, 1.0F, HPJ_STREAK_V0,
                    0.0F, -1.0F, 0.0F);
            emitFlareVertex(consumer, pose, -halfWidth, 0.0F, HPJ_FLASH_LENGTH, HPJ_STREAK_U0, HPJ_STREAK_V0,
                    0.0F, -1.0F, 0.0F);
            poseStack.popPose();
        }

        // The star is drawn after the streak loop, so it gets only the muzzle transform without
        // any streak rotation.
        PoseStack.Pose pose = poseStack.last();
        float halfSize = HPJ_STAR_SIZE * 0.5F;
        // The star is a 0.81-square quad facing +Z, pushed out 0.01 along Z, drawn across the
        // muzzle.
        emitFlareVertex(consumer, pose, -halfSize, -halfSize, 0.01F, HPJ_STAR_U0, 1.0F, 0.0F, 0.0F, 1.0F);
        emitFlareVertex(consumer, pose, halfSize, -halfSize, 0.01F, 1.0F, 1.0F,
                0.0F, 0.0F, 1.0F);
        emitFlareVertex(consumer, pose, halfSize, halfSize, 0.01F, 1.0F, HPJ_STAR_V0,
                0.0F, 0.0F, 1.0F);
        emitFlareVertex(consumer, pose, -halfSize, halfSize, 0.01F, HPJ_STAR_U0, HPJ_STAR_V0,
                0.0F, 0.0F, 1.0F);

        poseStack.popPose();
    }

    private static void emitFlareVertex(VertexConsumer consumer, PoseStack.Pose pose,
            float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
        // Like the mesh vertices but always white and full-bright, so the flash ignores world
        // light and wreck shade.
        consumer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * MAIN reads the part's main stream, while LAMP_BASE and LAMP_GLOW both read the emissive
     * stream and differ only in render type and light.
     */
    private enum MeshPass {
        MAIN,
        LAMP_BASE,
        LAMP_GLOW
    }

    private static void renderPart(StormTurretMesh.MeshPart part, PoseStack poseStack, VertexConsumer consumer,
            int light, boolean wreck, MeshPass pass) {
        float[] stream = pass == MeshPass.MAIN ? part.main() : part.emissive();
        // The glow pass is never darkened; every other pass on a wreck uses WRECK_COLOR.
        int shade = wreck && pass != MeshPass.LAMP_GLOW ? WRECK_COLOR : 0xFF;
        renderStream(stream, poseStack, consumer, light, shade);
    }

    // Each vertex is x, y, z, nx, ny, nz, u, v; triangles are emitted as quads with the last vertex repeated
    private static void renderStream(float[] stream, PoseStack poseStack, VertexConsumer consumer,
            int light, int shade) {
        // Stride 8 matches the stream layout, and one triangle spans 24 floats. The length must be
        // a multiple of 24, or the last step reads past the array. An empty stream draws nothing.
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        int stride = 8;
        int triangleStride = stride * 3;
        for (int base = 0; base < stream.length; base += triangleStride) {
            emitVertex(stream, base, matrix, pose, consumer, light, shade);
            emitVertex(stream, base + stride, matrix, pose, consumer, light, shade);
            emitVertex(stream, base + stride * 2, matrix, pose, consumer, light, shade);
            // The repeated third vertex fills the fourth slot of the quad-based entity buffers and
            // makes a degenerate quad that looks the same as the triangle.
            emitVertex(stream, base + stride * 2, matrix, pose, consumer, light, shade);
        }
    }

    private static void emitVertex(float[] stream, int base, Matrix4f matrix,
            PoseStack.Pose pose, VertexConsumer consumer, int light, int shade) {
        // Offsets 0 to 2 are the position, 3 to 5 the normal and 6 to 7 the UV; shade tints red,
        // green and blue equally, and alpha stays fully opaque.
        consumer.addVertex(matrix, stream[base], stream[base + 1], stream[base + 2])
                .setColor(shade, shade, shade, 255)
                .setUv(stream[base + 6], stream[base + 7])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, stream[base + 3], stream[base + 4], stream[base + 5]);
    }
}

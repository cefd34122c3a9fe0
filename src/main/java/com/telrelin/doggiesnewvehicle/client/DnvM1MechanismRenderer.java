/*
 * Draws one vehicle entity type as a turret built from mesh parts, picking the mesh by camera
 * distance and the pose from a client-side visual state. Each frame runs the same part hierarchy
 * up to three times: a main textured pass, a lamp pass whose texture depends on power and damage,
 * and an optional full-bright glow pass. Each pass rotates a static base by base yaw, then
 * everything else by turret yaw. The gun body, hydraulics and recoiling barrel are pivoted by
 * elevation inside that yaw frame. The pitch mesh split is cached between frames by part identity.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.client.DnvTurretMeshRenderSupport.MeshPass;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvTurretMesh;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvTurretMesh.MeshData;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvTurretMesh.MeshPart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Registered on the mod bus for the client side only, so the renderer hook below runs during
 * client setup.
 */
@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DnvM1MechanismRenderer extends EntityRenderer<Entity> {
    private static final ResourceLocation M1_TYPE = ResourceLocation.fromNamespaceAndPath("doggievehicle", "m1_yunlong");
    private static final ResourceLocation MAIN_TEXTURE = ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/m1_yunlong.png");
    private static final ResourceLocation LIGHTS_OFF_TEXTURE = ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/m1_yunlong_lights_off.png");
    private static final ResourceLocation LIGHTS_ON_TEXTURE = ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/m1_yunlong_lights_on.png");
    private static final RenderType MAIN_RENDER_TYPE = RenderType.entityCutout(MAIN_TEXTURE);
    private static final RenderType LIGHTS_OFF_RENDER_TYPE = RenderType.entityCutout(LIGHTS_OFF_TEXTURE);
    private static final RenderType LIGHTS_ON_RENDER_TYPE = RenderType.entityCutout(LIGHTS_ON_TEXTURE);
    private static final RenderType LIGHTS_GLOW_RENDER_TYPE = RenderType.eyes(LIGHTS_ON_TEXTURE);

    private static final float PITCH_Y = 1.9761392f;
    private static final float PITCH_Z = -0.5223889f;
    private static final float HYDRAULIC_BASE_Y = 0.8244752f;
    private static final float HYDRAULIC_BASE_Z = 0.1174245f;
    private static final float HYDRAULIC_GUN_Y = 1.9441487f;
    private static final float HYDRAULIC_GUN_Z = -1.2261837f;

    /**
     * Cache for updatePitchParts: the pitch part last split, and the two pieces made from it; all
     * three are null until the first render.
     */
    private MeshPart pitchSource;
    private MeshPart pitchBody;
    private MeshPart hydraulicRods;

    public DnvM1MechanismRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius in blocks.
        this.shadowRadius = 3.4f;
    }

    @Override
    public void render(Entity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Squared camera distance selects the mesh, so the returned MeshData and its parts can
        // differ between frames.
        MeshData mesh = DnvTurretMesh.M1.get(DnvRenderDetail.distanceSquared(entity));
        DnvM1ClientBridge.VisualState state = DnvM1ClientBridge.visual(entity, partialTick);
        boolean wrecked = state.destroyed();
        boolean damaged = state.damaged();
        // Unpowered gives 0 and the glow pass is skipped; damaged and powered blinks between 0.12
        // and 1; otherwise lamps are fully on.
        float lampBrightness = state.powered() ? (damaged ? damagedBlink(entity, partialTick) : 1.0f) : 0.0f;
        // The model scale is pushed and popped around all passes so the base renderer's own
        // drawing at the end runs unscaled.
        poseStack.pushPose();
        float scale = DnvM1ClientBridge.modelScale();
        poseStack.scale(scale, scale, scale);
        renderPass(state, poseStack, mesh, bufferSource.getBuffer(MAIN_RENDER_TYPE), packedLight, wrecked, MeshPass.MAIN, 1.0f);
        renderPass(
            state,
            poseStack,
            mesh,
            bufferSource.getBuffer(lampBrightness >= 0.99f && !damaged ? LIGHTS_ON_RENDER_TYPE : LIGHTS_OFF_RENDER_TYPE),
            packedLight,
            wrecked,
            MeshPass.LAMP_BASE,
            1.0f
        );
        if (lampBrightness > 0.02f) {
            // 0xF000F0 is maximum packed block and sky light, so the glow ignores world lighting;
            // wrecked is forced false for this pass.
            renderPass(state, poseStack, mesh, bufferSource.getBuffer(LIGHTS_GLOW_RENDER_TYPE), 0xF000F0, false, MeshPass.LAMP_GLOW, lampBrightness);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private void renderPass(
        DnvM1ClientBridge.VisualState state,
        PoseStack poseStack,
        MeshData mesh,
        VertexConsumer consumer,
        int packedLight,
        boolean wrecked,
        MeshPass pass,
        float lampBrightness
    ) {
        // The static base gets only base yaw and its own push/pop, so it does not inherit turret
        // yaw.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.baseYaw()));
        DnvTurretMeshRenderSupport.renderPart(mesh.part("base_static"), poseStack, consumer, packedLight, wrecked, pass);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.yaw()));
        // The lamp passes draw only the yaw assembly's emissive stream; its main geometry and the
        // hydraulic body appear in the MAIN pass only.
        if (pass == MeshPass.MAIN) {
            DnvTurretMeshRenderSupport.renderPart(mesh.part("yaw_assembly"), poseStack, consumer, packedLight, wrecked, pass);
            renderHydraulicBody(mesh.part("hydraulic_body"), state.elevation(), poseStack, consumer, packedLight, wrecked);
        } else {
            renderLamp(mesh.part("yaw_assembly"), poseStack, consumer, packedLight, pass, lampBrightness);
        }

        // Runs every pass but only re-splits when the selected mesh hands back a different part
        // object.
        updatePitchParts(mesh.part("pitch_assembly"));
        if (pass == MeshPass.MAIN) {
            DnvM1Hydraulics.Pose hydraulic = DnvM1Hydraulics.pose(state.elevation());
            poseStack.pushPose();
            // Moves the rods' anchor point to the gun-side point computed for this elevation, then
            // rotates by the hydraulic angle in radians; the rods are drawn only in the MAIN pass.
            poseStack.translate(0.0f, hydraulic.gunY(), hydraulic.gunZ());
            poseStack.mulPose(Axis.XP.rotation(hydraulic.rotation()));
            poseStack.translate(0.0f, -HYDRAULIC_GUN_Y, -HYDRAULIC_GUN_Z);
            DnvTurretMeshRenderSupport.renderPart(hydraulicRods, poseStack, consumer, packedLight, wrecked, pass);
            poseStack.popPose();
        }
        // Applied after the rods are popped, so the gun body and barrel share the elevation pivot
        // but the rods do not.
        applyPitch(state.elevation(), poseStack);
        DnvTurretMeshRenderSupport.renderPart(pitchBody, poseStack, consumer, packedLight, wrecked, pass);
        poseStack.pushPose();
        // Recoil slides the barrel back along local -Z after elevation, so it follows the barrel's
        // angle; recoil 1.0 moves it 0.22 model units.
        poseStack.translate(0.0f, 0.0f, -0.22f * state.recoil());
        DnvTurretMeshRenderSupport.renderPart(mesh.part("recoil_barrel"), poseStack, consumer, packedLight, wrecked, pass);
        poseStack.popPose();
        // Closes the turret-yaw frame opened before the yaw assembly; the pushes and pops must
        // stay balanced.
        poseStack.popPose();
    }

    // Splits the pitch assembly into gun body and hydraulic rods when it has the expected vertex count.
    private void updatePitchParts(MeshPart part) {
        // Compared by reference, not by content.
        if (pitchSource == part) {
            return;
        }
        int stride = 24;
        // Any other array length keeps the whole part as the body and gives empty rods, so an
        // unexpected mesh still renders.
        if (part.main().length != 1008 * stride) {
            pitchBody = part;
            hydraulicRods = new MeshPart(new float[0], new float[0]);
        } else {
            // With the expected 1008 × 24 = 24192 floats, the first 840 × 24 = 20160 go to the
            // body and the remaining 4032 to the rods. Only the body keeps the emissive stream.
            int split = 840 * stride;
            pitchBody = new MeshPart(Arrays.copyOfRange(part.main(), 0, split), part.emissive());
            hydraulicRods = new MeshPart(Arrays.copyOfRange(part.main(), split, part.main().length), new float[0]);
        }
        pitchSource = part;
    }

    /**
     * Rotates about the point (0, PITCH_Y, PITCH_Z) by negated elevation degrees: translate to the
     * pivot, rotate, translate back.
     */
    private static void applyPitch(float elevation, PoseStack poseStack) {
        poseStack.translate(0.0f, PITCH_Y, PITCH_Z);
        poseStack.mulPose(Axis.XP.rotationDegrees(-elevation));
        poseStack.translate(0.0f, -PITCH_Y, -PITCH_Z);
    }

    /**
     * Pivots the hydraulic body about (0, HYDRAULIC_BASE_Y, HYDRAULIC_BASE_Z) by the same
     * hydraulic angle used for the rods.
     */
    private static void renderHydraulicBody(MeshPart part, float elevation, PoseStack poseStack, VertexConsumer consumer, int packedLight, boolean wrecked) {
        DnvM1Hydraulics.Pose hydraulic = DnvM1Hydraulics.pose(elevation);
        poseStack.pushPose();
        poseStack.translate(0.0f, HYDRAULIC_BASE_Y, HYDRAULIC_BASE_Z);
        poseStack.mulPose(Axis.XP.rotation(hydraulic.rotation()));
        poseStack.translate(0.0f, -HYDRAULIC_BASE_Y, -HYDRAULIC_BASE_Z);
        DnvTurretMeshRenderSupport.renderPart(part, poseStack, consumer, packedLight, wrecked, MeshPass.MAIN);
        poseStack.popPose();
    }

    /**
     * Other pass values draw nothing.
     */
    private static void renderLamp(MeshPart part, PoseStack poseStack, VertexConsumer consumer, int packedLight, MeshPass pass, float brightness) {
        if (pass == MeshPass.LAMP_BASE) {
            DnvTurretMeshRenderSupport.renderStream(part.emissive(), poseStack, consumer, packedLight, 255);
        } else if (pass == MeshPass.LAMP_GLOW) {
            // Brightness becomes a 0–255 color value, e.g. 0.56 gives 143.
            int color = Mth.clamp(Math.round(brightness * 255.0f), 0, 255);
            DnvTurretMeshRenderSupport.renderStream(part.emissive(), poseStack, consumer, packedLight, color);
        }
    }

    /**
     * A 16-tick sine cycle mapped to 0.12–1.0: tick 0 gives 0.56, tick 4 gives 1.0, tick 12 gives
     * 0.12.
     */
    private static float damagedBlink(Entity entity, float partialTick) {
        double phase = (entity.tickCount + partialTick) * Math.PI * 2.0 / 16.0;
        return 0.12f + 0.88f * (float) ((Math.sin(phase) + 1.0) * 0.5);
    }

    @Override
    public boolean shouldRender(Entity entity, Frustum camera, double cameraX, double cameraY, double cameraZ) {
        if (!entity.shouldRender(cameraX, cameraY, cameraZ)) {
            return false;
        }
        // The culling box is widened 4 blocks horizontally and 2 vertically before the frustum
        // test, so the vehicle is still drawn when only that margin is in view.
        AABB bounds = entity.getBoundingBoxForCulling().inflate(4.0, 2.0, 4.0);
        return camera.isVisible(bounds);
    }

    @Override
    public ResourceLocation getTextureLocation(Entity entity) {
        return MAIN_TEXTURE;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer is bound to whatever the registry returns for M1_TYPE, so that entity type
        // must be registered before this event fires.
        event.registerEntityRenderer(m1Type(), DnvM1MechanismRenderer::new);
    }

    @SuppressWarnings("unchecked")
    private static EntityType<Entity> m1Type() {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(M1_TYPE);
        if (type == null) {
            throw new IllegalStateException("M1 entity type was not registered");
        }
        // The unchecked cast matches the EntityType<Entity> that registerEntityRenderer expects
        // for an EntityRenderer<Entity>.
        return (EntityType<Entity>) type;
    }
}

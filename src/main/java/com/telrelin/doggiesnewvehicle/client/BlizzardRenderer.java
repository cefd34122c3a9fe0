/*
 * Registers the Blizzard tank, missile and cold-bolt renderers on the client mod bus, plus the
 * cryo missile item tint. The tank renderer draws each named mesh group through its own group
 * transform, with a lit armour pass and, while powered, a full-bright emissive pass, then adds
 * exhaust and pulse effects and enqueues the tank with BlizzardBeamPass. Beams are drawn later
 * through renderBeam, which receives the camera position and translates to the tank before
 * delegating to BlizzardFxRenderer. shouldRender keeps the tank visible while its beams or pulses
 * are on screen even if its own box is not.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.armored.BlizzardContent;
import com.telrelin.doggiesnewvehicle.armored.BlizzardPresentation;
import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardColdBolt;
import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardEntity;
import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardMissile;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryItems;
import com.telrelin.doggiesnewvehicle.client.fx.DnvJetRenderType;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvTurretMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlizzardRenderer extends EntityRenderer<DnvBlizzardEntity> {
    static final ResourceLocation BASE = texture("blizzard_base");
    static final ResourceLocation EMISSION = texture("blizzard_emission");
    /**
     * Lit, cutout, no-culling armour layer; GLOW is the emissive layer textured from the emission
     * map.
     */
    static final RenderType ARMOR = RenderType.entityCutoutNoCull(BASE);
    static final RenderType GLOW = DnvJetRenderType.textured(EMISSION);

    /**
     * Names must match both the mesh part names and the names groupTransform accepts; index i
     * links each name to its matrices below.
     */
    private static final String[] GROUPS = {"Body", "Turret", "Barrel", "HatchLeft", "HatchRight"};

    public BlizzardRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 2.7F;
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/" + name + ".png");
    }

    @Override
    public void render(DnvBlizzardEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        BlizzardClientEffects.track(entity);
        double bob = 0.0;
        // The mesh variant is chosen from the entity's squared distance.
        DnvTurretMesh.MeshData mesh = DnvTurretMesh.BLIZZARD.get(DnvRenderDetail.distanceSquared(entity));
        Vec3 entityPosition = entity.getPosition(partialTick);
        Matrix4f[] matrices = new Matrix4f[GROUPS.length];
        Matrix3f[] normals = new Matrix3f[GROUPS.length];
        for (int i = 0; i < GROUPS.length; i++) {
            // The world-space group transform is shifted by minus the entity position in double
            // precision before conversion to float, so large world coordinates cancel before float
            // rounding can lose precision.
            matrices[i] = new Matrix4f(new Matrix4d().translation(-entityPosition.x, -entityPosition.y, -entityPosition.z)
                    .mul(entity.groupTransform(GROUPS[i], partialTick)));
            // Normals use the inverse-transpose of the upper 3x3, which keeps them perpendicular
            // to surfaces when the group transform scales unevenly.
            normals[i] = new Matrix3f(matrices[i]).invert().transpose();
        }
        // Pass 0 draws the main stream with scene light; pass 1 only runs while powered and draws
        // the emissive stream full-bright.
        for (int pass = 0; pass < (entity.powered() ? 2 : 1); pass++) {
            VertexConsumer consumer = buffer.getBuffer(pass == 0 ? ARMOR : GLOW);
            for (int i = 0; i < GROUPS.length; i++) {
                DnvTurretMesh.MeshPart part = mesh.part(GROUPS[i]);
                float[] stream = pass == 0 ? part.main() : part.emissive();
                // Groups with no geometry in this pass are skipped instead of pushing an empty
                // pose.
                if (stream.length == 0) {
                    continue;
                }
                poseStack.pushPose();
                poseStack.last().pose().mul(matrices[i]);
                poseStack.last().normal().mul(normals[i]);
                // A wreck's armour is drawn with alpha 72 instead of 255; the emissive pass always
                // uses 255.
                DnvTurretMeshRenderSupport.renderStream(stream, poseStack, consumer, pass == 0 ? packedLight : 15728880,
                        pass == 0 && entity.isWreck() ? 72 : 255);
                poseStack.popPose();
            }
        }
        // Bob is always 0 here, so exhaust start points get no vertical offset.
        BlizzardFxRenderer.render(entity, partialTick, poseStack, buffer, entityRenderDispatcher.distanceToSqr(entity), bob);
        BlizzardFxRenderer.pulses(entity, partialTick, poseStack, buffer);
        BlizzardBeamPass.enqueue(entity);
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    public static void renderBeam(DnvBlizzardEntity entity, float partialTick, PoseStack poseStack,
                                  MultiBufferSource buffer, Vec3 cameraPos) {
        if (!entity.isAlive() || entity.isWreck()) {
            return;
        }
        // BlizzardFxRenderer.continuous works relative to the tank, so the pose is moved from the
        // camera to the tank's interpolated position first.
        Vec3 relative = entity.getPosition(partialTick).subtract(cameraPos);
        poseStack.pushPose();
        // The finally block keeps the pose stack balanced even if beam drawing throws.
        try {
            poseStack.translate(relative.x, relative.y, relative.z);
            BlizzardFxRenderer.continuous(entity, partialTick, poseStack, buffer);
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public boolean shouldRender(DnvBlizzardEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The box is grown by one block before testing, giving a margin around the hull.
        if (frustum.isVisible(entity.getBoundingBox().inflate(1.0))) {
            return true;
        }
        // Lasers are tested at time(1), the end of the current tick, since no partial tick is
        // available here; the 0.4 margin covers the 0.10 glow radius.
        for (BlizzardPresentation.Laser laser : entity.presentation().lasers()) {
            if (laser.alpha(entity.presentation().time(1)) > 0 && frustum.isVisible(new AABB(laser.origin(), laser.end()).inflate(0.4))) {
                return true;
            }
        }
        for (BlizzardPresentation.Pulse pulse : entity.presentation().pulses()) {
            Vec3 point = pulse.point(entity.presentation().time(1));
            // The 2.5 inflation covers the longest cold-bolt halo, which is 2 blocks.
            if (point != null && frustum.isVisible(new AABB(point, point).inflate(2.5))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ResourceLocation getTextureLocation(DnvBlizzardEntity entity) {
        return BASE;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BlizzardContent.TANK.get(), BlizzardRenderer::new);
        event.registerEntityRenderer(BlizzardContent.MISSILE.get(), MissileRenderer::new);
        event.registerEntityRenderer(BlizzardContent.BOLT.get(), ColdBoltRenderer::new);
    }

    private static final class ColdBoltRenderer extends EntityRenderer<DnvBlizzardColdBolt> {
        ColdBoltRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        /**
         * Draws nothing, so cold-bolt entities produce no visuals of their own; the only bolt
         * trails in this file come from the tank's pulse list and the missile.
         */
        @Override
        public void render(DnvBlizzardColdBolt bolt, float yaw, float partialTick, PoseStack poseStack,
                           MultiBufferSource buffer, int packedLight) {
        }

        @Override
        public ResourceLocation getTextureLocation(DnvBlizzardColdBolt entity) {
            return BASE;
        }
    }

    private static final class MissileRenderer extends EntityRenderer<DnvBlizzardMissile> {
        private static final ResourceLocation SKIN = texture("blizzard_missile");
        private static final RenderType MATERIAL = RenderType.entityCutoutNoCull(SKIN);

        MissileRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public void render(DnvBlizzardMissile missile, float yaw, float partialTick, PoseStack poseStack,
                           MultiBufferSource buffer, int packedLight) {
            // Skipped when the camera is the missile itself, so a player viewing from it is not
            // blocked by its mesh.
            if (Minecraft.getInstance().getCameraEntity() == missile) {
                return;
            }
            poseStack.pushPose();
            // Applies interpolated yaw, negated, and then pitch, so the mesh's local axes follow
            // the flight direction.
            poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTick, missile.yRotO, missile.getYRot())));
            poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, missile.xRotO, missile.getXRot())));
            DnvTurretMesh.MeshPart part = DnvTurretMesh.BLIZZARD_MISSILE.get().part("Missile");
            DnvTurretMeshRenderSupport.renderStream(part.main(), poseStack, buffer.getBuffer(MATERIAL), packedLight, 255);
            // The emissive stream uses the eyes render type over the same skin at full brightness.
            DnvTurretMeshRenderSupport.renderStream(part.emissive(), poseStack,
                    buffer.getBuffer(RenderType.eyes(SKIN)), 15728880, 255);
            poseStack.popPose();
            // Drawn after popPose, so the trail uses world-space velocity rather than the rotated
            // pose; the fixed 0.6 distance makes both trail layers 0.6 blocks long.
            BlizzardFxRenderer.coldBolt(poseStack, buffer, missile.getDeltaMovement(), 0.6);
            super.render(missile, yaw, partialTick, poseStack, buffer, packedLight);
        }

        @Override
        public ResourceLocation getTextureLocation(DnvBlizzardMissile missile) {
            return SKIN;
        }
    }

    @SubscribeEvent
    public static void itemColor(RegisterColorHandlersEvent.Item event) {
        // Returns the same colour for every layer of the cryo missile item.
        event.register((stack, layer) -> 0xFFB0DEF0, DnvArtilleryItems.CRYO_MISSILE.get());
    }
}

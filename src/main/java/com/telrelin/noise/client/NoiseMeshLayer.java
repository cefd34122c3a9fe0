/*
 * Draws the vehicle's baked mesh as named part streams, each posed by its own pivot transforms.
 * renderVehicle picks a mesh by squared camera distance, applies the interpolated body yaw and,
 * while a NoiseVehicleEntity is entering, a vertical drop offset, then renders each material in
 * turn. For every material, renderMaterial walks all groups, looks up the part "group/material"
 * and skips empty streams; the rest get a pushed pose, their core, turret, wheel or track-shoe
 * transforms, and then their quads emitted. One health-derived tint from damageVisual is shared by
 * the three textured materials, while the light material uses a fixed warm colour whose alpha
 * falls with health.
 */
package com.telrelin.noise.client;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.boss.DnvBossRunningGear;
import com.telrelin.doggiesnewvehicle.client.DnvRenderDetail;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvQuadStream;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvVehicleMesh;
import com.telrelin.doggiesnewvehicle.entity.DnvVehiclePresentation;
import com.telrelin.noise.entity.NoiseDropTimeline;
import com.telrelin.noise.entity.NoiseVehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

public final class NoiseMeshLayer {

    private static final ResourceLocation BODY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "noise", "textures/entity/noise_body.png"
    );
    /**
     * The track material samples a texture from the superbwarfare namespace rather than one of
     * this mod's own.
     */
    private static final ResourceLocation TRACK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "superbwarfare", "textures/bedrock/vehicle/t_90a.png"
    );
    private static final ResourceLocation TRACK_INNER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "noise", "textures/entity/noise_track_inner.png"
    );
    /**
     * Plain white texture for the light material drawn with the eyes render type, so the vertex
     * colour and alpha alone set how the glow looks.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "textures/block/white_concrete.png"
    );

    /**
     * Groups with no numeric suffix; GROUPS appends the per-side road wheels and track shoes after
     * these.
     */
    private static final String[] BASE_GROUPS = {
            "chassis", "core",
            "main_gun_l", "main_gun_r",
            "autocannon_l_yaw", "autocannon_l_pitch",
            "autocannon_r_yaw", "autocannon_r_pitch",
            "missile_pod_l_yaw", "missile_pod_l_pitch",
            "missile_pod_r_yaw", "missile_pod_r_pitch",
            "launch_hatch_l", "launch_hatch_r"
    };
    /**
     * BASE_GROUPS must stay declared above this field, because static fields initialise in order
     * and a null array would fail in List.of; the two int counts are compile-time constants, so
     * they are already set. The result holds 14 + 2 × (4 + 58) = 138 names.
     */
    private static final String[] GROUPS = createGroups();

    /**
     * Each index becomes a group name suffix; wheel indices also index ROAD_WHEEL_Z, so
     * ROAD_WHEEL_COUNT must not exceed its four entries.
     */
    private static final int TRACK_SHOE_COUNT = 58;
    private static final int ROAD_WHEEL_COUNT = 4;
    /**
     * Wheel pivots use a per-side X, a shared Y and one Z per wheel index; track shoes reuse the
     * side X as their pivot X.
     */
    private static final double ROAD_WHEEL_L_X = 1.7925;
    private static final double ROAD_WHEEL_R_X = -1.7925;
    private static final double ROAD_WHEEL_Y = 0.7198;
    private static final double[] ROAD_WHEEL_Z = {
            2.0339, 0.6084, -0.8865, -2.3391
    };
    /**
     * Converts track speed, in phase per tick, into wheel degrees for the partial-tick
     * extrapolation in applyGroupTransform.
     */
    private static final float ROAD_WHEEL_DEGREES_PER_TRACK_PHASE =
            DnvBossRunningGear.WHEEL_DEGREES_PER_PHASE;

    /**
     * Pivot points in mesh units; left and right values differ slightly, so each side keeps its
     * own constant instead of a mirrored one.
     */
    private static final double CORE_PIVOT_Y = 2.304092;
    private static final double MAIN_GUN_L_PIVOT_X = 1.88055;
    private static final double MAIN_GUN_R_PIVOT_X = -1.88055;
    private static final double MAIN_GUN_PIVOT_Y = 3.574424;
    private static final double MAIN_GUN_L_PIVOT_Z = -1.085218;
    private static final double MAIN_GUN_R_PIVOT_Z = -1.085219;

    /**
     * Each autocannon has a yaw pivot and a separate pitch pivot, and the pitch is applied on top
     * of the yaw.
     */
    private static final double AUTOCANNON_L_YAW_X = 1.705207;
    private static final double AUTOCANNON_R_YAW_X = -1.70581;
    private static final double AUTOCANNON_YAW_Y = 1.555138;
    private static final double AUTOCANNON_YAW_Z = 1.05061;
    private static final double AUTOCANNON_L_PITCH_X = 1.705206;
    private static final double AUTOCANNON_R_PITCH_X = -1.70581;
    private static final double AUTOCANNON_PITCH_Y = 1.901002;
    private static final double AUTOCANNON_PITCH_Z = 1.050822;

    private static final double MISSILE_POD_L_YAW_X = 1.345815;
    private static final double MISSILE_POD_R_YAW_X = -1.325815;
    private static final double MISSILE_POD_YAW_Y = 4.678438;
    private static final double MISSILE_POD_YAW_Z = -0.797716;
    private static final double MISSILE_POD_L_PITCH_X = 1.349663;
    private static final double MISSILE_POD_R_PITCH_X = -1.329664;
    private static final double MISSILE_POD_PITCH_Y = 4.890142;
    private static final double MISSILE_POD_PITCH_Z = -0.799954;

    /**
     * Returns without touching the pose stack when the distance-selected mesh is empty; otherwise
     * the push and pop bracket every transform, so the caller's stack comes back unchanged.
     */
    public static void renderVehicle(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            DnvVehiclePresentation visual,
            float partialTick
    ) {
        DnvVehicleMesh.MeshData mesh = DnvVehicleMesh.NOISE.get(
                DnvRenderDetail.distanceSquared(visual.asEntity())
        );
        if (mesh.isEmpty()) {
            return;
        }
        Entity entity = visual.asEntity();
        poseStack.pushPose();
        // rotLerp takes the short way round, so going from 350 to 10 degrees at partialTick 0.5
        // gives 360 (the same as 0), not 180.
        float bodyYaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        // The drop offset applies only during the entrance; elapsed time includes the partial tick
        // and is turned into a height by the entity.
        if (entity instanceof NoiseVehicleEntity vehicle && vehicle.isEntering()) {
            double elapsed = NoiseDropTimeline.renderElapsedTicks(vehicle.getEntranceTicks(), partialTick);
            poseStack.translate(0.0, vehicle.presentedVehicleOffset(elapsed), 0.0);
        }
        renderContents(mesh, entity, visual, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    /**
     * Forwards every argument to renderNormalVehicle and does nothing else.
     */
    private static void renderContents(
            DnvVehicleMesh.MeshData mesh,
            Entity entity,
            DnvVehiclePresentation visual,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        renderNormalVehicle(mesh, entity, visual, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Draws body, track and track_inner with the same tint at full alpha, then the light material
     * with full-bright packed light 0xF000F0, so the glow ignores world lighting.
     */
    private static void renderNormalVehicle(
            DnvVehicleMesh.MeshData mesh,
            Entity entity,
            DnvVehiclePresentation visual,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // 真实损坏视觉：按载具当前生命值插值变暗，高于 40% 保持白模。
        DamageVisual damage = damageVisual(entity);
        renderMaterial(mesh, entity, visual, partialTick, poseStack,
                bufferSource.getBuffer(RenderType.entityCutoutNoCull(BODY_TEXTURE)), packedLight,
                "body", damage.red(), damage.green(), damage.blue(), 255);
        renderMaterial(mesh, entity, visual, partialTick, poseStack,
                bufferSource.getBuffer(RenderType.entityCutoutNoCull(TRACK_TEXTURE)), packedLight,
                "track", damage.red(), damage.green(), damage.blue(), 255);
        renderMaterial(mesh, entity, visual, partialTick, poseStack,
                bufferSource.getBuffer(RenderType.entityCutoutNoCull(TRACK_INNER_TEXTURE)), packedLight,
                "track_inner", damage.red(), damage.green(), damage.blue(), 255);
        // A wreck reports lightAlpha 0, which skips the light pass entirely.
        if (damage.lightAlpha() > 0) {
            renderMaterial(mesh, entity, visual, partialTick, poseStack,
                    bufferSource.getBuffer(RenderType.eyes(WHITE_TEXTURE)), 0xF000F0,
                    "light", 255, 32, 18, damage.lightAlpha());
        }
    }

    /**
     * Entities that are not a VehicleEntity, and health at or above 40%, get white with light
     * alpha 235; a wreck or zero health gets a near-black tint with no light; between these, both
     * values scale linearly.
     */
    private static DamageVisual damageVisual(Entity entity) {
        if (!(entity instanceof VehicleEntity vehicle)) {
            return new DamageVisual(255, 255, 255, 235);
        }
        if (vehicle.isWreck() || vehicle.getHealth() <= 0.0F) {
            // 残骸熄灭灯光，底色降成焦黑。
            return new DamageVisual(28, 26, 25, 0);
        }

        // Max health is floored at 1 so the division cannot be by zero, and the ratio is clamped
        // to 0..1.
        float health = Mth.clamp(vehicle.getHealth() / Math.max(1.0F, vehicle.getMaxHealth()), 0.0F, 1.0F);
        if (health >= 0.40F) {
            return new DamageVisual(255, 255, 255, 235);
        }

        // Example: at 20% health darkness is 0.5, so base rounds lerp(0.5, 132, 255) = 193.5 to
        // 194 and light rounds 157.5 to 158; as health nears zero they tend to 132 and 80.
        float darkness = health / 0.40F;
        int base = Mth.clamp(Math.round(Mth.lerp(darkness, 132.0F, 255.0F)), 0, 255);
        int light = Mth.clamp(Math.round(Mth.lerp(darkness, 80.0F, 235.0F)), 0, 255);
        return new DamageVisual(base, base, base, light);
    }

    /**
     * RGB tint for the textured materials plus the alpha of the light pass, each in 0..255.
     */
    private record DamageVisual(int red, int green, int blue, int lightAlpha) {}

    /**
     * A group that lacks this material yields an empty stream and is skipped before any push. Each
     * drawn group gets its own push and pop, so one group's transforms never reach the next.
     */
    private static void renderMaterial(
            DnvVehicleMesh.MeshData mesh,
            Entity entity,
            DnvVehiclePresentation visual,
            float partialTick,
            PoseStack poseStack,
            VertexConsumer consumer,
            int packedLight,
            String material,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        for (String group : GROUPS) {
            float[] stream = mesh.part(group + "/" + material).stream();
            if (stream.length == 0) {
                continue;
            }
            poseStack.pushPose();
            applyGroupTransform(entity, visual, partialTick, group, poseStack);
            renderStream(stream, poseStack, consumer, packedLight, red, green, blue, alpha);
            poseStack.popPose();
        }
    }

    /**
     * Transforms stack in nesting order: first the core yaw for core-mounted groups, then the
     * group's own yaw or pitch, so a pitch turns about a pivot that the yaw has already moved.
     */
    private static void applyGroupTransform(
            Entity entity,
            DnvVehiclePresentation visual,
            float partialTick,
            String group,
            PoseStack poseStack
    ) {
        // The model was already turned by body yaw in renderVehicle, so the core yaw is taken
        // relative to it; for example, core 100 with body 90 gives 10, applied as -10.
        float bodyYaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        float coreYaw = Mth.wrapDegrees(visual.getCoreYaw() - bodyYaw);

        // Main guns, missile pods and launch hatches ride on the core and inherit its yaw;
        // chassis, autocannons and running gear do not.
        if (group.equals("core")
                || group.startsWith("main_gun_")
                || group.startsWith("missile_pod_")
                || group.startsWith("launch_hatch_")) {
            rotateAroundY(poseStack, 0.0, CORE_PIVOT_Y, 0.0, -coreYaw);
        }

        if (group.equals("main_gun_l")) {
            rotateAroundX(poseStack, MAIN_GUN_L_PIVOT_X, MAIN_GUN_PIVOT_Y,
                    MAIN_GUN_L_PIVOT_Z, -visual.getMainGunPitch());
        } else if (group.equals("main_gun_r")) {
            rotateAroundX(poseStack, MAIN_GUN_R_PIVOT_X, MAIN_GUN_PIVOT_Y,
                    MAIN_GUN_R_PIVOT_Z, -visual.getMainGunPitch());
        } else if (group.startsWith("road_wheel_")) {
            boolean left = group.startsWith("road_wheel_l_");
            int index = Integer.parseInt(group.substring(group.lastIndexOf('_') + 1));
            float wheelAngle = left
                    ? visual.getRoadWheelAngleL()
                    + visual.getTrackSpeedL() * partialTick * ROAD_WHEEL_DEGREES_PER_TRACK_PHASE
                    : visual.getRoadWheelAngleR()
                    + visual.getTrackSpeedR() * partialTick * ROAD_WHEEL_DEGREES_PER_TRACK_PHASE;
            rotateAroundX(
                    poseStack,
                    left ? ROAD_WHEEL_L_X : ROAD_WHEEL_R_X,
                    ROAD_WHEEL_Y,
                    ROAD_WHEEL_Z[index],
                    wheelAngle
            );
        } else if (group.startsWith("track_shoe_")) {
            // The shoe phase is extrapolated the same way and then handed to applyTrackShoe, which
            // moves the shoe along the track path.
            boolean left = group.startsWith("track_shoe_l_");
            int index = Integer.parseInt(group.substring(group.lastIndexOf('_') + 1));
            float phase = left
                    ? visual.getTrackPhaseL() + visual.getTrackSpeedL() * partialTick
                    : visual.getTrackPhaseR() + visual.getTrackSpeedR() * partialTick;
            applyTrackShoe(poseStack, left, index, phase);
        } else if (group.startsWith("autocannon_l_")) {
            // Autocannon groups skip the core rotation, so their yaw is measured against the body
            // yaw; both yaw and pitch groups take the yaw, and only _pitch groups add the pitch.
            rotateAroundY(poseStack, AUTOCANNON_L_YAW_X, AUTOCANNON_YAW_Y,
                    AUTOCANNON_YAW_Z, -Mth.wrapDegrees(visual.getAutocannonLYaw() - bodyYaw));
            if (group.endsWith("_pitch")) {
                rotateAroundX(poseStack, AUTOCANNON_L_PITCH_X, AUTOCANNON_PITCH_Y,
                        AUTOCANNON_PITCH_Z, -visual.getAutocannonLPitch());
            }
        } else if (group.startsWith("autocannon_r_")) {
            rotateAroundY(poseStack, AUTOCANNON_R_YAW_X, AUTOCANNON_YAW_Y,
                    AUTOCANNON_YAW_Z, -Mth.wrapDegrees(visual.getAutocannonRYaw() - bodyYaw));
            if (group.endsWith("_pitch")) {
                rotateAroundX(poseStack, AUTOCANNON_R_PITCH_X, AUTOCANNON_PITCH_Y,
                        AUTOCANNON_PITCH_Z, -visual.getAutocannonRPitch());
            }
        } else if (group.startsWith("missile_pod_l_")) {
            // Missile pods already carry the core yaw, so their own yaw is taken relative to the
            // core yaw rather than the body yaw.
            rotateAroundY(poseStack, MISSILE_POD_L_YAW_X, MISSILE_POD_YAW_Y,
                    MISSILE_POD_YAW_Z, -Mth.wrapDegrees(visual.getMissilePodLYaw() - visual.getCoreYaw()));
            if (group.endsWith("_pitch")) {
                rotateAroundX(poseStack, MISSILE_POD_L_PITCH_X, MISSILE_POD_PITCH_Y,
                        MISSILE_POD_PITCH_Z, -visual.getMissilePodLPitch());
            }
        } else if (group.startsWith("missile_pod_r_")) {
            rotateAroundY(poseStack, MISSILE_POD_R_YAW_X, MISSILE_POD_YAW_Y,
                    MISSILE_POD_YAW_Z, -Mth.wrapDegrees(visual.getMissilePodRYaw() - visual.getCoreYaw()));
            if (group.endsWith("_pitch")) {
                rotateAroundX(poseStack, MISSILE_POD_R_PITCH_X, MISSILE_POD_PITCH_Y,
                        MISSILE_POD_PITCH_Z, -visual.getMissilePodRPitch());
            }
        }
    }

    /**
     * Order is base groups, then for the left side and then the right side wheels 0..3 and shoes
     * 0..57. The names must match the mesh part prefixes and the suffix parsing in
     * applyGroupTransform.
     */
    private static String[] createGroups() {
        List<String> groups = new ArrayList<>(List.of(BASE_GROUPS));
        for (String side : List.of("l", "r")) {
            for (int index = 0; index < ROAD_WHEEL_COUNT; index++) {
                groups.add("road_wheel_" + side + "_" + index);
            }
            for (int index = 0; index < TRACK_SHOE_COUNT; index++) {
                groups.add("track_shoe_" + side + "_" + index);
            }
        }
        return groups.toArray(String[]::new);
    }

    /**
     * Moves a shoe modelled at its phase-0 pose to its pose at trackPhase. Read right to left:
     * shift the source Y/Z to the origin, rotate about X by the pitch difference, then shift to
     * the target Y/Z. X stays at the side's wheel X, so shoes move only in the Y–Z plane.
     */
    private static void applyTrackShoe(PoseStack poseStack, boolean left, int sourceIndex, float trackPhase) {
        DnvBossRunningGear.Pose source = DnvBossRunningGear.shoePose(sourceIndex, 0.0);
        DnvBossRunningGear.Pose target = DnvBossRunningGear.shoePose(sourceIndex, trackPhase);
        double x = left ? ROAD_WHEEL_L_X : ROAD_WHEEL_R_X;
        poseStack.translate(x, target.y(), target.z());
        poseStack.mulPose(Axis.XP.rotation((float) (target.pitchRadians() - source.pitchRadians())));
        poseStack.translate(-x, -source.y(), -source.z());
    }

    /**
     * Rotates about a vertical axis through (x, y, z) by translating there, rotating and
     * translating back.
     */
    private static void rotateAroundY(PoseStack poseStack, double x, double y, double z, float degrees) {
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.YP.rotationDegrees(degrees));
        poseStack.translate(-x, -y, -z);
    }

    /**
     * Same pattern as rotateAroundY, but about the X axis through (x, y, z).
     */
    private static void rotateAroundX(PoseStack poseStack, double x, double y, double z, float degrees) {
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.XP.rotationDegrees(degrees));
        poseStack.translate(-x, -y, -z);
    }

    /**
     * Expands the stream into quads and emits four 8-float vertices per quad; the loop steps 32
     * floats at a time, so the expanded length must be a multiple of 32.
     */
    private static void renderStream(
            float[] stream,
            PoseStack poseStack,
            VertexConsumer consumer,
            int packedLight,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f positionMatrix = pose.pose();
        // The same pose supplies the normal transform that setNormal applies.
        PoseStack.Pose normalMatrix = pose;
        float[] quads = DnvQuadStream.quads(stream);
        int vertexStride = 8;
        for (int quad = 0; quad < quads.length; quad += vertexStride * 4) {
            emitVertex(quads, quad, positionMatrix, normalMatrix, consumer, packedLight, red, green, blue, alpha);
            emitVertex(quads, quad + vertexStride, positionMatrix, normalMatrix,
                    consumer, packedLight, red, green, blue, alpha);
            emitVertex(quads, quad + vertexStride * 2, positionMatrix, normalMatrix,
                    consumer, packedLight, red, green, blue, alpha);
            emitVertex(quads, quad + vertexStride * 3, positionMatrix, normalMatrix,
                    consumer, packedLight, red, green, blue, alpha);
        }
    }

    /**
     * Layout at index is 0–2 position, 3–5 normal and 6–7 UV. The position goes through the pose
     * matrix and the normal through the pose's normal transform; colour, overlay and light are
     * constant for the call.
     */
    private static void emitVertex(
            float[] stream,
            int index,
            Matrix4f positionMatrix,
            PoseStack.Pose normalMatrix,
            VertexConsumer consumer,
            int packedLight,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        consumer.addVertex(positionMatrix, stream[index], stream[index + 1], stream[index + 2])
                .setColor(red, green, blue, alpha)
                .setUv(stream[index + 6], stream[index + 7])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(normalMatrix, stream[index + 3], stream[index + 4], stream[index + 5]);
    }
}

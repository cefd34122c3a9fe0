/*
 * Draws the Jingzhe turret from a triangle mesh: a fixed base with panel lamps, a key lamp that
 * drops, a core with a four-segment energy gauge, and five scroll modules. The scroll modules
 * orbit a vertical axis and slide outward and upward, and each has its own four-segment charge
 * gauge. renderTurret derives colour and brightness once from wreck and power state, then runs
 * renderPass up to three times, for the body, the dark lamp base and the glow. renderPass repeats
 * the full transform tree in each pass so the lamp geometry lines up with the body. renderLamp
 * decides what each lamp pass draws, and renderStream with emitVertex send the vertices.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModel;
import com.atsuishio.superbwarfare.client.renderer.entity.VehicleRenderer;
import com.telrelin.doggiesnewvehicle.client.mesh.JingzheTurretMesh;
import com.telrelin.doggiesnewvehicle.entity.JingzheTurretEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class JingzheTurretRenderer extends VehicleRenderer<JingzheTurretEntity> {

    private static final ResourceLocation MAIN_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle",
            "textures/entity/jingzhe_turret.png"
    );
    private static final ResourceLocation LIGHTS_ON_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle",
            "textures/entity/jingzhe_turret_lights_on.png"
    );
    private static final ResourceLocation LIGHTS_OFF_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle",
            "textures/entity/jingzhe_turret_lights_off.png"
    );
    private static final ResourceLocation LIGHTS_DESTROYED_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle",
            "textures/entity/jingzhe_turret_lights_destroyed.png"
    );

    /**
     * The body and the unlit lamp base draw with cutout; the two glow types draw the lit or
     * destroyed lamp texture as emissive eyes layers.
     */
    private static final RenderType MAIN_RENDER_TYPE = RenderType.entityCutout(MAIN_TEXTURE);
    private static final RenderType DARK_LAMP_RENDER_TYPE = RenderType.entityCutout(LIGHTS_OFF_TEXTURE);
    private static final RenderType ACTIVE_GLOW_RENDER_TYPE = RenderType.eyes(LIGHTS_ON_TEXTURE);
    private static final RenderType DESTROYED_GLOW_RENDER_TYPE = RenderType.eyes(LIGHTS_DESTROYED_TEXTURE);

    /**
     * Offsets in mesh units: the key lamp drops up to 0.341166, each scroll moves up to 1.256428
     * outward and upward, and the orbit turns about a vertical axis at height 2.639705.
     */
    private static final float KEY_DROP = 0.341166F;
    private static final float SCROLL_OUTWARD = 1.256428F;
    private static final float SCROLL_UPWARD = 1.256428F;
    private static final float SCROLL_LAMP_SURFACE_SCALE = 1.02F;
    private static final float ORBIT_CENTER_Y = 2.639705F;
    /**
     * Pivot of each module in the horizontal plane, indexed 0 to 4 in step with the scroll_N
     * parts; it gives that module's outward direction and the centre for scaling its lamps.
     */
    private static final float[] SCROLL_PIVOT_X = {
            -0.044486F, 1.197801F, 0.784767F, -0.712788F, -1.225294F
    };
    private static final float[] SCROLL_PIVOT_Z = {
            1.273896F, 0.435964F, -1.004457F, -1.056752F, 0.351347F
    };

    public JingzheTurretRenderer(EntityRendererProvider.Context context) {
        super(context, new VehicleModel());
        addRenderLayer(new VehicleMeshRenderLayer<>(this, JingzheTurretRenderer::renderTurret));
    }

    private static void renderTurret(JingzheTurretEntity entity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        JingzheTurretMesh mesh = JingzheTurretMesh.get();
        boolean destroyed = entity.isWreck();
        // A wreck counts as unpowered even when operational power is reported.
        boolean powered = entity.hasOperationalPower() && !destroyed;
        // 92 of 255 per channel darkens a wreck's body to about 36% brightness.
        int bodyColor = destroyed ? 92 : 255;
        // Applies to the panel lamps, the key lamp and the fifth core lamp: blinking when
        // destroyed, fully lit when powered, dark otherwise.
        float fixedLampBrightness = destroyed ? destroyedBlink(entity, partialTicks) : powered ? 1.0F : 0.0F;
        // An unpowered turret shows an empty core gauge.
        float coreRatio = powered ? entity.getCoreEnergyRatio() : 0.0F;
        float outward = entity.getScrollOutwardProgress(partialTicks);
        float upward = entity.getScrollUpwardProgress(partialTicks);

        renderPass(entity, partialTicks, poseStack, mesh, bufferSource.getBuffer(MAIN_RENDER_TYPE),
                packedLight, MeshPass.MAIN, bodyColor, fixedLampBrightness, coreRatio, outward, upward,
                destroyed, powered);
        renderPass(entity, partialTicks, poseStack, mesh, bufferSource.getBuffer(DARK_LAMP_RENDER_TYPE),
                packedLight, MeshPass.LAMP_BASE, bodyColor, fixedLampBrightness, coreRatio, outward, upward,
                destroyed, powered);
        // An unpowered, intact turret gets no glow pass, leaving only the dark lamp base.
        if (destroyed || powered) {
            renderPass(entity, partialTicks, poseStack,
                    mesh, bufferSource.getBuffer(destroyed ? DESTROYED_GLOW_RENDER_TYPE : ACTIVE_GLOW_RENDER_TYPE),
                    0x00F000F0, MeshPass.LAMP_GLOW, bodyColor, fixedLampBrightness, coreRatio, outward, upward,
                    destroyed, powered);
        }
    }

    private enum MeshPass {
        MAIN,
        LAMP_BASE,
        LAMP_GLOW
    }

    private static void renderPass(JingzheTurretEntity entity, float partialTicks, PoseStack poseStack,
                                   JingzheTurretMesh mesh, VertexConsumer consumer,
                                   int packedLight, MeshPass pass, int bodyColor, float fixedLampBrightness,
                                   float coreRatio, float outward, float upward, boolean destroyed,
                                   boolean powered) {
        if (pass == MeshPass.MAIN) {
            // The main pass draws body meshes only; lamp meshes are drawn by the two lamp passes
            // from their emissive streams.
            renderStream(mesh.part("base_static").main(), poseStack, consumer, packedLight, bodyColor);
        } else {
            // The panel lamps are parts panel_light_0 to panel_light_7, and all of them use
            // fixedLampBrightness.
            for (int lamp = 0; lamp < 8; lamp++) {
                renderLamp(mesh.part("panel_light_" + lamp), poseStack, consumer, packedLight, fixedLampBrightness, pass);
            }

            poseStack.pushPose();
            // The key lamp drops straight down by KEY_DROP times the entity's progress, inside its
            // own push so the drop moves only the key lamp.
            poseStack.translate(0.0F, -KEY_DROP * entity.getKeyDropProgress(partialTicks), 0.0F);
            renderLamp(mesh.part("key_light"), poseStack, consumer, packedLight, fixedLampBrightness, pass);
            poseStack.popPose();
        }

        if (pass == MeshPass.MAIN) {
            renderStream(mesh.part("core").main(), poseStack, consumer, packedLight, bodyColor);
        } else {
            for (int segment = 0; segment < 4; segment++) {
                // Core segments 0 to 3 form a gauge filled by coreRatio; on a wreck every segment
                // blinks in step.
                float brightness = destroyed ? destroyedBlink(entity, partialTicks) : segmentBrightness(coreRatio, segment);
                renderLamp(mesh.part("core_light_" + segment), poseStack, consumer, packedLight, brightness, pass);
            }
            renderLamp(mesh.part("core_light_4"), poseStack, consumer, packedLight, fixedLampBrightness, pass);
        }

        poseStack.pushPose();
        // The orbit rotation applies to all five modules and is undone by the pop after the module
        // loop.
        poseStack.translate(0.0F, ORBIT_CENTER_Y, 0.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.getVisualOrbitAngle(partialTicks)));
        poseStack.translate(0.0F, -ORBIT_CENTER_Y, 0.0F);

        for (int module = 0; module < 5; module++) {
            poseStack.pushPose();
            // This builds a unit vector from the origin toward the module's pivot in the
            // horizontal plane, and the outward slide follows it. Example: module 0's pivot
            // (-0.044486, 1.273896) has radius ≈ 1.2747 and direction ≈ (-0.0349, 0.9994), so full
            // outward progress moves it ≈ (-0.044, 1.256). A pivot at the origin gets no outward
            // shift rather than a division by zero.
            float baseRadius = Mth.sqrt(SCROLL_PIVOT_X[module] * SCROLL_PIVOT_X[module]
                    + SCROLL_PIVOT_Z[module] * SCROLL_PIVOT_Z[module]);
            float radialX = baseRadius <= 1.0E-6F ? 0.0F : SCROLL_PIVOT_X[module] / baseRadius;
            float radialZ = baseRadius <= 1.0E-6F ? 0.0F : SCROLL_PIVOT_Z[module] / baseRadius;
            poseStack.translate(
                    radialX * SCROLL_OUTWARD * outward,
                    SCROLL_UPWARD * upward,
                    radialZ * SCROLL_OUTWARD * outward
            );
            if (pass == MeshPass.MAIN) {
                renderStream(mesh.part("scroll_" + module).main(), poseStack, consumer, packedLight, bodyColor);
            } else {
                // Module gauges stay empty unless the turret is powered and combat deployed.
                float moduleRatio = powered && entity.isCombatDeployed() ? entity.getModuleChargeRatio(module, partialTicks) : 0.0F;
                for (int segment = 0; segment < 4; segment++) {
                    float brightness = destroyed
                            ? destroyedBlink(entity, partialTicks)
                            : segmentBrightness(moduleRatio, segment);
                    renderScrollLamp(module, mesh.part("scroll_" + module + "_light_" + segment), poseStack, consumer,
                            packedLight, brightness, pass);
                }
            }
            // Each module pops its own slide, so the next module starts from the orbit pose.
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /**
     * Scales the lamp horizontally about the module's pivot so it sits slightly
     * proud of the scroll surface.
     */
    private static void renderScrollLamp(int module, JingzheTurretMesh.MeshPart part, PoseStack poseStack,
                                         VertexConsumer consumer, int packedLight,
                                         float brightness, MeshPass pass) {
        poseStack.pushPose();
        // At scale 1.02, a lamp vertex 1 unit from the pivot moves to 1.02 units, and its height
        // is unchanged.
        poseStack.translate(SCROLL_PIVOT_X[module], 0.0F, SCROLL_PIVOT_Z[module]);
        poseStack.scale(SCROLL_LAMP_SURFACE_SCALE, 1.0F, SCROLL_LAMP_SURFACE_SCALE);
        poseStack.translate(-SCROLL_PIVOT_X[module], 0.0F, -SCROLL_PIVOT_Z[module]);
        renderLamp(part, poseStack, consumer, packedLight, brightness, pass);
        poseStack.popPose();
    }

    private static float segmentBrightness(float ratio, int bottomToTopIndex) {
        // Each of the four segments covers a quarter of the ratio, bottom first. Example: a ratio
        // of 0.6 gives 2.4, so segments 0 and 1 are full, segment 2 is at 0.4 and segment 3 clamps
        // to 0.
        return Mth.clamp(ratio * 4.0F - bottomToTopIndex, 0.0F, 1.0F);
    }

    private static float destroyedBlink(JingzheTurretEntity entity, float partialTicks) {
        // A sine wave with a 24-tick period mapped to 0.30–1.0: tick 6 gives full brightness and
        // tick 18 gives 0.30. It uses each entity's own tickCount, so wrecks blink on their own
        // timing.
        double phase = (entity.tickCount + partialTicks) * Math.PI * 2.0 / 24.0;
        return 0.30F + 0.70F * (float) ((Math.sin(phase) + 1.0) * 0.5);
    }

    private static void renderLamp(JingzheTurretMesh.MeshPart part, PoseStack poseStack,
                                   VertexConsumer consumer, int packedLight,
                                   float brightness, MeshPass pass) {
        // The base pass draws the dark lamp texture at full colour; the glow pass
        // draws the lit texture dimmed by brightness and skips fully dark lamps.
        if (pass == MeshPass.LAMP_BASE) {
            // Brightness is ignored here, so even an unlit lamp keeps its dark texture, and a
            // wreck's lamps are not darkened by bodyColor.
            renderStream(part.emissive(), poseStack, consumer, packedLight, 0xFF);
            return;
        }
        if (pass == MeshPass.LAMP_GLOW) {
            // Brightness becomes a grey tint on the lit texture: 0.4 gives 102, and a result of 0
            // draws nothing.
            int glowColor = Mth.clamp(Math.round(brightness * 255.0F), 0, 255);
            if (glowColor > 0) {
                renderStream(part.emissive(), poseStack, consumer, packedLight, glowColor);
            }
        }
    }

    private static void renderStream(float[] stream, PoseStack poseStack, VertexConsumer consumer,
                                     int packedLight, int color) {
        // The stream uses 8 floats per vertex (position, normal, UV) and 24 per triangle, so its
        // length must be a multiple of 24. Each triangle is sent as a quad whose fourth corner
        // repeats the third, because entity render types draw quads.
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

    private static void emitVertex(float[] stream, int index, Matrix4f positionMatrix, PoseStack.Pose pose,
                                   VertexConsumer consumer, int packedLight, int color) {
        // The normal goes through the pose's normal transform; the colour is a grey tint with full
        // alpha and no damage overlay.
        consumer.addVertex(positionMatrix, stream[index], stream[index + 1], stream[index + 2])
                .setColor(color, color, color, 255)
                .setUv(stream[index + 6], stream[index + 7])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, stream[index + 3], stream[index + 4], stream[index + 5]);
    }
}

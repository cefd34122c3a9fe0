/*
 * Draws the nuclear silo and its missile from shared mesh and visual data. The silo renderer reads
 * the silo's visual snapshot tag, turns it into a mechanical animation frame and a separate radar
 * frame, then draws every mesh part twice: a lit cutout pass from the base batches and a
 * full-bright glow pass from the glow batches. Each part is placed by the pose cache matrix for
 * its group. Per-part world light is sampled at a probe point and memoized for the current game
 * tick. The missile renderer orients the mesh by interpolated yaw and pitch and, while armed, adds
 * an exhaust plume at each nozzle; both renderers swap in the dog-egg visual when the entity flags
 * it.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearMechanicalTimeline;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearMissileEntity;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearRackMotion;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearRules;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearSiloEntity;
import com.telrelin.doggiesnewvehicle.artillery.silo.SiloCycle;
import com.telrelin.doggiesnewvehicle.artillery.silo.SiloStatusLight;
import com.telrelin.doggiesnewvehicle.client.fx.DnvJetRenderType;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvQuadStream;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvTurretMesh;
import com.telrelin.doggiesnewvehicle.client.mesh.NuclearPoseCache;
import com.telrelin.doggiesnewvehicle.client.mesh.NuclearVisualData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NuclearRenderer {
    /**
     * Nominal texture for both renderers, also used for silo base batches made only of status
     * lamps.
     */
    private static final ResourceLocation WHITE = id("white");

    private NuclearRenderer() {}

    /**
     * For example "white" becomes doggiesnewvehicle:textures/entity/nuclear/white.png.
     */
    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "doggiesnewvehicle", "textures/entity/nuclear/" + name + ".png");
    }

    public static final class Silo extends EntityRenderer<NuclearSiloEntity> {
        /**
         * Given the motion data at the start of every silo render, then asked for each part
         * group's position and normal matrices.
         */
        private final NuclearPoseCache poses = new NuclearPoseCache();
        /**
         * Light colors keyed by packed block position. They hold only for lightWorld at game tick
         * lightTick and are cleared when either changes, or once 512 entries build up.
         */
        private final Map<Long, Integer> lightSamples = new HashMap<>();
        private final Vector3f probe = new Vector3f();
        private Level lightWorld;
        /**
         * Starts at Long.MIN_VALUE so the first render always binds the world and clears the
         * cache.
         */
        private long lightTick = Long.MIN_VALUE;

        public Silo(EntityRendererProvider.Context context) {
            super(context);
            this.shadowRadius = 5.0F;
        }

        @Override
        public ResourceLocation getTextureLocation(NuclearSiloEntity entity) {
            return WHITE;
        }

        @Override
        public boolean shouldRender(NuclearSiloEntity entity, Frustum frustum,
                                    double x, double y, double z) {
            // Culls against the bounding box grown 8 blocks on every side, so the silo still draws
            // when only that margin is in view.
            return frustum.isVisible(entity.getBoundingBox().inflate(8.0D));
        }

        @Override
        public void render(NuclearSiloEntity silo, float yaw, float partialTick,
                           PoseStack poseStack, MultiBufferSource bufferSource, int light) {
            NuclearVisualData data = NuclearVisualData.get();
            // The cache is handed the motion before the null check, so it also sees a null motion.
            poses.prepare(data.motion());
            if (data.motion() == null) {
                return;
            }
            Level level = silo.level();
            // One renderer instance serves every silo, so light samples are shared by all silos
            // drawn in the same tick and reset on the next tick or world.
            if (lightWorld != level || lightTick != level.getGameTime()) {
                lightSamples.clear();
                lightWorld = level;
                lightTick = level.getGameTime();
            }
            CompoundTag vis = silo.visualSnapshot();
            String phaseName = vis.getString("Phase");
            // Adds the partial tick so the timeline moves between ticks, e.g. tick 1000 at partial
            // 0.25 gives 1000.25.
            double renderedTime = level.getGameTime() + partialTick;
            double remaining = NuclearMechanicalTimeline.remaining(vis.getInt("Remaining"),
                    vis.getLong("Observed"), renderedTime, silo.mechanicsRunning());
            NuclearRules rules = NuclearRules.DEFAULT;
            SiloCycle.Phase enumPhase = SiloCycle.Phase.EMPTY;
            // An unknown or empty phase name keeps the EMPTY fallback for frame timing.
            try {
                enumPhase = SiloCycle.Phase.valueOf(phaseName);
            } catch (IllegalArgumentException ignored) {
            }
            float frame = NuclearMechanicalTimeline.frame(enumPhase, remaining, rules);
            // A missile entity sitting on the rack, found only when the snapshot names an id and
            // the level resolves it to a NuclearMissileEntity.
            NuclearMissileEntity carried = vis.contains("RackEntity")
                    && silo.level().getEntity(vis.getInt("RackEntity")) instanceof NuclearMissileEntity rocket
                    ? rocket : null;
            // The built-in rocket parts are shown only with ammo loaded and no rack entity drawing
            // itself, never while DEPARTING or CLOSING, and while RETURNING only if
            // PreparationRetained is set.
            boolean carriesRocket = vis.getBoolean("Ammo") && carried == null
                    && !phaseName.equals("DEPARTING") && !phaseName.equals("CLOSING")
                    && (!phaseName.equals("RETURNING")
                    || vis.getBoolean("PreparationRetained"));
            // The radar tick is -1 while mechanics run. When halted it is HaltedAt if recorded,
            // otherwise Observed.
            long radarObservedAt = silo.mechanicsRunning() ? -1L
                    : vis.contains("HaltedAt") ? vis.getLong("HaltedAt") : vis.getLong("Observed");
            float radarFrame = NuclearMechanicalTimeline.radarFrame(
                    radarObservedAt, renderedTime);
            DnvTurretMesh.MeshData mesh = DnvTurretMesh.NUCLEAR_SILO.get(
                    DnvRenderDetail.distanceSquared(silo));
            // Unlike enumPhase, this stays null for an unknown phase name, and the null is passed
            // to SiloStatusLight.
            var statusPhase = (SiloCycle.Phase) null;
            try {
                statusPhase = SiloCycle.Phase.valueOf(phaseName);
            } catch (IllegalArgumentException ignored) {
            }
            // A status of 0 drops the lamp parts from the glow pass below.
            int status = SiloStatusLight.color(
                    statusPhase, silo.getEnergy(), silo.mechanicsRunning(), renderedTime);

            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
            // Pass 0 draws the base batches with entityCutoutNoCull and sampled light. Pass 1
            // draws the glow batches with the eyes render type at full brightness 0x00F000F0.
            for (int pass = 0; pass < 2; pass++) {
                for (NuclearVisualData.Batch batch : pass == 0 ? data.siloBase() : data.siloGlow()) {
                    ResourceLocation texture = pass == 0
                            && batch.parts().stream().allMatch(NuclearVisualData.Part::statusLamp)
                            ? WHITE : batch.material();
                    // Dog-egg silos swap only the v20_body texture for the dog-egg skin.
                    if (silo.dogEgg()
                            && texture.getPath().equals("textures/entity/nuclear/v20_body.png")) {
                        texture = DogEggVisual.SILO;
                    }
                    VertexConsumer vertices = bufferSource.getBuffer(pass == 0
                            ? RenderType.entityCutoutNoCull(texture)
                            : RenderType.eyes(texture));
                    for (NuclearVisualData.Part part : batch.parts()) {
                        // Rocket parts are skipped when no rocket should show or in dog-egg mode,
                        // where the egg is drawn at the rack tail instead; lamps are skipped in
                        // the glow pass while status is 0.
                        if ((part.rocket() && (!carriesRocket || silo.dogEgg()))
                                || (pass == 1 && part.statusLamp() && status == 0)) {
                            continue;
                        }
                        int group = part.group();
                        // Groups flagged in the radar set follow radarFrame; all others follow the
                        // mechanical frame.
                        Matrix4f matrix = poses.position(group,
                                data.radar().get(group) ? radarFrame : frame);
                        poseStack.pushPose();
                        // The pose and the normal matrix are both multiplied so shading normals
                        // turn with the animated part.
                        poseStack.last().pose().mul(matrix);
                        poseStack.last().normal().mul(poses.normal(group));
                        float[] quads = mesh.part(part.name()).main();
                        // Status lamps draw full-bright and tinted with the status color in both
                        // passes.
                        if (part.statusLamp()) {
                            DnvTurretMeshRenderSupport.renderTintedQuads(
                                    DnvQuadStream.quads(quads), poseStack,
                                    vertices, 0x00F000F0, status);
                        } else {
                            // In the base pass the light is sampled at the part's probe point; in
                            // the glow pass it is full-bright. A halted silo tints every part
                            // 0x484848, otherwise base uses the part tint and glow uses white.
                            DnvTurretMeshRenderSupport.renderTintedQuads(
                                    DnvQuadStream.quads(quads), poseStack, vertices,
                                    pass == 0 ? surfaceLight(silo, yaw, part, matrix, light)
                                            : 0x00F000F0,
                                    !silo.mechanicsRunning() ? 0x484848
                                            : pass == 0 ? part.tint() : 0xFFFFFF);
                        }
                        poseStack.popPose();
                    }
                }
            }
            // The dog egg takes the rocket's place at the rack tail position for the current
            // frame.
            if (silo.dogEgg() && carriesRocket) {
                Vector3f tail = NuclearRackMotion.tail(frame, 0);
                poseStack.pushPose();
                poseStack.translate(tail.x, tail.y, tail.z);
                DogEggVisual.render(poseStack, bufferSource, (float) renderedTime,
                        false, light);
                poseStack.popPose();
            }
            poseStack.popPose();
            // Called after the model transform is popped so the base renderer's extras, such as
            // the name tag, use the entity's own frame.
            super.render(silo, yaw, partialTick, poseStack, bufferSource, light);
        }

        /**
         * Moves the part's light probe by its animated pose and then by the silo yaw, offsets it
         * to world space and reads the block light there. Unloaded chunks return the fallback. The
         * shared probe vector is overwritten on every call.
         */
        private int surfaceLight(NuclearSiloEntity silo, float yaw,
                                 NuclearVisualData.Part part, Matrix4f pose, int fallback) {
            pose.transformPosition(probe.set(part.lightX(), part.lightY(), part.lightZ()));
            // The yaw is applied separately because the stack's yaw rotation is not part of the
            // group matrix.
            probe.rotateY((float) Math.toRadians(-yaw));
            BlockPos probed = BlockPos.containing(
                    silo.getX() + probe.x, silo.getY() + probe.y, silo.getZ() + probe.z);
            if (!silo.level().hasChunkAt(probed)) {
                return fallback;
            }
            // Caps the cache by clearing it, so a busy tick cannot grow it past 512 entries.
            if (lightSamples.size() >= 512) {
                lightSamples.clear();
            }
            return lightSamples.computeIfAbsent(probed.asLong(),
                    ignored -> LevelRenderer.getLightColor(silo.level(), probed));
        }
    }

    public static final class Missile extends EntityRenderer<NuclearMissileEntity> {
        public Missile(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(NuclearMissileEntity entity) {
            return WHITE;
        }

        @Override
        public boolean shouldRender(NuclearMissileEntity entity, Frustum frustum,
                                    double x, double y, double z) {
            // Grows the culling box by the missile's own height on every side.
            return frustum.isVisible(entity.getBoundingBox().inflate(entity.getBbHeight()));
        }

        @Override
        public void render(NuclearMissileEntity missile, float yaw, float partialTick,
                           PoseStack poseStack, MultiBufferSource bufferSource, int light) {
            // Dog-egg missiles draw only the egg, with the same yaw and pitch turn, and return
            // before the mesh is read.
            if (missile.dogEgg()) {
                float pitch = Mth.lerp(partialTick, missile.xRotO, missile.getXRot());
                poseStack.pushPose();
                poseStack.mulPose(new Quaternionf()
                        .rotateY((float) Math.toRadians(-yaw))
                        .rotateX((float) Math.toRadians(pitch + 90.0F)));
                DogEggVisual.render(poseStack, bufferSource,
                        missile.flightAge() + partialTick, missile.armed(), light);
                poseStack.popPose();
                super.render(missile, yaw, partialTick, poseStack, bufferSource, light);
                return;
            }
            NuclearVisualData data = NuclearVisualData.get();
            if (data.motion() == null) {
                return;
            }
            // The extra 90 degrees about X lays the mesh's Y axis horizontal at pitch 0. The pitch
            // is lerped from xRotO by the partial tick.
            float pitch = Mth.lerp(partialTick, missile.xRotO, missile.getXRot());
            Quaternionf rotation = new Quaternionf()
                    .rotateY((float) Math.toRadians(-yaw))
                    .rotateX((float) Math.toRadians(pitch + 90.0F));
            poseStack.pushPose();
            poseStack.mulPose(rotation);
            DnvTurretMesh.MeshData mesh = DnvTurretMesh.NUCLEAR_MISSILE.get(
                    DnvRenderDetail.distanceSquared(missile));
            for (int pass = 0; pass < 2; pass++) {
                for (NuclearVisualData.Batch batch : pass == 0 ? data.missileBase() : data.missileGlow()) {
                    // Every part shares the one missile transform, with no per-group poses.
                    VertexConsumer vertices = bufferSource.getBuffer(pass == 0
                            ? RenderType.entityCutoutNoCull(batch.material())
                            : RenderType.eyes(batch.material()));
                    for (NuclearVisualData.Part part : batch.parts()) {
                        DnvTurretMeshRenderSupport.renderTintedQuads(
                                DnvQuadStream.quads(mesh.part(part.name()).main()), poseStack,
                                vertices, pass == 0 ? light : 0x00F000F0,
                                pass == 0 ? part.tint() : 0xFFFFFF);
                    }
                }
            }
            if (missile.armed()) {
                float age = missile.flightAge() + partialTick;
                VertexConsumer fire = bufferSource.getBuffer(DnvJetRenderType.TYPE);
                // 2304 is 48 squared, so missiles within 48 blocks get two plume segments and
                // farther ones get one.
                int fireSegments = DnvRenderDetail.distanceSquared(missile) < 2304.0 ? 2 : 1;
                // Only the first nozzle in the list renders as the core plume; center is cleared
                // after it.
                boolean center = true;
                for (Vector3f nozzle : data.nozzles()) {
                    poseStack.pushPose();
                    poseStack.translate(nozzle.x, nozzle.y, nozzle.z);
                    boolean core = center;
                    center = false;
                    // The callback writes each plume vertex with the pose current at that moment,
                    // so the nozzle offset applies. Each vertex is full-bright with no overlay and
                    // a downward normal.
                    NuclearExhaust.render((x, y, z, red, green, blue, alpha) -> {
                        var current = poseStack.last();
                        fire.addVertex(current.pose(), (float) x, (float) y, (float) z)
                                .setColor(red, green, blue, alpha)
                                .setUv(0, 0)
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(0x00F000F0)
                                .setNormal(current, 0, -1, 0);
                    }, core, age, fireSegments);
                    poseStack.popPose();
                }
            }
            poseStack.popPose();
            super.render(missile, yaw, partialTick, poseStack, bufferSource, light);
        }
    }
}

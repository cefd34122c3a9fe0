/*
 * Draws the mothership boss from a rigged mesh: a static hull plus six turret stations, each a yaw
 * joint carrying a pitch joint, swapping to a coarser mesh when the camera is far away. While
 * renderEntryAge is under 120 the hull is skipped and only the effects are queued; until
 * entryActive is true the hull fades in by an arrival alpha. Beams, engines, charges and arrival
 * visuals are not drawn in render but queued to MothershipFxPass, which later calls renderFx with
 * world-space coordinates. A wrecked ship is drawn dark, without its emissive parts and without
 * effects.
 */
package com.telrelin.doggiesnewvehicle.boss.client;

import com.telrelin.doggiesnewvehicle.boss.BeamVisibility;
import com.telrelin.doggiesnewvehicle.boss.MothershipArrival;
import com.telrelin.doggiesnewvehicle.boss.fx.MothershipFx;
import com.telrelin.doggiesnewvehicle.boss.mesh.DnvMeshCodec;
import com.telrelin.doggiesnewvehicle.boss.mesh.MothershipRig;
import com.telrelin.doggiesnewvehicle.client.mesh.DnvQuadStream;
import com.telrelin.doggiesnewvehicle.entity.DnvMothershipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DnvMothershipRenderer extends EntityRenderer<DnvMothershipEntity> {
    private static final ResourceLocation BASE = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle", "textures/entity/mothership_base.png");
    private static final ResourceLocation EMISSION = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle", "textures/entity/mothership_emission.png");
    /**
     * Supplies the full-detail parts, the turret stations, the lift offset and the engine, muzzle
     * and drop-bay points.
     */
    private final MothershipRig rig = MothershipRig.get();
    /**
     * Field initializers run in order, so rig is already set when loadLod validates against it;
     * moving this line above rig would break construction.
     */
    private final Map<String, DnvMeshCodec.Part> lodParts = loadLod();
    /**
     * Remembers whether each ship is currently on the far mesh, which renderParts needs for
     * hysteresis; weak keys let removed entities be collected.
     */
    private final Map<DnvMothershipEntity, Boolean> farLod = new WeakHashMap<>();

    public DnvMothershipRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    /**
     * Reads the far mesh from the classpath and fails hard unless it has exactly the rig's part
     * names and each part keeps its material, so renderParts can swap the two maps freely and draw
     * picks the same render types.
     */
    private Map<String, DnvMeshCodec.Part> loadLod() {
        try (InputStream input = DnvMothershipRenderer.class.getResourceAsStream("/assets/doggiesnewvehicle/meshes/mothership_lod.shm")) {
            if (input == null) {
                throw new IllegalStateException("Missing client mothership LOD");
            }
            Map<String, DnvMeshCodec.Part> result = DnvMeshCodec.parse(input.readAllBytes());
            if (!result.keySet().equals(this.rig.parts.keySet())) {
                throw new IllegalStateException("Mothership LOD part identity changed");
            }
            for (String name : result.keySet()) {
                if (result.get(name).material() != this.rig.parts.get(name).material()) {
                    throw new IllegalStateException("Mothership LOD material changed: " + name);
                }
            }
            return result;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load mothership LOD", exception);
        }
    }

    /**
     * Switches meshes with hysteresis on squared camera distance: a near ship goes far at 160
     * blocks or more, and a far ship returns only under 144. At 150 blocks (22500) a near ship
     * stays near, since 22500 < 25600, and a far one stays far, since 22500 >= 20736, so the mesh
     * does not flicker.
     */
    private Map<String, DnvMeshCodec.Part> renderParts(DnvMothershipEntity ship) {
        double distance = ship.distanceToSqr(
                Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
        // A ship not yet in the map starts as near, because get returns null.
        boolean far = Boolean.TRUE.equals(this.farLod.get(ship));
        if (far ? distance < 144 * 144 : distance >= 160 * 160) {
            far = !far;
        }
        this.farLod.put(ship, far);
        return far ? this.lodParts : this.rig.parts;
    }

    @Override
    public ResourceLocation getTextureLocation(DnvMothershipEntity entity) {
        return BASE;
    }

    /**
     * Widens culling beyond the hull box, because the arrival beacon and the beam reach far from
     * the entity.
     */
    @Override
    public boolean shouldRender(
            DnvMothershipEntity entity,
            Frustum frustum,
            double x,
            double y,
            double z
    ) {
        // Until entry is active, the ship renders if either it or its beacon anchor is within 256
        // blocks, and the frustum test covers the box spanning both, grown by 48 blocks.
        if (!entity.entryActive()) {
            Vec3 anchor = entity.renderBeaconAnchor();
            if (Math.min(
                    entity.distanceToSqr(x, y, z),
                    anchor.distanceToSqr(x, y, z)
            ) > 256 * 256) {
                return false;
            }
            return frustum.isVisible(entity.getBoundingBox().minmax(
                    new AABB(entity.position(), anchor)
                            .inflate(48.0)
            ));
        }
        // Once active, a ship beyond 256 blocks still renders if BeamVisibility.nearby accepts the
        // camera against the ship position and the beam end.
        if (entity.distanceToSqr(x, y, z) > 256 * 256
                && !BeamVisibility.nearby(
                new Vec3(x, y, z), entity.position(),
                entity.position().add(entity.renderBeamOffset()))) {
            return false;
        }
        // The margin is 4 blocks when neither a shot nor an abort has started (both timestamps
        // negative), otherwise 32.
        double fxMargin = entity.renderShotStarted() < 0
                && entity.renderAbortStarted() < 0 ? 4.0 : 32.0;
        return frustum.isVisible(entity.getBoundingBox().inflate(fxMargin).minmax(
                new AABB(
                        entity.position(), entity.position().add(entity.renderBeamOffset()))
                        .inflate(fxMargin)));
    }

    @Override
    public void render(
            DnvMothershipEntity ship,
            float ignoredYaw,
            float partial,
            PoseStack pose,
            MultiBufferSource buffers,
            int light
    ) {
        // During early entry the hull is skipped, but the effects are still queued so the arrival
        // visuals draw.
        if (ship.renderEntryAge() < 120) {
            MothershipFxPass.enqueue(ship);
            return;
        }
        Map<String, DnvMeshCodec.Part> parts = renderParts(ship);
        // rotLerp takes the short way across the 360-degree wrap, unlike the plain lerp used for
        // pitch and roll.
        float yaw = Mth.rotLerp(partial, ship.yRotO, ship.getYRot());
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partial, ship.xRotO, ship.getXRot())));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partial, ship.getPrevRoll(), ship.getRoll())));
        // Lift is applied after the rotations, so it moves the mesh along the ship's rotated up
        // axis.
        pose.translate(0.0, this.rig.lift, 0.0);

        // A ship at zero health is treated as a wreck even before isWreck reports it.
        boolean wreck = ship.isWreck() || ship.getHealth() <= 0.0F;
        if (wreck) {
            MothershipWreckParticles.emit(ship);
        }
        // reveal is scaled by 255 and rounded, and adding partial makes the fade move smoothly
        // between ticks; an alpha of 0 makes draw skip every part.
        int alpha = ship.entryActive() ? 255 : (int) Math.round(
                255.0 * MothershipArrival.reveal(ship.renderEntryAge() + partial));
        draw(pose, buffers, parts.get("body_static/body"), light, wreck, alpha);
        draw(pose, buffers, parts.get("body_static/light"), light, wreck, alpha);
        // Exactly six stations are drawn, so rig.stations must hold at least six entries.
        for (int i = 0; i < 6; i++) {
            MothershipRig.Station station = this.rig.stations.get(i);
            MothershipRig.Angles angles = ship.renderPose(i, partial);
            // A push per station keeps one turret's transforms from leaking into the next.
            pose.pushPose();
            translate(pose, station.yawPivot());
            pose.mulPose(Axis.YP.rotationDegrees((float) -angles.yaw()));
            draw(pose, buffers, parts.get("yaw_assembly_" + station.id() + "/body"), light, wreck, alpha);
            // The pitch offset and rotation stack on the yaw, so the pitch assembly follows the
            // turret's yaw.
            translate(pose, station.pitchOffset());
            pose.mulPose(Axis.XP.rotationDegrees((float) -angles.elevation()));
            draw(pose, buffers, parts.get("pitch_assembly_" + station.id() + "/body"), light, wreck, alpha);
            pose.popPose();
        }
        pose.popPose();
        // The pending set deduplicates, so the effects draw once per ship per frame even if render
        // runs more than once.
        MothershipFxPass.enqueue(ship);
        super.render(ship, ignoredYaw, partial, pose, buffers, light);
    }

    /**
     * Called by MothershipFxPass with a pose that has no entity translation, so it computes an
     * interpolated world origin itself and passes world coordinates and the camera position to
     * MothershipFxRenderer.
     */
    public static void renderFx(
            DnvMothershipEntity ship,
            float partial,
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 camera
    ) {
        if (ship.isWreck() || ship.getHealth() <= 0.0F) {
            return;
        }
        MothershipRig rig = MothershipRig.get();
        float yaw = Mth.rotLerp(partial, ship.yRotO, ship.getYRot());
        Vec3 origin = new Vec3(
                Mth.lerp(partial, ship.xo, ship.getX()),
                Mth.lerp(partial, ship.yo, ship.getY()),
                Mth.lerp(partial, ship.zo, ship.getZ())
        );
        // Until entry is active, only the arrival effect is drawn, from the beacon anchor to the
        // ship origin.
        if (!ship.entryActive()) {
            MothershipFxRenderer.arrival(pose, buffers, ship.renderBeaconAnchor(), origin,
                    camera, ship.renderEntryAge() + partial, yaw);
            return;
        }
        // The origin is converted to the rig's vector type, modelToWorld places rig points from
        // this bottom point and yaw, and mc converts the result back.
        MothershipRig.V bottom = DnvMothershipEntity.v(origin);
        Vec3 muzzle = DnvMothershipEntity.mc(rig.modelToWorld(rig.doomsday, bottom, yaw));
        // Capacity 10 only sizes the list; one nozzle is added for each rig engine.
        ArrayList<MothershipFxRenderer.Nozzle> nozzles =
                new ArrayList<>(10);
        for (MothershipRig.Engine engine : rig.engines) {
            nozzles.add(new MothershipFxRenderer.Nozzle(
                    DnvMothershipEntity.mc(rig.modelToWorld(engine.position(), bottom, yaw)),
                    DnvMothershipEntity.mc(MothershipRig.yaw(engine.direction(), yaw)),
                    engine.radius()));
        }
        long start = ship.renderShotStarted();
        // elapsed is -1 with no shot started, otherwise ticks since the start plus partial: start
        // 1000, game time 1010 and partial 0.5 give 10.5.
        double elapsed = start < 0 ? -1 : ship.level().getGameTime() - start + partial;
        long abort = ship.renderAbortStarted();
        // With neither a shot nor an abort, the beam end collapses onto the muzzle.
        Vec3 end = start < 0 && abort < 0 ? muzzle : ship.renderBeamEnd();
        // An abort takes precedence over a normal shot and draws its own hull charge.
        if (abort >= 0) {
            double age = ship.level().getGameTime() - abort + partial;
            MothershipFxRenderer.renderAbortAt(pose, buffers, camera, camera,
                    muzzle, end, nozzles, ship.renderAbortElapsed(), age, ship.renderThrottle(),
                    ship.level().getGameTime() + partial);
            MothershipFxRenderer.hullCharge(pose, buffers, origin, camera, camera,
                    ship.renderAbortElapsed(),
                    MothershipFx.sampleAbort(ship.renderAbortElapsed(), age, 0.0));
        } else {
            MothershipFxRenderer.renderAt(pose, buffers, camera, camera,
                    muzzle, end, nozzles, elapsed,
                    ship.renderThrottle(), ship.renderImpact(),
                    ship.level().getGameTime() + partial);
        }
        // The hull charge and ground pulse follow a started shot, even alongside an abort.
        if (start >= 0) {
            MothershipFxRenderer.hullCharge(pose, buffers, origin, camera, camera, elapsed);
            MothershipFxRenderer.groundPulse(pose, buffers,
                    ship.renderGroundPoint(), camera, camera, elapsed);
        }
        // Two drop bays, taken from the first two entries of rig.drops.
        for (int bay = 0; bay < 2; bay++) {
            MothershipFxRenderer.dropCharge(pose, buffers,
                    DnvMothershipEntity.mc(rig.modelToWorld(rig.drops.get(bay), bottom, yaw)),
                    camera, camera, ship.renderDropCharge(bay),
                    ship.level().getGameTime() + partial);
        }
    }

    private static void translate(PoseStack pose, MothershipRig.V p) {
        pose.translate(p.x(), p.y(), p.z());
    }

    /**
     * Emits a part's quads into a render type chosen by material and alpha, where material 1 is
     * the emissive layer drawn at full brightness.
     */
    private static void draw(
            PoseStack pose,
            MultiBufferSource buffers,
            DnvMeshCodec.Part part,
            int light,
            boolean wreck,
            int alpha
    ) {
        // A null part covers a name missing from the map; alpha 0 means fully invisible.
        if (part == null || alpha <= 0) {
            return;
        }
        boolean emission = part.material() == 1;
        if (wreck && emission) {
            return;
        }
        // A wreck tint of 45 out of 255 darkens the hull to about 18 percent.
        int tint = wreck ? 45 : 255;
        // Any fade uses translucent types; when fully opaque, emissive parts use eyes and base
        // parts use cutout without back-face culling.
        VertexConsumer buffer = buffers.getBuffer(alpha < 255
                ? RenderType.entityTranslucent(emission ? EMISSION : BASE)
                : emission ? RenderType.eyes(EMISSION) : RenderType.entityCutoutNoCull(BASE));
        float[] stream = DnvQuadStream.quads(part.stream());
        PoseStack.Pose matrix = pose.last();
        // 15728880 is the standard full-bright packed light value, so emissive parts ignore world
        // light.
        int packed = emission ? 15728880 : light;
        // 8 floats per vertex (position, normal, uv), 4 vertices per quad
        for (int base = 0; base < stream.length; base += 32) {
            for (int corner = 0; corner < 4; corner++) {
                // For example, corner 2 of the quad at base 32 starts at index 48, with its uv at
                // 54 and 55.
                int i = base + corner * 8;
                buffer.addVertex(matrix.pose(), stream[i], stream[i + 1], stream[i + 2])
                        .setColor(tint, tint, tint, alpha)
                        .setUv(stream[i + 6], stream[i + 7])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packed)
                        .setNormal(matrix, stream[i + 3], stream[i + 4], stream[i + 5]);
            }
        }
    }
}

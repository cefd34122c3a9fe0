/*
 * Draws the mothership's effect geometry (charge lance, per-nozzle gather streams and exhaust
 * plumes, drop charge, ground pulse, hull charge, arrival beacon and warp, ground-fire preview)
 * into the single render type TYPE. Most entry points reject non-finite positions, choose a level
 * of detail from a squared camera distance through MothershipFx.detail, and skip anything rated
 * HIDDEN. Each drawn piece pushes a pose, translates to its position relative to a reference
 * origin (the camera unless a separate origin is given), optionally rotates, hands
 * MothershipFxMesh a vertex sink bound to that pose, then pops. The render and renderAt overloads
 * funnel into renderSample, which needs a MothershipFx.Sample; renderAbortAt reaches the same path
 * with an abort sample.
 */
package com.telrelin.doggiesnewvehicle.boss.client;

import com.telrelin.doggiesnewvehicle.boss.fx.MothershipFx;
import com.telrelin.doggiesnewvehicle.boss.fx.MothershipFxMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MothershipFxRenderer {
    /**
     * Every buffer fetched below uses this one type, so all effects share its blending and shader
     * state.
     */
    public static final RenderType TYPE = MothershipFxRenderType.TYPE;

    /**
     * exhaustDirection need not be unit length; renderSample normalizes it and skips a nozzle
     * whose squared length is under 1.0E-8.
     */
    public record Nozzle(Vec3 origin, Vec3 exhaustDirection, double radius) {}

    private MothershipFxRenderer() {}

    public static void render(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 camera,
            Vec3 muzzle,
            Vec3 target,
            List<Nozzle> nozzles,
            double interpolatedTime,
            double throttle,
            boolean delivered
    ) {
        // Passing camera as the origin places all geometry camera-relative, and interpolatedTime
        // also serves as the animation time.
        renderAt(pose, buffers, camera, camera, muzzle, target, nozzles,
                interpolatedTime, throttle, delivered);
    }

    public static void renderAt(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 origin,
            Vec3 camera,
            Vec3 muzzle,
            Vec3 target,
            List<Nozzle> nozzles,
            double time,
            double throttle,
            boolean delivered
    ) {
        // Without a separate clock, exhaust animation follows the same time as the charge sample.
        renderAt(pose, buffers, origin, camera, muzzle, target, nozzles,
                time, throttle, delivered, time);
    }

    public static void renderAt(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 origin,
            Vec3 camera,
            Vec3 muzzle,
            Vec3 target,
            List<Nozzle> nozzles,
            double time,
            double throttle,
            boolean delivered,
            double animationTime
    ) {
        renderSample(pose, buffers, origin, camera, muzzle, target, nozzles,
                time, MothershipFx.sample(time, throttle), delivered,
                animationTime);
    }

    /** Renders the lance and nozzle effects for an interrupted charge. */
    public static void renderAbortAt(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 origin,
            Vec3 camera,
            Vec3 muzzle,
            Vec3 target,
            List<Nozzle> nozzles,
            double time,
            double interruptAge,
            double residualThrottle,
            double animationTime
    ) {
        // Delivered is forced false because an interrupted charge never reaches its target.
        renderSample(pose, buffers, origin, camera, muzzle, target, nozzles,
                time,
                MothershipFx.sampleAbort(time, interruptAge, residualThrottle),
                false, animationTime);
    }

    private static void renderSample(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 origin,
            Vec3 camera,
            Vec3 muzzle,
            Vec3 target,
            List<Nozzle> nozzles,
            double time,
            MothershipFx.Sample sample,
            boolean delivered,
            double animationTime
    ) {
        // Any non-finite or null position, or a non-finite time, skips the whole effect, nozzles
        // included.
        if (!(finite(origin) && finite(camera) && finite(muzzle) && finite(target) && Double.isFinite(time))) return;
        Vec3 delta = target.subtract(muzzle);
        // The raw muzzle-to-target distance goes through MothershipFx.length before use, while the
        // direction still comes from the raw delta.
        double length = MothershipFx.length(delta.length());
        Vec3 direction = delta.normalize();
        MothershipFx.Detail lanceDetail = MothershipFx.detail(
                segmentDistanceSquared(camera, muzzle, direction, length));
        if (length > 0.01 && lanceDetail != MothershipFx.Detail.HIDDEN) {
            pose.pushPose();
            // After this, the mesh can build the lance along local +Z from 0 to length with the
            // muzzle at the pose origin.
            orient(pose, muzzle.subtract(origin), direction);
            MothershipFxMesh.lance(sink(pose, buffers.getBuffer(TYPE)), sample, length, lanceDetail,
                    time, delivered);
            pose.popPose();
        }

        // At most ten nozzles are drawn; their list index drives both the gather variation and the
        // exhaust phase offset.
        int count = Math.min(nozzles.size(), 10);
        for (int i = 0; i < count; i++) {
            MothershipFxRenderer.Nozzle nozzle = nozzles.get(i);
            // Invalid nozzles are skipped individually, so one bad entry does not hide the lance
            // or the other nozzles.
            if (!finite(nozzle.origin()) || !finite(nozzle.exhaustDirection())
                    || nozzle.exhaustDirection().lengthSqr() < 1.0E-8) continue;
            // The gather stream runs from the nozzle toward the muzzle; its delta is passed as raw
            // components in a translated but unrotated frame.
            Vec3 gatherDelta = muzzle.subtract(nozzle.origin());
            MothershipFx.Detail gatherDetail = MothershipFx.detail(segmentDistanceSquared(
                    camera, nozzle.origin(), gatherDelta.normalize(), gatherDelta.length()));
            if (gatherDetail != MothershipFx.Detail.HIDDEN) {
                pose.pushPose();
                Vec3 local = nozzle.origin().subtract(origin);
                pose.translate(local.x, local.y, local.z);
                MothershipFxMesh.gather(sink(pose, buffers.getBuffer(TYPE)), sample, gatherDelta.x,
                        gatherDelta.y, gatherDelta.z, i, time, gatherDetail);
                pose.popPose();
            }
            MothershipFx.Detail exhaustDetail = MothershipFx.detail(
                    camera.distanceToSqr(nozzle.origin()));
            if (exhaustDetail != MothershipFx.Detail.HIDDEN) {
            pose.pushPose();
            orient(pose, nozzle.origin().subtract(origin),
                    nozzle.exhaustDirection().normalize());
            MothershipFxMesh.exhaust(sink(pose, buffers.getBuffer(TYPE)),
                    sample.thrust(), nozzle.radius(), animationTime + i * 7.0, exhaustDetail);
            pose.popPose();
            }
        }
    }

    public static void dropCharge(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 anchor,
            Vec3 origin,
            Vec3 camera,
            double strength,
            double time
    ) {
        // Neither position is checked for finiteness here; a non-positive strength draws nothing.
        if (MothershipFx.detail(camera.distanceToSqr(anchor)) == MothershipFx.Detail.HIDDEN
                || strength <= 0.0) return;
        pose.pushPose();
        Vec3 local = anchor.subtract(origin);
        pose.translate(local.x, local.y, local.z);
        MothershipFxMesh.dropCharge(sink(pose, buffers.getBuffer(TYPE)), strength, time);
        pose.popPose();
    }

    public static void groundPulse(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 impact,
            Vec3 origin,
            Vec3 camera,
            double tick
    ) {
        if (!(finite(impact) && finite(origin) && finite(camera) && Double.isFinite(tick))) return;
        MothershipFx.Detail detail = MothershipFx.detail(camera.distanceToSqr(impact));
        if (detail == MothershipFx.Detail.HIDDEN) return;
        pose.pushPose();
        Vec3 local = impact.subtract(origin);
        pose.translate(local.x, local.y, local.z);
        MothershipFxMesh.groundPulse(sink(pose, buffers.getBuffer(TYPE)), tick, detail);
        pose.popPose();
    }

    public static void hullCharge(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 muzzle,
            Vec3 origin,
            Vec3 camera,
            double animationTime
    ) {
        // Without an explicit sample, the hull glow uses the normal charge sample at zero
        // throttle.
        hullCharge(pose, buffers, muzzle, origin, camera, animationTime,
                MothershipFx.sample(animationTime, 0.0));
    }

    public static void hullCharge(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 muzzle,
            Vec3 origin,
            Vec3 camera,
            double animationTime,
            MothershipFx.Sample sample
    ) {
        if (!(finite(muzzle) && finite(origin) && finite(camera)
                && Double.isFinite(animationTime))) return;
        MothershipFx.Detail detail = MothershipFx.detail(camera.distanceToSqr(muzzle));
        if (detail == MothershipFx.Detail.HIDDEN) return;
        pose.pushPose();
        Vec3 local = muzzle.subtract(origin);
        pose.translate(local.x, local.y, local.z);
        MothershipFxMesh.hullCharge(sink(pose, buffers.getBuffer(TYPE)), sample, detail,
                animationTime);
        pose.popPose();
    }

    public static void arrival(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 core,
            Vec3 hull,
            Vec3 camera,
            double age,
            float yawDegrees
    ) {
        // Both parts are translated relative to the camera, so the pose must already be
        // camera-relative.
        if (!(finite(core) && finite(hull) && finite(camera) && Double.isFinite(age))) return;
        // The beacon and warp phases overlap for 120 <= age < 132; at age 125 both are drawn,
        // before 120 only the beacon, and from 132 only the warp.
        if (age < 132.0) {
            MothershipFx.Detail detail = MothershipFx.detail(camera.distanceToSqr(core));
            if (detail != MothershipFx.Detail.HIDDEN) {
                pose.pushPose();
                Vec3 local = core.subtract(camera);
                pose.translate(local.x, local.y, local.z);
                MothershipFxMesh.arrivalBeacon(sink(pose, buffers.getBuffer(TYPE)),
                        age, hull.y - core.y, detail);
                pose.popPose();
            }
        }
        if (age >= 120.0) {
            MothershipFx.Detail detail = MothershipFx.detail(camera.distanceToSqr(hull));
            if (detail != MothershipFx.Detail.HIDDEN) {
            pose.pushPose();
            Vec3 local = hull.subtract(camera);
            pose.translate(local.x, local.y, local.z);
            // Negating the yaw turns the warp to match the ship's facing about the vertical axis.
            pose.mulPose(Axis.YP.rotationDegrees(-yawDegrees));
            MothershipFxMesh.arrivalWarp(sink(pose, buffers.getBuffer(TYPE)), age, detail);
            pose.popPose();
            }
        }
    }

    /**
     * Null counts as not finite, so callers need no separate null check.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    public static void groundFirePreview(
            PoseStack pose,
            MultiBufferSource buffers,
            Vec3 camera,
            Vec3 impact,
            double animationTime
    ) {
        if (!finite(camera) || !finite(impact)) return;
        pose.pushPose();
        Vec3 local = impact.subtract(camera);
        pose.translate(local.x, local.y, local.z);
        // The detail level goes to the mesh unfiltered, with no HIDDEN early return as the other
        // effects have.
        MothershipFxMesh.groundFirePreview(sink(pose, buffers.getBuffer(TYPE)), animationTime,
                MothershipFx.detail(camera.distanceToSqr(impact)));
        pose.popPose();
    }

    /**
     * Returns the squared distance from point to the segment by clamping its projection onto
     * unitDelta to [0, length]; e.g. point (0,3,5), start at zero, unitDelta (0,0,1), length 4
     * clamps the projection 5 to 4, leaving (0,3,1) and a result of 10. unitDelta must be unit
     * length; a zero vector gives the squared distance to start.
     */
    private static double segmentDistanceSquared(
            Vec3 point, Vec3 start, Vec3 unitDelta, double length) {
        Vec3 relative = point.subtract(start);
        double t = Math.max(0.0, Math.min(length, relative.dot(unitDelta)));
        return relative.subtract(unitDelta.scale(t)).lengthSqr();
    }

    private static void orient(PoseStack pose, Vec3 local, Vec3 forward) {
        pose.translate(local.x, local.y, local.z);
        // The rotation maps local +Z onto forward, which is why the meshes extend along +Z.
        pose.mulPose(new Quaternionf().rotationTo(new Vector3f(0.0f, 0.0f, 1.0f),
                new Vector3f((float) forward.x, (float) forward.y, (float) forward.z)));
    }

    private static MothershipFxMesh.Sink sink(PoseStack pose, VertexConsumer consumer) {
        // The sink captures the current top pose when it is created, so it must be built after
        // that block's translate and rotate and used before the matching pop.
        PoseStack.Pose current = pose.last();
        // Every vertex gets a fixed centre UV, no overlay, full-bright light and an upward normal,
        // so appearance depends only on vertex colour and alpha.
        return (x, y, z, r, g, b, a) -> consumer
                .addVertex(current.pose(), (float) x, (float) y, (float) z)
                .setColor(r, g, b, a).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(current, 0.0f, 1.0f, 0.0f);
    }
}

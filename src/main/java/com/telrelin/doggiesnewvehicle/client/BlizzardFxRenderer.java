/*
 * Draws the Blizzard's glow effects as camera-facing-agnostic geometry: exhaust jets from the
 * rig's exhaust anchors, cold-bolt trails for in-flight pulses, and continuous beams. Every path
 * ends in the same laser/vertex helpers, which emit full-bright quads into the jet or shot render
 * types. The render, pulses and continuous entry points take positions relative to the tank's
 * interpolated position, so the caller's pose stack must already be at the tank's render origin.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.armored.BlizzardPresentation;
import com.telrelin.doggiesnewvehicle.armored.BlizzardRig;
import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardEntity;
import com.telrelin.doggiesnewvehicle.client.fx.DnvJetRenderType;
import com.telrelin.doggiesnewvehicle.fx.DnvJetMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * Vehicle exhaust and Blizzard projectile visuals.
 */
final class BlizzardFxRenderer {
    private BlizzardFxRenderer() {
    }

    static void render(DnvBlizzardEntity tank, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, double distanceSquared, double bob) {
        // Jet points below are made relative to this interpolated position, matching the pose
        // stack origin.
        Vec3 origin = tank.getPosition(partialTick);
        if (!tank.presentationPowered() || !tank.hovering()) {
            return;
        }
        // 2304 is 48 squared, so exhausts are skipped beyond 48 blocks from the camera.
        if (distanceSquared >= 2304.0) {
            return;
        }
        VertexConsumer consumer = buffer.getBuffer(DnvJetRenderType.TYPE);
        // The stride handed to the jet mesh is 2 inside 20 blocks (400 squared) and 1 beyond.
        int stride = distanceSquared < 400.0 ? 2 : 1;
        double time = tank.tickCount + partialTick;
        for (Map.Entry<String, BlizzardRig.Anchor> item : BlizzardRig.INSTANCE.anchors.entrySet()) {
            String role = item.getValue().role();
            // Only anchors whose role ends in "exhaust" emit jets, and the "lift_exhaust" role
            // changes both thrust and the width argument below.
            if (!role.endsWith("exhaust")) {
                continue;
            }
            Vec3 start = tank.anchorPoint(item.getKey(), partialTick).subtract(origin).add(0, bob, 0);
            Vec3 axis = tank.anchorDirection(item.getKey(), partialTick);
            double speed = tank.presentationVelocity().horizontalDistance();
            double throttle = BlizzardVisualMotion.thrust(speed, tank.presentationVelocity().y,
                    role.equals("lift_exhaust"));
            // Builds an orthonormal frame around the jet axis; the reference vector switches to X
            // when the axis is nearly vertical, because crossing a near-vertical axis with Y would
            // give an almost zero vector.
            Vec3 side = axis.cross(Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
            Vec3 up = axis.cross(side).normalize();
            DnvJetMesh.exhaust((dx, dy, dz, r, g, b, a) -> {
                // Maps the mesh's local offsets into the frame: dx along side, dy along up, dz
                // along the jet axis, then converts colour components by scaling by 255, so 1.0
                // becomes 255 and 0.5 becomes 127.
                Vec3 point = start.add(side.scale(dx)).add(up.scale(dy)).add(axis.scale(dz));
                vertex(consumer, poseStack, point, 0, 0, (int) (r * 255), (int) (g * 255), (int) (b * 255),
                        (int) (a * 255));
            }, throttle, role.equals("lift_exhaust") ? 0.12 : 0.16, time, stride);
        }
    }

    static void pulses(DnvBlizzardEntity tank, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        double time = tank.presentation().time(partialTick);
        Vec3 origin = tank.getPosition(partialTick);
        for (BlizzardPresentation.Pulse pulse : tank.presentation().pulses()) {
            Vec3 point = pulse.point(time);
            // A null point means the pulse is not drawable at this time and is skipped.
            if (point == null) {
                continue;
            }
            poseStack.pushPose();
            Vec3 relative = point.subtract(origin);
            poseStack.translate(relative.x, relative.y, relative.z);
            // Draws the trail in a pose translated to the pulse point, passing how far it has
            // travelled from its origin so the trail never reaches behind the launch point.
            coldBolt(poseStack, buffer, pulse.velocity(), point.distanceTo(pulse.origin()));
            poseStack.popPose();
        }
    }

    static void coldBolt(PoseStack pose, MultiBufferSource buffer, Vec3 velocity, double launchedDistance) {
        // Near-zero velocity has no usable direction to normalise, so nothing is drawn.
        if (velocity.lengthSqr() < 0.001) {
            return;
        }
        Vec3 direction = velocity.normalize();
        VertexConsumer translucent = buffer.getBuffer(DnvJetRenderType.TYPE);
        // Both trails point backwards from the bolt and are capped by the distance already flown;
        // at 0.6 blocks from launch the halo and core are both 0.6 long, while far out they are
        // 2.0 and 1.25.
        double halo = Math.min(2.0, launchedDistance);
        laser(pose, translucent, direction.scale(-halo), Vec3.ZERO, 0.09, 125, 205, 255);
        laser(pose, buffer.getBuffer(BlizzardShotRenderType.CORE), direction.scale(-Math.min(1.25, launchedDistance)),
                Vec3.ZERO, 0.035, 225, 245, 255);
    }

    static void continuous(DnvBlizzardEntity tank, float partialTick, PoseStack pose, MultiBufferSource buffer) {
        Vec3 origin = tank.getPosition(partialTick);
        double time = tank.presentation().time(partialTick);
        for (BlizzardPresentation.Laser laser : tank.presentation().lasers()) {
            float alpha = laser.alpha(time);
            if (alpha <= 0) {
                continue;
            }
            Vec3 start = laser.origin().subtract(origin);
            Vec3 end = laser.end().subtract(origin);
            // The wide glow peaks at alpha 70 and the thin core at 255; a laser alpha of 0.5 gives
            // 35 and 127.
            laser(pose, buffer.getBuffer(BlizzardShotRenderType.BEAM_GLOW), start, end, 0.10, 90, 200, 255,
                    (int) (alpha * 70));
            laser(pose, buffer.getBuffer(BlizzardShotRenderType.BEAM_CORE), start, end, 0.025, 225, 250, 255,
                    (int) (alpha * 255));
        }
    }

    private static void laser(PoseStack pose, VertexConsumer consumer, Vec3 from, Vec3 to,
                              double radius, int r, int g, int b) {
        laser(pose, consumer, from, to, radius, r, g, b, 255);
    }

    private static void laser(PoseStack pose, VertexConsumer consumer, Vec3 from, Vec3 to,
                              double radius, int r, int g, int b, int alpha) {
        Vec3 axis = to.subtract(from).normalize();
        // The axis is a unit vector unless the two ends coincide, and this check drops that
        // degenerate case.
        if (axis.lengthSqr() < 0.5) {
            return;
        }
        Vec3 side = axis.cross(Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = axis.cross(side).normalize();
        // Three quads rotated 0, 60 and 120 degrees about the axis form a star cross-section, so
        // the beam has visible width from any viewing side.
        for (int leaf = 0; leaf < 3; leaf++) {
            double angle = Math.PI * leaf / 3.0;
            Vec3 offset = side.scale(Math.cos(angle) * radius).add(up.scale(Math.sin(angle) * radius));
            // Vertex order from-minus, from-plus, to-plus, to-minus winds one quad, with U across
            // the width and V running from 1 at the start to 0 at the end.
            vertex(consumer, pose, from.subtract(offset), 0, 1, r, g, b, alpha);
            vertex(consumer, pose, from.add(offset), 1, 1, r, g, b, alpha);
            vertex(consumer, pose, to.add(offset), 1, 0, r, g, b, alpha);
            vertex(consumer, pose, to.subtract(offset), 0, 0, r, g, b, alpha);
        }
    }

    private static void vertex(VertexConsumer consumer, PoseStack pose, Vec3 p, float u, float v,
                               int r, int g, int b, int a) {
        PoseStack.Pose pair = pose.last();
        // 15728880 is the packed maximum block and sky light, making every effect full-bright; the
        // normal is a fixed up vector.
        consumer.addVertex(pair.pose(), (float) p.x, (float) p.y, (float) p.z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pair, 0, 1, 0);
    }
}

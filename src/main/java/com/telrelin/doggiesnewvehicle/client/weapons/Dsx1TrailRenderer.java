/*
 * Receives DSX-1 tracer segments on the client and keeps them in a fading trail store tied to one
 * level instance. It draws them after particles as camera-facing glowing ribbons. install
 * registers the network callback, which drops samples from other dimensions and wipes the store
 * when the level changes. Each frame, render first checks that the level is still the one the
 * samples came from, then prunes expired segments, draws two beams per segment into a private
 * immediate buffer, and flushes that buffer. Logging out clears everything.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

import com.telrelin.doggiesnewvehicle.network.Dsx1TrailNetwork;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Immediate-mode DSX-1 tracer renderer. */
@EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
public final class Dsx1TrailRenderer {

    private static final Dsx1TrailStore STORE = new Dsx1TrailStore();
    private static final MultiBufferSource.BufferSource BUFFER =
            MultiBufferSource.immediate(new ByteBufferBuilder(4096));
    /**
     * Level the stored samples belong to, compared by identity. It stays null until the first
     * accepted sample, so render clears and draws nothing before then.
     */
    private static Object world;

    private Dsx1TrailRenderer() {}

    /**
     * Must be called for any tracer data to arrive at all.
     */
    public static void install() {
        Dsx1TrailNetwork.installClient(sample -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || !sample.dimension().equals(level.dimension().location())) return;
            if (world != level) {
                clear();
                world = level;
            }
            STORE.accept(sample, level.getGameTime());
        });
    }

    public static void clear() {
        STORE.clear();
        world = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Switching or leaving a level discards all trails rather than drawing stale positions.
        if (level == null || world != level) {
            clear();
            return;
        }
        STORE.prune(level.getGameTime());
        // The partial tick makes the fade progress smoothly between game ticks.
        double time = level.getGameTime()
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        VertexConsumer lines = BUFFER.getBuffer(RenderType.lightning());
        boolean minimal = mc.options.particles().get() == ParticleStatus.MINIMAL;
        int visible = 0;
        for (Dsx1TrailStore.Trail trail : STORE.trails()) {
            // Limits how many trails are drawn, 16 with minimal particles and 64 otherwise, in the
            // store's iteration order; segments within a trail are not capped here.
            if (++visible > (minimal ? 16 : 64)) break;
            for (Dsx1TrailNetwork.Segment segment : trail.segments()) {
                float alpha = Dsx1TrailStore.alpha(time - segment.tick());
                if (alpha < 0.01f) continue;
                Vec3 from = segment.from();
                Vec3 to = segment.to();
                Vec3 delta = to.subtract(from);
                // Skips segments whose length is almost zero, and those whose midpoint is more
                // than 300 blocks away (90000 = 300²).
                if (delta.lengthSqr() < .0000000001
                        || from.add(to).scale(.5).distanceToSqr(camera) > 90000) continue;
                // The ribbon's width direction is perpendicular to both the segment and the line
                // of sight, so it faces the camera. The fallbacks handle a segment pointing at the
                // camera or running vertically.
                Vec3 side = delta.cross(camera.subtract(from));
                if (side.lengthSqr() < .0000000001) side = delta.cross(new Vec3(0, 1, 0));
                if (side.lengthSqr() < .0000000001) side = new Vec3(1, 0, 0);
                side = side.normalize();
                // Endpoints are made relative to the camera for drawing.
                Vec3 a = from.subtract(camera);
                Vec3 b = to.subtract(camera);
                // A wide, dim orange halo (half-width 0.05, 20% alpha) is drawn only above minimal
                // particles. The narrow, bright core (half-width 0.0125, 90% alpha) is always
                // drawn.
                if (!minimal) beam(lines, pose.last().pose(), a, b, side.scale(.05), 255, 183, 64, alpha * .2f);
                beam(lines, pose.last().pose(), a, b, side.scale(.0125), 255, 244, 215, alpha * .9f);
            }
        }
        BUFFER.endBatch(RenderType.lightning());
        pose.popPose();
    }

    /**
     * Quad corners are offset by ±side at both ends, so the ribbon is twice the length of side
     * wide.
     */
    private static void beam(VertexConsumer out, Matrix4f pose, Vec3 from, Vec3 to,
                             Vec3 side, int r, int g, int b, float a) {
        vertex(out, pose, from.add(side), r, g, b, a);
        vertex(out, pose, to.add(side), r, g, b, a);
        vertex(out, pose, to.subtract(side), r, g, b, a);
        vertex(out, pose, from.subtract(side), r, g, b, a);
    }

    private static void vertex(VertexConsumer out, Matrix4f pose, Vec3 p,
                               int r, int g, int b, float a) {
        // The 0–1 alpha is scaled to the 0–255 byte range expected alongside integer colour.
        out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(r, g, b, Math.round(255 * a));
    }
}

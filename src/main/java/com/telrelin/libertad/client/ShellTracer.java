/*
 * Keeps a short-lived, client-only list of shell flight segments and draws them each frame as
 * glowing ribbons that face the camera. Each segment is stamped with a counter of unpaused client
 * ticks. Rendering drops segments at least LIFE_TICKS old, grows the visible tip over the first
 * tick and fades the opacity over the whole lifetime. The list belongs to one client level and is
 * cleared when the level changes or the player logs out.
 */
package com.telrelin.libertad.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "libertad", value = Dist.CLIENT)
public final class ShellTracer {
    static final int LIFE_TICKS = 4;
    /**
     * When the list is full, the oldest segment is dropped to make room.
     */
    private static final int MAX_SEGMENTS = 192;
    private static final double MAX_VIEW_DISTANCE = 240;
    private static final ArrayDeque<Segment> segments = new ArrayDeque<>();
    /**
     * A private immediate buffer, flushed at the end of render, so the ribbons are drawn at this
     * stage apart from the level's shared buffers.
     */
    private static final MultiBufferSource.BufferSource buffer =
            MultiBufferSource.immediate(new ByteBufferBuilder(4096));
    private static ClientLevel world;
    /**
     * Counts client ticks that ran while the game was not paused, so tracers freeze when the game
     * pauses.
     */
    private static long frameTick;

    private ShellTracer() {}

    public static void accept(ClientLevel level, Vec3 from, Vec3 to) {
        // A segment from a different level discards everything recorded for the old one.
        if (world != level) {
            segments.clear();
            world = level;
        }
        double lengthSq = from.distanceToSqr(to);
        // Only segments longer than zero and at most 24 blocks are kept.
        if (!(lengthSq > 1e-8 && lengthSq <= 24 * 24)) {
            return;
        }
        if (segments.size() >= MAX_SEGMENTS) {
            segments.removeFirst();
        }
        segments.addLast(new Segment(frameTick, from, to));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        if (!Minecraft.getInstance().isPaused()) {
            frameTick++;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        segments.clear();
        world = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || segments.isEmpty()) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        // The level changed without a new segment arriving, so the stale segments are dropped.
        if (minecraft.level != world) {
            segments.clear();
            world = null;
            return;
        }

        long tick = frameTick;
        // Segments are appended in tick order, so all expired ones are at the front.
        while (!segments.isEmpty() && tick - segments.peekFirst().tick() >= LIFE_TICKS) {
            segments.removeFirst();
        }
        if (segments.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        boolean minimalParticles = minecraft.options.particles().get() == ParticleStatus.MINIMAL;
        VertexConsumer out = buffer.getBuffer(RenderType.lightning());
        for (Segment segment : segments) {
            Vec3 from = segment.from();
            Vec3 to = segment.visibleTip(tick, partial);
            float opacity = segment.opacity(tick, partial);
            // Opacity falls to 0.02 at about age 3.43 ticks, so the tail of each fade is skipped.
            // Zero-length tips and segments starting more than 240 blocks from the camera are
            // skipped too.
            if (opacity <= 0.02F
                    || from.distanceToSqr(to) < 1e-8
                    || from.distanceToSqr(camera) > MAX_VIEW_DISTANCE * MAX_VIEW_DISTANCE) {
                continue;
            }
            Vec3 direction = to.subtract(from);
            // The cross product with the direction to the camera is perpendicular to both the
            // segment and the view line, which turns the ribbon toward the camera. The fallbacks
            // cover a camera lying on the segment's line and a vertical segment.
            Vec3 axis = direction.cross(camera.subtract(from));
            if (axis.lengthSqr() < 1e-10) {
                axis = direction.cross(new Vec3(0, 1, 0));
            }
            if (axis.lengthSqr() < 1e-10) {
                axis = new Vec3(1, 0, 0);
            }
            axis = axis.normalize();
            // Vertices are given relative to the camera position, to which the event's pose matrix
            // applies.
            Vec3 localFrom = from.subtract(camera);
            Vec3 localTo = to.subtract(camera);
            if (!minimalParticles) {
                // A wide faint halo, skipped at minimal particle settings, is drawn first, then a
                // narrow brighter core.
                ribbon(out, matrix, localFrom, localTo, axis.scale(0.10), 255, 184, 83, opacity * 0.15F);
            }
            ribbon(out, matrix, localFrom, localTo, axis.scale(0.035), 255, 241, 212, opacity * 0.64F);
        }
        buffer.endBatch(RenderType.lightning());
    }

    private static void ribbon(
            VertexConsumer out,
            Matrix4f matrix,
            Vec3 from,
            Vec3 to,
            Vec3 halfWidth,
            int r,
            int g,
            int b,
            float opacity) {
        int alpha = Math.round(opacity * 255);
        // Four corners in order form one quad of the lightning render type, offset by halfWidth to
        // each side of the segment.
        vertex(out, matrix, from.add(halfWidth), r, g, b, alpha);
        vertex(out, matrix, to.add(halfWidth), r, g, b, alpha);
        vertex(out, matrix, to.subtract(halfWidth), r, g, b, alpha);
        vertex(out, matrix, from.subtract(halfWidth), r, g, b, alpha);
    }

    private static void vertex(
            VertexConsumer out, Matrix4f matrix, Vec3 point, int r, int g, int b, int a) {
        out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(r, g, b, a);
    }

    record Segment(long tick, Vec3 from, Vec3 to) {
        Vec3 visibleTip(long renderTick, float partial) {
            // The tip reaches the segment's end one tick after the segment was recorded.
            float lifeProgress = renderTick - tick + partial;
            return from.lerp(to, Mth.clamp(lifeProgress, 0, 1));
        }

        float opacity(long renderTick, float partial) {
            float age = renderTick - tick + partial;
            // The fade is quadratic: at age 2 of 4 ticks, 1 - 0.5 = 0.5, which gives opacity 0.25.
            float fade = Mth.clamp(1 - age / LIFE_TICKS, 0, 1);
            return fade * fade;
        }
    }
}

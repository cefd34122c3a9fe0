/*
 * Collects the ships queued by the mothership renderer during entity rendering and draws their
 * effects in one batch after the particle stage, through its own immediate buffer source. The
 * queue is emptied at the sky stage of each frame, after each draw and on client level unload.
 * Unload also closes the byte buffer, so the next draw allocates a fresh one.
 */
package com.telrelin.doggiesnewvehicle.boss.client;

import com.telrelin.doggiesnewvehicle.entity.DnvMothershipEntity;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class MothershipFxPass {
    /**
     * Insertion-ordered and deduplicated, so a ship queued twice in a frame is drawn once, in
     * queue order.
     */
    private static final Set<DnvMothershipEntity> pending = new LinkedHashSet<>();
    /**
     * Created lazily on the first draw and reset to null on unload.
     */
    private static MultiBufferSource.BufferSource buffers;
    private static ByteBufferBuilder storage;

    private MothershipFxPass() {
    }

    public static void enqueue(DnvMothershipEntity ship) {
        pending.add(ship);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Server-side level unloads also reach this handler, and only client ones reset the state.
        if (!event.getLevel().isClientSide()) {
            return;
        }
        pending.clear();
        if (storage != null) {
            storage.close();
        }
        buffers = null;
        storage = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Clearing at the sky stage drops requests left from a frame that never reached the
        // particle stage.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            pending.clear();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || pending.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        try {
            if (minecraft.level == null) {
                return;
            }
            if (buffers == null) {
                // The initial capacity is 0x20000 bytes, which is 128 KiB.
                storage = new ByteBufferBuilder(0x20000);
                buffers = MultiBufferSource.immediate(storage);
            }
            for (DnvMothershipEntity ship : pending) {
                // Skips ships removed, or moved to another level, since they were queued.
                if (!ship.isRemoved() && ship.level() == minecraft.level) {
                    DnvMothershipRenderer.renderFx(ship,
                            event.getPartialTick().getGameTimeDeltaPartialTick(false),
                            event.getPoseStack(), buffers, event.getCamera().getPosition());
                }
            }
            // Flushes every buffered vertex before the stage ends.
            buffers.endBatch();
        } finally {
            // The finally block empties the queue even when the level is null or renderFx throws.
            pending.clear();
        }
    }
}

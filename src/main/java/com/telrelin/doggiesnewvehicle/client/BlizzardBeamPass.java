/*
 * Collects Blizzard tanks queued during a frame and draws their beams in one batch after
 * particles, through a buffer owned by this class. Tanks are only drawn if they were enqueued
 * between the AFTER_SKY and AFTER_PARTICLES stages, because the queue is cleared at AFTER_SKY.
 * Unloading a client level frees the buffer.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardEntity;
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

@EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
public final class BlizzardBeamPass {
    /**
     * The insertion-ordered set keeps the order tanks were enqueued and ignores repeat enqueues of
     * the same tank within a frame.
     */
    private static final Set<DnvBlizzardEntity> pending = new LinkedHashSet<>();
    private static MultiBufferSource.BufferSource buffers;
    private static ByteBufferBuilder storage;

    private BlizzardBeamPass() {
    }

    public static void enqueue(DnvBlizzardEntity tank) {
        pending.add(tank);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (!event.getLevel().isClientSide()) {
            return;
        }
        pending.clear();
        // The storage is closed and both fields are nulled, so the next render rebuilds them for
        // the new level.
        if (storage != null) {
            storage.close();
        }
        buffers = null;
        storage = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            pending.clear();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || pending.isEmpty()) {
            return;
        }

        final Minecraft mc = Minecraft.getInstance();
        try {
            if (mc.level == null) {
                return;
            }
            if (buffers == null) {
                // Created on first use and then reused across frames until a level unloads.
                storage = new ByteBufferBuilder(131072);
                buffers = MultiBufferSource.immediate(storage);
            }
            for (DnvBlizzardEntity tank : pending) {
                // Tanks that have been removed or that belong to a level other than the current
                // client level are skipped.
                if (!tank.isRemoved() && tank.level() == mc.level) {
                    BlizzardRenderer.renderBeam(tank,
                            event.getPartialTick().getGameTimeDeltaPartialTick(false),
                            event.getPoseStack(),
                            buffers,
                            event.getCamera().getPosition());
                }
            }
            buffers.endBatch();
        } finally {
            // The queue is cleared even after an early return or an exception, so stale entries
            // never carry into the next frame.
            pending.clear();
        }
    }
}

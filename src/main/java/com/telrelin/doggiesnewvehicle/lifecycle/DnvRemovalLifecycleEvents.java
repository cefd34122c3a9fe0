/*
 * Tracks server-side entities that implement DnvRemovalLifecycle and makes sure
 * releaseExternalState is called when they stop existing in a level, whatever path removed them.
 * Entities are recorded on join, per level and in join order. The leave event releases them
 * directly. A tick sweep every 20 game ticks catches entities that vanished or were replaced
 * without a leave event. Level unload releases whatever is still recorded. Server stop drops all
 * records without releasing.
 */
package com.telrelin.doggiesnewvehicle.lifecycle;

import com.telrelin.doggiesnewvehicle.api.lifecycle.DnvRemovalLifecycle;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Authoritative external-state finalization for every server entity-removal path. */
@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvRemovalLifecycleEvents {
    /**
     * Keyed by level identity; each inner map keeps insertion order, so the sweep can rotate
     * through entries from head to tail.
     */
    private static final Map<ServerLevel, LinkedHashMap<UUID, Entity>> LEVELS = new IdentityHashMap<>();
    /**
     * Upper bound on entries examined per level in one sweep, and sweeps run once every 20 game
     * ticks.
     */
    public static final int CHECKS_PER_SECOND = 128;

    private DnvRemovalLifecycleEvents() {}

    /**
     * putIfAbsent keeps the first entity seen for a UUID, so a second entity joining with the same
     * UUID is not recorded here; the sweep picks it up later through the registered-entity check.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof DnvRemovalLifecycle) {
            LEVELS.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
                    .putIfAbsent(event.getEntity().getUUID(), event.getEntity());
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        final var entity = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel level) || !(entity instanceof DnvRemovalLifecycle lifecycle)) return;
        // Release happens before the bookkeeping and uses the entity's own removal reason. It runs
        // even if the entity was never recorded.
        lifecycle.releaseExternalState(entity.getRemovalReason());
        final var tracked = LEVELS.get(level);
        if (tracked != null) {
            // The two-argument remove drops the entry only while it still maps to this entity, so
            // a newer entity under the same UUID stays tracked.
            tracked.remove(entity.getUUID(), entity);
            if (tracked.isEmpty()) LEVELS.remove(level);
        }
    }

    /**
     * Returns null when the tracked entity is still the one the level has registered and not
     * removed. A different entity registered under the UUID counts as UNLOADED_TO_CHUNK, and that
     * check runs before isRemoved. With nothing registered, the result is DISCARDED if entity
     * storage for its chunk is loaded, otherwise UNLOADED_TO_CHUNK.
     */
    public static net.minecraft.world.entity.Entity.RemovalReason missingReason(
            net.minecraft.world.entity.Entity tracked, net.minecraft.world.entity.Entity registered, boolean entityStorageLoaded) {
        if (registered != null && registered != tracked) {
            return net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK;
        }
        if (tracked.isRemoved()) return tracked.getRemovalReason();
        if (registered == tracked) return null;
        return entityStorageLoaded
                ? net.minecraft.world.entity.Entity.RemovalReason.DISCARDED
                : net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK;
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20L != 0L) return;
        maintain(level);
    }

    static void maintain(ServerLevel level) {
        final var tracked = LEVELS.get(level);
        if (tracked == null) return;
        maintainTracked(level, tracked);
        if (tracked.isEmpty()) LEVELS.remove(level);
    }

    static void maintainTracked(ServerLevel level, LinkedHashMap<UUID, Entity> tracked) {
        // Counting is fixed from the size at the start, and live entries are re-added at the tail.
        // With 5 entries, 5 checks visit each once; with 300 entries, 128 are checked and the rest
        // wait for later sweeps.
        final int count = Math.min(CHECKS_PER_SECOND, tracked.size());
        for (int checked = 0; checked < count && !tracked.isEmpty(); checked++) {
            final var entry = tracked.entrySet().iterator().next();
            final var entity = entry.getValue();
            tracked.remove(entry.getKey());
            // An entity now in another level is dropped from this map without a release.
            if (entity.level() != level) continue;
            final boolean ready = level.hasChunkAt(entity.blockPosition())
                    && level.areEntitiesLoaded(entity.chunkPosition().toLong());
            final var registered = level.getEntity(entity.getUUID());
            final var reason = missingReason(entity, registered, ready);
            if (reason == null) tracked.put(entity.getUUID(), entity);
            else {
                ((DnvRemovalLifecycle) entity).releaseExternalState(reason);
                // A replacement entity that also implements the lifecycle takes over the UUID slot
                // so it is watched from now on.
                if (registered != null && registered != entity
                        && registered instanceof DnvRemovalLifecycle) tracked.put(registered.getUUID(), registered);
            }
        }
    }

    @SubscribeEvent
    public static void unloaded(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        final var tracked = LEVELS.remove(level);
        if (tracked == null) return;
        // Only entities still in this level are released; all are released as UNLOADED_TO_CHUNK.
        for (var entity : tracked.values()) {
            if (entity.level() == level) {
                ((DnvRemovalLifecycle) entity).releaseExternalState(
                        net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears every record without calling releaseExternalState.
        LEVELS.clear();
    }
}

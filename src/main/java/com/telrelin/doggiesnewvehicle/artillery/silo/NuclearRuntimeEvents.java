/*
 * Server tick hub for the silo. Each level tick, it ticks weakly held in-flight missiles that have
 * not ticked yet this game tick. It then drives the nuclear and vacuum payload engines. Every 20
 * ticks it recovers the container lease, refreshes the chunk ticket for the facility anchor, and
 * expires or re-tickets the stored flights. The per-level tables use weak level keys and weak
 * missile references, and they are dropped when a level unloads.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.GAME)
public final class NuclearRuntimeEvents {
    /**
     * LinkedHashMap keeps tracking order, so missiles tick in the order they were registered.
     */
    private static final Map<ServerLevel, Map<UUID, WeakReference<NuclearMissileEntity>>> FLIGHTS =
            new WeakHashMap<>();

    private NuclearRuntimeEvents() {}

    public static void track(ServerLevel level, NuclearMissileEntity missile) {
        var flights = FLIGHTS.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        // No new missile is tracked once 64 entries exist, but a missile already present always
        // has its reference refreshed.
        if (flights.size() < 64 || flights.containsKey(missile.getUUID()))
            flights.put(missile.getUUID(), new WeakReference<>(missile));
    }

    public static void untrack(ServerLevel level, UUID id) {
        var flights = FLIGHTS.get(level);
        if (flights != null) flights.remove(id);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var missiles = FLIGHTS.get(level);
        if (missiles != null) {
            // Iterates a copy, because entries are removed during the loop.
            for (var entry : new ArrayList<>(missiles.entrySet())) {
                NuclearMissileEntity missile = entry.getValue().get();
                if (missile == null || missile.isRemoved()) missiles.remove(entry.getKey());
                else if (missile.lastServerTick() != level.getGameTime()) missile.tick();
            }
        }
        NuclearSiloStore store = NuclearSiloStore.get(level);
        // When the store is not writable, the payload engines, lease recovery and ticket upkeep
        // are all skipped.
        if (!store.writable()) return;
        NuclearPayloadEngine.tick(store, new NuclearPayloadWorld(level), level.getGameTime());
        VacuumPayloadEngine.tick(store, new VacuumPayloadWorld(level), level.getGameTime());
        if (level.getGameTime() % 20L != 0L) return;
        NuclearContainerDeployment.recoverLease(level, store);
        // The facility's ticket covers only the anchor's chunk.
        if (store.facility() != null) SiloChunkTickets.update(level, store.facility(),
                Set.of(new ChunkPos(store.anchor()).toLong()));
        for (var flight : store.flights()) {
            // An expired flight has its entity discarded if loaded, its tickets released and its
            // record forgotten.
            if (flight.expires() <= level.getGameTime()) {
                Entity entity = level.getEntity(flight.id());
                if (entity != null) entity.discard();
                SiloChunkTickets.release(level, flight.id());
                store.forgetFlight(flight.id());
            } else if (store.tickets(flight.id()).isEmpty()) {
                SiloChunkTickets.update(level, flight.id(),
                        Set.of(new ChunkPos(flight.lastPosition()).toLong()));
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) FLIGHTS.remove(level);
    }
}

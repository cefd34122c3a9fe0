/*
 * Keeps each owner's forced, ticking chunk tickets in step with the packed chunk positions
 * NuclearSiloStore lists for that owner. update is the write path and release is update with an
 * empty set. The controller callback runs when saved tickets are reloaded and is the repair path.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

public final class SiloChunkTickets {
    /**
     * On reload, owners the store rejects at the current game time lose all their tickets. For the
     * rest, every non-ticking ticket is removed, and ticking ones survive only if the store lists
     * them; the survivors then replace the stored set.
     */
    private static final TicketController CONTROLLER = new TicketController(ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "nuclear"), (level, helper) -> {
        NuclearSiloStore store = NuclearSiloStore.get(level);
        helper.getEntityTickets().forEach((id, pair) -> {
            if (!store.validTicketOwner(id, level.getGameTime())) {
                helper.removeAllTickets(id);
                return;
            }
            Set<Long> retained = new HashSet<>();
            for (long c : pair.nonTicking().toLongArray()) helper.removeTicket(id, c, false);
            for (long c : pair.ticking().toLongArray()) if (store.tickets(id).contains(c)) retained.add(c); else helper.removeTicket(id, c, true);
            store.tickets(id, retained);
        });
    });
    private SiloChunkTickets() {}
    public static void register(IEventBus bus) { bus.addListener((RegisterTicketControllersEvent e) -> e.register(CONTROLLER)); }
    public static void update(ServerLevel level, UUID owner, Set<Long> desired) {
        // A fourth chunk throws before the store is read.
        if (desired.size() > 3) throw new IllegalArgumentException("Nuclear chunk budget");
        NuclearSiloStore store = NuclearSiloStore.get(level);
        if (!store.writable()) return;
        Set<Long> before = store.tickets(owner);
        // The first callback removes a chunk's ticket and the second adds one, both ticking; the
        // third saves the current set, and the desired set is stored afterwards.
        NuclearTicketPlan.apply(before, desired, c -> { ChunkPos p = new ChunkPos(c); CONTROLLER.forceChunk(level, owner, p.x, p.z, false, true); }, c -> { ChunkPos p = new ChunkPos(c); CONTROLLER.forceChunk(level, owner, p.x, p.z, true, true); }, current -> store.tickets(owner, current));
        store.tickets(owner, desired);
    }
    public static void release(ServerLevel level, UUID owner) { update(level, owner, Set.of()); }
}

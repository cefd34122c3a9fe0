/*
 * Owns the one chunk-ticket controller, which force-loads chunks for an owner UUID. register must
 * run on the mod event bus so the controller exists before forceChunk is called. When a level
 * loads, the validator drops every entity-keyed ticket restored from the save.
 */
package com.telrelin.carriercube;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/** Chunk ticket controller for carriers; entity tickets left over from the last session are dropped on load. */
public final class CarrierTickets {
    private static final TicketController CONTROLLER = new TicketController(
            ResourceLocation.fromNamespaceAndPath("dnvcarriercube", "carrier"),
            (level, tickets) -> List.copyOf(tickets.getEntityTickets().keySet()).forEach(tickets::removeAllTickets));

    private CarrierTickets() {}

    public static void register(IEventBus bus) {
        bus.addListener((RegisterTicketControllersEvent e) -> e.register(CONTROLLER));
    }

    static boolean forceChunk(ServerLevel level, UUID owner, int x, int z, boolean add, boolean ticking) {
        return CONTROLLER.forceChunk(level, owner, x, z, add, ticking);
    }
}

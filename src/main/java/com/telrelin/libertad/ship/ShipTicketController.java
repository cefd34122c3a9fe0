/*
 * Registers one chunk ticket controller named libertad:ship and forces or releases chunks under
 * it, keyed by an owner UUID.
 */
package com.telrelin.libertad.ship;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

public final class ShipTicketController {
    private static final TicketController CONTROLLER = new TicketController(
            ResourceLocation.fromNamespaceAndPath("libertad", "ship"),
            (level, helper) -> List.copyOf(helper.getEntityTickets().keySet()).forEach(helper::removeAllTickets));

    private ShipTicketController() {
    }

    public static void register(IEventBus bus) {
        // The controller must be registered through this event before forceChunk can be used.
        bus.addListener((RegisterTicketControllersEvent event) -> event.register(CONTROLLER));
    }

    /**
     * Returns the controller's result. ShipTickets records a chunk as held only when this is true.
     */
    static boolean forceChunk(ServerLevel level, UUID owner, int x, int z, boolean add, boolean ticking) {
        return CONTROLLER.forceChunk(level, owner, x, z, add, ticking);
    }
}

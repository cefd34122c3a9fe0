/*
 * Keeps a client-side set of carrier vehicles, filled and emptied by level join and leave events.
 * At the end of each unpaused client tick, every live carrier in the current level places its lift
 * rider, so placement follows that tick's entity movement.
 */
package com.telrelin.carriercube;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/** Tracks client-side carriers and re-places their lift riders after entity movement each client tick. */
@EventBusSubscriber(modid = "dnvcarriercube", value = Dist.CLIENT)
public final class CubeClientLift {
    /**
     * Only carriers enter the set. The tick loop still checks level and removal state before using
     * an entry.
     */
    private static final Set<CubeVehicle> carriers = new HashSet<>();

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide && event.getEntity() instanceof CubeVehicle ship && ship.carrier()) {
            carriers.add(ship);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide && event.getEntity() instanceof CubeVehicle ship && ship.carrier()) {
            carriers.remove(ship);
        }
    }

    @SubscribeEvent
    public static void afterEntityMovement(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (client.isPaused()) {
            return;
        }
        carriers.removeIf(ship -> ship.level() != client.level || ship.isRemoved());
        for (CubeVehicle ship : carriers) {
            if (ship.level() == client.level && !ship.isRemoved()) {
                ship.placeClientLiftRider();
            }
        }
    }
}

/*
 * Carries a client request to change the mode of the vehicle the sender is riding. Common setup
 * creates the vehicle_mode channel at protocol "1" and registers one server-bound message holding
 * a vehicle UUID. The server handler takes the sender from the packet context and defers accept to
 * enqueueWork. Until setup has run, request silently does nothing.
 */
package com.telrelin.doggiesnewvehicle.network;

import com.telrelin.doggiesnewvehicle.api.DnvVehicleModeSwitch;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD)
public final class DnvVehicleModeNetwork {
    /**
     * Null until setup has created the channel.
     */
    private static DnvNeoChannel channel;

    public record Request(UUID vehicle) {}

    private DnvVehicleModeNetwork() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        channel = DnvNeoChannel.create(
                ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "vehicle_mode"),
                () -> "1", protocol -> "1".equals(protocol), protocol -> "1".equals(protocol));
        channel.registerMessage(0, Request.class,
                (request, buffer) -> buffer.writeUUID(request.vehicle()),
                buffer -> new Request(buffer.readUUID()),
                (request, context) -> {
                    DnvNeoChannel.Context packetContext = context.get();
                    // Read when the packet is handled and captured for the queued task; it may be
                    // null, which accept rejects.
                    ServerPlayer player = packetContext.getSender();
                    packetContext.enqueueWork(() -> accept(player, request.vehicle()));
                },
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
    }

    public static void request(UUID vehicle) {
        if (channel != null) {
            channel.sendToServer(new Request(vehicle));
        }
    }

    /**
     * Every check must pass before requestMode is called. The sender must be alive, not a
     * spectator and on the server side, and must be the first passenger of its current vehicle.
     * That vehicle must be alive, in the same level and have exactly the requested UUID. The
     * result is whatever requestMode returns.
     */
    static boolean accept(ServerPlayer player, UUID vehicleId) {
        if (player == null || !player.isAlive() || player.isSpectator()) return false;
        if (player.level().isClientSide) return false;
        Entity vehicle = player.getVehicle();
        return vehicle != null
                && vehicle.isAlive()
                && !vehicle.isRemoved()
                && vehicle.level() == player.level()
                && vehicle.getFirstPassenger() == player
                && vehicle.getUUID().equals(vehicleId)
                && vehicle instanceof DnvVehicleModeSwitch modes
                && modes.requestMode(player);
    }
}

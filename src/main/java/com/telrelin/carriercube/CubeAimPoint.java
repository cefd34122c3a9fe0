/*
 * Carries a vehicle entity id and a world-space aim point from client to server on a versioned
 * channel. send runs on the client. The server handler runs on the main thread through
 * enqueueWork. It passes the point to the vehicle only when the sender is still riding that exact
 * vehicle, and ignores messages with no sender.
 */
package com.telrelin.carriercube;

import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Client to server crosshair relay for the cannon gunner. */
record CubeAimPoint(int aircraftId, Vec3 point) {
    private static final DnvNeoChannel CHANNEL = DnvNeoChannel.create(
            ResourceLocation.fromNamespaceAndPath("dnvcarriercube", "hover_sight"),
            () -> "1", value -> "1".equals(value), value -> "1".equals(value));

    static void register() {
        // The encoder writes a varint id, then x, y and z as doubles; the decoder must read them
        // back in exactly that order.
        CHANNEL.registerMessage(0, CubeAimPoint.class, (message, buf) -> {
            buf.writeVarInt(message.aircraftId);
            buf.writeDouble(message.point.x);
            buf.writeDouble(message.point.y);
            buf.writeDouble(message.point.z);
        }, buf -> new CubeAimPoint(buf.readVarInt(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())), (message, ctx) ->
                ctx.get().enqueueWork(() -> {
                    ServerPlayer player = ctx.get().getSender();
                    if (player == null) {
                        return;
                    }
                    Entity vehicle = player.getVehicle();
                    // Checking both the vehicle being ridden and its id drops messages that name a
                    // vehicle the sender is no longer in, for example one sent just before
                    // dismounting.
                    if (vehicle instanceof CubeVehicle jet && jet.getId() == message.aircraftId) {
                        jet.acceptSight(player, message.point);
                    }
                }), Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
    }

    void send() {
        CHANNEL.sendToServer(this);
    }
}

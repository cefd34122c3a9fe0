/*
 * Network channel for the TV-guided Blizzard missile. On common setup it creates the blizzard_tv
 * channel at version "1" and registers State as message 0 (server to client) and Control as
 * message 1 (client to server). On the client, State is handed to a consumer installed with
 * installClient. On the server thread, Control is applied only when the sender is the first
 * passenger of a DnvBlizzardEntity and the missile UUID resolves to a DnvBlizzardMissile, which
 * then steers.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoTargets;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD)
public final class BlizzardTvNetwork {
    /**
     * Null until setup runs; both send methods silently do nothing before then.
     */
    private static DnvNeoChannel channel;

    public record State(UUID vehicle, UUID missile, UUID session, int entityId, boolean active) {
    }

    public record Control(UUID missile, UUID session, float yaw, float pitch, boolean exit) {
    }

    /**
     * No-op default that discards incoming states until installClient replaces it.
     */
    private static Consumer<State> client = state -> {
    };

    private BlizzardTvNetwork() {
    }

    public static void installClient(Consumer<State> receiver) {
        client = receiver;
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        channel = DnvNeoChannel.create(
                ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "blizzard_tv"), () -> "1",
                version -> "1".equals(version), version -> "1".equals(version));
        // Message ids 0 and 1 must be registered identically on both sides for packets to decode.
        channel.registerMessage(0, State.class, BlizzardTvNetwork::encodeState,
                BlizzardTvNetwork::decodeState, BlizzardTvNetwork::receiveState,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_CLIENT));
        channel.registerMessage(1, Control.class, BlizzardTvNetwork::encodeControl,
                BlizzardTvNetwork::decodeControl, BlizzardTvNetwork::receiveControl,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
    }

    public static void sendControl(Control message) {
        if (channel != null) {
            channel.sendToServer(message);
        }
    }

    static void sendState(ServerPlayer player, State state) {
        if (channel != null) {
            channel.send(DnvNeoTargets.PLAYER.with(() -> player), state);
        }
    }

    /**
     * Write order must mirror decodeState field by field: three UUIDs, a varint entity id, then
     * the active flag.
     */
    static void encodeState(State s, FriendlyByteBuf b) {
        b.writeUUID(s.vehicle());
        b.writeUUID(s.missile());
        b.writeUUID(s.session());
        b.writeVarInt(s.entityId());
        b.writeBoolean(s.active());
    }

    static State decodeState(FriendlyByteBuf b) {
        return new State(b.readUUID(), b.readUUID(), b.readUUID(), b.readVarInt(), b.readBoolean());
    }

    /**
     * Write order must mirror decodeControl: two UUIDs, yaw, pitch, then the exit flag.
     */
    static void encodeControl(Control s, FriendlyByteBuf b) {
        b.writeUUID(s.missile());
        b.writeUUID(s.session());
        b.writeFloat(s.yaw());
        b.writeFloat(s.pitch());
        b.writeBoolean(s.exit());
    }

    static Control decodeControl(FriendlyByteBuf b) {
        return new Control(b.readUUID(), b.readUUID(), b.readFloat(), b.readFloat(), b.readBoolean());
    }

    private static void receiveState(State state, Supplier<DnvNeoChannel.Context> supplier) {
        DnvNeoChannel.Context context = supplier.get();
        // The consumer runs on the main thread through enqueueWork, not on the network thread.
        context.enqueueWork(() -> client.accept(state));
    }

    private static void receiveControl(Control message, Supplier<DnvNeoChannel.Context> supplier) {
        DnvNeoChannel.Context context = supplier.get();
        // The sender is read before queuing; it is null for packets that have no sending player.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            // A player riding some other entity, or sitting in a seat other than the first
            // passenger slot, cannot steer.
            if (player == null || !(player.getVehicle() instanceof DnvBlizzardEntity tank)
                    || tank.getFirstPassenger() != player) {
                return;
            }
            Entity missile = player.serverLevel().getEntity(message.missile());
            if (missile instanceof DnvBlizzardMissile guided) {
                // The session UUID is passed through, and steer decides what to do with it.
                guided.steer(player, message.session(), message.yaw(), message.pitch(), message.exit());
            }
        });
    }
}

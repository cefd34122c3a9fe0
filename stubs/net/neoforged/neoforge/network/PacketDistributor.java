// Stand-in for NeoForge's PacketDistributor: sending payloads; in-process they are queued for the host to deliver.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * There is no connection: every send is recorded as a Sent entry. A host drains them with
 * takeSent() and hands each payload to its handler via PayloadRegistrar.handle(payload, player).
 */
public class PacketDistributor {
    private static final List<Sent> SENT = new ArrayList<>();

    public static void sendToServer(CustomPacketPayload payload) {
        record(new Sent(payload, true, null, null));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        record(new Sent(payload, false, player, null));
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        record(new Sent(payload, false, null, entity));
    }

    /** Returns and forgets everything sent so far, oldest first. */
    public static List<Sent> takeSent() {
        synchronized (SENT) {
            List<Sent> copy = new ArrayList<>(SENT);
            SENT.clear();
            return copy;
        }
    }

    private static void record(Sent sent) {
        synchronized (SENT) {
            SENT.add(sent);
        }
    }

    /** One sent payload: to the server, to one player, or to the players tracking an entity. */
    public record Sent(CustomPacketPayload payload, boolean toServer, ServerPlayer player, Entity trackedEntity) {
    }
}

/*
 * Sets up one versioned play channel for the managed vehicle screen and routes four message kinds
 * through it. The server tells a client to open the screen, the client asks for the directory with
 * a query, and the server answers with a view; the client can also ask to teleport using the same
 * query shape. initialize must run before any send method, because every sender goes through
 * requireChannel. Handlers only read the context and sender, then pass the real work to the
 * context's work queue, and client work is also gated on the client dist.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleClientProjection;
import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoDist;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoTargets;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

public final class DnvManagedVehicleNetwork {
    /**
     * Used as the protocol version and compared with equals in both directions, so the client and
     * server must carry the same string for the channel to match.
     */
    private static final String PROTOCOL = "1";
    private static DnvNeoChannel channel;
    private static boolean initialized;

    private DnvManagedVehicleNetwork() { }

    /**
     * The method is synchronized and guarded by the flag, so repeated or concurrent calls register
     * the messages only once. The flag is set last, so if a registration throws, a later call
     * starts over with a new channel.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        channel = DnvNeoChannel.create(
                ResourceLocation.fromNamespaceAndPath(
                        "doggiesnewvehicle", "managed_vehicle"),
                () -> PROTOCOL,
                PROTOCOL::equals,
                PROTOCOL::equals);
        // Ids 0 to 3 are the wire discriminators, so each type must keep its number on both sides.
        // OpenMessage has no fields, so its encoder writes nothing and its decoder just builds an
        // empty record.
        channel.registerMessage(0, OpenMessage.class, (message, buffer) -> { },
                buffer -> new OpenMessage(),
                DnvManagedVehicleNetwork::handleOpen,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_CLIENT));
        channel.registerMessage(1, DnvManagedVehicleDirectory.Query.class,
                DnvManagedVehicleNetworkCodec::encodeQuery,
                DnvManagedVehicleNetworkCodec::decodeQuery,
                DnvManagedVehicleNetwork::handleQuery,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
        channel.registerMessage(2, DnvManagedVehicleDirectory.View.class,
                DnvManagedVehicleNetworkCodec::encode,
                DnvManagedVehicleNetworkCodec::decode,
                DnvManagedVehicleNetwork::handleView,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_CLIENT));
        // The teleport request reuses the query codec for its single field, so its bytes match
        // message 1 and only the id tells the two apart.
        channel.registerMessage(3, TeleportRequest.class,
                (message, buffer) -> DnvManagedVehicleNetworkCodec
                        .encodeQuery(message.query(), buffer),
                buffer -> new TeleportRequest(
                        DnvManagedVehicleNetworkCodec.decodeQuery(buffer)),
                DnvManagedVehicleNetwork::handleTeleport,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
        initialized = true;
    }

    public static void open(ServerPlayer player) {
        requireChannel().send(DnvNeoTargets.PLAYER.with(() -> player),
                new OpenMessage());
    }

    public static void requestDirectory(
            DnvManagedVehicleDirectory.Query query) {
        requireChannel().sendToServer(query);
    }

    public static void teleport(DnvManagedVehicleDirectory.Query query) {
        requireChannel().sendToServer(new TeleportRequest(query));
    }

    static void sendDirectory(ServerPlayer player,
                              DnvManagedVehicleDirectory.View view) {
        requireChannel().send(DnvNeoTargets.PLAYER.with(() -> player), view);
    }

    /**
     * Checks both the flag and the field, so a send before initialize fails at once with a clear
     * message instead of a null dereference.
     */
    private static DnvNeoChannel requireChannel() {
        if (!initialized || channel == null) {
            throw new IllegalStateException(
                    "managed vehicle network was not initialized");
        }
        return channel;
    }

    private static void handleOpen(OpenMessage message,
                                   Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        // The nested supplier keeps the reference to the client projection inside a lambda that
        // runs only when the dist is the client.
        context.enqueueWork(() -> DnvNeoDist.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DnvManagedVehicleClientProjection.open()));
    }
    private static void handleQuery(DnvManagedVehicleDirectory.Query query,
                                    Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        // A null sender makes the handler drop the query without queuing any work.
        ServerPlayer player = context.getSender();
        if (player != null) context.enqueueWork(
                () -> DnvManagedVehicleServices.sendDirectory(
                        player, query, "NONE"));
    }
    private static void handleView(DnvManagedVehicleDirectory.View view,
                                   Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        context.enqueueWork(() -> DnvNeoDist.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DnvManagedVehicleClientProjection.directory(view)));
    }

    private static void handleTeleport(TeleportRequest message,
                                       Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) context.enqueueWork(
                () -> DnvManagedVehicleServices.teleport(
                        player, message.query()));
    }

    private record OpenMessage() { }

    private record TeleportRequest(
            DnvManagedVehicleDirectory.Query query) {
        /**
         * The compact constructor rejects a null query, so every TeleportRequest has one to encode
         * and to pass to the teleport service.
         */
        private TeleportRequest {
            Objects.requireNonNull(query, "query");
        }
    }
}

/*
 * Registers the combat UI channel under doggiesnewvehicle:combat_ui with two messages, requests
 * from client to server and views from server to client, and installs the client gateway that
 * sends requests. initialize must run before send or any gateway use, because requireChannel
 * throws until it has finished. Incoming messages are handed to the context's enqueueWork:
 * requests go to DnvCombatUiServices and views to the client projection.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.mission.DnvCombatUi;
import com.telrelin.doggiesnewvehicle.mission.DnvCombatUiClientGateway;
import com.telrelin.doggiesnewvehicle.mission.DnvCombatUiClientProjection;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoDist;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoTargets;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

/** Combat station packet registration and Dist boundary. */
public final class DnvCombatUiNetwork {
    /**
     * Both acceptance checks compare with this exact string, so a peer reporting any other version
     * is refused.
     */
    private static final String PROTOCOL = "2";
    private static DnvNeoChannel channel;
    private static boolean initialized;

    private DnvCombatUiNetwork() {}

    /**
     * Synchronized with the flag so repeated calls register nothing twice; initialized is set
     * last, after both messages and the gateway are in place.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        channel = DnvNeoChannel.create(
                ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "combat_ui"), () -> PROTOCOL,
                DnvCombatUiNetwork::acceptsProtocol, DnvCombatUiNetwork::acceptsProtocol);
        // Discriminators 0 and 1 name each message type on the wire and must match on both sides.
        channel.registerMessage(0, DnvCombatUi.Request.class, DnvCombatUiCodec::encodeRequest,
                DnvCombatUiCodec::decodeRequest, DnvCombatUiNetwork::handleRequest,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
        channel.registerMessage(1, DnvCombatUi.View.class, DnvCombatUiCodec::encodeView, DnvCombatUiCodec::decodeView,
                DnvCombatUiNetwork::handleView, Optional.of(DnvNeoChannel.Direction.PLAY_TO_CLIENT));
        // The lambda resolves the channel at send time, so it fails through requireChannel rather
        // than holding a stale reference.
        DnvCombatUiClientGateway.install(request -> requireChannel().sendToServer(request));
        initialized = true;
    }

    static void send(ServerPlayer player, DnvCombatUi.View state) {
        requireChannel().send(DnvNeoTargets.PLAYER.with(() -> player), state);
    }

    static boolean acceptsProtocol(String version) {
        return PROTOCOL.equals(version);
    }

    private static void handleRequest(DnvCombatUi.Request request, Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // A request with no sender player is dropped without a reply.
        if (player != null) {
            context.enqueueWork(() -> DnvCombatUiServices.handle(player, request));
        }
    }

    private static void handleView(DnvCombatUi.View state, Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        // The nested supplier keeps the client projection call behind the CLIENT dist check.
        context.enqueueWork(() -> DnvNeoDist.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DnvCombatUiClientProjection.accept(state)));
    }

    private static DnvNeoChannel requireChannel() {
        if (!initialized || channel == null) {
            throw new IllegalStateException("combat UI network was not initialized");
        }
        return channel;
    }
}

/*
 * Registers the network channel for tactical-map routes and holds its message records. Three
 * client-to-server requests (snapshot, draft action, commit) and one server-to-client route
 * response are registered, each with a codec and a handler. On the server, the handlers drop any
 * message without a sender and queue the matching service call through the context. On the client,
 * the response is queued and handed to the client projection only when running on the client side.
 * The record constructors validate revisions and payload sizes before anything is sent.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteClientProjection;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteProtocol;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoDist;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoTargets;
import com.telrelin.doggiesnewvehicle.route.DnvRouteWaypoint;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Tactical-map route channel. The client sends snapshot, draft-action and
 * commit requests; the server answers each with a route response.
 */
public final class DnvTacticalRouteNetwork {

    /**
     * This one string serves as the version and as both acceptance checks, so a peer is accepted
     * only if it reports exactly the same string.
     */
    private static final String PROTOCOL = "3";
    private static final DnvNeoChannel CHANNEL = DnvNeoChannel.create(
            ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "tactical_route"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    private static boolean initialized;

    private DnvTacticalRouteNetwork() {
    }

    /**
     * Synchronised, and the flag makes repeated calls harmless, so each message is registered
     * once.
     */
    public synchronized static void initialize() {
        if (initialized) {
            return;
        }
        // The discriminators 0 to 3 and their classes must line up on client and server for
        // decoding to pick the right record.
        CHANNEL.registerMessage(0, SnapshotRequest.class,
                DnvTacticalRouteNetworkCodec::encodeSnapshotRequest,
                DnvTacticalRouteNetworkCodec::decodeSnapshotRequest,
                DnvTacticalRouteNetwork::handleSnapshotRequest,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, ActionRequest.class,
                DnvTacticalRouteNetworkCodec::encodeActionRequest,
                DnvTacticalRouteNetworkCodec::decodeActionRequest,
                DnvTacticalRouteNetwork::handleActionRequest,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(2, CommitRequest.class,
                DnvTacticalRouteNetworkCodec::encodeCommitRequest,
                DnvTacticalRouteNetworkCodec::decodeCommitRequest,
                DnvTacticalRouteNetwork::handleCommitRequest,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(3, DnvTacticalRouteProtocol.RouteResponse.class,
                DnvTacticalRouteNetworkCodec::encodeResponse,
                DnvTacticalRouteNetworkCodec::decodeResponse,
                DnvTacticalRouteNetwork::handleResponse,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_CLIENT));
        initialized = true;
    }

    @OnlyIn(Dist.CLIENT)
    public static void requestSnapshot(DnvTacticalRouteProtocol.RequestContext context,
            Optional<DnvTacticalRouteDrafts.DraftRef> reference, long expectedRevision) {
        CHANNEL.sendToServer(new SnapshotRequest(context, reference, expectedRevision));
    }

    @OnlyIn(Dist.CLIENT)
    public static void action(DnvTacticalRouteProtocol.RequestContext context,
            DnvTacticalRouteProtocol.Action action, DnvTacticalRouteDrafts.DraftRef reference,
            long expectedRevision) {
        CHANNEL.sendToServer(new ActionRequest(context, action, reference, expectedRevision));
    }

    @OnlyIn(Dist.CLIENT)
    public static void commit(DnvTacticalRouteProtocol.RequestContext context,
            DnvTacticalRouteDrafts.DraftRef reference, long expectedRevision,
            List<DnvRouteWaypoint> waypoints) {
        CHANNEL.sendToServer(new CommitRequest(context, reference, expectedRevision, waypoints));
    }

    /**
     * The response goes only to the given player, which is the sender of the request being
     * answered.
     */
    public static void respond(ServerPlayer player, DnvTacticalRouteProtocol.RouteResponse response) {
        CHANNEL.send(DnvNeoTargets.PLAYER.with(() -> player), response);
    }

    private static void handleSnapshotRequest(SnapshotRequest msg,
            Supplier<DnvNeoChannel.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        ServerPlayer player = ctx.getSender();
        // A request without a sending player is dropped without any reply.
        if (player == null) {
            return;
        }
        // The service call is passed to enqueueWork rather than being run inside the handler
        // itself.
        ctx.enqueueWork(() -> DnvTacticalRouteServices.request(player, msg));
    }

    private static void handleActionRequest(ActionRequest msg,
            Supplier<DnvNeoChannel.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        ServerPlayer player = ctx.getSender();
        if (player == null) {
            return;
        }
        ctx.enqueueWork(() -> DnvTacticalRouteServices.changeDraft(player, msg));
    }

    private static void handleCommitRequest(CommitRequest msg,
            Supplier<DnvNeoChannel.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        ServerPlayer player = ctx.getSender();
        if (player == null) {
            return;
        }
        ctx.enqueueWork(() -> DnvTacticalRouteServices.commit(player, msg));
    }

    private static void handleResponse(DnvTacticalRouteProtocol.RouteResponse msg,
            Supplier<DnvNeoChannel.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        // The nested supplier keeps the client projection from being referenced unless the code is
        // running on the client.
        ctx.enqueueWork(() -> DnvNeoDist.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DnvTacticalRouteClientProjection.response(msg)));
    }

    /** Without a draft reference the expected revision must be zero. */
    public record SnapshotRequest(DnvTacticalRouteProtocol.RequestContext context,
            Optional<DnvTacticalRouteDrafts.DraftRef> reference, long expectedRevision) {

        public SnapshotRequest {
            Objects.requireNonNull(context, "context");
            reference = Objects.requireNonNull(reference, "reference");
            // A negative revision is rejected whether or not a reference is present.
            if (expectedRevision < 0L || (reference.isEmpty() && expectedRevision != 0L)) {
                throw new IllegalArgumentException("invalid tactical route snapshot request");
            }
        }
    }

    /** Draft action other than snapshot or commit; it carries no waypoint data. */
    public record ActionRequest(DnvTacticalRouteProtocol.RequestContext context,
            DnvTacticalRouteProtocol.Action action, DnvTacticalRouteDrafts.DraftRef reference,
            long expectedRevision) {

        public ActionRequest {
            Objects.requireNonNull(context, "context");
            Objects.requireNonNull(action, "action");
            Objects.requireNonNull(reference, "reference");
            // Snapshot and commit must use their own request records, so this record refuses both
            // actions.
            if (expectedRevision < 0L || action == DnvTacticalRouteProtocol.Action.SNAPSHOT
                    || action == DnvTacticalRouteProtocol.Action.COMMIT) {
                throw new IllegalArgumentException("invalid tactical route action request");
            }
        }
    }

    public record CommitRequest(DnvTacticalRouteProtocol.RequestContext context,
            DnvTacticalRouteDrafts.DraftRef reference, long expectedRevision,
            List<DnvRouteWaypoint> waypoints) {

        public CommitRequest {
            Objects.requireNonNull(context, "context");
            Objects.requireNonNull(reference, "reference");
            // List.copyOf gives an unmodifiable copy and throws on a null list or a null waypoint.
            // The cap of 32 is checked on that copy.
            waypoints = List.copyOf(waypoints);
            if (expectedRevision < 0L || waypoints.size() > 32) {
                throw new IllegalArgumentException("invalid tactical route commit request");
            }
        }
    }
}

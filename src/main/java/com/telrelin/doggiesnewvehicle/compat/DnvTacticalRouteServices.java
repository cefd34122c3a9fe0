/*
 * Handles decoded tactical route requests on the server for one player. Each handler resolves the
 * draft store, the player's dimension and the current server tick, calls the matching draft
 * operation, and sends a RouteResponse back through DnvTacticalRouteNetwork.respond. Whenever a
 * response carries a draft projection, it also carries a validation result from a pluggable
 * PlatformValidation hook. Until a platform installs its own hook, the default result reports that
 * configuration is unavailable for the draft's waypoints within the level's bounds. The hook can
 * be installed only once.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.mission.DnvAirRouteValidation;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteProtocol;
import com.telrelin.doggiesnewvehicle.platform.DnvRouteDraftServices;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

public final class DnvTacticalRouteServices {
    /**
     * The default hook. Its identity also serves as the "not yet installed" marker that
     * installPlatformValidation checks against.
     */
    private static final PlatformValidation NO_PLATFORM =
        (player, projection) -> DnvAirRouteValidation.configurationUnavailable(
            projection.snapshot().waypoints(),
            DnvRouteDraftServices.bounds(player.serverLevel())
        );
    /**
     * The field is volatile so that network handlers, which read it without taking the lock, see a
     * hook installed on another thread; every write goes through the synchronized installer.
     */
    private static volatile PlatformValidation platformValidation = NO_PLATFORM;

    private DnvTacticalRouteServices() {
    }

    /**
     * The method is synchronized so two concurrent installs cannot both see NO_PLATFORM and both
     * succeed. After one successful install, any later call throws IllegalStateException.
     */
    public static synchronized void installPlatformValidation(
        PlatformValidation validation
    ) {
        if (platformValidation != NO_PLATFORM) {
            throw new IllegalStateException(
                "platform route validation already installed"
            );
        }
        // requireNonNull runs before the assignment, so a null argument leaves the default hook in
        // place and a later install can still succeed.
        platformValidation = Objects.requireNonNull(validation, "validation");
    }

    /**
     * When a reference is present, this selects that draft against the expected revision and
     * replies as SNAPSHOT with the operation's result. Without a reference, it reads the player's
     * active draft and replies with a snapshot, which is validated only if a projection exists.
     */
    static void request(
        ServerPlayer player,
        DnvTacticalRouteNetwork.SnapshotRequest request
    ) {
        DnvTacticalRouteDrafts routes = DnvRouteDraftServices.routes(player.server);
        String dimension = DnvRouteDraftServices.dimension(player);
        long gameTime = player.server.getTickCount();
        if (request.reference().isPresent()) {
            DnvTacticalRouteDrafts.OperationResult result = routes.select(
                player.getUUID(),
                request.reference().orElseThrow(),
                request.context().requestId(),
                request.expectedRevision(),
                dimension,
                gameTime
            );
            DnvTacticalRouteNetwork.respond(
                player,
                response(
                    player,
                    request.context(),
                    DnvTacticalRouteProtocol.Action.SNAPSHOT,
                    result
                )
            );
            // Without this return, the reference path would fall through and send a second,
            // active-draft response for the same request.
            return;
        }
        Optional<DnvTacticalRouteDrafts.DraftProjection> projection = routes.active(
            player.getUUID(),
            dimension,
            gameTime
        );
        DnvTacticalRouteNetwork.respond(
            player,
            DnvTacticalRouteProtocol.RouteResponse.snapshot(
                request.context(),
                projection,
                validation(player, projection)
            )
        );
    }

    /**
     * Dispatches SELECT, CREATE and CYCLE to the draft store with identical arguments, and echoes
     * the requested action back in the response.
     */
    static void changeDraft(
        ServerPlayer player,
        DnvTacticalRouteNetwork.ActionRequest request
    ) {
        DnvTacticalRouteDrafts routes = DnvRouteDraftServices.routes(player.server);
        long gameTime = player.server.getTickCount();
        String dimension = DnvRouteDraftServices.dimension(player);
        DnvTacticalRouteDrafts.OperationResult result = switch (request.action()) {
            case SELECT -> routes.select(
                player.getUUID(),
                request.reference(),
                request.context().requestId(),
                request.expectedRevision(),
                dimension,
                gameTime
            );
            case CREATE -> routes.create(
                player.getUUID(),
                request.reference(),
                request.context().requestId(),
                request.expectedRevision(),
                dimension,
                gameTime
            );
            case CYCLE -> routes.cycle(
                player.getUUID(),
                request.reference(),
                request.context().requestId(),
                request.expectedRevision(),
                dimension,
                gameTime
            );
            // SNAPSHOT and COMMIT arrive through their own request types, so receiving either one
            // as an action request throws here and no response is sent.
            case SNAPSHOT, COMMIT -> throw new IllegalArgumentException(
                "invalid tactical route action"
            );
        };
        DnvTacticalRouteNetwork.respond(
            player,
            response(player, request.context(), request.action(), result)
        );
    }

    /**
     * Passes the client's waypoints and the level's bounds to the store's commit, and always
     * labels the reply as COMMIT regardless of the outcome.
     */
    static void commit(
        ServerPlayer player,
        DnvTacticalRouteNetwork.CommitRequest request
    ) {
        DnvTacticalRouteDrafts.OperationResult result =
            DnvRouteDraftServices.routes(player.server).commit(
                player.getUUID(),
                request.reference(),
                request.context().requestId(),
                request.expectedRevision(),
                DnvRouteDraftServices.dimension(player),
                request.waypoints(),
                DnvRouteDraftServices.bounds(player.serverLevel()),
                player.server.getTickCount()
            );
        DnvTacticalRouteNetwork.respond(
            player,
            response(
                player,
                request.context(),
                DnvTacticalRouteProtocol.Action.COMMIT,
                result
            )
        );
    }

    /**
     * Builds the response from the operation result, attaching a validation only when the result
     * carries a projection.
     */
    private static DnvTacticalRouteProtocol.RouteResponse response(
        ServerPlayer player,
        DnvTacticalRouteProtocol.RequestContext context,
        DnvTacticalRouteProtocol.Action action,
        DnvTacticalRouteDrafts.OperationResult result
    ) {
        return DnvTacticalRouteProtocol.RouteResponse.from(
            context,
            action,
            result,
            validation(player, result.projection())
        );
    }

    private static Optional<DnvAirRouteValidation.Result> validation(
        ServerPlayer player,
        Optional<DnvTacticalRouteDrafts.DraftProjection> projection
    ) {
        // An empty projection yields an empty validation without calling the hook; otherwise the
        // volatile hook is read once and used for this call.
        return projection.map(current -> platformValidation.validate(player, current));
    }

    /**
     * Given the requesting player and the draft projection, this must return a validation result.
     * It is called for every outgoing response that carries a projection.
     */
    @FunctionalInterface
    public interface PlatformValidation {
        DnvAirRouteValidation.Result validate(
            ServerPlayer player,
            DnvTacticalRouteDrafts.DraftProjection projection
        );
    }
}

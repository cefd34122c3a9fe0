/*
 * Message types for tactical route requests and their replies. RequestContext ties a reply to its
 * request by id and a non-negative sequence. RouteResponse bundles the action, acceptance, a
 * replay flag, an optional draft projection with its validation, and an issue code, and its
 * constructor enforces that these agree. from wraps a draft operation result; snapshot builds a
 * reply to a read-only snapshot request.
 */
package com.telrelin.doggiesnewvehicle.mission;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class DnvTacticalRouteProtocol {
    private DnvTacticalRouteProtocol() {
    }

    public enum Action {
        SNAPSHOT,
        SELECT,
        CREATE,
        CYCLE,
        COMMIT
    }

    public record RequestContext(
            UUID requestId,
            long sequence
    ) {
        public RequestContext {
            Objects.requireNonNull(requestId, "requestId");
            if (sequence < 0) {
                throw new IllegalArgumentException("route request sequence must not be negative");
            }
        }
    }

    public record RouteResponse(
            RequestContext context,
            Action action,
            boolean accepted,
            boolean replayed,
            Optional<DnvTacticalRouteDrafts.DraftProjection> projection,
            Optional<DnvAirRouteValidation.Result> validation,
            DnvTacticalRouteDrafts.Issue issue
    ) {
        public RouteResponse {
            Objects.requireNonNull(context, "context");
            Objects.requireNonNull(action, "action");
            projection = Objects.requireNonNull(projection, "projection");
            validation = Objects.requireNonNull(validation, "validation");
            Objects.requireNonNull(issue, "issue");
            // accepted holds exactly when issue is NONE, an accepted reply must carry a
            // projection, and projection and validation are either both present or both absent. A
            // rejected reply may still carry a projection.
            if (accepted != (issue == DnvTacticalRouteDrafts.Issue.NONE)
                    || accepted && projection.isEmpty()
                    || projection.isPresent() != validation.isPresent()) {
                throw new IllegalArgumentException("inconsistent tactical route response");
            }
        }

        /**
         * The validation passed in must match result.projection() in presence, or the constructor
         * throws.
         */
        public static RouteResponse from(
                final RequestContext context,
                final Action action,
                final DnvTacticalRouteDrafts.OperationResult result,
                final Optional<DnvAirRouteValidation.Result> validation
        ) {
            return new RouteResponse(
                    context,
                    action,
                    result.accepted(),
                    result.replayed(),
                    result.projection(),
                    validation,
                    result.issue());
        }

        /**
         * Without a projection this becomes a rejected reply with BINDING_REQUIRED; a snapshot is
         * never marked as replayed.
         */
        public static RouteResponse snapshot(
                final RequestContext context,
                final Optional<DnvTacticalRouteDrafts.DraftProjection> projection,
                final Optional<DnvAirRouteValidation.Result> validation
        ) {
            return new RouteResponse(
                    context,
                    Action.SNAPSHOT,
                    projection.isPresent(),
                    false,
                    projection,
                    validation,
                    projection.isPresent()
                            ? DnvTacticalRouteDrafts.Issue.NONE
                            : DnvTacticalRouteDrafts.Issue.BINDING_REQUIRED);
        }
    }
}

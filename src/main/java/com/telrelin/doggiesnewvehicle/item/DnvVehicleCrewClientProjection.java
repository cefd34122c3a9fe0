/*
 * Holds the client's pair of handlers, one for opening a crew configuration view and one for
 * commit responses; open and respond forward to whichever pair is currently installed. Both
 * handlers live in one volatile record, so install swaps them together and a caller never sees one
 * old handler and one new. Until install runs, the default handlers discard every call.
 */
package com.telrelin.doggiesnewvehicle.item;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/** Client-installed handlers for crew configuration views and commit responses. */
public final class DnvVehicleCrewClientProjection {
    private static volatile Handlers handlers = new Handlers(v -> {}, v -> {});

    private DnvVehicleCrewClientProjection() {}

    /** Replaces the handlers used by {@link #open} and {@link #respond}. */
    public static void install(
            Consumer<DnvVehicleCrewConfigSessions.View> open,
            Consumer<CommitResponse> respond) {
        handlers = new Handlers(open, respond);
    }

    public static void open(DnvVehicleCrewConfigSessions.View view) {
        handlers.open().accept(view);
    }

    public static void respond(CommitResponse response) {
        handlers.respond().accept(response);
    }

    /** Result of a configuration commit; rejected responses carry no saved stations. */
    public record CommitResponse(
            UUID token,
            boolean accepted,
            DnvVehicleCrewConfigSessions.Issue issue,
            Optional<String> savedFlightModeName,
            List<String> savedStationIds,
            List<String> savedStationModeNames) {

        /**
         * A response is accepted exactly when issue is NONE and a flight mode name is present.
         * Station ids and mode names pair up by index, with at most 32 of each, and a rejection
         * carries no stations. For example, accepted false with issue NONE throws. The lists are
         * copied, so later changes to the caller's lists do not reach the record.
         */
        public CommitResponse {
            Objects.requireNonNull(token, "token");
            Objects.requireNonNull(issue, "issue");
            savedFlightModeName = Objects.requireNonNull(savedFlightModeName, "savedFlightModeName");
            savedStationIds = List.copyOf(savedStationIds);
            savedStationModeNames = List.copyOf(savedStationModeNames);
            if (accepted != (issue == DnvVehicleCrewConfigSessions.Issue.NONE)
                    || accepted != savedFlightModeName.isPresent()
                    || savedStationIds.size() != savedStationModeNames.size()
                    || savedStationIds.size() > 32
                    || (!accepted && !savedStationIds.isEmpty())) {
                throw new IllegalArgumentException("inconsistent configuration response");
            }
        }
    }

    private record Handlers(Consumer<DnvVehicleCrewConfigSessions.View> open,
                            Consumer<CommitResponse> respond) {
        private Handlers {
            Objects.requireNonNull(open, "open");
            Objects.requireNonNull(respond, "respond");
        }
    }
}

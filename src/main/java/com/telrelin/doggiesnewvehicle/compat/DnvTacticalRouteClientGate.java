/*
 * Tracks at most one outstanding tactical-route request for a screen. begin records the request
 * context, the action, the draft reference and the local edit version. accept only honours a
 * response whose context and action match that record. A match clears the pending slot, then
 * compares draft references and edit versions to choose whether local edits are kept, replaced, or
 * the response dropped. After close, every later begin throws and every response is ignored.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteProtocol;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Client-side gate for tactical-route requests. It allows one pending request
 * at a time and decides how a matching response affects the local edits.
 */
public final class DnvTacticalRouteClientGate {

    public enum Disposition {
        IGNORED,
        NO_PROJECTION,
        KEEP_LOCAL_EDITS,
        REPLACE_LOCAL
    }

    public record Decision(Disposition disposition, DnvTacticalRouteProtocol.RouteResponse response) {
        public Decision {
            Objects.requireNonNull(disposition, "disposition");
        }

        private static Decision ignored() {
            return new Decision(Disposition.IGNORED, null);
        }
    }

    private record Pending(DnvTacticalRouteProtocol.RequestContext context,
            DnvTacticalRouteProtocol.Action action, Optional<DnvTacticalRouteDrafts.DraftRef> reference,
            long editVersion) {
    }

    private final Supplier<UUID> requestIds;
    /**
     * The counter is pre-incremented, so the first request carries sequence 1.
     */
    private long nextSequence = 0L;
    private Pending pending;
    private boolean closed;

    public DnvTacticalRouteClientGate() {
        this(UUID::randomUUID);
    }

    DnvTacticalRouteClientGate(Supplier<UUID> requestIds) {
        this.requestIds = Objects.requireNonNull(requestIds, "requestIds");
    }

    public DnvTacticalRouteProtocol.RequestContext begin(DnvTacticalRouteProtocol.Action action,
            Optional<DnvTacticalRouteDrafts.DraftRef> reference, long editVersion) {
        Objects.requireNonNull(action, "action");
        reference = Objects.requireNonNull(reference, "reference");
        // A second begin while a request is pending throws instead of replacing it. The caller
        // must wait for accept or call close first.
        if (closed || pending != null || editVersion < 0L) {
            throw new IllegalStateException("route screen cannot start this request");
        }
        if (nextSequence == Long.MAX_VALUE) {
            throw new IllegalStateException("route request sequence exhausted");
        }
        nextSequence++;
        var context = new DnvTacticalRouteProtocol.RequestContext(
                Objects.requireNonNull(requestIds.get(), "request id"), nextSequence);
        pending = new Pending(context, action, reference, editVersion);
        return context;
    }

    public Decision accept(DnvTacticalRouteProtocol.RouteResponse response,
            Optional<DnvTacticalRouteDrafts.DraftRef> currentReference, long editVersion) {
        Objects.requireNonNull(response, "response");
        currentReference = Objects.requireNonNull(currentReference, "currentReference");
        // A stale or unrelated response leaves the pending request in place.
        if (closed || pending == null || !pending.context().equals(response.context())
                || pending.action() != response.action()) {
            return Decision.ignored();
        }
        var accepted = pending;
        // From here on the pending slot is released, even when the response is then discarded as
        // out of date.
        pending = null;
        var projection = response.projection();
        if (projection.isEmpty()) {
            return new Decision(Disposition.NO_PROJECTION, response);
        }
        var projectedReference = projection.orElseThrow().reference();
        // When no draft was referenced, only a SNAPSHOT response counts as matching. The same
        // fallback applies to the current selection below.
        boolean submittedStillCurrent = accepted.reference()
                .map(projectedReference::equals)
                .orElse(response.action() == DnvTacticalRouteProtocol.Action.SNAPSHOT);
        boolean currentSelection = currentReference
                .map(projectedReference::equals)
                .orElse(response.action() == DnvTacticalRouteProtocol.Action.SNAPSHOT);
        // Commit and select responses are dropped unless the projected draft matches both the
        // draft submitted and the one selected now.
        if ((response.action() == DnvTacticalRouteProtocol.Action.COMMIT
                || response.action() == DnvTacticalRouteProtocol.Action.SELECT)
                && (!submittedStillCurrent || !currentSelection)) {
            return Decision.ignored();
        }
        // For example, a request begun at edit version 4 and answered while the screen is at
        // version 6 keeps the local edits, provided the submitted draft is still the projected
        // one.
        if (editVersion > accepted.editVersion() && submittedStillCurrent) {
            return new Decision(Disposition.KEEP_LOCAL_EDITS, response);
        }
        return new Decision(Disposition.REPLACE_LOCAL, response);
    }

    public boolean waiting() {
        return pending != null;
    }

    public void close() {
        closed = true;
        pending = null;
    }
}

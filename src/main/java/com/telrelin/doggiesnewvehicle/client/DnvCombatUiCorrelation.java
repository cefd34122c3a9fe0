/*
 * Decides whether a server combat view answers the client's outstanding request by checking
 * request id, then sequence, then vehicle selection, reporting the first mismatch found. Cursor is
 * the client-side key built when a request is sent, and TIMEOUT_TICKS bounds how long a reply is
 * awaited.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.mission.DnvCombatUi;
import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;

import java.util.Objects;
import java.util.UUID;

final class DnvCombatUiCorrelation {
    /**
     * 100 ticks, which is five seconds at the game's usual 20 ticks per second.
     */
    static final int TIMEOUT_TICKS = 100;

    private DnvCombatUiCorrelation() {
    }

    static Decision evaluate(Cursor cursor, DnvCombatUi.View view) {
        Objects.requireNonNull(cursor, "cursor");
        Objects.requireNonNull(view, "view");
        if (!cursor.requestId().equals(view.requestId())) return Decision.REQUEST_MISMATCH;
        if (cursor.sequence() != view.sequence()) return Decision.SEQUENCE_MISMATCH;
        if (!cursor.selection().equals(view.selection())) return Decision.IDENTITY_MISMATCH;
        return Decision.ACCEPT;
    }

    static boolean timedOut(int pendingTicks) {return pendingTicks >= TIMEOUT_TICKS;}
    enum Decision {ACCEPT, REQUEST_MISMATCH, SEQUENCE_MISMATCH, IDENTITY_MISMATCH}
    record Cursor(UUID requestId, long sequence, DnvManagedVehicleDirectory.Selection selection) {
        Cursor {Objects.requireNonNull(requestId, "requestId"); Objects.requireNonNull(selection, "selection");
            if (sequence < 0L) throw new IllegalArgumentException("negative sequence");}
    }
}

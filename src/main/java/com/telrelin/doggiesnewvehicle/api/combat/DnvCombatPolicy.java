/*
 * Decides whether a combat source may target something, from the request's scope and target kind.
 * evaluate applies three checks in a fixed order: the no-PvP rule, then native eligibility for
 * native and boss autonomy, then explicit designation for external assignments.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import java.util.Objects;
import java.util.UUID;

/** Combat targeting policy; denies player targets outside boss autonomy. */
public final class DnvCombatPolicy {
    private DnvCombatPolicy() {}

    public enum Scope {
        NATIVE_AUTONOMY,
        EXTERNAL_ASSIGNMENT,
        BOSS_AUTONOMY
    }

    public enum TargetKind {
        PLAYER,
        PLAYER_OCCUPIED_VEHICLE,
        HOSTILE_LIVING,
        OTHER_LIVING,
        OTHER_VEHICLE,
        OTHER
    }

    public enum Outcome {
        ALLOW_NATIVE,
        ALLOW_EXTERNAL_NON_PVP,
        DENY_NO_PVP,
        DENY_NOT_NATIVE_TARGET,
        DENY_NOT_DESIGNATED
    }

    /** Marker for entities that own boss autonomy. */
    public interface BossAutonomy {}

    public record TargetRequest(
        UUID sourceId,
        UUID targetId,
        Scope scope,
        TargetKind targetKind,
        boolean nativeEligible,
        boolean explicitDesignation
    ) {
        public TargetRequest {
            Objects.requireNonNull(sourceId, "sourceId");
            Objects.requireNonNull(targetId, "targetId");
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(targetKind, "targetKind");
        }
    }

    public record Decision(Outcome outcome, String reason) {
        public Decision {
            Objects.requireNonNull(outcome, "outcome");
            // A null reason becomes an empty string, and every reason is trimmed.
            reason = Objects.requireNonNullElse(reason, "").trim();
        }

        public boolean allowed() {
            return outcome == Outcome.ALLOW_NATIVE || outcome == Outcome.ALLOW_EXTERNAL_NON_PVP;
        }
    }

    public static Decision evaluate(TargetRequest request) {
        Objects.requireNonNull(request, "request");
        // Only BOSS_AUTONOMY may target players or player-occupied vehicles. For example, an
        // EXTERNAL_ASSIGNMENT with explicitDesignation true against a PLAYER still gets
        // DENY_NO_PVP, because this check runs first.
        if (request.scope() != Scope.BOSS_AUTONOMY
            && (request.targetKind() == TargetKind.PLAYER
            || request.targetKind() == TargetKind.PLAYER_OCCUPIED_VEHICLE)) {
            return new Decision(Outcome.DENY_NO_PVP, "dnv_no_pvp");
        }
        // Boss autonomy that got past the PvP check is judged the same way as native autonomy, by
        // nativeEligible alone.
        if (request.scope() == Scope.NATIVE_AUTONOMY || request.scope() == Scope.BOSS_AUTONOMY) {
            return request.nativeEligible()
                ? new Decision(Outcome.ALLOW_NATIVE, "native_target")
                : new Decision(Outcome.DENY_NOT_NATIVE_TARGET, "not_native_target");
        }
        // Only EXTERNAL_ASSIGNMENT reaches here, and explicitDesignation alone decides the
        // outcome.
        return request.explicitDesignation()
            ? new Decision(Outcome.ALLOW_EXTERNAL_NON_PVP, "external_non_pvp")
            : new Decision(Outcome.DENY_NOT_DESIGNATED, "not_designated");
    }
}

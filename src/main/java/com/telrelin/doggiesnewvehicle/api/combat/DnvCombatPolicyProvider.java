/*
 * Contract that outside providers implement to assign targets to subordinates and to gate their
 * fire. An Assignment ties a target to a revision and a last valid tick, and optionally to a
 * station and a weapon group. A FireAttempt describes one trigger attempt. The three-argument
 * authorizeFire first checks that the assignment applies to the attempt, then defers to the
 * two-argument form, which holds by default. Scope ids are trimmed and must be 1 to 96 characters
 * long.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

/** Contract for providers that assign targets to DNV combat subordinates. */
public interface DnvCombatPolicyProvider {
    /**
     * The registry refuses any provider whose contractVersion differs from this value.
     */
    int CONTRACT_VERSION = 2;
    int MAX_SCOPE_ID_LENGTH = 96;

    String providerId();
    int contractVersion();

    /** Scoped assignment metadata. Empty means no assignment. */
    Optional<Assignment> assignment(Entity subordinate);

    /** Behavior requested by the provider when its assigned target is lost. */
    default LossBehavior lossBehavior(Entity subordinate) {
        return LossBehavior.NATIVE_FALLBACK;
    }

    /** Fallback for providers that have no station context. */
    default FireDecision authorizeFire(Entity subordinate, Assignment assignment) {
        // Unless a provider overrides this, even a matching attempt gets HOLD, never ALLOW.
        return FireDecision.HOLD;
    }

    /** Denies fire unless the assignment applies to the attempted station and weapon group. */
    default FireDecision authorizeFire(Entity subordinate, Assignment assignment, FireAttempt attempt) {
        Objects.requireNonNull(assignment, "assignment");
        Objects.requireNonNull(attempt, "attempt");
        // A mismatched scope, stale revision or expired assignment yields DENY, which is stronger
        // than the default HOLD.
        return assignment.appliesTo(attempt)
            ? authorizeFire(subordinate, assignment)
            : FireDecision.DENY;
    }

    /** Whether this provider excludes the given target. */
    default boolean excludesTarget(Entity target) {
        return false;
    }

    enum LossBehavior {
        NATIVE_FALLBACK,
        HOLD_LAST_TARGET,
        DISABLE
    }

    enum FireDecision {
        ALLOW,
        HOLD,
        DENY
    }

    record Assignment(
        UUID subordinateId,
        UUID targetId,
        long revision,
        long validUntilTick,
        boolean explicitDesignation,
        Optional<String> stationId,
        Optional<String> weaponGroupId
    ) {
        /**
         * Leaves both station and weapon group empty, so the assignment matches every station and
         * weapon group.
         */
        public Assignment(
            UUID subordinateId,
            UUID targetId,
            long revision,
            long validUntilTick,
            boolean explicitDesignation
        ) {
            this(
                subordinateId,
                targetId,
                revision,
                validUntilTick,
                explicitDesignation,
                Optional.empty(),
                Optional.empty()
            );
        }

        public Assignment {
            Objects.requireNonNull(subordinateId, "subordinateId");
            Objects.requireNonNull(targetId, "targetId");
            // The Optional itself must not be null; a present id is trimmed and length-checked.
            stationId = normalizeOptionalId(stationId, "stationId");
            weaponGroupId = normalizeOptionalId(weaponGroupId, "weaponGroupId");
            if (revision < 0L || validUntilTick < 0L) {
                throw new IllegalArgumentException("assignment revision and lifetime must not be negative");
            }
        }

        public boolean expired(long gameTime) {
            // validUntilTick is inclusive: with a value of 100, tick 100 is still valid and tick
            // 101 is expired.
            return gameTime > validUntilTick;
        }

        /**
         * Missing scope components are wildcards; supplied components must match exactly.
         */
        public boolean appliesTo(FireAttempt attempt) {
            Objects.requireNonNull(attempt, "attempt");
            // Example: an assignment at revision 3 scoped to station "turret" with no weapon group
            // applies to an attempt at revision 3 at "turret" with any weapon group, up to
            // validUntilTick. An attempt at revision 4 does not apply.
            return attempt.assignmentRevision() == revision
                && !expired(attempt.attemptTick())
                && stationId.map(attempt.stationId()::equals).orElse(true)
                && weaponGroupId.map(attempt.weaponGroupId()::equals).orElse(true);
        }
    }

    /** A trigger attempt at a specific station and weapon group. */
    record FireAttempt(
        String stationId,
        String weaponGroupId,
        long assignmentRevision,
        long attemptTick
    ) {
        public FireAttempt {
            stationId = requireId(stationId, "stationId");
            weaponGroupId = requireId(weaponGroupId, "weaponGroupId");
            if (assignmentRevision < 0L || attemptTick < 0L) {
                throw new IllegalArgumentException("fire attempt revision and tick must not be negative");
            }
        }
    }

    private static Optional<String> normalizeOptionalId(Optional<String> value, String label) {
        Objects.requireNonNull(value, label);
        return value.map(id -> requireId(id, label));
    }

    private static String requireId(String value, String label) {
        // Trims before checking, so "  gun  " becomes "gun"; an empty or over-96 result throws,
        // and null throws with the label.
        String checked = Objects.requireNonNull(value, label).trim();
        if (checked.isEmpty() || checked.length() > MAX_SCOPE_ID_LENGTH) {
            throw new IllegalArgumentException(label + " must be bounded text");
        }
        return checked;
    }
}

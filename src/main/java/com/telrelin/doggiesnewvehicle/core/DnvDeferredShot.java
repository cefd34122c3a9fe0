/*
 * Tracks one shot through a forward-only lifecycle: CREATED, then QUEUED or REJECTED, then a
 * single execution within MAX_AGE_TICKS of issue that ends ACCEPTED, REJECTED or FAILED. execute
 * runs the revalidation callback and then the native firing code, which is expected to call admit
 * re-entrantly while the state is EXECUTING; the recorded admission sets the final state. A cancel
 * arriving from inside either callback wins, because execute re-checks the state after each one.
 * receipt exposes the current state for reporting.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class DnvDeferredShot {
    /**
     * A shot issued at tick 100 may execute at ticks 100 to 102; at 103, or at any tick before
     * 100, it expires.
     */
    public static final int MAX_AGE_TICKS = 2;
    private final Intent intent;
    private State state = State.CREATED;
    private String reason = "NOT_QUEUED";
    private long evaluatedTick;
    private Admission admission;

    public DnvDeferredShot(Intent intent) {
        this.intent = Objects.requireNonNull(intent, "intent");
        this.evaluatedTick = intent.issuedTick();
    }

    /**
     * Only the first call has any effect; later calls return false even when accepted is true.
     */
    public boolean queued(boolean accepted) {
        if (state != State.CREATED) return false;
        state = accepted ? State.QUEUED : State.REJECTED;
        reason = accepted ? "QUEUED" : "QUEUE_REJECTED";
        return accepted;
    }

    public void execute(long now, Supplier<String> revalidate, Runnable nativeExecution) {
        if (state != State.QUEUED) return;
        // Only the recorded tick is clamped; the age check uses the raw value, and a negative now
        // always expires because issuedTick is non-negative.
        evaluatedTick = Math.max(0L, now);
        if (now < intent.issuedTick() || now - intent.issuedTick() > MAX_AGE_TICKS) {
            cancel("EXPIRED");
            return;
        }
        state = State.EXECUTING;
        try {
            String rejection = revalidate.get();
            // The revalidation callback may have cancelled the shot already; that outcome is kept.
            if (state != State.EXECUTING) return;
            if (rejection != null) {
                cancel(rejection);
                return;
            }
            nativeExecution.run();
            if (state == State.EXECUTING) {
                // If the native code never called admit, the shot ends REJECTED with NO_ADMISSION.
                state = admission != null && admission.accepted() ? State.ACCEPTED : State.REJECTED;
                reason = admission == null ? "NO_ADMISSION" :
                        admission.accepted() ? "WORLD_ACCEPTED" : "WORLD_REJECTED";
            }
        } catch (RuntimeException | LinkageError exception) {
            state = State.FAILED;
            reason = "EXECUTION_FAILED";
        }
    }

    public boolean admit(UUID projectile, DnvProjectilePreflight.Point position,
            DnvProjectilePreflight.Point velocity, BooleanSupplier worldAdmission) {
        // Accepts exactly one admission, and only during execution.
        if (state != State.EXECUTING || admission != null) return false;
        Objects.requireNonNull(projectile, "projectile");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(velocity, "velocity");
        // An UNKNOWN admission is stored before the world callback runs, so a receipt taken during
        // the callback, or after it throws, shows a pending admission.
        admission = new Admission(projectile, position, velocity, Acceptance.UNKNOWN);
        boolean accepted = worldAdmission.getAsBoolean();
        admission = new Admission(projectile, position, velocity,
                accepted ? Acceptance.ACCEPTED : Acceptance.REJECTED);
        return accepted;
    }

    public void cancel(String rejection) {
        // Terminal states are final; from CREATED, QUEUED or EXECUTING a cancel ends the shot
        // REJECTED.
        if (terminal()) return;
        state = State.REJECTED;
        reason = Objects.requireNonNull(rejection, "rejection");
    }

    public boolean terminal() {
        return state == State.ACCEPTED || state == State.REJECTED || state == State.FAILED;
    }

    public void cancel(String rejection, long now) {
        // The tick is recorded only when the cancel will take effect.
        if (!terminal()) evaluatedTick = Math.max(0L, now);
        cancel(rejection);
    }

    public Receipt receipt() {
        return new Receipt(intent, state, reason, evaluatedTick, Optional.ofNullable(admission));
    }

    public enum State { CREATED, QUEUED, EXECUTING, ACCEPTED, REJECTED, FAILED }

    public enum Acceptance { ACCEPTED, REJECTED, UNKNOWN }

    public record Submission(Intent intent, Supplier<String> revalidate) {}

    public record Intent(UUID operationId, UUID platformId, String station, String weapon, UUID targetId,
            UUID missionId, long missionRevision, long coreRevision, long controlRevision, long orderRevision,
            long issuedTick, int fireIndex, DnvProjectilePreflight.Point aimPoint) {
        public Intent {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(platformId, "platformId");
            Objects.requireNonNull(targetId, "targetId");
            Objects.requireNonNull(missionId, "missionId");
            Objects.requireNonNull(aimPoint, "aimPoint");
            // Station and weapon must be non-blank, and the mission, core and control revisions,
            // issue tick and fire index non-negative.
            if (station == null || station.isBlank() || weapon == null || weapon.isBlank() ||
                    missionRevision < 0L || coreRevision < 0L || controlRevision < 0L || issuedTick < 0L ||
                    fireIndex < 0) {
                throw new IllegalArgumentException("invalid shot identity");
            }
        }
    }

    public record Admission(UUID projectileId, DnvProjectilePreflight.Point position,
            DnvProjectilePreflight.Point velocity, Acceptance acceptance) {
        public boolean accepted() {
            return acceptance == Acceptance.ACCEPTED;
        }
    }

    public record Receipt(Intent intent, State state, String reason, long evaluatedTick, Optional<Admission> admission) {}
}

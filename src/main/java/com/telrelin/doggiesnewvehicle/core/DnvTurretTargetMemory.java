/*
 * Keeps one turret target across game ticks and picks it again on each call to decide from a
 * command candidate and an autonomous candidate, trying them in that order. It shares four mutable
 * fields: the held snapshot, the last configuration revision seen, the last game time seen and the
 * last decision. decide, invalidate, select and clear all rewrite these fields, and current reads
 * the cached decision without changing anything. Every path ends in select, which stores a new
 * snapshot, or in clear, which empties it. In both cases the result is also cached as
 * lastDecision. Instances are not synchronized, so callers must not use one from several threads
 * at once.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class DnvTurretTargetMemory {
    /**
     * Candidate's constructor forces command sources to use 200 and autonomous sources to use 100.
     * In this class priority is only checked and carried into snapshots, never compared.
     */
    public static final int COMMAND_PRIORITY = 200;
    public static final int AUTONOMOUS_PRIORITY = 100;
    private Optional<TargetSnapshot> target = Optional.empty();
    /**
     * -1 means no input has been seen yet. That skips the configuration-change and clock-rollback
     * checks on the first call.
     */
    private long configurationRevision = -1L;
    private long lastGameTime = -1L;
    private Decision lastDecision = new Decision(Optional.empty(), DecisionReason.NO_VALID_TARGET, Optional.empty());

    /**
     * The checks run in a fixed order: clock rollback, configuration change, core inactive, a
     * valid command candidate, the command modes, a valid autonomous candidate, and finally
     * clearing. A later step only runs when every earlier one fell through.
     */
    public Decision decide(Input input) {
        Objects.requireNonNull(input, "input");
        // A game time lower than the last one seen drops the target and returns at once. The new
        // revision and time are adopted first, so the next call compares against them.
        if (lastGameTime >= 0L && input.gameTime() < lastGameTime) {
            configurationRevision = input.configurationRevision();
            lastGameTime = input.gameTime();
            return clear(DecisionReason.CLOCK_ROLLBACK, InvalidationReason.CLOCK_ROLLBACK);
        }
        Optional<InvalidationReason> priorInvalidation = Optional.empty();
        // A new configuration revision empties the target before any reselection. The reason is
        // kept so the returned decision reports CONFIGURATION_CHANGED even when a target is then
        // selected.
        if (configurationRevision >= 0L && configurationRevision != input.configurationRevision()) {
            target = Optional.empty();
            priorInvalidation = Optional.of(InvalidationReason.CONFIGURATION_CHANGED);
        }
        configurationRevision = input.configurationRevision();
        lastGameTime = input.gameTime();
        if (!input.coreActive()) {
            return clear(DecisionReason.CORE_INACTIVE, InvalidationReason.CORE_INACTIVE, priorInvalidation);
        }
        Optional<Candidate> command = input.command().filter(value -> value.validAt(input.gameTime()));
        if (command.isPresent()) {
            return select(command.orElseThrow(), input.gameTime(), priorInvalidation);
        }
        // With no valid command candidate, the ACTIVE, DISABLE and HOLD modes all clear rather
        // than fall back to autonomous. Only NONE reaches the autonomous step.
        if (input.commandMode() == CommandMode.ACTIVE) {
            return clear(DecisionReason.COMMAND_TARGET_INVALID, InvalidationReason.TARGET_UNAVAILABLE,
                    priorInvalidation);
        }
        if (input.commandMode() == CommandMode.DISABLE) {
            return clear(DecisionReason.COMMAND_DISABLED, InvalidationReason.COMMAND_ENDED, priorInvalidation);
        }
        if (input.commandMode() == CommandMode.HOLD) {
            return clear(DecisionReason.COMMAND_HOLD_NO_VALID_TARGET, InvalidationReason.TARGET_UNAVAILABLE,
                    priorInvalidation);
        }
        // In NONE mode a previously held command target is about to be replaced or dropped, so its
        // end is recorded first. For example, a snapshot expiring at tick 50 checked at tick 51
        // gives TTL_EXPIRED, and at tick 50 it gives COMMAND_ENDED.
        if (priorInvalidation.isEmpty() && target.filter(value -> value.source().isCommand()).isPresent()) {
            priorInvalidation = Optional.of(target.filter(value -> value.expiresGameTime() < input.gameTime())
                    .map(value -> InvalidationReason.TTL_EXPIRED)
                    .orElse(InvalidationReason.COMMAND_ENDED));
        }
        Optional<Candidate> autonomous = input.autonomous().filter(value -> value.validAt(input.gameTime()));
        if (autonomous.isPresent()) {
            return select(autonomous.orElseThrow(), input.gameTime(), priorInvalidation);
        }
        // When nothing is valid, the reason depends on the old snapshot. An expired one gives
        // TTL_EXPIRED, otherwise a command source gives COMMAND_ENDED, and none or an autonomous
        // source gives TARGET_UNAVAILABLE. This applies only when no prior invalidation is set.
        InvalidationReason reason = target.filter(value -> value.source().isCommand())
                .map(value -> InvalidationReason.COMMAND_ENDED)
                .orElse(InvalidationReason.TARGET_UNAVAILABLE);
        if (target.filter(value -> value.expiresGameTime() < input.gameTime()).isPresent()) {
            reason = InvalidationReason.TTL_EXPIRED;
        }
        return clear(DecisionReason.NO_VALID_TARGET, reason, priorInvalidation);
    }

    /**
     * Sets lastGameTime so later rollback detection measures from this tick, but leaves
     * configurationRevision untouched.
     */
    public Decision invalidate(long gameTime, InvalidationReason reason) {
        if (gameTime < 0L) {
            throw new IllegalArgumentException("negative game time");
        }
        lastGameTime = gameTime;
        return clear(DecisionReason.INVALIDATED, Objects.requireNonNull(reason, "reason"));
    }

    public Decision current() {
        return lastDecision;
    }

    /**
     * A target counts as retained only when its id, source and revision all equal those of the
     * stored snapshot. A changed expiry, position or observation time alone still yields a
     * RETAINED reason.
     */
    private Decision select(Candidate candidate, long gameTime, Optional<InvalidationReason> priorInvalidation) {
        TargetSnapshot next = new TargetSnapshot(candidate.targetId(), candidate.source(), candidate.priority(),
                candidate.revision(), candidate.observedGameTime(), candidate.expiresGameTime(),
                candidate.lastVerifiedPosition());
        boolean retained = target.filter(previous -> previous.targetId().equals(next.targetId())
                && previous.source() == next.source()
                && previous.revision() == next.revision()).isPresent();
        target = Optional.of(next);
        DecisionReason reason = next.source().isCommand()
                ? retained ? DecisionReason.COMMAND_RETAINED : DecisionReason.COMMAND_SELECTED
                : retained ? DecisionReason.AUTONOMOUS_RETAINED : DecisionReason.AUTONOMOUS_SELECTED;
        lastDecision = new Decision(target, reason, priorInvalidation);
        lastGameTime = gameTime;
        return lastDecision;
    }

    private Decision clear(DecisionReason reason, InvalidationReason invalidation) {
        return clear(reason, invalidation, Optional.empty());
    }

    /**
     * A prior invalidation takes precedence over the given one. For example, a configuration
     * change followed by an inactive core reports CONFIGURATION_CHANGED, not CORE_INACTIVE.
     */
    private Decision clear(DecisionReason reason, InvalidationReason invalidation,
            Optional<InvalidationReason> priorInvalidation) {
        target = Optional.empty();
        lastDecision = new Decision(target, reason,
                priorInvalidation.isPresent() ? priorInvalidation : Optional.of(invalidation));
        return lastDecision;
    }

    public enum Source {
        EXPLICIT_COMMAND, EXTERNAL_ASSIGNMENT, AUTONOMOUS;

        /**
         * EXPLICIT_COMMAND and EXTERNAL_ASSIGNMENT both count as command sources.
         */
        public boolean isCommand() {
            return this != AUTONOMOUS;
        }
    }

    public enum CommandMode { NONE, ACTIVE, HOLD, DISABLE }

    public enum DecisionReason {
        COMMAND_SELECTED, COMMAND_RETAINED, AUTONOMOUS_SELECTED, AUTONOMOUS_RETAINED,
        COMMAND_TARGET_INVALID, COMMAND_DISABLED, COMMAND_HOLD_NO_VALID_TARGET,
        NO_VALID_TARGET, CORE_INACTIVE, CLOCK_ROLLBACK, INVALIDATED
    }

    public enum InvalidationReason {
        CONFIGURATION_CHANGED, TTL_EXPIRED, COMMAND_ENDED, TARGET_UNAVAILABLE,
        CORE_INACTIVE, CLOCK_ROLLBACK, ENTITY_INVALIDATED
    }

    public record Position(double x, double y, double z) {
        public Position {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("target position must be finite");
            }
        }
    }

    public record TargetSnapshot(UUID targetId, Source source, int priority, long revision,
            long observedGameTime, long expiresGameTime, Position lastVerifiedPosition) {
        public TargetSnapshot {
            Objects.requireNonNull(targetId, "targetId");
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(lastVerifiedPosition, "lastVerifiedPosition");
        }
    }

    public record Candidate(UUID targetId, Source source, int priority, long revision,
            long observedGameTime, long expiresGameTime, Position lastVerifiedPosition) {
        public Candidate {
            Objects.requireNonNull(targetId, "targetId");
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(lastVerifiedPosition, "lastVerifiedPosition");
            // expiresGameTime may equal observedGameTime, which makes a candidate valid for
            // exactly one tick.
            int expectedPriority = source.isCommand() ? COMMAND_PRIORITY : AUTONOMOUS_PRIORITY;
            if (priority != expectedPriority || revision < 0L || observedGameTime < 0L
                    || expiresGameTime < observedGameTime) {
                throw new IllegalArgumentException("invalid target candidate");
            }
        }

        public static Candidate command(UUID targetId, boolean explicit, long revision,
                long observedGameTime, long expiresGameTime, Position lastVerifiedPosition) {
            return new Candidate(targetId,
                    explicit ? Source.EXPLICIT_COMMAND : Source.EXTERNAL_ASSIGNMENT,
                    COMMAND_PRIORITY, revision, observedGameTime, expiresGameTime, lastVerifiedPosition);
        }

        public static Candidate autonomous(UUID targetId, long revision, long observedGameTime,
                long expiresGameTime, Position lastVerifiedPosition) {
            return new Candidate(targetId, Source.AUTONOMOUS, AUTONOMOUS_PRIORITY, revision,
                    observedGameTime, expiresGameTime, lastVerifiedPosition);
        }

        private boolean validAt(long gameTime) {
            // Both bounds are inclusive. A candidate observed at 10 and expiring at 20 is valid at
            // ticks 10 through 20.
            return observedGameTime <= gameTime && gameTime <= expiresGameTime;
        }
    }

    public record Configuration(boolean coreActive, long profileRevision, long controlRevision) {
        public Configuration {
            if (profileRevision < 0L || controlRevision < 0L) {
                throw new IllegalArgumentException("negative turret configuration revision");
            }
        }
    }

    public record CommandObservation<T>(Optional<T> target, long revision, long validUntilTick,
            boolean explicitDesignation, CommandMode commandMode, String reason) {
        public CommandObservation {
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(commandMode, "commandMode");
            Objects.requireNonNull(reason, "reason");
            // -1 is the lowest value accepted for revision and validUntilTick; anything lower is
            // rejected.
            if (revision < -1L || validUntilTick < -1L) {
                throw new IllegalArgumentException("invalid command observation");
            }
        }
    }

    public record Input(long gameTime, long configurationRevision, boolean coreActive,
            CommandMode commandMode, Optional<Candidate> command, Optional<Candidate> autonomous) {
        public Input {
            Objects.requireNonNull(commandMode, "commandMode");
            command = Objects.requireNonNull(command, "command");
            autonomous = Objects.requireNonNull(autonomous, "autonomous");
            // A command-source candidate in the autonomous slot, or the reverse, is rejected here,
            // so decide can trust which slot each candidate came from.
            if (gameTime < 0L || configurationRevision < 0L
                    || command.filter(value -> !value.source().isCommand()).isPresent()
                    || autonomous.filter(value -> value.source() != Source.AUTONOMOUS).isPresent()) {
                throw new IllegalArgumentException("invalid target-memory input");
            }
        }
    }

    public record Decision(Optional<TargetSnapshot> target, DecisionReason reason,
            Optional<InvalidationReason> invalidatedBy) {
        public Decision {
            target = Objects.requireNonNull(target, "target");
            Objects.requireNonNull(reason, "reason");
            invalidatedBy = Objects.requireNonNull(invalidatedBy, "invalidatedBy");
        }
    }
}

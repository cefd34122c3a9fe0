/*
 * Drives a vehicle's tactics by turning each immutable perception snapshot into a chosen target, a
 * movement intent and a HOLD, TRACK or FIRE command for each control station. Each decide call
 * reads the current memory to pick the target, so it can stick with it, honour a blocked-movement
 * window and keep recently lost targets. Only after all three results are computed does it replace
 * the memory with a new snapshot. acceptFeedback folds execution outcomes into that memory between
 * decisions, while restore and clear reset it. Game time that runs backwards fails closed into a
 * LOCKED stop. A separate SensorSnapshot path picks movement from precomputed facts and leaves
 * memory alone.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps mutable state between calls, but every change swaps in a new immutable MemorySnapshot
 * instead of editing one, so snapshots already handed out stay unchanged.
 */
public final class DnvAutonomyCore {
    public static final int MAX_TARGET_CANDIDATES = 32;
    public static final int MAX_CONTROL_DOMAINS = 32;
    /**
     * A target that is no longer seen stays selected for this many ticks. If it was last seen at
     * 100, it still counts at 140 but not at 141.
     */
    public static final int TARGET_LOSS_GRACE_TICKS = 40;
    /**
     * A higher-threat candidate may replace the current target only after this many ticks have
     * passed since the current target was acquired.
     */
    public static final int MIN_TARGET_HOLD_TICKS = 20;
    public static final int BLOCKED_REPOSITION_TICKS = 20;
    /**
     * A challenger's threat must be at least the current target's threat plus this margin. A
     * current threat of 10 needs a challenger of 35 or more.
     */
    public static final double TARGET_SWITCH_ADVANTAGE = 25.0D;
    /**
     * Upper bound on station-domain and feedback-reason text, measured after trimming.
     */
    public static final int MAX_TEXT_LENGTH = 96;

    private static final float APPROACH_THROTTLE = 1.0F;
    private static final float RETREAT_THROTTLE = -0.65F;
    private static final float REPOSITION_THROTTLE = 0.52F;
    private static final float PATROL_THROTTLE = 0.58F;
    /**
     * A yaw error of this size gives full steering. A 9 degree error gives steering 0.5.
     */
    private static final float FULL_STEERING_ERROR_DEGREES = 18.0F;
    /**
     * When the yaw error is larger than this, throttle is zeroed so the vehicle turns before it
     * moves.
     */
    private static final float TURN_IN_PLACE_ERROR_DEGREES = 32.0F;

    /**
     * Bounds of the pressure band. A distance above the maximum means approach and a distance
     * below the minimum means retreat. Both edges count as inside the band.
     */
    private final double pressureMinRange;
    private final double pressureMaxRange;
    private ActionIntent lastMovementIntent = ActionIntent.idle();
    /**
     * Memory starts empty at game time 0, so the first perception at any non-negative time passes
     * the time-regression check.
     */
    private MemorySnapshot memory = MemorySnapshot.empty(0L);
    private DecisionCycle lastDecision = DecisionCycle.idle(memory);

    public DnvAutonomyCore(double pressureMinRange, double pressureMaxRange) {
        // The band must be finite, start at zero or above and have positive width, so equal bounds
        // are rejected.
        if (!Double.isFinite(pressureMinRange) || !Double.isFinite(pressureMaxRange)
                || pressureMinRange < 0.0D || pressureMaxRange <= pressureMinRange) {
            throw new IllegalArgumentException("invalid pressure range");
        }
        this.pressureMinRange = pressureMinRange;
        this.pressureMaxRange = pressureMaxRange;
    }

    public DecisionCycle decide(PerceptionSnapshot perception) {
        Objects.requireNonNull(perception, "perception");
        // A perception at the same time as the last memory update is allowed. Only a strictly
        // earlier time fails closed.
        if (perception.gameTime() < memory.lastGameTime()) {
            return failClosed(perception, DecisionReason.TIME_REGRESSION);
        }

        // Selection, movement and stations all read the previous memory, for example the current
        // target, its acquisition time and blockedUntilGameTime. So memory must not be replaced
        // before these three steps finish.
        Selection selection = selectTarget(perception);
        ActionIntent movement = decideMovement(perception, selection);
        Map<String, DomainIntent> stations = decideStations(perception, selection);
        // The movement intent's state becomes the remembered tactical state, so stateSinceGameTime
        // tracks changes in movement behaviour.
        MemorySnapshot nextMemory = advanceMemory(perception, selection, movement.state());
        memory = nextMemory;
        lastMovementIntent = movement;
        lastDecision = new DecisionCycle(selection.targetId(), selection.visible(), movement, stations, nextMemory);
        return lastDecision;
    }

    public boolean acceptFeedback(ExecutionFeedback feedback) {
        Objects.requireNonNull(feedback, "feedback");
        // Stale feedback is refused and memory stays as it is. When feedback is accepted, memory's
        // lastGameTime moves to the feedback time, so a later perception must not be earlier than
        // it.
        if (feedback.gameTime() < memory.lastGameTime()) {
            return false;
        }

        Optional<UUID> targetId = memory.targetId();
        double x = memory.lastKnownX();
        double y = memory.lastKnownY();
        double z = memory.lastKnownZ();
        double threat = memory.targetThreat();
        long lastSeen = memory.targetLastSeenGameTime();
        long acquired = memory.targetAcquiredGameTime();
        // Only TARGET_INVALID that names exactly the remembered target clears the target. Feedback
        // without an id, or about another target, leaves the target memory intact.
        if (feedback.outcome() == ExecutionOutcome.TARGET_INVALID
                && feedback.targetId().isPresent()
                && feedback.targetId().equals(targetId)) {
            targetId = Optional.empty();
            // Zeroing these values is required because MemorySnapshot rejects an empty target that
            // still holds threat or sighting times.
            x = y = z = threat = 0.0D;
            lastSeen = acquired = 0L;
        }

        long blockedUntil = memory.blockedUntilGameTime();
        // Only the domain "movement" opens a blocked window. Feedback at 500 blocks until 520, so
        // a decision at 519 repositions and one at 520 does not. Any other feedback keeps the
        // existing window.
        if (feedback.outcome() == ExecutionOutcome.BLOCKED && "movement".equals(feedback.domain())) {
            blockedUntil = saturatingAdd(feedback.gameTime(), BLOCKED_REPOSITION_TICKS);
        }

        // The tactical state and its start time are kept, and the new feedback replaces the
        // previous lastFeedback.
        memory = new MemorySnapshot(nextRevision(memory.revision()), feedback.gameTime(),
                targetId, x, y, z, threat, lastSeen, acquired, memory.state(),
                memory.stateSinceGameTime(), Optional.of(feedback), blockedUntil);
        return true;
    }

    public RestoreResult restore(MemorySnapshot saved, long currentGameTime) {
        Objects.requireNonNull(saved, "saved");
        // A negative current time, or a saved snapshot from after the current time, discards the
        // saved data. The core resets to empty memory with a LOCKED stop intent.
        if (currentGameTime < 0L || saved.lastGameTime() > currentGameTime) {
            memory = MemorySnapshot.empty(Math.max(0L, currentGameTime));
            lastMovementIntent = ActionIntent.stop(TacticalState.LOCKED,
                    DecisionReason.TIME_REGRESSION, false, false);
            lastDecision = DecisionCycle.idle(memory);
            return new RestoreResult(false, RestoreReason.TIME_REGRESSION, memory);
        }

        // A restored target is not treated as visible. The state becomes SEARCHING until a later
        // perception sees the target again or its loss grace runs out.
        TacticalState restoredState = saved.targetId().isPresent()
                ? TacticalState.SEARCHING : TacticalState.IDLE;
        // The revision carries over, both times move to currentGameTime and the blocked window is
        // cleared. The saved sighting times are no later than saved.lastGameTime, which is no
        // later than currentGameTime, so the memory invariants hold.
        memory = new MemorySnapshot(saved.revision(), currentGameTime,
                saved.targetId(), saved.lastKnownX(), saved.lastKnownY(), saved.lastKnownZ(),
                saved.targetThreat(), saved.targetLastSeenGameTime(), saved.targetAcquiredGameTime(),
                restoredState, currentGameTime, saved.lastFeedback(), 0L);
        lastMovementIntent = ActionIntent.stop(restoredState,
                saved.targetId().isPresent() ? DecisionReason.TARGET_MEMORY_GRACE
                        : DecisionReason.NO_DESTINATION, false, false);
        // lastDecision is reset to an idle cycle, while lastMovementIntent records the SEARCHING
        // or IDLE stop built just above.
        lastDecision = DecisionCycle.idle(memory);
        return new RestoreResult(true, RestoreReason.RESTORED_REVALIDATION_REQUIRED, memory);
    }

    public MemorySnapshot memorySnapshot() {
        return memory;
    }

    public DecisionCycle lastDecision() {
        return lastDecision;
    }

    public void clear(long currentGameTime) {
        // A negative time is clamped to 0 because the memory invariants forbid negative times.
        // Clearing also drops the last feedback and the blocked window.
        long safeGameTime = Math.max(0L, currentGameTime);
        memory = MemorySnapshot.empty(safeGameTime);
        lastMovementIntent = ActionIntent.idle();
        lastDecision = DecisionCycle.idle(memory);
    }

    /**
     * Converts one immutable tactical fact set into a deterministic movement command.
     */
    public ActionIntent decideMovement(SensorSnapshot snapshot) {
        // Only lastMovementIntent is updated. Memory and lastDecision stay untouched, so this path
        // does not affect target tracking.
        ActionIntent intent = evaluateLegacyMovement(snapshot);
        lastMovementIntent = intent;
        return intent;
    }

    public ActionIntent decideMovement(SensorSnapshot snapshot, double minimumDistance) {
        // Shifts the target distance so the pressure band starts at the given minimum distance.
        double shift = Double.isFinite(minimumDistance)
                ? Math.max(0.0D, minimumDistance - pressureMinRange) : 0.0D;
        // With a minimum range of 10 and a minimumDistance of 14, a real distance of 20 is
        // evaluated as 16. Retreat now starts below a real distance of 14, and approach starts
        // above the maximum plus 4. A non-finite or smaller minimumDistance gives no shift.
        return decideMovement(new SensorSnapshot(snapshot.holdPosition(), snapshot.movementLocked(),
                snapshot.targetPresent(), snapshot.destinationPresent(), snapshot.repositionForLine(),
                snapshot.horizontalTargetDistance() - shift, snapshot.currentYaw(), snapshot.destinationYaw()));
    }

    public ActionIntent lastMovementIntent() {
        return lastMovementIntent;
    }

    private Selection selectTarget(PerceptionSnapshot perception) {
        // Unloaded or invalid candidates are dropped before ordering, so neither a forced id nor
        // the remembered id can match them. They are then treated as not visible this tick.
        List<TargetObservation> live = perception.candidates().stream()
                .filter(candidate -> candidate.loaded() && candidate.valid())
                .sorted(targetOrder())
                .toList();
        Map<UUID, TargetObservation> byId = new LinkedHashMap<>();
        // Ids are unique by construction, so no entry is overwritten. The map keeps the
        // threat-sorted order.
        live.forEach(candidate -> byId.put(candidate.targetId(), candidate));

        // A forced target that is visible is taken at once, regardless of threat or hold time. If
        // it is not visible, it stays only as the remembered target within loss grace. Otherwise
        // nothing is selected and there is no fallback to the best candidate.
        if (perception.forcedTargetId().isPresent()) {
            TargetObservation forced = byId.get(perception.forcedTargetId().orElseThrow());
            if (forced != null) {
                return Selection.visible(forced);
            }
            return memory.targetId().equals(perception.forcedTargetId()) && withinLossGrace(perception.gameTime())
                    ? Selection.remembered(memory.targetId().orElseThrow()) : Selection.none();
        }

        // The current target counts only if it is among this tick's loaded, valid candidates.
        TargetObservation current = memory.targetId().map(byId::get).orElse(null);
        TargetObservation best = live.isEmpty() ? null : live.get(0);
        if (current != null) {
            // Switching needs three things: a different best candidate, the hold time served and
            // the threat margin met. Acquired at 100 and now at 120, a current threat of 10 gives
            // way to 35 but not to 34.9.
            if (best != null && !best.targetId().equals(current.targetId())
                    && perception.gameTime() - memory.targetAcquiredGameTime() >= MIN_TARGET_HOLD_TICKS
                    && best.threat() >= current.threat() + TARGET_SWITCH_ADVANTAGE) {
                return Selection.visible(best);
            }
            return Selection.visible(current);
        }
        // An unseen remembered target outranks every live candidate until its grace expires. Only
        // then is the best live candidate picked up.
        if (memory.targetId().isPresent() && withinLossGrace(perception.gameTime())) {
            return Selection.remembered(memory.targetId().orElseThrow());
        }
        return best == null ? Selection.none() : Selection.visible(best);
    }

    private boolean withinLossGrace(long gameTime) {
        // A last-seen time later than gameTime fails the check, so the subtraction never measures
        // a negative gap as inside the grace.
        return gameTime >= memory.targetLastSeenGameTime()
                && gameTime - memory.targetLastSeenGameTime() <= TARGET_LOSS_GRACE_TICKS;
    }

    private ActionIntent decideMovement(PerceptionSnapshot perception, Selection selection) {
        // Movement checks run in a fixed order of precedence: ownership, hold order, platform
        // lock, visible target, remembered target, patrol, idle. Only a hold order asks for
        // clearRoute and hardStop.
        if (perception.movementOwner() != DomainOwner.AI) {
            return ActionIntent.stop(TacticalState.LOCKED,
                    perception.movementOwner() == DomainOwner.PLAYER
                            ? DecisionReason.PLAYER_DOMAIN_OVERRIDE
                            : DecisionReason.DOMAIN_NOT_AUTHORIZED, false, false);
        }
        if (perception.holdPosition()) {
            return ActionIntent.stop(TacticalState.HOLDING, DecisionReason.HOLD_ORDER, true, true);
        }
        if (perception.movementLocked()) {
            return ActionIntent.stop(TacticalState.LOCKED, DecisionReason.PLATFORM_TRANSITION, false, false);
        }

        if (selection.visible()) {
            TargetObservation target = selection.observation().orElseThrow();
            // The check is strict, so the window ends exactly at blockedUntilGameTime. A failed
            // execution and a missing line of sight both lead to repositioning.
            boolean feedbackBlocked = perception.gameTime() < memory.blockedUntilGameTime();
            boolean reposition = feedbackBlocked || !target.lineOfSight();
            return movementTowardTarget(target.horizontalDistance(), perception.currentYaw(),
                    target.bearingYaw(), reposition, feedbackBlocked);
        }
        // A remembered but unseen target makes the vehicle stop and wait rather than move toward
        // its last known position.
        if (selection.targetId().isPresent()) {
            return ActionIntent.stop(TacticalState.SEARCHING,
                    DecisionReason.TARGET_MEMORY_GRACE, false, false);
        }
        if (perception.patrolDestination().isPresent()) {
            DestinationObservation destination = perception.patrolDestination().orElseThrow();
            return movement(PATROL_THROTTLE, TacticalState.PATROLLING,
                    DecisionReason.PATROL_DESTINATION, perception.currentYaw(), destination.bearingYaw());
        }
        return ActionIntent.idle();
    }

    private ActionIntent movementTowardTarget(double distance, float currentYaw, float bearingYaw,
            boolean reposition, boolean feedbackBlocked) {
        // Distance is checked first, so approaching or retreating overrides repositioning. With a
        // band of 8 to 24, distance 30 approaches and distance 5 retreats. At 16, a blocked line
        // repositions and a clear line stops in FIRE_HOLD.
        float throttle;
        TacticalState state;
        DecisionReason reason;
        if (distance > pressureMaxRange) {
            throttle = APPROACH_THROTTLE;
            state = TacticalState.APPROACHING;
            reason = DecisionReason.TARGET_TOO_FAR;
        } else if (distance < pressureMinRange) {
            throttle = RETREAT_THROTTLE;
            state = TacticalState.RETREATING;
            reason = DecisionReason.TARGET_TOO_CLOSE;
        } else if (reposition) {
            throttle = REPOSITION_THROTTLE;
            state = TacticalState.REPOSITIONING;
            reason = feedbackBlocked ? DecisionReason.EXECUTION_BLOCKED
                    : DecisionReason.FIRING_LINE_BLOCKED;
        } else {
            return ActionIntent.stop(TacticalState.FIRE_HOLD,
                    DecisionReason.TARGET_IN_PRESSURE_BAND, false, false);
        }
        return movement(throttle, state, reason, currentYaw, bearingYaw);
    }

    private Map<String, DomainIntent> decideStations(PerceptionSnapshot perception, Selection selection) {
        // Stations are decided one by one in the perception's insertion order. The order of
        // precedence is ownership, target visibility, station availability, then line of sight.
        Map<String, DomainIntent> decisions = new LinkedHashMap<>();
        for (Map.Entry<String, DomainStatus> entry : perception.stations().entrySet()) {
            DomainStatus station = entry.getValue();
            DomainIntent intent;
            if (station.owner() != DomainOwner.AI) {
                intent = new DomainIntent(DomainCommand.HOLD,
                        station.owner() == DomainOwner.PLAYER
                                ? DecisionReason.PLAYER_DOMAIN_OVERRIDE
                                : DecisionReason.DOMAIN_NOT_AUTHORIZED);
            } else if (!selection.visible()) {
                intent = new DomainIntent(DomainCommand.HOLD,
                        selection.targetId().isPresent() ? DecisionReason.TARGET_MEMORY_GRACE
                                : DecisionReason.NO_TARGET);
            } else if (!station.available()) {
                // An unavailable station keeps tracking the visible target so it stays aimed, but
                // it does not fire.
                intent = new DomainIntent(DomainCommand.TRACK,
                        DecisionReason.WEAPON_UNAVAILABLE);
            } else if (station.lineOfSight() && selection.observation().orElseThrow().lineOfSight()) {
                intent = new DomainIntent(DomainCommand.FIRE, DecisionReason.TARGET_AUTHORIZED);
            } else {
                intent = new DomainIntent(DomainCommand.TRACK, DecisionReason.FIRING_LINE_BLOCKED);
            }
            decisions.put(entry.getKey(), intent);
        }
        return Collections.unmodifiableMap(decisions);
    }

    private MemorySnapshot advanceMemory(PerceptionSnapshot perception, Selection selection,
            TacticalState state) {
        Optional<UUID> targetId = selection.targetId();
        boolean targetChanged = !memory.targetId().equals(targetId);
        // A target id that changes here always comes from a visible selection, because the
        // remembered path only returns the target already in memory. So the values carried over
        // below are overwritten before use.
        double x = targetId.isPresent() ? memory.lastKnownX() : 0.0D;
        double y = targetId.isPresent() ? memory.lastKnownY() : 0.0D;
        double z = targetId.isPresent() ? memory.lastKnownZ() : 0.0D;
        double threat = targetId.isPresent() ? memory.targetThreat() : 0.0D;
        long lastSeen = targetId.isPresent() ? memory.targetLastSeenGameTime() : 0L;
        // The acquisition time is 0 without a target, is kept while the same target stays selected
        // and is set to now when the target changes. This value feeds the hold-time check for
        // switching.
        long acquired = targetId.isEmpty() ? 0L
                : !targetChanged ? memory.targetAcquiredGameTime() : perception.gameTime();

        if (selection.visible()) {
            TargetObservation target = selection.observation().orElseThrow();
            x = target.x();
            y = target.y();
            z = target.z();
            threat = target.threat();
            lastSeen = perception.gameTime();
        }
        // The state start time moves only when the tactical state actually changes.
        long stateSince = memory.state() == state ? memory.stateSinceGameTime()
                : perception.gameTime();
        // Feedback and the blocked window carry over unchanged. Only acceptFeedback, restore,
        // clear and failClosed change them.
        return new MemorySnapshot(nextRevision(memory.revision()), perception.gameTime(), targetId,
                x, y, z, threat, lastSeen, acquired, state, stateSince,
                memory.lastFeedback(), memory.blockedUntilGameTime());
    }

    private DecisionCycle failClosed(PerceptionSnapshot perception, DecisionReason reason) {
        // The target and blocked window are wiped, but the last feedback is kept. lastGameTime is
        // set to the earlier perception time, so later perceptions are checked against that time.
        memory = new MemorySnapshot(nextRevision(memory.revision()), perception.gameTime(),
                Optional.empty(), 0.0D, 0.0D, 0.0D, 0.0D, 0L, 0L,
                TacticalState.LOCKED, perception.gameTime(), memory.lastFeedback(), 0L);
        ActionIntent movement = ActionIntent.stop(TacticalState.LOCKED, reason, false, false);
        Map<String, DomainIntent> stations = new LinkedHashMap<>();
        // Every reported station is told to HOLD with the same reason, so no station acts on stale
        // target data.
        perception.stations().keySet().forEach(station ->
                stations.put(station, new DomainIntent(DomainCommand.HOLD, reason)));
        lastMovementIntent = movement;
        lastDecision = new DecisionCycle(Optional.empty(), false, movement,
                Collections.unmodifiableMap(stations), memory);
        return lastDecision;
    }

    private ActionIntent evaluateLegacyMovement(SensorSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        // Non-finite distance or yaw locks movement, because the later arithmetic and the
        // ActionIntent range checks would fail on it.
        if (!snapshot.hasFiniteGeometry()) {
            return ActionIntent.stop(TacticalState.LOCKED, DecisionReason.INVALID_SENSOR_GEOMETRY, false, false);
        }
        if (snapshot.holdPosition()) {
            return ActionIntent.stop(TacticalState.HOLDING, DecisionReason.HOLD_ORDER, true, true);
        }
        if (snapshot.movementLocked()) {
            return ActionIntent.stop(TacticalState.LOCKED, DecisionReason.PLATFORM_TRANSITION, false, false);
        }
        if (snapshot.targetPresent()) {
            // On this path destinationYaw serves as the bearing to the target, and repositioning
            // comes only from the caller's flag, never from the blocked window.
            return movementTowardTarget(snapshot.horizontalTargetDistance(), snapshot.currentYaw(),
                    snapshot.destinationYaw(), snapshot.repositionForLine(), false);
        }
        if (snapshot.destinationPresent()) {
            return movement(PATROL_THROTTLE, TacticalState.PATROLLING,
                    DecisionReason.PATROL_DESTINATION, snapshot.currentYaw(), snapshot.destinationYaw());
        }
        return ActionIntent.idle();
    }

    /**
     * Facts for the memory-free movement path. The constructor does not validate them; finiteness
     * is checked when they are evaluated.
     */
    public record SensorSnapshot(
            boolean holdPosition,
            boolean movementLocked,
            boolean targetPresent,
            boolean destinationPresent,
            boolean repositionForLine,
            double horizontalTargetDistance,
            float currentYaw,
            float destinationYaw) {

        private boolean hasFiniteGeometry() {
            return Double.isFinite(horizontalTargetDistance)
                    && Float.isFinite(currentYaw)
                    && Float.isFinite(destinationYaw);
        }
    }

    public record PerceptionSnapshot(
            long gameTime,
            boolean holdPosition,
            boolean movementLocked,
            Optional<UUID> forcedTargetId,
            List<TargetObservation> candidates,
            Optional<DestinationObservation> patrolDestination,
            float currentYaw,
            DomainOwner movementOwner,
            Map<String, DomainStatus> stations) {
        /**
         * Game time must be zero or higher and yaw finite. The candidate list is copied, limited
         * to 32 entries and must have no duplicate ids, because selection indexes candidates by
         * id.
         */
        public PerceptionSnapshot {
            if (gameTime < 0L || !Float.isFinite(currentYaw)) {
                throw new IllegalArgumentException("perception time and yaw must be finite and positive");
            }
            forcedTargetId = Objects.requireNonNull(forcedTargetId, "forcedTargetId");
            candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
            if (candidates.size() > MAX_TARGET_CANDIDATES) {
                throw new IllegalArgumentException("target candidate budget exceeded");
            }
            Set<UUID> targetIds = new LinkedHashSet<>();
            if (candidates.stream().anyMatch(Objects::isNull)
                    || candidates.stream().anyMatch(candidate -> !targetIds.add(candidate.targetId()))) {
                throw new IllegalArgumentException("target candidates must be non-null and unique");
            }
            patrolDestination = Objects.requireNonNull(patrolDestination, "patrolDestination");
            Objects.requireNonNull(movementOwner, "movementOwner");
            Objects.requireNonNull(stations, "stations");
            if (stations.size() > MAX_CONTROL_DOMAINS) {
                throw new IllegalArgumentException("control domain budget exceeded");
            }
            // Station keys are stored trimmed and each status must be present, so later lookups
            // use the normalized domain names.
            Map<String, DomainStatus> checkedStations = new LinkedHashMap<>();
            stations.forEach((id, status) -> checkedStations.put(
                    requireDomain(id), Objects.requireNonNull(status, "domain status")));
            stations = Collections.unmodifiableMap(checkedStations);
        }
    }

    public record TargetObservation(
            UUID targetId,
            double x,
            double y,
            double z,
            double horizontalDistance,
            float bearingYaw,
            double threat,
            boolean loaded,
            boolean valid,
            boolean lineOfSight) {
        /**
         * Coordinates, bearing and threat must be finite, and distance and threat must not be
         * negative. This keeps the threat sorting and band comparisons well defined.
         */
        public TargetObservation {
            Objects.requireNonNull(targetId, "targetId");
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(horizontalDistance) || horizontalDistance < 0.0D
                    || !Float.isFinite(bearingYaw) || !Double.isFinite(threat) || threat < 0.0D) {
                throw new IllegalArgumentException("target observation must contain finite bounded values");
            }
        }
    }

    public record DestinationObservation(float bearingYaw) {
        public DestinationObservation {
            if (!Float.isFinite(bearingYaw)) {
                throw new IllegalArgumentException("destination bearing must be finite");
            }
        }
    }

    public record DomainStatus(DomainOwner owner, boolean available, boolean lineOfSight) {
        public DomainStatus {
            Objects.requireNonNull(owner, "owner");
        }
    }

    public record DomainIntent(DomainCommand command, DecisionReason reason) {
        public DomainIntent {
            Objects.requireNonNull(command, "command");
            Objects.requireNonNull(reason, "reason");
        }
    }

    public record ActionIntent(TacticalState state, DecisionReason reason, float throttle,
            float steering, boolean clearRoute, boolean hardStop) {
        /**
         * Throttle and steering must lie within the range -1 to 1. Stop intents always set both to
         * zero.
         */
        public ActionIntent {
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(reason, "reason");
            if (!Float.isFinite(throttle) || throttle < -1.0F || throttle > 1.0F
                    || !Float.isFinite(steering) || steering < -1.0F || steering > 1.0F) {
                throw new IllegalArgumentException("movement intent must be finite and normalized");
            }
        }

        private static ActionIntent idle() {
            return stop(TacticalState.IDLE, DecisionReason.NO_DESTINATION, false, false);
        }

        private static ActionIntent stop(TacticalState state, DecisionReason reason,
                boolean clearRoute, boolean hardStop) {
            return new ActionIntent(state, reason, 0.0F, 0.0F, clearRoute, hardStop);
        }
    }

    /**
     * A visible selection always carries its observation. A remembered one carries only the id,
     * and none carries nothing.
     */
    private record Selection(Optional<UUID> targetId, boolean visible,
            Optional<TargetObservation> observation) {
        private static Selection visible(TargetObservation target) {
            return new Selection(Optional.of(target.targetId()), true, Optional.of(target));
        }

        private static Selection remembered(UUID targetId) {
            return new Selection(Optional.of(targetId), false, Optional.empty());
        }

        private static Selection none() {
            return new Selection(Optional.empty(), false, Optional.empty());
        }
    }

    public record DecisionCycle(Optional<UUID> targetId, boolean targetVisible,
            ActionIntent movement, Map<String, DomainIntent> stationIntents,
            MemorySnapshot memory) {
        /**
         * Station intents are copied into an unmodifiable map, and a visible flag without an id is
         * rejected.
         */
        public DecisionCycle {
            targetId = Objects.requireNonNull(targetId, "targetId");
            Objects.requireNonNull(movement, "movement");
            stationIntents = Collections.unmodifiableMap(new LinkedHashMap<>(stationIntents));
            Objects.requireNonNull(memory, "memory");
            if (targetVisible && targetId.isEmpty()) {
                throw new IllegalArgumentException("a visible target requires an identity");
            }
        }

        private static DecisionCycle idle(MemorySnapshot memory) {
            return new DecisionCycle(Optional.empty(), false, ActionIntent.idle(), Map.of(), memory);
        }
    }

    public record ExecutionFeedback(long gameTime, String domain, Optional<UUID> targetId,
            ExecutionOutcome outcome, String reason) {
        /**
         * Domain and reason are stored trimmed and must be between 1 and 96 characters long.
         */
        public ExecutionFeedback {
            if (gameTime < 0L) {
                throw new IllegalArgumentException("feedback time must not be negative");
            }
            domain = requireDomain(domain);
            targetId = Objects.requireNonNull(targetId, "targetId");
            Objects.requireNonNull(outcome, "outcome");
            reason = requireReason(reason);
        }
    }

    public record MemorySnapshot(long revision, long lastGameTime, Optional<UUID> targetId,
            double lastKnownX, double lastKnownY, double lastKnownZ, double targetThreat,
            long targetLastSeenGameTime, long targetAcquiredGameTime, TacticalState state,
            long stateSinceGameTime, Optional<ExecutionFeedback> lastFeedback,
            long blockedUntilGameTime) {
        public MemorySnapshot {
            targetId = Objects.requireNonNull(targetId, "targetId");
            Objects.requireNonNull(state, "state");
            lastFeedback = Objects.requireNonNull(lastFeedback, "lastFeedback");
            // No sighting, acquisition or state-start time may be later than lastGameTime. Every
            // builder of memory must keep this, for example by using the perception or feedback
            // time as lastGameTime.
            if (revision < 0L || lastGameTime < 0L || !Double.isFinite(lastKnownX)
                    || !Double.isFinite(lastKnownY) || !Double.isFinite(lastKnownZ)
                    || !Double.isFinite(targetThreat) || targetThreat < 0.0D
                    || targetLastSeenGameTime < 0L || targetAcquiredGameTime < 0L
                    || targetLastSeenGameTime > lastGameTime || targetAcquiredGameTime > lastGameTime
                    || stateSinceGameTime < 0L || stateSinceGameTime > lastGameTime
                    || blockedUntilGameTime < 0L) {
                throw new IllegalArgumentException("autonomy memory contains invalid bounded values");
            }
            // Coordinates may stay non-zero without a target, but threat and both target times
            // must be zero.
            if (targetId.isEmpty() && (targetThreat != 0.0D || targetLastSeenGameTime != 0L
                    || targetAcquiredGameTime != 0L)) {
                throw new IllegalArgumentException("empty target memory must not retain target metadata");
            }
        }

        private static MemorySnapshot empty(long gameTime) {
            return new MemorySnapshot(0L, gameTime, Optional.empty(), 0.0D, 0.0D, 0.0D, 0.0D,
                    0L, 0L, TacticalState.IDLE, gameTime, Optional.empty(), 0L);
        }
    }

    public record RestoreResult(boolean accepted, RestoreReason reason, MemorySnapshot memory) {
        public RestoreResult {
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(memory, "memory");
        }
    }

    /**
     * The tactical state stored in memory is always the state of the movement intent chosen in
     * that cycle.
     */
    public enum TacticalState {
        IDLE,
        LOCKED,
        HOLDING,
        SEARCHING,
        PATROLLING,
        APPROACHING,
        RETREATING,
        FIRE_HOLD,
        REPOSITIONING
    }

    public enum DecisionReason {
        NO_DESTINATION,
        NO_TARGET,
        INVALID_SENSOR_GEOMETRY,
        TIME_REGRESSION,
        HOLD_ORDER,
        PLATFORM_TRANSITION,
        PLAYER_DOMAIN_OVERRIDE,
        DOMAIN_NOT_AUTHORIZED,
        PATROL_DESTINATION,
        TARGET_MEMORY_GRACE,
        TARGET_TOO_FAR,
        TARGET_TOO_CLOSE,
        TARGET_IN_PRESSURE_BAND,
        TARGET_AUTHORIZED,
        FIRING_LINE_BLOCKED,
        EXECUTION_BLOCKED,
        WEAPON_UNAVAILABLE
    }

    /**
     * Only AI ownership lets the core command a domain. PLAYER is reported as an override, and
     * every other owner as not authorized.
     */
    public enum DomainOwner {
        AI,
        PLAYER,
        REMOTE_MANUAL_FIRE,
        NONE
    }

    public enum DomainCommand {
        HOLD,
        TRACK,
        FIRE
    }

    /**
     * Only TARGET_INVALID and BLOCKED change memory beyond storing the feedback itself.
     */
    public enum ExecutionOutcome {
        SUCCEEDED,
        BLOCKED,
        UNAVAILABLE,
        TARGET_INVALID,
        OUT_OF_AMMO,
        AUTHORITY_DENIED,
        COOLDOWN,
        REQUESTED
    }

    public enum RestoreReason {
        RESTORED_REVALIDATION_REQUIRED,
        TIME_REGRESSION
    }

    private static ActionIntent movement(float throttle, TacticalState state,
            DecisionReason reason, float currentYaw, float destinationYaw) {
        // With current yaw 350 and destination 10, the difference is -340, which wraps to 20.
        // Steering 20/18 clamps to 1, and since 20 is not above 32 the throttle is kept. A 40
        // degree error would zero the throttle.
        float yawError = wrapDegrees(destinationYaw - currentYaw);
        float steering = clamp(yawError / FULL_STEERING_ERROR_DEGREES, -1.0F, 1.0F);
        float adjustedThrottle = Math.abs(yawError) > TURN_IN_PLACE_ERROR_DEGREES ? 0.0F : throttle;
        return new ActionIntent(state, reason, adjustedThrottle, steering, false, false);
    }

    private static Comparator<TargetObservation> targetOrder() {
        // Candidates are ordered by highest threat first, then nearest, then by id string. The id
        // tiebreak makes ties resolve the same way every time.
        return Comparator.comparingDouble(TargetObservation::threat).reversed()
                .thenComparingDouble(TargetObservation::horizontalDistance)
                .thenComparing(candidate -> candidate.targetId().toString());
    }

    private static long nextRevision(long revision) {
        // The check throws instead of wrapping to a negative revision, which the memory invariant
        // would reject anyway.
        if (revision == Long.MAX_VALUE) {
            throw new IllegalStateException("autonomy revision exhausted");
        }
        return revision + 1L;
    }

    private static long saturatingAdd(long value, int delta) {
        // With the non-negative delta used here, the sum caps at Long.MAX_VALUE instead of
        // overflowing into a negative time.
        return value > Long.MAX_VALUE - delta ? Long.MAX_VALUE : value + delta;
    }

    private static float wrapDegrees(float degrees) {
        // Java's remainder keeps the sign of the dividend, so the two corrections map the result
        // into the range from -180 inclusive to 180 exclusive. 190 becomes -170, -190 becomes 170
        // and 180 becomes -180.
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String requireDomain(String value) {
        // The trimmed value is returned, so callers keep the normalized form. A value that is
        // blank after trimming is rejected.
        String checked = Objects.requireNonNull(value, "domain").trim();
        if (checked.isEmpty() || checked.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("domain must be bounded text");
        }
        return checked;
    }

    private static String requireReason(String value) {
        // Same bounds as domains, applied to the free-text reason on feedback.
        String checked = Objects.requireNonNull(value, "reason").trim();
        if (checked.isEmpty() || checked.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("reason must be bounded text");
        }
        return checked;
    }
}

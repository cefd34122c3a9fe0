/*
 * Drives autonomous crew fire for one Superb Warfare vehicle on the server, one tick at a time.
 * configure installs the station actuators and builds per-station runtime state and aim-channel
 * bindings. tick then picks one vehicle-level target and gets per-station intents from the
 * autonomy core and the station-engagement adapter. It claims aim channels and runs tickStation
 * for each station the AI may operate. tickStation checks line of sight, alignment, cooldown and
 * ammunition for each weapon, passes the combined gate through external authorization and a
 * duplicate-shot audit, and only then calls vehicleShoot. Target, rejection, blind-tick and cached
 * core-decision fields persist between ticks and are reset by clear and by changes in the order
 * revision.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewController;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewRuntime;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCombatPolicyProvider;
import com.telrelin.doggiesnewvehicle.core.DnvAutonomyCore;
import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;
import com.telrelin.doggiesnewvehicle.core.DnvEntityDesignationSession;
import com.telrelin.doggiesnewvehicle.core.DnvPhysicalAimChannelAuthority;
import com.telrelin.doggiesnewvehicle.core.DnvPlatformWeaponAccess;
import com.telrelin.doggiesnewvehicle.core.DnvSbwWeaponDiagnostics;
import com.telrelin.doggiesnewvehicle.core.DnvStationEngagementCore;
import com.telrelin.doggiesnewvehicle.core.DnvWeaponFireGate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Runs authority-gated crew targeting and enforces corridor clearance, alignment, cadence, and ammunition before firing. */
public final class DnvSbwCrewAutonomy {
    /**
     * Search radius handed to the candidate cache refresh in selectTarget.
     */
    static final double TARGET_RANGE = 128.0;
    /**
     * How long a target stays rejected after twenty consecutive blind ticks; isBroadCandidate
     * refuses it until the vehicle's tickCount reaches rejectedUntilTick.
     */
    static final int TARGET_REJECT_TICKS = 40;
    /**
     * Cosine of five degrees (about 0.996), passed to the scheduler's alignment test as its
     * threshold; a larger cosine means a tighter cone.
     */
    static final double MIN_ALIGNMENT_DOT = Math.cos(Math.toRadians(5.0));
    /**
     * Cap passed to the scheduler when recording fire attempts, so the audit map cannot grow
     * without limit.
     */
    static final int MAX_FIRE_AUDITS = 64;
    private final VehicleEntity vehicle;
    /**
     * Its last decision is reused between due decision times, and it receives execution feedback
     * from weaponFeedback and from shot results.
     */
    private final DnvAutonomyCore autonomyCore = new DnvAutonomyCore(32.0, 80.0);
    private final DnvSbwStationEngagementAdapter stationEngagement;
    private final DnvSbwAimChannelRuntime aimChannels;
    private final DnvSbwWeaponFeedback weaponFeedback = new DnvSbwWeaponFeedback();
    private final DnvSbwWeaponDiagnostics diagnostics = new DnvSbwWeaponDiagnostics();
    private final DnvSbwCrewDiagnosticProjector diagnosticProjector;
    /**
     * Candidate list refreshed in selectTarget and read by the station-engagement plan; assigned
     * or designated targets are pinned into it as external entries.
     */
    private final DnvTargetCandidateCache candidates = new DnvTargetCandidateCache(20);
    /**
     * Keyed by station id and filled in actuator order; configure rebuilds it, and each station's
     * tracking and weapon state lives here between ticks.
     */
    private final Map<String, DnvSbwStationRuntime> stationStates = new LinkedHashMap<>();
    /**
     * Keyed by fire operation id; a repeated id means the same shot was already attempted and is
     * suppressed.
     */
    private final Map<UUID, FireAudit> fireAudits = new LinkedHashMap<>();
    /**
     * Always an immutable copy; when empty, tick clears state and returns without doing anything
     * else.
     */
    private List<DnvSbwVehicleCrewAdapter.StationActuator> actuators = List.of();
    /**
     * Vehicle-level target kept between ticks as a UUID and resolved again through the level each
     * tick.
     */
    private UUID targetId;
    private Optional<UUID> localDesignation = Optional.empty();
    /**
     * -1 is also the value tick derives for a null orders view, so repeated order-less ticks do
     * not trigger a reset every tick.
     */
    private long localOrderRevision = -1L;
    private UUID rejectedTargetId;
    private int rejectedUntilTick;
    /**
     * Tick before which a valid current target is kept without re-running candidate selection.
     */
    private int nextRelationCheckTick;
    /**
     * Consecutive ticks in which AI stations had a target but no weapon had a clear or pending
     * line.
     */
    private int blindTicks;
    /**
     * The four coreDecision fields hold the inputs and due time of the last real core decision, so
     * decideCore can tell whether the cached decision still applies.
     */
    private long nextCoreDecisionGameTime;
    private UUID coreDecisionTargetId;
    private Optional<UUID> coreDecisionForcedTarget = Optional.empty();
    private Map<String, DnvAutonomyCore.DomainStatus> coreDecisionDomains = Map.of();

    public DnvSbwCrewAutonomy(VehicleEntity vehicle, DnvPlatformWeaponAccess platformAccess) {
        // platformAccess is only checked and passed on to the aim-channel runtime; it is not kept
        // as a field.
        this.vehicle = Objects.requireNonNull(vehicle, "vehicle");
        Objects.requireNonNull(platformAccess, "platformAccess");
        this.stationEngagement = new DnvSbwStationEngagementAdapter(vehicle);
        this.aimChannels = new DnvSbwAimChannelRuntime(vehicle, platformAccess);
        this.diagnosticProjector = new DnvSbwCrewDiagnosticProjector(vehicle, aimChannels, diagnostics);
    }

    /**
     * Replaces the station actuators; any change discards all tracking state, so callers may call
     * this every tick with an equal list at no cost.
     */
    public void configure(List<DnvSbwVehicleCrewAdapter.StationActuator> nextActuators) {
        List<DnvSbwVehicleCrewAdapter.StationActuator> immutable =
                List.copyOf(Objects.requireNonNull(nextActuators, "nextActuators"));
        // An equal list returns early so tracking, alignment and cooldown state survive.
        if (immutable.equals(actuators)) return;
        clearActuatorState();
        invalidateCoreDecision();
        actuators = immutable;
        // Channel kinds are mapped between the adapter and runtime enums by constant name; valueOf
        // throws IllegalArgumentException if a name has no match.
        aimChannels.configure(actuators.stream()
                .map(actuator -> new DnvSbwAimChannelRuntime.ActuatorBinding(
                        actuator.stationId(),
                        actuator.seatIndex(),
                        DnvSbwAimChannelRuntime.AimChannel.valueOf(actuator.aimChannel().name()),
                        actuator.aimChannelId(),
                        actuator.sharedWith()))
                .toList());
        // Each station gets fresh runtime state; a repeated station id overwrites the earlier
        // entry.
        for (DnvSbwVehicleCrewAdapter.StationActuator actuator : actuators) {
            stationStates.put(actuator.stationId(), new DnvSbwStationRuntime(
                    actuator.aimChannel().ordinal(), actuator.weapons()));
        }
    }

    /**
     * Runs with no orders view, which makes the order revision -1.
     */
    public void tick(DnvVehicleCrewRuntime runtime) {
        tick(runtime, null);
    }

    /**
     * Runs one autonomy step. The first pass over the stations builds aim requests, and the second
     * pass runs tickStation. The blind counter then decides whether to reject the current target.
     */
    public void tick(DnvVehicleCrewRuntime runtime, DnvEntityDesignationSession.View orders) {
        // A change in the order revision drops the target, the tracking state and the pinned
        // external candidates. For example, going from no orders (-1) to revision 3 resets once,
        // and later ticks at revision 3 do not.
        long nextRevision = orders == null ? -1L : orders.orders().revision();
        if (localOrderRevision != nextRevision) {
            clearTargetAndActuators();
            candidates.clearPinnedExternal();
            localOrderRevision = nextRevision;
        }
        // Refreshed every tick, so withdrawing a designation takes effect on the next tick.
        localDesignation = orders == null ? Optional.empty() : orders.targetId();
        Objects.requireNonNull(runtime, "runtime");
        // On a client level, a removed or wrecked vehicle, an inactive runtime or no actuators,
        // everything is cleared each tick and no weapon is aimed or fired.
        if (!(vehicle.level() instanceof ServerLevel level)
                || vehicle.isRemoved()
                || vehicle.isWreck()
                || runtime.state() != DnvVehicleCrewRuntime.State.ACTIVE
                || actuators.isEmpty()) {
            clearTargetAndActuators();
            return;
        }

        long gameTime = level.getGameTime();
        int tick = vehicle.tickCount;
        var configuredBy = runtime.configuredBy();
        Entity target = selectTarget(level, configuredBy, tick);
        DnvAutonomyCore.DecisionCycle coreDecision = decideCore(runtime, target, gameTime);
        // Present only when the selected target is the local designation or the coordinator's
        // active assignment; decideCore computes the same value as its forced target.
        Optional<UUID> designatedTarget = target != null && (localDesignation.filter(target.getUUID()::equals).isPresent()
                || DnvCombatCoordinator.isActiveAssignment(vehicle, target))
                ? Optional.of(target.getUUID()) : Optional.empty();
        DnvStationEngagementCore.Decision stationPlan = stationEngagement.decide(runtime,
                actuators.stream().map(actuator -> stationEngagement.input(actuator.stationId(), actuator.weapons(), actuator.geometry(),
                        actuator.policy(), stationStates.get(actuator.stationId()), tick)).toList(),
                candidates.candidates(vehicle), designatedTarget, candidate -> isHostile(candidate, configuredBy),
                gameTime);
        // When this returns false, per-station diagnostic records are skipped, but completeFrame
        // is still called below.
        boolean diagnosticFrame = diagnostics.beginFrame(
                gameTime, stationPlan.candidateCount(), runtime.revision().coreRevision(), runtime.revision().controlRevision());
        // All aim requests are gathered before beginTick, so channel arbitration sees every
        // station's request at once. A request is true only for an AI-owned, tracking-permitted
        // station whose intent target still resolves and is a broad candidate.
        Map<String, Boolean> aimRequests = new LinkedHashMap<>();
        for (DnvSbwVehicleCrewAdapter.StationActuator actuator : actuators) {
            DnvVehicleCrewController.StationDecision decision = runtime.stationDecision(actuator.stationId(), gameTime);
            DnvStationEngagementCore.StationIntent intent = stationPlan.stationIntents().get(actuator.stationId());
            Entity stationTarget = intent == null ? null : intent.targetId().map(level::getEntity).orElse(null);
            aimRequests.put(actuator.stationId(), decision.owner() == DnvControlAuthority.ControlOwner.AI
                    && decision.mayTrack() && stationTarget != null && isBroadCandidate(stationTarget, configuredBy));
        }
        // Must come before any snapshot or apply call in the loop below.
        aimChannels.beginTick(aimRequests, gameTime);
        boolean anyAiStation = false;
        boolean anyClearOrPendingLine = false;
        for (DnvSbwVehicleCrewAdapter.StationActuator actuator : actuators) {
            DnvVehicleCrewController.StationDecision decision = runtime.stationDecision(actuator.stationId(), gameTime);
            // A station missing from the core decision defaults to HOLD, so it can track but can
            // never pass the core FIRE check.
            DnvAutonomyCore.DomainIntent coreIntent = coreDecision.stationIntents().getOrDefault(actuator.stationId(),
                    new DnvAutonomyCore.DomainIntent(DnvAutonomyCore.DomainCommand.HOLD,
                            DnvAutonomyCore.DecisionReason.DOMAIN_NOT_AUTHORIZED));
            DnvStationEngagementCore.StationIntent stationIntent = stationPlan.stationIntents().get(actuator.stationId());
            DnvSbwStationRuntime state = stationStates.get(actuator.stationId());
            DnvSbwAimChannelRuntime.ChannelSnapshot aimChannel = aimChannels.snapshot(actuator.stationId(), actuator.aimChannelId());
            Entity stationTarget = stationIntent == null ? null : stationIntent.targetId().map(level::getEntity).orElse(null);
            // Authority gate: missing state or intent, a non-AI owner, no tracking permission, an
            // aim channel not held by the AI, or a station not selected on its shared channel all
            // reset tracking and record AUTHORITY_DENIED.
            if (state == null || stationIntent == null
                    || decision.owner() != DnvControlAuthority.ControlOwner.AI
                    || !decision.mayTrack()
                    || aimChannel.owner() != DnvPhysicalAimChannelAuthority.Owner.AI
                    || !aimChannel.selectedStation()) {
                if (state != null) state.resetTracking();
                if (diagnosticFrame) diagnosticProjector.recordInactive(actuator.stationId(),
                        actuator.weapons(), state, stationIntent, aimChannel, stationTarget, tick,
                        DnvWeaponFireGate.Reason.AUTHORITY_DENIED);
                continue;
            }
            // Target gate: the station's own target must resolve, still be a broad candidate and
            // pass the crew execution policy.
            if (stationTarget == null || !isBroadCandidate(stationTarget, configuredBy)
                    || !DnvCombatPolicyRuntime.crewExecutionAllowed(vehicle, stationTarget, configuredBy)) {
                state.resetTracking();
                if (diagnosticFrame) diagnosticProjector.recordInactive(actuator.stationId(), actuator.weapons(), state,
                        stationIntent, aimChannel, stationTarget, tick, DnvWeaponFireGate.Reason.TARGET_INVALID);
                continue;
            }
            anyAiStation = true;
            // The non-short-circuit |= makes tickStation run for every station, even after one has
            // already reported a usable line.
            anyClearOrPendingLine |= tickStation(actuator, state, decision, stationTarget, level, configuredBy, tick,
                    gameTime, coreIntent, stationIntent, runtime, aimChannel, diagnosticFrame);
        }
        diagnostics.completeFrame();
        // The blind counter restarts whenever there is no target, no station reached tickStation,
        // or any station had a clear or pending line.
        if (target == null || !anyAiStation || anyClearOrPendingLine) {
            blindTicks = 0;
            return;
        }
        // After twenty blind ticks the target is rejected. For example, at tick 1000
        // rejectedUntilTick becomes 1040, so isBroadCandidate refuses that entity until tickCount
        // reaches 1040.
        if (++blindTicks >= 20) {
            rejectedTargetId = target.getUUID();
            rejectedUntilTick = saturatingAdd(tick, TARGET_REJECT_TICKS);
            targetId = null;
            blindTicks = 0;
            clearActuatorTargets();
        }
    }

    /**
     * Full reset. Unlike clearTargetAndActuators, it also drops the actuators, so tick returns
     * early until configure is called with a non-empty list.
     */
    public void clear() {
        localDesignation = Optional.empty();
        localOrderRevision = -1L;
        clearTargetAndActuators();
        candidates.clear();
        rejectedTargetId = null;
        rejectedUntilTick = 0;
        actuators = List.of();
        stationStates.clear();
        fireAudits.clear();
        stationEngagement.clear(0L);
        weaponFeedback.clear();
        aimChannels.clear();
        diagnostics.clear();
    }

    /**
     * Snapshot of the audit values in map order; later changes to the map do not affect the
     * returned list.
     */
    List<FireAudit> fireAudits() { return List.copyOf(fireAudits.values()); }
    public DnvSbwWeaponDiagnostics.Snapshot diagnostics() { return diagnostics.snapshot(); }
    public void setDiagnosticsEnabled(boolean enabled) { diagnostics.setEnabled(enabled); }

    /**
     * Target priority is the coordinator assignment, then the local designation, then the loss
     * behavior with the retained or newly selected target. Assignments only need to be broad
     * candidates, while designations must also be hostile.
     */
    private Entity selectTarget(ServerLevel level, Optional<UUID> configuredBy, int tick) {
        boolean refreshed = candidates.refreshIfDue(vehicle, TARGET_RANGE, candidate -> isHostile(candidate, configuredBy));
        Entity assigned = DnvCombatCoordinator.assignedTarget(vehicle)
                .filter(candidate -> isBroadCandidate(candidate, configuredBy)).orElse(null);
        if (assigned != null) {
            // Pinning keeps an external target in the candidate list even when the range refresh
            // would not include it.
            candidates.pinExternal(assigned);
            targetId = assigned.getUUID();
            return assigned;
        }
        Entity designated = localDesignation.map(level::getEntity)
                .filter(candidate -> isHostile(candidate, configuredBy)).orElse(null);
        if (designated != null) {
            candidates.pinExternal(designated);
            targetId = designated.getUUID();
            return designated;
        }
        // With no external target, earlier pins are released so they no longer feed station
        // planning.
        candidates.clearPinnedExternal();
        DnvCombatPolicyProvider.LossBehavior lossBehavior = DnvCombatCoordinator.lossBehavior(vehicle);
        Entity retained = targetId == null ? null : level.getEntity(targetId);
        // DISABLE forgets the target entirely, so no station is given a vehicle-level target.
        if (lossBehavior == DnvCombatPolicyProvider.LossBehavior.DISABLE) {
            targetId = null;
            return null;
        }
        // HOLD_LAST_TARGET never reselects; targetId is kept even when the retained entity is
        // currently unusable, so it can resume if that entity becomes valid again.
        if (lossBehavior == DnvCombatPolicyProvider.LossBehavior.HOLD_LAST_TARGET) {
            return retained != null && isBroadCandidate(retained, configuredBy) ? retained : null;
        }
        Entity current = retained;
        // Any other behavior keeps a usable current target until the cache refreshes or the
        // relation check falls due.
        boolean currentUnavailable = current == null || !candidates.isAuthorized(current)
                || !isBroadCandidate(current, configuredBy);
        if (!refreshed && !currentUnavailable && tick < nextRelationCheckTick) return current;
        // The current target is passed as the incumbent only when still usable; candidates are
        // filtered by hostility and scored by squared distance to the vehicle.
        Entity selected = candidates.select(vehicle, currentUnavailable ? null : current,
                candidate -> isHostile(candidate, configuredBy), candidate -> vehicle.distanceToSqr(candidate), false);
        targetId = selected == null ? null : selected.getUUID();
        // The next relation check is staggered by the vehicle's entity id, so vehicles do not all
        // reselect on the same tick.
        nextRelationCheckTick = DnvTargetingBudget.nextCheckTick(tick, vehicle.getId(), 20, 71);
        // An expired rejection is cleared here; until then isBroadCandidate compares ticks
        // directly, so the rejection stops applying on time regardless.
        if (rejectedTargetId != null && tick >= rejectedUntilTick) rejectedTargetId = null;
        return selected;
    }

    /**
     * Crew policy must accept the entity, and a rejected entity is refused while tickCount is
     * below rejectedUntilTick.
     */
    private boolean isBroadCandidate(Entity target, Optional<UUID> configuredBy) {
        return DnvCombatPolicyRuntime.crewCandidate(vehicle, target, configuredBy)
                && (rejectedTargetId == null || !rejectedTargetId.equals(target.getUUID())
                || vehicle.tickCount >= rejectedUntilTick);
    }

    /**
     * Hostility is only checked for broad candidates, so a rejected entity is never hostile.
     */
    private boolean isHostile(Entity target, Optional<UUID> configuredBy) {
        return isBroadCandidate(target, configuredBy) && DnvCombatPolicyRuntime.crewHostile(vehicle, target, configuredBy);
    }

    /**
     * Evaluates and possibly fires one station's weapons against its target. It returns true when
     * any weapon had a clear line, or a line still pending without a blocked observation; tick
     * uses this to hold off the blind counter.
     */
    private boolean tickStation(
            DnvSbwVehicleCrewAdapter.StationActuator actuator,
            DnvSbwStationRuntime state,
            DnvVehicleCrewController.StationDecision decision,
            Entity target,
            ServerLevel level,
            java.util.Optional<java.util.UUID> configuredBy,
            int tick,
            long gameTime,
            DnvAutonomyCore.DomainIntent coreIntent,
            DnvStationEngagementCore.StationIntent stationIntent,
            DnvVehicleCrewRuntime runtime,
            DnvSbwAimChannelRuntime.ChannelSnapshot aimChannel,
            boolean diagnosticFrame) {
        // A target outside the station's geometry and policy envelope puts the whole station on
        // POLICY_HOLD without touching its weapons.
        if (!DnvStationEngagementCore.withinExecutionEnvelope(vehicle.getX(), vehicle.getY(), vehicle.getZ(),
                vehicle.getYRot(), actuator.geometry(), actuator.policy(), target.getX(), target.getY(), target.getZ())) {
            state.resetTracking();
            if (diagnosticFrame) diagnosticProjector.recordInactive(actuator.stationId(), actuator.weapons(), state,
                    stationIntent, aimChannel, target, tick, DnvWeaponFireGate.Reason.POLICY_HOLD);
            return false;
        }
        // The four lists stay index-aligned with actuator.weapons(): every branch below adds
        // exactly one entry to each list.
        List<DnvSbwStationRuntime.WeaponFrame> frames = new ArrayList<>(actuator.weapons().size());
        List<Boolean> ready = new ArrayList<>(actuator.weapons().size());
        List<Boolean> trackable = new ArrayList<>(actuator.weapons().size());
        List<DnvWeaponFireGate.Decision> gates = new ArrayList<>(actuator.weapons().size());
        boolean anyClearLine = false;
        boolean anyDeferredLine = false;
        for (int index = 0; index < actuator.weapons().size(); index++) {
            String weaponName = actuator.weapons().get(index);
            DnvSbwStationRuntime.WeaponState weaponState = state.weapon(weaponName);
            GunData gunData;
            Vec3 muzzle;
            // A throw from the gun-data or muzzle lookup is treated like a missing weapon rather
            // than aborting the tick.
            try {
                gunData = vehicle.getGunData(weaponName);
                muzzle = gunData == null ? null : vehicle.getShootPos(weaponName, 1.0f);
            } catch (RuntimeException | LinkageError exception) {
                gunData = null;
                muzzle = null;
            }
            if (weaponState == null || gunData == null || muzzle == null) {
                if (weaponState != null) weaponState.resetTracking();
                frames.add(null);
                ready.add(false);
                trackable.add(false);
                gates.add(new DnvWeaponFireGate.Decision(false,
                        DnvWeaponFireGate.Reason.WEAPON_UNAVAILABLE,
                        DnvAutonomyCore.ExecutionOutcome.UNAVAILABLE));
                continue;
            }
            // Line-of-sight checks run through a per-weapon due tick, staggered by the station's
            // channel order and the weapon index. Non-hostile living entities and vehicles count
            // as obstructions.
            if (!weaponState.refreshLineOfSight(level, vehicle, muzzle, target,
                    candidate -> isProtectedObstruction(candidate, target, configuredBy), tick,
                    DnvTargetingBudget.nextCheckTick(tick, vehicle.getId(), 5,
                            state.channelOrder() * 8 + index + 83),
                    actuator.stationId(), weaponName)) {
                // A line whose geometry is still pending and was never observed blocked keeps the
                // station from counting as blind.
                anyDeferredLine |= weaponState.geometryPendingWithoutBlockedObservation(target.getUUID());
                weaponState.resetAlignment();
                frames.add(null);
                ready.add(false);
                trackable.add(false);
                gates.add(new DnvWeaponFireGate.Decision(false, DnvWeaponFireGate.Reason.FIRING_CORRIDOR_BLOCKED,
                        DnvAutonomyCore.ExecutionOutcome.BLOCKED));
                continue;
            }
            anyClearLine = true;
            Vec3 aimPoint = weaponState.currentAimPoint(target);
            Vec3 desired = aimPoint.subtract(muzzle);
            // An aim point on top of the muzzle gives no direction to aim along, so the weapon is
            // treated as having an invalid target.
            if (desired.lengthSqr() <= 1.0e-8) {
                weaponState.resetAlignment();
                frames.add(null);
                ready.add(false);
                trackable.add(false);
                gates.add(new DnvWeaponFireGate.Decision(false, DnvWeaponFireGate.Reason.TARGET_INVALID,
                        DnvAutonomyCore.ExecutionOutcome.TARGET_INVALID));
                continue;
            }
            // Trackable weapons start with an AUTHORITY_DENIED gate, which stays in place if the
            // aim channel refuses the request below.
            frames.add(new DnvSbwStationRuntime.WeaponFrame(weaponName, gunData, aimPoint, desired, weaponState));
            trackable.add(true);
            ready.add(false);
            gates.add(new DnvWeaponFireGate.Decision(false, DnvWeaponFireGate.Reason.AUTHORITY_DENIED,
                    DnvAutonomyCore.ExecutionOutcome.AUTHORITY_DENIED));
        }

        // Round-robin choice of the weapon that steers the aim channel, starting at the station's
        // next weapon index; -1 means nothing is trackable.
        int aimWeaponIndex = selectReadyWeapon(trackable, state.nextWeaponIndex());
        if (aimWeaponIndex < 0) {
            if (diagnosticFrame) diagnosticProjector.recordStation(actuator.stationId(), actuator.weapons(),
                    actuator.aimChannelId(), state, stationIntent, target, frames, gates, tick);
            weaponFeedback.report(autonomyCore, gameTime, actuator.stationId(),
                    actuator.weapons(), gates, target.getUUID());
            return anyClearLine || anyDeferredLine;
        }
        DnvSbwStationRuntime.WeaponFrame aimFrame = frames.get(aimWeaponIndex);
        // One weapon's desired direction drives the shared aim channel; the other weapons on the
        // station are judged by their own alignment with that aim.
        DnvSbwAimChannelRuntime.ApplyResult aimResult = aimChannels.apply(
                actuator.stationId(), actuator.aimChannelId(), aimFrame.weaponName(),
                aimFrame.desired(), target.getUUID(), decision.revision(), runtime.revision(), gameTime);
        // A refused aim request resets alignment on every trackable weapon and marks each one
        // AUTHORITY_DENIED, so none can fire this tick.
        if (!aimResult.applied()) {
            for (int index = 0; index < frames.size(); index++) {
                DnvSbwStationRuntime.WeaponFrame frame = frames.get(index);
                if (frame == null) continue;
                frame.state().resetAlignment();
                gates.set(index, new DnvWeaponFireGate.Decision(false,
                        DnvWeaponFireGate.Reason.AUTHORITY_DENIED,
                        DnvAutonomyCore.ExecutionOutcome.AUTHORITY_DENIED));
            }
            if (diagnosticFrame) diagnosticProjector.recordStation(actuator.stationId(), actuator.weapons(),
                    actuator.aimChannelId(), state, stationIntent, target, frames, gates, tick);
            weaponFeedback.report(autonomyCore, gameTime, actuator.stationId(),
                    actuator.weapons(), gates, target.getUUID());
            return anyClearLine || anyDeferredLine;
        }

        for (int index = 0; index < frames.size(); index++) {
            DnvSbwStationRuntime.WeaponFrame frame = frames.get(index);
            if (frame == null) continue;
            DnvSbwStationRuntime.WeaponState weaponState = frame.state();
            GunData gunData = frame.gunData();
            boolean crewCoreInstalled = runtime.configuredCoreId().isPresent();
            boolean canShoot;
            try {
                // Alignment compares the weapon's current shoot vector with the direction to the
                // aim point.
                weaponState.updateAlignment(isAligned(vehicle.getShootVec(frame.weaponName(), 1.0f), frame.desired()));
                canShoot = gunData.canShoot(vehicle.getAmmoSupplier());
                // The costlier fire revalidation runs only when every other local condition
                // already holds; localReady below reads fireCorridorClear() after this call.
                if (canShoot && weaponState.cooldownReady(tick) && weaponState.alignedForFire()
                        && stationIntent.command() == DnvAutonomyCore.DomainCommand.FIRE
                        && coreIntent.command() == DnvAutonomyCore.DomainCommand.FIRE
                        && crewCoreInstalled
                        && decision.mayFire()) {
                    weaponState.revalidateForFire(level, vehicle, vehicle.getShootPos(frame.weaponName(), 1.0f),
                            target, frame.aimPoint(), candidate -> isProtectedObstruction(candidate, target, configuredBy), tick);
                }
            } catch (RuntimeException | LinkageError exception) {
                weaponState.resetAlignment();
                gates.set(index, new DnvWeaponFireGate.Decision(false,
                        DnvWeaponFireGate.Reason.WEAPON_UNAVAILABLE, DnvAutonomyCore.ExecutionOutcome.UNAVAILABLE));
                ready.set(index, false);
                continue;
            }
            boolean localReady = coreIntent.command() == DnvAutonomyCore.DomainCommand.FIRE
                    && stationIntent.command() == DnvAutonomyCore.DomainCommand.FIRE
                    && crewCoreInstalled
                    && decision.mayFire() && weaponState.fireCorridorClear()
                    && weaponState.alignedForFire() && weaponState.cooldownReady(tick) && canShoot;
            // The coordinator is asked only for locally ready weapons; otherwise externalAllowed
            // stays true, so the gate reports the local reason.
            boolean externalAllowed = !localReady || DnvCombatCoordinator.fireAuthorized(
                    vehicle, target, actuator.stationId(), frame.weaponName(), gameTime);
            DnvWeaponFireGate.Decision gate = DnvWeaponFireGate.evaluate(new DnvWeaponFireGate.Request(
                    coreIntent.command() == DnvAutonomyCore.DomainCommand.FIRE,
                    stationIntent.command() == DnvAutonomyCore.DomainCommand.FIRE,
                    crewCoreInstalled, decision.mayFire(),
                    externalAllowed,
                    weaponState.fireCorridorClear(),
                    weaponState.alignedForFire(), weaponState.cooldownReady(tick), canShoot));
            gates.set(index, gate);
            // ready now reflects the full gate, so the round-robin below only sees weapons that
            // passed every check.
            ready.set(index, gate.allowed());
        }

        if (diagnosticFrame) diagnosticProjector.recordStation(actuator.stationId(), actuator.weapons(),
                actuator.aimChannelId(), state, stationIntent, target, frames, gates, tick);
        // Round-robin over ready weapons from the same start index; at most one weapon fires per
        // station per tick.
        int fireWeaponIndex = selectReadyWeapon(ready, state.nextWeaponIndex());
        if (fireWeaponIndex < 0) {
            weaponFeedback.report(autonomyCore, gameTime, actuator.stationId(),
                    actuator.weapons(), gates, target.getUUID());
            return anyClearLine || anyDeferredLine;
        }
        DnvSbwStationRuntime.WeaponFrame fireFrame = frames.get(fireWeaponIndex);
        // Final station-level check against the current plan; a non-null result names the denial,
        // which is recorded, and no shot is made.
        String denied = stationEngagement.revalidateFire(runtime, actuator.stationId(), actuator.weapons(),
                actuator.geometry(), actuator.policy(), state, fireFrame, target,
                candidate -> isHostile(candidate, configuredBy), candidate -> isProtectedObstruction(candidate, target, configuredBy));
        if (denied != null) {
            diagnostics.recordFireResult(actuator.stationId(), fireFrame.weaponName(), denied, gameTime);
            return anyClearLine || anyDeferredLine;
        }
        // The operation id is built from core, revision, station, weapon, target, game time and
        // fire index. A second attempt with the same values produces the same id and is suppressed
        // as a duplicate.
        int fireIndex = DnvSbwWeaponScheduler.currentFireIndex(fireFrame.gunData());
        UUID coreId = runtime.configuredCoreId().orElseThrow();
        long coreRevision = runtime.revision().coreRevision();
        UUID operationId = fireOperationId(
                coreId, coreRevision, actuator.stationId(), fireFrame.weaponName(),
                target.getUUID(), gameTime, fireIndex);
        if (!rememberFireAttempt(fireAudits, new FireAudit(operationId, coreId, coreRevision,
                actuator.stationId(), fireFrame.weaponName(), target.getUUID(), gameTime, fireIndex))) {
            diagnostics.recordFireResult(actuator.stationId(), fireFrame.weaponName(),
                    "DUPLICATE_SUPPRESSED", gameTime);
            return anyClearLine || anyDeferredLine;
        }
        try {
            // Fired with no living shooter, toward the target's UUID and the aim point computed
            // earlier.
            vehicle.vehicleShoot((LivingEntity) null, fireFrame.weaponName(), target.getUUID(), fireFrame.aimPoint());
        } catch (RuntimeException | LinkageError exception) {
            diagnostics.recordFireResult(actuator.stationId(), fireFrame.weaponName(),
                    "SHOOT_FAILED", gameTime);
            autonomyCore.acceptFeedback(new DnvAutonomyCore.ExecutionFeedback(gameTime,
                    actuator.stationId(), Optional.of(target.getUUID()),
                    DnvAutonomyCore.ExecutionOutcome.UNAVAILABLE, "weapon_fire_failed"));
            return anyClearLine || anyDeferredLine;
        }
        autonomyCore.acceptFeedback(new DnvAutonomyCore.ExecutionFeedback(gameTime,
                actuator.stationId(), Optional.of(target.getUUID()),
                DnvAutonomyCore.ExecutionOutcome.REQUESTED, "weapon_fire_requested"));
        // After a successful call, the client is notified, the cooldown is set from the weapon's
        // RPM, and the station's round-robin moves past the weapon that fired.
        DnvVehicleAutonomousFireNetwork.send(vehicle, fireFrame.weaponName(), fireIndex);
        fireFrame.state().onFired(tick, vehicle.vehicleWeaponRpm(fireFrame.weaponName()));
        diagnostics.recordFireResult(actuator.stationId(), fireFrame.weaponName(), "FIRE_REQUESTED", gameTime);
        state.advanceAfter(fireWeaponIndex);
        weaponFeedback.fired(actuator.stationId());
        return anyClearLine || anyDeferredLine;
    }

    /**
     * Reuses the core's last decision unless the target, the forced target or any station's status
     * has changed, or the budget says a new decision is due.
     */
    private DnvAutonomyCore.DecisionCycle decideCore(
            DnvVehicleCrewRuntime runtime, Entity target, long gameTime) {
        Map<String, DnvAutonomyCore.DomainStatus> stations = new LinkedHashMap<>();
        for (DnvSbwVehicleCrewAdapter.StationActuator actuator : actuators) {
            DnvVehicleCrewController.StationDecision decision =
                    runtime.stationDecision(actuator.stationId(), gameTime);
            // A station's domain is available only when it may track and has at least one weapon.
            stations.put(actuator.stationId(), new DnvAutonomyCore.DomainStatus(
                    DnvSbwStationEngagementAdapter.owner(decision.owner()),
                    decision.mayTrack() && !actuator.weapons().isEmpty(), true));
        }
        List<DnvAutonomyCore.TargetObservation> observations = target == null
                ? List.of() : List.of(stationEngagement.observeCoreTarget(target));
        Optional<UUID> forcedTarget = target != null && (localDesignation.filter(target.getUUID()::equals).isPresent()
                || DnvCombatCoordinator.isActiveAssignment(vehicle, target))
                ? Optional.of(target.getUUID()) : Optional.empty();
        UUID currentTargetId = target == null ? null : target.getUUID();
        // Any change in these inputs forces a decision now instead of waiting for the scheduled
        // time.
        boolean decisionInvalidated = !Objects.equals(coreDecisionTargetId, currentTargetId)
                || !coreDecisionForcedTarget.equals(forcedTarget)
                || !coreDecisionDomains.equals(stations);
        if (!DnvTargetingBudget.isDecisionDue(gameTime, nextCoreDecisionGameTime, decisionInvalidated)) {
            return autonomyCore.lastDecision();
        }
        DnvAutonomyCore.DecisionCycle decision = autonomyCore.decide(new DnvAutonomyCore.PerceptionSnapshot(
                gameTime, true, false, forcedTarget, observations, Optional.empty(),
                vehicle.getYRot(), DnvAutonomyCore.DomainOwner.NONE, stations));
        coreDecisionTargetId = currentTargetId;
        coreDecisionForcedTarget = forcedTarget;
        // The station map is copied so later edits to the local map cannot alter the cached
        // comparison value.
        coreDecisionDomains = Map.copyOf(stations);
        // The next scheduled decision is staggered by the vehicle's entity id.
        nextCoreDecisionGameTime = DnvTargetingBudget.nextDecisionGameTime(
                gameTime, vehicle.getId(), 10, 163);
        return decision;
    }

    static boolean rememberFireAttempt(Map<UUID, FireAudit> audits, FireAudit audit) {
        return DnvSbwWeaponScheduler.rememberFireAttempt(audits, audit, MAX_FIRE_AUDITS);
    }

    static UUID fireOperationId(
            UUID coreId,
            long coreRevision,
            String stationId,
            String weaponName,
            UUID targetId,
            long gameTime,
            int fireIndex) {
        return DnvSbwWeaponScheduler.fireOperationId(
                coreId, coreRevision, stationId, weaponName, targetId, gameTime, fireIndex);
    }

    static int selectReadyWeapon(List<Boolean> ready, int startIndex) {
        return DnvSbwWeaponScheduler.selectReadyWeapon(ready, startIndex);
    }

    /**
     * Protected obstructions are non-hostile living entities or vehicles, other than the target,
     * this vehicle and entities excluded as unavailable targets; they block the firing corridor.
     */
    private boolean isProtectedObstruction(Entity candidate, Entity target, Optional<UUID> configuredBy) {
        if (candidate == target || candidate == vehicle || DnvTargetExclusions.isUnavailableCombatTarget(candidate)) return false;
        if (!(candidate instanceof LivingEntity) && !(candidate instanceof VehicleEntity)) return false;
        return !isHostile(candidate, configuredBy);
    }

    static boolean isAligned(Vec3 current, Vec3 desired) {
        return DnvSbwWeaponScheduler.isAligned(current, desired, MIN_ALIGNMENT_DOT);
    }

    /**
     * A line is usable only when both the block line and the entity corridor are clear.
     */
    static boolean targetLineUsable(boolean blockLineClear, boolean entityCorridorClear) {
        return blockLineClear && entityCorridorClear;
    }

    static int fireIntervalTicks(int rpm) { return DnvSbwWeaponScheduler.fireIntervalTicks(rpm); }

    /**
     * Drops the target and all per-tick engagement state but keeps the actuators and station
     * states, so the next active tick can resume without calling configure.
     */
    private void clearTargetAndActuators() {
        targetId = null;
        blindTicks = 0;
        clearActuatorTargets();
        // Off a server level there is no game time, so the cores are cleared at time 0.
        long gameTime = vehicle.level() instanceof ServerLevel level ? level.getGameTime() : 0L;
        autonomyCore.clear(gameTime);
        stationEngagement.clear(gameTime);
        weaponFeedback.clear();
        aimChannels.disarm();
        diagnostics.clear();
        invalidateCoreDecision();
    }

    /**
     * Resets tracking on every station while keeping its weapon map and cooldowns.
     */
    private void clearActuatorTargets() {
        for (DnvSbwStationRuntime state : stationStates.values()) state.resetTracking();
    }

    private void clearActuatorState() {
        clearActuatorTargets();
        stationStates.clear();
    }

    /**
     * Empties the cached decision inputs and zeroes the due time, so the next decideCore call
     * compares against fresh values.
     */
    private void invalidateCoreDecision() {
        nextCoreDecisionGameTime = 0L;
        coreDecisionTargetId = null;
        coreDecisionForcedTarget = Optional.empty();
        coreDecisionDomains = Map.of();
    }

    /**
     * Caps at Integer.MAX_VALUE instead of wrapping. For example, MAX_VALUE - 10 plus 40 gives
     * MAX_VALUE, so a rejection never ends up in the past. delta is assumed non-negative.
     */
    private static int saturatingAdd(int value, int delta) {
        return value > Integer.MAX_VALUE - delta ? Integer.MAX_VALUE : value + delta;
    }

    /**
     * One recorded fire attempt, stored under its operationId in the audit map.
     */
    record FireAudit(
            UUID operationId, UUID coreId, long coreRevision, String stationId,
            String weaponName, UUID targetId, long gameTime, int fireIndex) {
        FireAudit {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(coreId, "coreId");
            Objects.requireNonNull(stationId, "stationId");
            Objects.requireNonNull(weaponName, "weaponName");
            Objects.requireNonNull(targetId, "targetId");
            // Negative revision, game time or fire index is rejected, as are null ids and names.
            if (coreRevision < 0L || gameTime < 0L || fireIndex < 0) {
                throw new IllegalArgumentException("fire audit values must not be negative");
            }
        }
    }

}

/*
 * Runs the stationary turret's deployment phases and, once it is fully deployed, its five
 * independent weapon channels. Each server tick, tickCombatSystems checks a chain of gates; any
 * failure wipes all channel target memories and the execution state. Otherwise it takes one
 * snapshot of the targeting context and command, refreshes the shared candidate scan when needed,
 * starts affordable reloads, and steps each channel through load, ready, lock, windup and
 * discharge states. acquireTarget merges the commanded target and an autonomous pick into a
 * per-channel DnvTurretTargetMemory decision. Path probes are rationed by a geometry budget and
 * cached per channel, with null meaning "deferred".
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.data.vehicle.subdata.SeekInfo;
import com.atsuishio.superbwarfare.entity.living.TargetEntity;
import com.atsuishio.superbwarfare.entity.vehicle.ai.TowerAI;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtillerySounds;
import com.telrelin.doggiesnewvehicle.compat.DnvJingzheTurretExecution;
import com.telrelin.doggiesnewvehicle.compat.DnvSightObservation;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetExclusions;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvProjectilePreflight;
import com.telrelin.doggiesnewvehicle.core.DnvStationEngagementCore;
import com.telrelin.doggiesnewvehicle.core.DnvTurretExecutionPort;
import com.telrelin.doggiesnewvehicle.core.DnvTurretTargetMemory;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Five-channel deployment state machine and target-memory lifecycle for the
 * stationary Jingzhe Turret.
 */
abstract class AbstractJingzheTurretDeployment extends AbstractJingzheTurretState {
    /**
     * One memory per channel, indexes 0-4, built at construction so snapshots and invalidation
     * never meet a null slot.
     */
    private final DnvTurretTargetMemory[] targetMemories = createTargetMemories();
    /**
     * Start index for the next autonomous probe. It rotates across calls so that one blocked
     * candidate at the front cannot starve the others. It is always taken modulo the current list
     * size.
     */
    protected int candidateProbeCursor;
    /**
     * Starts with no target, revisions of -1 and mode NONE, so code that runs before the first
     * combat tick sees autonomous mode and no commanded target.
     */
    private DnvTurretTargetMemory.CommandObservation<Entity> targetCommand =
            new DnvTurretTargetMemory.CommandObservation<>(Optional.empty(), -1L, -1L, false,
                    DnvTurretTargetMemory.CommandMode.NONE, "NO_ACTIVE_ASSIGNMENT");
    /**
     * Refreshed from the targeting context each combat tick and passed into every memory Input, so
     * all five channels decide against the same profile revision.
     */
    private long targetProfileRevision;
    /**
     * Incremented only when the shared scan reports a real refresh; autonomous candidates carry it
     * as their revision.
     */
    private long autonomousObservationRevision;
    /**
     * Per-tick cache for candidateView. Null means not yet resolved this tick. It is cleared at
     * the start and in the finally block of tickCombatSystems.
     */
    private List<Entity> activeCandidateView;

    /**
     * The execution bridge reads live module arrays through these hooks, so it always sees the
     * channel state as this class last wrote it.
     */
    private final DnvJingzheTurretExecution execution = new DnvJingzheTurretExecution(this,
            new DnvTurretExecutionPort.EffectHooks<>() {
                @Override public boolean active() {
                    return isTurretActivated() && isCombatDeployed() && hasOperationalPower();
                }

                @Override public DnvTurretExecutionPort.EffectState state(int channel) {
                    // Readiness needs a full 1000 charge, at least 40 ticks since the shared
                    // lastReleaseTick, no passenger while active, and state 4 with a finished
                    // 12-tick windup and no pending energy reservation. For example, with
                    // lastReleaseTick 100, tick 139 gives 39 and is not ready, while tick 140 is
                    // ready.
                    DnvStationEngagementCore.WeaponReadiness readiness =
                            new DnvStationEngagementCore.WeaponReadiness(moduleCharge[channel] == 1000,
                                    tickCount - lastReleaseTick >= 40, getFirstPassenger() == null && active(),
                                    true, moduleState[channel] == 4 && moduleTimer[channel] >= 12
                                            && !moduleEnergyReserved[channel]);
                    return new DnvTurretExecutionPort.EffectState(moduleTarget[channel], moduleState[channel],
                            moduleTimer[channel], moduleCharge[channel], moduleEnergyReserved[channel],
                            lastReleaseTick, readiness);
                }

                @Override public boolean targetAllowed(Entity target) {
                    SeekInfo seekInfo = data().compute().getSeekInfo();
                    // Uses the full admission check, including the relation check. A missing seek
                    // profile rejects every target.
                    return seekInfo != null && isAttackTargetValid(target, seekInfo);
                }

                @Override public boolean targetStillValid(Entity target) {
                    SeekInfo seekInfo = data().compute().getSeekInfo();
                    // Uses the cheap revalidation, which adds PvP protection but skips the
                    // relation check and path probe.
                    return seekInfo != null && isCheapModuleTargetValid(target, seekInfo);
                }

                @Override public boolean pathClear(Entity target) {
                    // The autonomous flag is true only when no command mode is active, matching
                    // the flag exploratoryPathClear derives.
                    return hasAttackPath(target,
                            execution.targetCommand().commandMode() == DnvTurretTargetMemory.CommandMode.NONE);
                }

                @Override public boolean release(int channel, Entity target) {
                    return releaseAttack(channel, target);
                }
            });

    @Override protected void invalidateExecution() { execution.invalidate(); }
    @Override protected void invalidateModuleExecution(int module) { execution.module(module).invalidate(); }
    @Override protected boolean isPvpProtected(Entity target) { return execution.isPvpProtected(target); }

    /** Current target-memory decision for one turret channel. */
    public DnvTurretTargetMemory.Decision targetDecisionSnapshot(int moduleIndex) {
        // checkedModule throws IndexOutOfBoundsException for indexes outside 0-4 before the array
        // is touched.
        return targetMemories[checkedModule(moduleIndex)].current();
    }

    protected AbstractJingzheTurretDeployment(EntityType<? extends JingzheTurretEntity> type, Level level) {
        super(type, level);
    }

    @Override protected void tickCombatSystems() {
        // Drops any list left from the previous tick so a channel can never probe stale entities.
        activeCandidateView = null;
        // The turret must be server-side, alive, unmanned, activated, in fully deployed phase 6
        // and powered. Failing any of these clears every memory and the execution, so no channel
        // carries a target through retraction or a power loss.
        if (!(level() instanceof ServerLevel) || getHealth() <= 0 || getFirstPassenger() != null
                || !isTurretActivated() || getDeployPhase() != 6 || !hasOperationalPower()) {
            invalidateTargetMemories(DnvTurretTargetMemory.InvalidationReason.ENTITY_INVALIDATED);
            invalidateExecution();
            return;
        }
        SeekInfo seekInfo = data().compute().getSeekInfo();
        if (seekInfo == null) {
            invalidateTargetMemories(DnvTurretTargetMemory.InvalidationReason.CORE_INACTIVE);
            invalidateExecution();
            return;
        }
        // Read once per tick so all five channels share one context, profile revision and command
        // snapshot.
        DnvTurretTargetMemory.Configuration context = execution.targetingContext();
        if (!context.coreActive()) {
            invalidateTargetMemories(DnvTurretTargetMemory.InvalidationReason.CORE_INACTIVE);
            invalidateExecution();
            return;
        }
        targetProfileRevision = context.profileRevision();
        targetCommand = execution.targetCommand();
        // Under a command no scan runs. In autonomous mode the scan runs only when some channel
        // could actually start a lock this tick.
        if (targetCommand.commandMode() == DnvTurretTargetMemory.CommandMode.NONE && needsTargetScan()) {
            refreshSharedCandidates(seekInfo);
        }
        try {
            // Reloads start before the channel loop, so a channel moved from 0 to 1 here is ticked
            // in the same pass and reaches timer 1 at once.
            startAffordableReloads();
            for (int module = 0; module < 5; module++) {
                // Only states 2-4 may hold a target. A memory still holding one in any other
                // state, for example after a channel leaves state 4, is dropped as
                // TARGET_UNAVAILABLE.
                if (!isTargetingState(moduleState[module])
                        && targetMemories[module].current().target().isPresent()) {
                    invalidateModuleTargetMemory(module, DnvTurretTargetMemory.InvalidationReason.TARGET_UNAVAILABLE);
                }
                tickModule(module, seekInfo);
            }
        } finally {
            // The finally block clears the cache even if a channel throws, so the next tick cannot
            // reuse the list.
            activeCandidateView = null;
        }
    }

    // ── Shared deployment sequence ────────────────────────────────────────

    @Override
    protected void tickDeployment() {
        // A dead turret freezes in whatever phase it has.
        if (getHealth() <= 0) return;
        int phase = getDeployPhase();
        // On deactivation a mid-deployment phase is converted to its mirrored retraction phase
        // first, and then retraction advances on the same tick.
        if (!isTurretActivated()) {
            if (phase != 0 && !isRetracting(phase)) {
                beginRetractionFromCurrentPhase(phase);
            }
            if (isRetracting(getDeployPhase())) tickRetraction();
            return;
        }
        // Phase 0 leaves only when powered: it plays the activation sound and enters phase 1.
        // Without power it waits there.
        if (phase == 0) {
            if (hasOperationalPower()) {
                level().playSound(null, blockPosition(), DnvArtillerySounds.JINGZHE_ACTIVATE.get(),
                        SoundSource.HOSTILE, 1.0f, 1f);
                setPhase(1);
            }
            return;
        }
        if (isRetracting(phase)) {
            tickRetraction();
            return;
        }
        // Without power, deployment pauses without advancing the phase tick, while retraction
        // continues regardless of power.
        if (!hasOperationalPower()) return;

        // The durations passed to advancePhaseTick are 12, 12, 30, 30 and 36. Phase 6 is the
        // deployed state that tickCombatSystems requires, and it only spins the orbit.
        switch (phase) {
            case 1:
                if (advancePhaseTick(12)) setPhase(2);
                break;
            case 2:
                if (advancePhaseTick(12)) setPhase(3);
                break;
            case 3:
                if (advancePhaseTick(30)) setPhase(4);
                break;
            case 4:
                if (advancePhaseTick(30)) setPhase(5);
                break;
            case 5:
                // The orbit step is scaled by phaseProgress(36), ramping toward the unscaled 3.0
                // that phase 6 applies. Phase 7 mirrors this with 1 - progress.
                float t = phaseProgress(36);
                addOrbitAngle(3.0f * t);
                if (advancePhaseTick(36)) setPhase(6);
                break;
            case 6:
                addOrbitAngle(3.0f);
                break;
        }
    }

    @Override protected void tickRetraction() {
        // Retraction runs 7, 8, 9, 10 with durations 36, 30, 30 and 12, mirroring deployment, then
        // returns to 0 and clears transient targets. Any other phase jumps straight to 7.
        switch (getDeployPhase()) {
            case 7:
                float t = phaseProgress(36);
                addOrbitAngle(3.0f * (1f - t));
                if (advancePhaseTick(36)) setPhase(8);
                break;
            case 8:
                if (advancePhaseTick(30)) setPhase(9);
                break;
            case 9:
                if (advancePhaseTick(30)) setPhase(10);
                break;
            case 10:
                if (advancePhaseTick(12)) {
                    setPhase(0);
                    clearTransientTargets();
                }
                break;
            default:
                setPhase(7);
        }
    }

    @Override protected void beginRetractionFromCurrentPhase(int phase) {
        // The elapsed time of a partial step becomes the starting tick of its mirror step. For
        // example, phase 3 with 10 of 30 ticks elapsed enters phase 9 at tick 20. The clamp keeps
        // the tick within 0 to the step length. Phase 2 restarts phase 10 from its beginning, and
        // phases 5 and 6 enter phase 7.
        int elapsedTicks = getEntityData().get(PHASE_TICK);
        switch (phase) {
            case 1 -> setPhaseAndTick(10,
                    Mth.clamp(12 - elapsedTicks, 0, 12));
            case 2 -> setPhase(10);
            case 3 -> setPhaseAndTick(9,
                    Mth.clamp(30 - elapsedTicks, 0, 30));
            case 4 -> setPhaseAndTick(8,
                    Mth.clamp(30 - elapsedTicks, 0, 30));
            default -> setPhase(7);
        }
    }

    // ── Five-channel fire control ─────────────────────────────────────────

    @Override
    protected void tickModule(int i, SeekInfo seekInfo) {
        // State 0 is empty and waits for startAffordableReloads. States 1-5 are handled below, and
        // any other value is left untouched.
        switch (moduleState[i]) {
            case 1:
                moduleTimer[i]++;
                // Charge rises linearly with the timer; for example timer 25 gives 250. At 100
                // ticks the channel becomes ready with a full 1000 charge.
                moduleCharge[i] = Mth.clamp(Math.round(moduleTimer[i] * 1000f / 100f), 0, 1000);
                if (moduleTimer[i] >= 100) {
                    moduleState[i] = 2;
                    moduleTimer[i] = 0;
                    moduleCharge[i] = 1000;
                    // The reserved charge is now loaded, so the reservation is released.
                    moduleEnergyReserved[i] = false;
                }
                publishModule(i);
                break;
            case 2:
                // lastLockStartTick is one value for all channels, so at most one channel can
                // begin a lock per 40 ticks.
                if (tickCount - lastLockStartTick < 40) break;
                Entity found = acquireTarget(i, seekInfo);
                if (found != null) {
                    moduleTarget[i] = found.getStringUUID();
                    // Seeds the relation cache as allowed and schedules its first recheck, since
                    // acquireTarget has just admitted the target.
                    initializeModuleValidation(i, found);
                    moduleState[i] = 3;
                    moduleTimer[i] = 0;
                    lastLockStartTick = tickCount;
                    playModuleLockSound(i);
                    publishModule(i);
                }
                break;
            case 3:
                Entity current = acquireTarget(i, seekInfo);
                Entity currentTarget = resolveModuleTarget(i);
                // The memory decision and the stored lock must name the same entity. Any
                // disagreement or disappearance releases the channel back to ready.
                if (current == null || currentTarget == null || !current.getUUID().equals(currentTarget.getUUID())) {
                    resetModuleToReady(i);
                    break;
                }
                if (!isModuleTargetValid(i, currentTarget, seekInfo)) {
                    // A path probe that was merely deferred by the budget keeps the lock, but the
                    // timer does not advance this tick.
                    if (!modulePathDeferred[i]) resetModuleToReady(i);
                    break;
                }
                moduleTimer[i]++;
                // A lock must hold for 60 consecutive counted ticks before windup begins.
                if (moduleTimer[i] >= 60) {
                    moduleState[i] = 4;
                    moduleTimer[i] = 0;
                }
                publishModule(i);
                break;
            case 4:
                Entity locked = acquireTarget(i, seekInfo);
                Entity lockedTarget = resolveModuleTarget(i);
                if (locked == null || lockedTarget == null || !locked.getUUID().equals(lockedTarget.getUUID())) {
                    resetModuleToReady(i);
                    break;
                }
                if (!isModuleTargetValid(i, lockedTarget, seekInfo)) {
                    if (!modulePathDeferred[i]) resetModuleToReady(i);
                    break;
                }
                if (moduleTimer[i] < 12) {
                    moduleTimer[i]++;
                    // The windup counts to 12 and spawns a particle on each even tick: 2, 4, …,
                    // 12, six particles in all.
                    if ((moduleTimer[i] & 1) == 0) spawnModuleWindupParticle(i, moduleTimer[i]);
                }
                // Firing needs the finished windup and 40 ticks since the shared last release. The
                // aim is applied with a straight-down point before firing. When both are accepted
                // the method returns without publishing. On a rejection the channel stays in state
                // 4 and retries on the next tick.
                if (moduleTimer[i] >= 12 && tickCount - lastReleaseTick >= 40) {
                    DnvTurretExecutionPort port = execution.module(i);
                    DnvTurretExecutionPort.Frame frame = port.inspect(lockedTarget.getUUID());
                    if (port.applyAim(frame, new DnvProjectilePreflight.Point(0, -1, 0)).accepted()
                            && port.tryFire(frame).accepted()) return;
                }
                publishModule(i);
                break;
            case 5:
                moduleTimer[i]++;
                // Charge drains linearly over 20 ticks; for example timer 5 gives 750. The channel
                // then returns to empty state 0.
                moduleCharge[i] = Mth.clamp(Math.round(1000f * (1f - moduleTimer[i] / 20f)), 0, 1000);
                if (moduleTimer[i] >= 20) {
                    moduleState[i] = 0;
                    moduleTimer[i] = 0;
                    moduleCharge[i] = 0;
                }
                publishModule(i);
                break;
        }
    }

    @Override
    protected void startAffordableReloads() {
        // Empty channels are scanned round-robin from nextReloadIndex, and each pays 90000 energy
        // up front and is marked reserved until loading completes. Several channels can start in
        // one pass while getEnergy stays at 90000 or more. The next pass begins just after the
        // last channel started.
        int start = nextReloadIndex;
        for (int offset = 0; offset < 5; offset++) {
            int i = (start + offset) % 5;
            if (moduleState[i] == 0 && getEnergy() >= 90000) {
                consumeEnergy(90000);
                moduleState[i] = 1;
                moduleTimer[i] = 0;
                moduleCharge[i] = 0;
                moduleEnergyReserved[i] = true;
                nextReloadIndex = (i + 1) % 5;
                publishModule(i);
            }
        }
    }

    @Override
    protected void refreshSharedCandidates(SeekInfo seekInfo) {
        // The eye sits 2.413222 above the base, and the scan radius is padded by the same amount
        // beyond the maximum seek range.
        Vec3 eye = position().add(0, 2.413222, 0);
        if (targetCandidates.refreshIfDue(this, seekInfo.getMaxSeekRange() + 2.413222,
                target -> isCandidate(target, eye, seekInfo))) {
            autonomousObservationRevision++;
        }
    }

    @Override
    protected boolean needsTargetScan() {
        // During the shared lock cooldown, state 2 cannot start a lock, so scanning would be
        // wasted.
        if (tickCount - lastLockStartTick < 40) return false;
        for (int i = 0; i < 5; i++) {
            if (moduleState[i] == 2) return true;
        }
        return false;
    }

    // ── Target memory and candidate admission ────────────────────────────

    @Override
    protected Entity acquireTarget(int moduleIndex, SeekInfo seekInfo) {
        checkedModule(moduleIndex);
        long now = level().getGameTime();
        // A commanded target must pass full validation. A channel in ready state 2 also needs a
        // confirmed clear path; a deferred probe (null) counts as not clear.
        Entity explicit = targetCommand.target()
                .filter(target -> isAttackTargetValid(target, seekInfo))
                // A ready module only accepts the commanded target once its
                // path has been confirmed clear.
                .filter(target -> moduleState[moduleIndex] != 2
                        || Boolean.TRUE.equals(exploratoryPathClear(moduleIndex, target)))
                .orElse(null);
        // An autonomous pick is made only when no command mode is active.
        Entity autonomous = targetCommand.commandMode() == DnvTurretTargetMemory.CommandMode.NONE
                ? selectAutonomousTarget(moduleIndex, seekInfo) : null;
        Optional<DnvTurretTargetMemory.Candidate> commandCandidate = explicit == null ? Optional.empty()
                : Optional.of(DnvTurretTargetMemory.Candidate.command(
                        explicit.getUUID(), targetCommand.explicitDesignation(), targetCommand.revision(), now,
                        targetCommand.validUntilTick(), targetPosition(explicit)));
        Optional<DnvTurretTargetMemory.Candidate> autonomousCandidate = autonomous == null ? Optional.empty()
                : Optional.of(DnvTurretTargetMemory.Candidate.autonomous(
                        autonomous.getUUID(), autonomousObservationRevision, now, later(now, 20),
                        targetPosition(autonomous)));
        DnvTurretTargetMemory.Decision decision = targetMemories[moduleIndex].decide(
                new DnvTurretTargetMemory.Input(now, targetProfileRevision, true, targetCommand.commandMode(),
                        commandCandidate, autonomousCandidate));
        // The memory still records its decision on any side, but resolving the id to an entity
        // needs a ServerLevel.
        if (!(level() instanceof ServerLevel serverLevel)) return null;
        Entity target = decision.target()
                .map(DnvTurretTargetMemory.TargetSnapshot::targetId)
                .map(serverLevel::getEntity)
                .orElse(null);
        // A decided id whose entity no longer resolves is dropped so the next decision starts
        // clean.
        if (target == null && decision.target().isPresent()) {
            invalidateModuleTargetMemory(moduleIndex, DnvTurretTargetMemory.InvalidationReason.TARGET_UNAVAILABLE);
        }
        return target;
    }

    private Entity selectAutonomousTarget(int moduleIndex, SeekInfo seekInfo) {
        // A locking or locked channel keeps its current target while it stays valid, with no new
        // path probe here.
        if (moduleState[moduleIndex] == 3 || moduleState[moduleIndex] == 4) {
            Entity current = resolveModuleTarget(moduleIndex);
            if (isAttackTargetValid(current, seekInfo)) return current;
        }
        // Candidates are probed in rotating order; a path-clear target that no
        // other locking channel holds is preferred.
        Set<String> reserved = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            if (i != moduleIndex && (moduleState[i] == 3 || moduleState[i] == 4)) {
                reserved.add(moduleTarget[i]);
            }
        }
        List<Entity> candidates = candidateView();
        Entity firstReachable = null;
        int start = candidateProbeCursor;
        // A ring walk from the cursor; for example, with 4 candidates and cursor 2, the order is
        // 2, 3, 0, 1.
        for (int offset = 0; offset < candidates.size(); offset++) {
            int index = (start + offset) % candidates.size();
            Entity candidate = candidates.get(index);
            if (!isAttackTargetValid(candidate, seekInfo)) continue;
            Boolean clear = exploratoryPathClear(moduleIndex, candidate);
            // On a budget deferral the walk stops and returns any clear target already found.
            if (clear == null) {
                // Keep the current cursor on the budget-deferred candidate so
                // a later turn can retry it immediately instead of waiting for
                // the whole ring.
                candidateProbeCursor = index;
                return firstReachable;
            }
            // The cursor moves past each candidate that received a definite answer, clear or
            // blocked.
            candidateProbeCursor = (index + 1) % candidates.size();
            if (Boolean.TRUE.equals(clear)) {
                if (firstReachable == null) firstReachable = candidate;
                // The first clear unreserved candidate wins. If every clear one is reserved, the
                // first clear one is still returned, so two channels may share a target.
                if (!reserved.contains(candidate.getStringUUID())) return candidate;
            }
        }
        return firstReachable;
    }

    /** Candidate list resolved once and cached for the current tick. */
    protected List<Entity> candidateView() {
        if (activeCandidateView == null) activeCandidateView = resolveCandidateView();
        return activeCandidateView;
    }

    /** Reads the current candidates from the shared scan. */
    protected List<Entity> resolveCandidateView() {
        return targetCandidates.candidates(this);
    }

    /** Invalidates the target memory of one channel. */
    protected void invalidateModuleTargetMemory(int moduleIndex, DnvTurretTargetMemory.InvalidationReason reason) {
        // A missing level uses time 0, and negative game times are clamped to 0.
        long now = level() == null ? 0 : Math.max(0, level().getGameTime());
        targetMemories[checkedModule(moduleIndex)].invalidate(now, reason);
    }

    protected void invalidateTargetMemories(DnvTurretTargetMemory.InvalidationReason reason) {
        for (int i = 0; i < 5; i++) invalidateModuleTargetMemory(i, reason);
    }

    /** States in which a channel may hold a target. */
    private static boolean isTargetingState(int state) {
        return state == 2 || state == 3 || state == 4;
    }

    private static int checkedModule(int index) {
        if (index < 0 || index >= 5) {
            throw new IndexOutOfBoundsException("module " + index);
        }
        return index;
    }

    private static DnvTurretTargetMemory[] createTargetMemories() {
        DnvTurretTargetMemory[] memories = new DnvTurretTargetMemory[5];
        for (int i = 0; i < memories.length; i++) memories[i] = new DnvTurretTargetMemory();
        return memories;
    }

    private static DnvTurretTargetMemory.Position targetPosition(Entity target) {
        Vec3 center = target.getBoundingBox().getCenter();
        return new DnvTurretTargetMemory.Position(center.x, center.y, center.z);
    }

    private static long later(long now, int duration) {
        // Saturates at Long.MAX_VALUE instead of overflowing, so an expiry never wraps into the
        // past.
        return now > Long.MAX_VALUE - duration ? Long.MAX_VALUE : now + duration;
    }

    @Override
    protected boolean isCandidate(Entity target, Vec3 eye, SeekInfo seekInfo) {
        // Rejects the turret itself, excluded or unavailable targets, projectiles, TargetEntity,
        // invulnerable and blacklisted entities.
        if (target == this || DnvTargetExclusions.isUnavailableCombatTarget(target)
                || target instanceof Projectile
                || target instanceof TargetEntity || SeekTool.IS_INVULNERABLE.test(target)
                || SeekTool.IN_BLACKLIST.test(target)) return false;
        // The owner, the turret's allies and the owner's allies are never candidates; a null owner
        // skips only the owner-ally test.
        Entity bot = getOwner();
        if (target == bot || isAlliedTo(target)
                || (bot != null && bot.isAlliedTo(target))) return false;
        // distanceToSqr is the full squared distance from the turret's position, compared against
        // the squared seek limits. For example, with a minimum of 4, a target 3 away gives 9 < 16
        // and is rejected.
        double horizontal = target.distanceToSqr(this);
        if (horizontal < seekInfo.getMinSeekRange() * seekInfo.getMinSeekRange()
                || horizontal > seekInfo.getMaxSeekRange() * seekInfo.getMaxSeekRange()) return false;
        // Living Enemy instances with positive health count as hostile by default. The final
        // decision is left to execution.allowsTargetRelation.
        boolean nativeHostile = target instanceof LivingEntity living
                && living instanceof Enemy && living.getHealth() > 0;
        return execution.allowsTargetRelation(target,
                nativeHostile || TowerAI.TeamResolver.isHostile(this, target));
    }

    @Override
    protected boolean isAttackTargetValid(Entity target, SeekInfo seekInfo) {
        Vec3 eye = position().add(0, 2.413222, 0);
        return target != null && isCandidate(target, eye, seekInfo);
    }

    /**
     * Revalidates a channel's target with the cheap checks, a periodically
     * refreshed relation check and a budgeted path probe. A deferred probe
     * marks the channel's path as deferred and reports the target invalid.
     */
    @Override
    protected boolean isModuleTargetValid(int moduleIndex, Entity target, SeekInfo seekInfo) {
        // Cleared on entry so the flag reports only this call's deferral.
        modulePathDeferred[moduleIndex] = false;
        if (target == null || !isCheapModuleTargetValid(target, seekInfo)) return false;
        String uuid = target.getStringUUID();
        // A new target resets the schedule to 0, forcing an immediate relation check, and discards
        // the cached sight observation.
        if (!uuid.equals(moduleValidationTarget[moduleIndex])) {
            moduleValidationTarget[moduleIndex] = uuid;
            nextModuleRelationCheckTick[moduleIndex] = 0;
            moduleSight[moduleIndex] = null;
        }
        // The relation check is costly, so it is re-run only when the staggered schedule is due,
        // using the entity id and the per-channel value 10 + moduleIndex.
        if (tickCount >= nextModuleRelationCheckTick[moduleIndex]) {
            boolean nativeHostile = target instanceof LivingEntity living
                    && living instanceof Enemy && living.getHealth() > 0;
            cachedModuleRelationAllowed[moduleIndex] = execution.allowsTargetRelation(
                    target,
                    nativeHostile || TowerAI.TeamResolver.isHostile(this, target));
            nextModuleRelationCheckTick[moduleIndex] = DnvTargetingBudget.nextCheckTick(
                    tickCount, getId(), 20, 10 + moduleIndex);
        }
        if (!cachedModuleRelationAllowed[moduleIndex]) return false;
        Boolean clear = exploratoryPathClear(moduleIndex, target);
        // A deferred probe marks the path as deferred and reports invalid. tickModule then keeps
        // the lock instead of resetting it.
        if (clear == null) {
            modulePathDeferred[moduleIndex] = true;
            return false;
        }
        return clear;
    }

    /** Cheap check: exclusions, PvP protection, owner and allies, and seek range. */
    @Override
    protected boolean isCheapModuleTargetValid(Entity target, SeekInfo seekInfo) {
        // Mirrors isCandidate's exclusions and range test, adds PvP protection, and omits the
        // relation check.
        if (target == this || DnvTargetExclusions.isUnavailableCombatTarget(target)
                || target instanceof Projectile
                || target instanceof TargetEntity || SeekTool.IS_INVULNERABLE.test(target)
                || SeekTool.IN_BLACKLIST.test(target)
                || isPvpProtected(target)) return false;
        Entity bot = getOwner();
        if (target == bot || isAlliedTo(target)
                || (bot != null && bot.isAlliedTo(target))) return false;
        double horizontal = target.distanceToSqr(this);
        return horizontal >= seekInfo.getMinSeekRange() * seekInfo.getMinSeekRange()
                && horizontal <= seekInfo.getMaxSeekRange() * seekInfo.getMaxSeekRange();
    }

    @Override
    protected void initializeModuleValidation(int moduleIndex, Entity target) {
        // The target was just admitted, so the relation is trusted until the scheduled recheck.
        moduleValidationTarget[moduleIndex] = target.getStringUUID();
        cachedModuleRelationAllowed[moduleIndex] = true;
        modulePathDeferred[moduleIndex] = false;
        nextModuleRelationCheckTick[moduleIndex] = DnvTargetingBudget.nextCheckTick(
                tickCount, getId(), 20, 10 + moduleIndex);
    }

    /**
     * Channel-private path check that reuses the last sight observation when
     * it is still valid. {@code null} means the geometry budget deferred the
     * check to a later tick.
     */
    protected Boolean exploratoryPathClear(int module, Entity target) {
        // Off the server, or with no target, the path is reported blocked rather than deferred.
        if (target == null || !(level() instanceof ServerLevel serverLevel)) return false;
        AABB bounds = target.getBoundingBox();
        Vec3 eye = position().add(0, 2.413222, 0);
        boolean autonomous = targetCommand.commandMode() == DnvTurretTargetMemory.CommandMode.NONE;
        // The mode is part of the sight key, so switching between command and autonomous mode
        // invalidates a cached observation.
        long mode = autonomous ? 1L : 0L;
        DnvSightObservation sight = moduleSight[module];
        // A cached result is reused while the target id, eye, bounds, target eye height and mode
        // still match and the tick is within its validity window.
        if (sight != null && sight.reusable(target.getUUID(), eye, bounds, target.getEyeY(), mode, tickCount)) {
            return sight.clear();
        }
        // If the shared geometry budget refuses this channel, the method returns null so the
        // caller can retry on a later tick.
        if (!DnvTargetingBudget.admitGeometryCheck(serverLevel, moduleGeometryOwner(module))) return null;
        boolean clear = hasAttackPath(target, autonomous);
        // Each fresh result is stored with a staggered next-check tick using the value 20 +
        // module.
        moduleSight[module] = new DnvSightObservation(target.getUUID(), eye, bounds, target.getEyeY(), mode,
                tickCount,
                DnvTargetingBudget.nextCheckTick(tickCount, getId(), 5, 20 + module), clear);
        return clear;
    }

    /** Overridable attack path check; by default the vertical drop path. */
    protected boolean hasAttackPath(Entity target, boolean autonomous) {
        // Subclasses may replace the path test. The autonomous flag is unused by the default
        // vertical test.
        return hasVerticalDropPath(target);
    }

    /**
     * True when the column from just above the target up to the release
     * height is loaded and free of block colliders.
     */
    @Override
    public boolean hasVerticalDropPath(Entity target) {
        // Dead targets and targets in another level never have a path.
        if (target == null || !target.isAlive() || target.level() != level()) return false;
        AABB bounds = target.getBoundingBox();
        // The impact point is 0.04 above the top center of the box, and the release point is 3
        // blocks higher, capped just under the build height. For example, with a top at 319.99 and
        // a build height of 320, the release point is 319.99, which is not above 320.00, so the
        // method returns false.
        Vec3 impact = new Vec3(bounds.getCenter().x, bounds.maxY + 0.04, bounds.getCenter().z);
        double sky = Math.min(level().getMaxBuildHeight() - 0.01, impact.y + 3.0);
        if (sky <= impact.y + 0.01) return false;
        Vec3 release = new Vec3(impact.x, sky, impact.z);
        // Unloaded chunks at either end count as blocked.
        if (!level().hasChunkAt(BlockPos.containing(impact))
                || !level().hasChunkAt(BlockPos.containing(release))) return false;
        // Only block colliders are tested, and fluids are ignored. A MISS means the column is
        // open.
        BlockHitResult hit = level().clip(new ClipContext(
                impact, release, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS;
    }

}

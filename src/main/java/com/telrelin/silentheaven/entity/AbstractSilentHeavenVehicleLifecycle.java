/*
 * Runs the server-side life of the boss vehicle each tick: the destruction countdown, wreck
 * cleanup, entrance and phase-transition locks, target selection, autonomous driving, weapon
 * stations and spoken voice lines. tick() first hands control to destruction or wreck handling.
 * Otherwise it resolves a target, lets recovery and obstruction logic act on it, resolves it again
 * and feeds it to updateAutonomousControls before the base tick; the weapons run after the base
 * tick. The current target lives in combatTargetId together with sight caches that are nulled as a
 * group whenever the target changes. Autonomy decisions are cached and redone only when their
 * inputs change or the budget says one is due. Voice lines are queued into pendingVoice and played
 * by tickVoiceState under shared cooldowns.
 */
package com.telrelin.silentheaven.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCombatPolicy;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCombatPolicyProvider;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatCoordinator;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatPolicyRuntime;
import com.telrelin.doggiesnewvehicle.compat.DnvGroundTerrainProbe;
import com.telrelin.doggiesnewvehicle.compat.DnvObstructionPolicy;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetExclusions;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetSight;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvAutonomyCore;
import com.telrelin.doggiesnewvehicle.core.DnvFiringRange;
import com.telrelin.doggiesnewvehicle.core.DnvGroundDrive;
import com.telrelin.doggiesnewvehicle.core.DnvLazyCandidateFrame;
import com.telrelin.silentheaven.init.ModSounds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Adds per-tick behaviour on top of the state base class and takes part in boss autonomy through
 * the combat policy interface.
 */
abstract class AbstractSilentHeavenVehicleLifecycle extends AbstractSilentHeavenVehicleState implements DnvCombatPolicy.BossAutonomy {
    /**
     * Domain keys passed to the autonomy core by coreDomains and read back by autonomyMayFire; a
     * key renamed in one place but not the other leaves that station on HOLD.
     */
    protected static final String CORE_MAIN = "main";
    protected static final String CORE_AUTOCANNON_LEFT = "autocannon_left";
    protected static final String CORE_AUTOCANNON_RIGHT = "autocannon_right";
    protected static final String CORE_MISSILE_LEFT = "missile_left";
    protected static final String CORE_MISSILE_RIGHT = "missile_right";
    protected static final String CORE_VLS = "vls";

    /**
     * Turns the movement intent into throttle and steering. It is reset whenever the decision
     * target changes or the decision is cleared.
     */
    protected final DnvGroundDrive groundDrive = new DnvGroundDrive();
    /**
     * Set true by clearAutonomyDecision, and each control tick whenever the drive asks to brake or
     * movement is locked.
     */
    protected boolean driveBrake;
    /**
     * Budgeted game time for the next autonomy decision; clearAutonomyDecision puts it back to 0.
     */
    private long nextAutonomyDecisionGameTime;
    /**
     * Inputs that the cached decision was made from, compared every control tick to detect when it
     * is stale.
     */
    @Nullable private UUID autonomyDecisionTargetId;
    private Optional<UUID> autonomyDecisionForcedTarget = Optional.empty();
    private boolean autonomyDecisionHold;
    private boolean autonomyDecisionMovementLocked;
    private boolean autonomyDecisionHasDestination;
    private Map<String, DnvAutonomyCore.DomainStatus> autonomyDecisionDomains = Map.of();
    private final DnvTargetSight acquisitionSight = new DnvTargetSight(0);

    protected AbstractSilentHeavenVehicleLifecycle(EntityType<? extends SilentHeavenVehicleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        // A running destruction countdown takes over the whole tick; tickDestructionSequence calls
        // the base tick itself.
        if (getDestructionTicks() > 0) {
            tickDestructionSequence();
            return;
        }
        // Wrecks still get the base tick for physics, but combat state is cleared only once,
        // thanks to the wreckCombatStateCleared guard.
        if (isWreck() || getHealth() <= 0.0F) {
            if (!level().isClientSide) {
                clearCombatStateForWreck();
            }
            super.tick();
            return;
        }
        // A live vehicle clears the guard so that a later wreck clears its combat state again.
        wreckCombatStateCleared = false;
        Entity target = null;
        boolean candidateScanCompleted = false;
        if (!level().isClientSide) {
            if (teleportCooldownTicks > 0) {
                teleportCooldownTicks--;
            }
            if (!coreOrientationInitialized) alignCoreToHull();
            tickEntrancePresentation();
            if (isEntering()) {
                lockForEntrance();
                tickVoiceState();
            } else {
                if (getPhase() == 0 && getHealth() <= 0.0F) beginTransition();
                if (isTransitioning()) {
                    lockForTransition();
                } else if (isTeleporting()) {
                    tickTeleportSequence();
                } else {
                    // Recovery and obstruction teleport can change or drop combatTargetId, so the
                    // target is resolved again before it drives movement.
                    target = resolveOrAcquireTarget();
                    // Records whether the candidate list was rescanned on this tick; secondary
                    // allocation later takes this into account.
                    candidateScanCompleted = targetCandidates.refreshedAt(tickCount);
                    tickCombatRecovery(target);
                    tickObstructionTeleport(target);
                    target = resolveCurrentTarget();
                    updateAutonomousControls(target);
                }
                tickVoiceState();
            }
        }
        // The base tick runs after requestedThrottle and requestedSteering are set, so it moves
        // with this tick's controls.
        super.tick();
        if (level().isClientSide) return;
        if (isRemoved() || getHealth() <= 0.0F) {
            clearBossBar();
            return;
        }
        if (isEntering()) { updateBossBar(); return; }
        // Pending strikes and falling warheads keep updating during a teleport; only aiming and
        // firing stop.
        tickPendingStrikes();
        stabilizeFallingWarheads();
        if (isTeleporting()) { updateBossBar(); return; }
        // Phase 1 is the transition between combat phases; the main guns and secondary stations
        // fire only in the other phases.
        if (getPhase() == 1) {
            tickTransition();
        } else {
            target = resolveCurrentTarget();
            tickCoreAim(target);
            tickMainGuns(target);
            // The frame gets a supplier rather than a ready candidate list, and try-with-resources
            // closes it once the secondary stations have ticked.
            try (DnvLazyCandidateFrame<Entity> frame = new DnvLazyCandidateFrame<>(() -> targetCandidates.candidates(this))) {
                prepareSecondaryAllocation(frame, candidateScanCompleted);
                tickAutocannons();
                tickMissilePods();
                if (getPhase() == 2) tickVlsBattery();
            }
            if (getPhase() == 2) {
                // The halo turns 4 degrees per tick, and only in phase 2.
                setHaloAngle(getHaloAngle() + 4.0F);
                tickHaloWeapon(target);
                tickDroneLauncher(target);
            } else {
                // Outside phase 2 the VLS battery is disabled and emptied every tick.
                vlsBattery.disableAndEmpty();
            }
        }
        updateBossBar();
    }

    @Override
    protected void clearCombatStateForWreck() {
        // The guard makes repeated calls cheap; tickDestructionSequence calls this on every
        // countdown tick.
        if (wreckCombatStateCleared) return;
        wreckCombatStateCleared = true;
        clearAutonomyDecision();
        clearBossBar();
        targetCandidates.clear();
        acquisitionSight.clear();
        releaseStationGeometryOwners();
        combatTargetId = null;
        haloTargetId = null;
        patrolDestination = null;
        mainSight = null;
        attackSight = null;
        attackLineDeferred = false;
        obstructionProbeCursor = 0;
        requestedThrottle = 0.0F;
        requestedSteering = 0.0F;
        mainAim = Vec3.ZERO;
        mainSettledTicks = 0;
        pendingStrikes.clear();
        fallingWarheads.clear();
        autocannonLeft.disable();
        autocannonRight.disable();
        missilePodLeft.disable();
        missilePodRight.disable();
        vlsBattery.disable();
        // Zeroing the synced drive values stops clients from showing track motion or power on the
        // wreck.
        cancelTeleportSequence();
        entityData.set(POWER, 0.0F);
        entityData.set(DELTA_ROT, 0.0F);
        entityData.set(DRIVE_INTENSITY, 0.0F);
        entityData.set(TRACK_SPEED_L, 0.0F);
        entityData.set(TRACK_SPEED_R, 0.0F);
    }

    /**
     * Drops transient targeting state after loading and re-arms every station, including those
     * that wreck cleanup disabled.
     */
    protected void resetTargetingForLoad() {
        clearAutonomyDecision();
        targetCandidates.clear();
        acquisitionSight.clear();
        releaseStationGeometryOwners();
        pendingStrikes.clear();
        fallingWarheads.clear();
        // Half of Integer.MIN_VALUE reads as far in the past but leaves room for subtraction: 100
        // − (−1,073,741,824) = 1,073,741,924 still fits in an int, while 100 − Integer.MIN_VALUE
        // would overflow.
        lastWarheadRecoveryTick = Integer.MIN_VALUE / 2;
        mainSight = null;
        attackSight = null;
        attackLineDeferred = false;
        obstructionProbeCursor = 0;
        lastAttackLineTick = Integer.MIN_VALUE / 2;
        combatTargetId = null;
        haloTargetId = null;
        mainAim = Vec3.ZERO;
        mainSettledTicks = 0;
        resetObstructionTracking();
        // The two autocannons are armed with different arguments, while both missile pods get the
        // same one.
        autocannonLeft.arm(0, 0);
        autocannonRight.arm(3, 1);
        missilePodLeft.arm(1);
        missilePodRight.arm(1);
        vlsBattery.arm(2);
        // Marks the state as live again, so a later wreck runs the full cleanup.
        wreckCombatStateCleared = false;
    }
    @Override
    protected void tickDestructionSequence() {
        clearCombatStateForWreck();
        setDeltaMovement(Vec3.ZERO);
        super.tick();
        if (level() instanceof ServerLevel serverLevel) {
            int remaining = getDestructionTicks();
            // Smoke is sent on even counts and flame on multiples of 8: a count of 16 sends both,
            // 15 sends neither.
            if ((remaining & 1) == 0) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 2.2D, getZ(), 5, 1.9D, 1.0D, 1.9D, 0.035D);
            }
            if (remaining % 8 == 0) {
                serverLevel.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1.5D, getZ(), 3, 1.4D, 0.55D, 1.4D, 0.025D);
            }
            int next = remaining - 1;
            setDestructionTicks(next);
            // When the count reaches 0 the base destroy runs; discard follows only if that left
            // the entity in the world.
            if (next <= 0) {
                super.destroy();
                if (!isRemoved()) discard();
            }
        }
    }

    @Override
    protected void lockForEntrance() {
        clearAutonomyDecision();
        combatTargetId = null; haloTargetId = null; patrolDestination = null;
        requestedThrottle = 0.0F; requestedSteering = 0.0F;
        mainAim = Vec3.ZERO; mainSettledTicks = 0; mainSight = null; attackSight = null;
        cancelTeleportSequence();
        entityData.set(POWER, 0.0F); entityData.set(DELTA_ROT, 0.0F);
        entityData.set(DRIVE_INTENSITY, 0.0F); entityData.set(TRACK_SPEED_L, 0.0F); entityData.set(TRACK_SPEED_R, 0.0F);
        // Math.min keeps a falling speed so gravity still works, but removes any horizontal or
        // upward motion.
        Vec3 motion = getDeltaMovement(); setDeltaMovement(0.0D, Math.min(0.0D, motion.y), 0.0D);
    }

    @Override
    protected void lockForTransition() {
        clearAutonomyDecision();
        requestedThrottle = 0.0F;
        requestedSteering = 0.0F;
        mainAim = Vec3.ZERO; mainSettledTicks = 0;
        mainSight = null; attackSight = null; cancelTeleportSequence();
        entityData.set(POWER, 0.0F); entityData.set(DELTA_ROT, 0.0F);
        entityData.set(DRIVE_INTENSITY, 0.0F); entityData.set(TRACK_SPEED_L, 0.0F); entityData.set(TRACK_SPEED_R, 0.0F);
        Vec3 motion = getDeltaMovement(); setDeltaMovement(0.0D, Math.min(0.0D, motion.y), 0.0D);
    }

    @Override
    @Nullable
    protected Entity resolveOrAcquireTarget() {
        Entity assigned = DnvCombatCoordinator.assignedTarget(this)
            .filter(this::isCheapTargetValid)
            .orElse(null);
        if (assigned != null) {
            targetCandidates.pinExternal(assigned);
            // A newly assigned entity invalidates the sight caches and obstruction tracking built
            // for the old target.
            if (!assigned.getUUID().equals(combatTargetId)) {
                mainSight = null; attackSight = null; resetObstructionTracking();
            }
            // Sight is checked from 3.58 blocks above the hull origin. TRUE adopts the target,
            // FALSE clears the id, and null keeps the id but yields no target on this tick.
            Boolean assignedVisible = acquisitionSight.visible(this, position().add(0.0D, 3.58D, 0.0D), assigned);
            if (!Boolean.TRUE.equals(assignedVisible)) {
                if (Boolean.FALSE.equals(assignedVisible)) {
                    combatTargetId = null;
                }
                return null;
            }
            combatTargetId = assigned.getUUID();
            return assigned;
        }
        targetCandidates.clearPinnedExternal();
        Entity current = resolveCurrentTarget();
        DnvCombatPolicyProvider.LossBehavior lossBehavior = DnvCombatCoordinator.lossBehavior(this);
        // DISABLE drops the target outright and sets the attack-line timer back to the far past.
        if (lossBehavior == DnvCombatPolicyProvider.LossBehavior.DISABLE) {
            combatTargetId = null; mainSight = null; attackSight = null; resetObstructionTracking();
            lastAttackLineTick = Integer.MIN_VALUE / 2;
            return null;
        }
        // HOLD_LAST_TARGET returns whatever currently resolves, even null, and never scans for a
        // new target.
        if (lossBehavior == DnvCombatPolicyProvider.LossBehavior.HOLD_LAST_TARGET) {
            return current;
        }
        // An id that is still set here means the sight check was inconclusive. The scan is skipped
        // so the target is not swapped away while sight is pending.
        if (current == null && combatTargetId != null) return null;
        // Rescans entities within 80 blocks when a rescan is due, keeping only those that pass the
        // acquisition filter.
        targetCandidates.refreshIfDue(this, 80.0D, this::isAcquisitionTarget);
        Entity selected = acquisitionSight.select(
            this,
            position().add(0.0D, 3.58D, 0.0D),
            targetCandidates.candidates(this),
            current,
            this::isTrackedTargetValid);
        UUID previousId = combatTargetId;
        combatTargetId = selected == null ? null : selected.getUUID();
        // A change means none to some, some to none, or a different id; any of these resets sight
        // caches, obstruction tracking and the attack-line timer.
        boolean targetChanged = previousId == null
            ? selected != null
            : selected == null || !previousId.equals(selected.getUUID());
        if (targetChanged) {
            mainSight = null;
            attackSight = null;
            resetObstructionTracking();
            lastAttackLineTick = Integer.MIN_VALUE / 2;
        }
        // The target-acquired line is queued only for a new non-null target and not when the
        // target is lost.
        if (selected != null && !selected.getUUID().equals(previousId)) {
            queueTargetAcquiredVoice();
        }
        return selected;
    }

    @Override
    @Nullable
    protected Entity resolveCurrentTarget() {
        // Returns null on the client or when no id is stored, without touching any state.
        if (combatTargetId == null || !(level() instanceof ServerLevel serverLevel)) return null;
        Entity target = serverLevel.getEntity(combatTargetId);
        if (!isTrackedTargetValid(target)) {
            if (target != null) {
                // Reports the failed validation to the autonomy core so its decisions stop relying
                // on this target.
                autonomyCore.acceptFeedback(new DnvAutonomyCore.ExecutionFeedback(
                    serverLevel.getGameTime(), "movement", java.util.Optional.of(target.getUUID()),
                    DnvAutonomyCore.ExecutionOutcome.TARGET_INVALID, "target_validation_failed"));
            }
            // Range is part of the validity check, so a living target that slips past 80 blocks
            // (for example 81 blocks, 6561 > 6400 squared) gets the out-of-range voice line.
            if (target != null && target.isAlive() && distanceToSqr(target) > 80.0D * 80.0D) queueVoice(2);
            combatTargetId = null; mainSight = null; attackSight = null; resetObstructionTracking();
            lastAttackLineTick = Integer.MIN_VALUE / 2;
            return null;
        }
        Boolean visible = acquisitionSight.visible(this, position().add(0.0D, 3.58D, 0.0D), target);
        // Same three-way sight rule as for assignments: only FALSE forgets the target, while null
        // only withholds it for this tick.
        if (!Boolean.TRUE.equals(visible)) {
            if (Boolean.FALSE.equals(visible)) {
                combatTargetId = null;
            }
            return null;
        }
        return target;
    }

    @Override
    protected boolean isCheapTargetValid(@Nullable Entity entity) {
        // The cheap local checks run first; the 6400 limit is 80 blocks squared, the same radius
        // used for scanning.
        if (entity == null || entity == this || !entity.isAlive() || entity instanceof ItemEntity
            || entity instanceof Projectile
            || DnvTargetExclusions.isUnavailableCombatTarget(entity)
            || isSilentHeavenOwned(entity)
            || distanceToSqr(entity) > 80.0D * 80.0D) {
            return false;
        }
        // The policy relation check runs only on entities that pass the local filters.
        if (!DnvCombatPolicyRuntime.bossRelationsAllow(this, entity)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isAcquisitionTarget(@Nullable Entity entity) {
        if (!isCheapTargetValid(entity)) return false;
        // The third argument tells the policy whether the entity is a living entity or a vehicle.
        return DnvCombatPolicyRuntime.allowsBossNativeTarget(
            this,
            entity,
            entity instanceof LivingEntity || entity instanceof VehicleEntity);
    }

    @Override
    protected boolean isTrackedTargetValid(@Nullable Entity entity) {
        // A tracked target must also still be authorized by the candidate set, on top of the cheap
        // checks.
        return isCheapTargetValid(entity) && targetCandidates.isAuthorized(entity);
    }

    /**
     * Either the scoreboard tag or the persistent-data flag marks an entity as the boss's own, and
     * such entities are never targeted.
     */
    protected static boolean isSilentHeavenOwned(Entity entity) {
        return entity.getTags().contains("silent_heaven_owned")
            || entity.getPersistentData().getBoolean("silent_heaven_owned");
    }

    @Override
    protected void updateAutonomousControls(@Nullable Entity target) {
        // Repositioning for a clear line makes the stations report no line of sight and bypasses
        // range-aware movement. The retarget window locks movement entirely.
        boolean repositionForLine = target != null
            && DnvObstructionPolicy.shouldReposition(obstructionRecoveryTicks());
        boolean movementLocked = isTransitioning()
            || isTeleporting()
            || DnvObstructionPolicy.shouldRetarget(obstructionRecoveryTicks());
        Vec3 destination = null; float destinationYaw = getYRot();
        // Hold position or locked movement leaves no destination; a target replaces any patrol
        // route.
        if (!holdPosition && !movementLocked) {
            if (target != null) { destination = target.position(); patrolDestination = null; }
            else destination = updatePatrolDestination();
        }
        if (destination != null) {
            Vec3 delta = destination.subtract(position());
            // atan2(dz, dx) in degrees minus 90 gives a yaw: a destination 10 blocks along +z
            // gives atan2 = 90°, so the yaw is 0.
            destinationYaw = (float) (Mth.atan2(delta.z, delta.x) * 57.2957763671875D) - 90.0F;
        }
        long gameTime = ((ServerLevel) level()).getGameTime();
        UUID targetId = target == null ? null : target.getUUID();
        // A target counts as forced only while the coordinator's assignment for it is active.
        Optional<UUID> forcedTarget = target != null
            && DnvCombatCoordinator.isActiveAssignment(this, target)
            ? Optional.of(target.getUUID()) : Optional.empty();
        Map<String, DnvAutonomyCore.DomainStatus> domains =
            coreDomains(target != null && !repositionForLine);
        // Any change in target, forced target, hold, lock, destination presence or station status
        // makes the cached decision stale.
        boolean decisionInvalidated = !Objects.equals(autonomyDecisionTargetId, targetId)
            || !autonomyDecisionForcedTarget.equals(forcedTarget)
            || autonomyDecisionHold != holdPosition
            || autonomyDecisionMovementLocked != movementLocked
            || autonomyDecisionHasDestination != (destination != null)
            || !autonomyDecisionDomains.equals(domains);
        // A different target resets the drive's state, even when no new decision is due on this
        // tick.
        if (!Objects.equals(autonomyDecisionTargetId, targetId)) groundDrive.reset();
        DnvAutonomyCore.DecisionCycle decision = autonomyCore.lastDecision();
        // A new decision is made when the budget says one is due or the inputs changed; otherwise
        // the last decision is reused.
        if (DnvTargetingBudget.isDecisionDue(
            gameTime, nextAutonomyDecisionGameTime, decisionInvalidated)) {
            decision = autonomyCore.decide(new DnvAutonomyCore.PerceptionSnapshot(
                gameTime, holdPosition, movementLocked, forcedTarget,
                target == null ? List.of() : List.of(observeTarget(target, !repositionForLine)),
                destination == null ? Optional.empty()
                    : Optional.of(new DnvAutonomyCore.DestinationObservation(destinationYaw)),
                getYRot(), DnvAutonomyCore.DomainOwner.AI, domains));
            // Saves the inputs this decision used so the next tick can compare against them.
            autonomyDecisionTargetId = targetId; autonomyDecisionForcedTarget = forcedTarget;
            autonomyDecisionHold = holdPosition;
            autonomyDecisionMovementLocked = movementLocked;
            autonomyDecisionHasDestination = destination != null;
            autonomyDecisionDomains = Map.copyOf(domains);
            nextAutonomyDecisionGameTime = DnvTargetingBudget.nextDecisionGameTime(
                gameTime, getId(), 10, 0x83);
        }
        DnvAutonomyCore.ActionIntent intent = decision.movement();
        // With a visible target, the movement intent is redone with a minimum firing range instead
        // of the cached one.
        if (target != null && decision.targetVisible() && !repositionForLine) {
            // Range is measured from the midpoint between the two main-gun muzzles.
            Vec3 muzzle = mainGunMuzzle(true).add(mainGunMuzzle(false)).scale(0.5D);
            double minimum = DnvFiringRange.minimum(
                target.getBoundingBox().getCenter().y - muzzle.y,
                5.0D, 0.06D,
                -10.0D, 46.0D,
                30.0D, 60.0D);
            // Only ranges above 30 get the muzzle's horizontal offset, capped at 60: 40 plus a
            // 3-block offset gives 43, and 59 plus 3 gives 60.
            if (minimum > 30.0D) {
                // Add the muzzle's horizontal offset from the hull, capped at the maximum.
                minimum = Math.min(60.0D,
                    minimum + muzzle.subtract(position()).horizontalDistance());
            }
            intent = autonomyCore.decideMovement(new DnvAutonomyCore.SensorSnapshot(
                holdPosition, movementLocked, true, destination != null, false,
                horizontalDistance(target.position()), getYRot(), destinationYaw), minimum);
        }
        // A decision that reports the target as visible carries its id, which becomes the stored
        // combat target.
        if (decision.targetVisible()) combatTargetId = decision.targetId().orElseThrow();
        DnvGroundDrive.Control drive = groundDrive.command(new DnvGroundDrive.Input(
            intent, getYRot(), destinationYaw, getX(), getZ(),
            destination == null ? 0.0D : horizontalDistance(destination), onGround(),
            horizontalCollision, repositionForLine), new DnvGroundTerrainProbe(this));
        requestedThrottle = drive.throttle(); requestedSteering = drive.steering();
        // Locked movement forces the brake whatever the drive returns.
        driveBrake = drive.brake() || movementLocked;
        if (intent.clearRoute()) patrolDestination = null;
        // A hard stop or a lock also zeros synced power and rotation and removes horizontal and
        // upward motion, as the lock methods do.
        if (intent.hardStop() || movementLocked) {
            entityData.set(POWER, 0.0F); entityData.set(DELTA_ROT, 0.0F);
            Vec3 motion = getDeltaMovement(); setDeltaMovement(0.0D, Math.min(0.0D, motion.y), 0.0D);
        }
    }

    /**
     * A domain missing from the last decision counts as HOLD, so this returns true only for an
     * explicit FIRE.
     */
    protected boolean autonomyMayFire(String domain) {
        return autonomyCore.lastDecision().stationIntents().getOrDefault(domain,
            new DnvAutonomyCore.DomainIntent(DnvAutonomyCore.DomainCommand.HOLD,
                DnvAutonomyCore.DecisionReason.DOMAIN_NOT_AUTHORIZED)
        ).command() == DnvAutonomyCore.DomainCommand.FIRE;
    }

    /**
     * Resets the drive, applies the brake and clears both the autonomy core and every cached
     * input, so the next control tick compares against empty inputs.
     */
    private void clearAutonomyDecision() {
        groundDrive.reset();
        driveBrake = true;
        // Off the server there is no game clock, so the core is cleared at time 0.
        long gameTime = level() instanceof ServerLevel serverLevel
            ? serverLevel.getGameTime() : 0L;
        autonomyCore.clear(gameTime);
        nextAutonomyDecisionGameTime = 0L;
        autonomyDecisionTargetId = null; autonomyDecisionForcedTarget = Optional.empty();
        autonomyDecisionHold = false;
        autonomyDecisionMovementLocked = false;
        autonomyDecisionHasDestination = false;
        autonomyDecisionDomains = Map.of();
    }

    /**
     * Builds the autonomy core's view of a target: its position, horizontal distance, bearing on
     * the same yaw scale as the destination, threat and status flags.
     */
    private DnvAutonomyCore.TargetObservation observeTarget(Entity target, boolean lineOfSight) {
        Vec3 delta = target.position().subtract(position());
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        float bearing = (float) (Mth.atan2(delta.z, delta.x) * 57.2957763671875D) - 90.0F;
        // Threat is the living target's health with a floor of 1, so a target at 0.5 health counts
        // as 1; non-living targets always count as 1.
        double threat = target instanceof LivingEntity living ? Math.max(1.0D, living.getHealth()) : 1.0D;
        return new DnvAutonomyCore.TargetObservation(
            target.getUUID(), target.getX(), target.getY(), target.getZ(),
            horizontal, bearing, threat, !target.isRemoved(), target.isAlive(), lineOfSight);
    }

    /**
     * The main gun is always reported as available, and the other stations only while they hold
     * ammo. All of them share the same line-of-sight flag.
     */
    private Map<String, DnvAutonomyCore.DomainStatus> coreDomains(boolean lineOfSight) {
        Map<String, DnvAutonomyCore.DomainStatus> domains = new LinkedHashMap<>();
        domains.put(CORE_MAIN, aiDomain(true, lineOfSight));
        domains.put(CORE_AUTOCANNON_LEFT, aiDomain(autocannonLeft.ammo > 0, lineOfSight));
        domains.put(CORE_AUTOCANNON_RIGHT, aiDomain(autocannonRight.ammo > 0, lineOfSight));
        domains.put(CORE_MISSILE_LEFT, aiDomain(missilePodLeft.ammo > 0, lineOfSight));
        domains.put(CORE_MISSILE_RIGHT, aiDomain(missilePodRight.ammo > 0, lineOfSight));
        domains.put(CORE_VLS, aiDomain(vlsBattery.ammo > 0, lineOfSight));
        return domains;
    }

    private static DnvAutonomyCore.DomainStatus aiDomain(boolean available, boolean lineOfSight) {
        return new DnvAutonomyCore.DomainStatus(
            DnvAutonomyCore.DomainOwner.AI, available, lineOfSight);
    }

    @Override
    protected void tickVoiceState() {
        if (generalVoiceCooldown > 0) generalVoiceCooldown--;
        if (attackVoiceCooldown > 0) attackVoiceCooldown--;
        if (damageVoiceCooldown > 0) damageVoiceCooldown--;
        if (targetAcquiredVoiceCooldown > 0) targetAcquiredVoiceCooldown--;
        // Throttle above 0.05 counts as moving. Starting to move queues the movement line, and
        // stopping drops it if it is still pending.
        boolean moving = Math.abs(requestedThrottle) > 0.05F;
        if (moving && !wasMoving) queueVoice(1); else if (!moving && pendingVoice == 1) pendingVoice = 0;
        wasMoving = moving;
        // Startup plays the online line, waits 36 ticks, then plays one of two ready lines. Queued
        // voices wait until stage 2.
        if (startupVoiceStage == 0) {
            playVoice(ModSounds.VOICE_SYSTEMS_ONLINE.get());
            startupVoiceStage = 1; startupVoiceDelay = 36; generalVoiceCooldown = 36; return;
        }
        if (startupVoiceStage == 1) {
            if (startupVoiceDelay > 0) startupVoiceDelay--;
            if (startupVoiceDelay <= 0) {
                playVoice(random.nextBoolean() ? ModSounds.VOICE_READY_FOR_BATTLE.get() : ModSounds.VOICE_I_AM_READY.get());
                startupVoiceStage = 2; generalVoiceCooldown = 50;
            }
            return;
        }
        // Plays at most one queued line per 50-tick general cooldown. The movement line is skipped
        // if the vehicle stopped while it waited.
        if (generalVoiceCooldown <= 0 && pendingVoice != 0) {
            int voice = pendingVoice; pendingVoice = 0;
            if (voice == 3) playTargetAcquiredVoice();
            else if (voice == 2) playVoice(ModSounds.VOICE_ENEMY_OUT_OF_RANGE.get());
            else if (voice == 1 && moving) playMovementVoice();
            generalVoiceCooldown = 50;
        }
    }

    @Override
    protected void queueVoice(int voice) {
        if (voice == 1) { if (pendingVoice == 0) pendingVoice = voice; }
        else pendingVoice = voice;
    }

    /** Target-acquired speech uses its own cooldown. */
    @Override
    protected void queueTargetAcquiredVoice() {
        // This line has its own 240-tick cooldown on top of the general cooldown that applies when
        // it plays.
        if (targetAcquiredVoiceCooldown > 0) return;
        targetAcquiredVoiceCooldown = 240;
        queueVoice(3);
    }

    @Override
    protected void playTargetAcquiredVoice() {
        switch (random.nextInt(3)) {
            case 0 -> playVoice(ModSounds.VOICE_FOCUS_ON_TARGET.get());
            case 1 -> playVoice(ModSounds.VOICE_TARGET_ACQUIRED.get());
            default -> playVoice(ModSounds.VOICE_ENEMY_ENGAGED.get());
        }
    }

    @Override
    protected void playMovementVoice() {
        switch (random.nextInt(3)) {
            case 0 -> playVoice(ModSounds.VOICE_MOVING.get());
            case 1 -> playVoice(ModSounds.VOICE_DESTINATION_SET.get());
            default -> playVoice(ModSounds.VOICE_I_MOVE.get());
        }
    }

    @Override
    protected void tryPlayAttackVoice() {
        // Attack lines are blocked until startup finishes and also while the general or attack
        // cooldown runs. Playing one sets the attack cooldown to 160 ticks.
        if (startupVoiceStage < 2 || generalVoiceCooldown > 0 || attackVoiceCooldown > 0) return;
        switch (random.nextInt(4)) {
            case 0 -> playVoice(ModSounds.VOICE_ATTACK.get());
            case 1 -> playVoice(ModSounds.VOICE_DESTROY.get());
            case 2 -> playVoice(ModSounds.VOICE_TERMINATE.get());
            default -> playVoice(ModSounds.VOICE_SET_TO_KILL.get());
        }
        attackVoiceCooldown = 160; generalVoiceCooldown = 50;
    }

    @Override
    protected void tryPlayDamageVoice() {
        // Damage lines follow the same gates, with a 100-tick cooldown of their own.
        if (startupVoiceStage < 2 || generalVoiceCooldown > 0 || damageVoiceCooldown > 0) return;
        playVoice(random.nextBoolean() ? ModSounds.VOICE_RECEIVING_DAMAGE.get() : ModSounds.VOICE_UNDER_ATTACK.get());
        damageVoiceCooldown = 100; generalVoiceCooldown = 50;
    }
}

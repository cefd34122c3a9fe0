/*
 * Runs the server-side tick of a tracked boss vehicle: destruction countdown, wreck cleanup,
 * entrance lock, targeting, autonomous driving, weapon stations and voice lines. On a live server
 * tick it resolves or acquires a target, runs recovery, and feeds a perception snapshot to the
 * autonomy core. It turns the core's movement intent into ground-drive throttle, steering and
 * brake before the parent tick. After the parent tick it aims the core, fires the main guns and
 * hands one lazy candidate frame to the secondary stations. Combat state shared with the parent
 * state class is reset on wreck, entrance and load, and voice cues are queued by priority under
 * shared cooldowns.
 */
package com.telrelin.noise.entity;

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
import com.telrelin.noise.init.ModSounds;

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
 * Adds lifecycle and autonomy behaviour on top of the fields kept by AbstractNoiseVehicleState and
 * fills the boss autonomy contract of the combat policy API.
 */
abstract class AbstractNoiseVehicleLifecycle extends AbstractNoiseVehicleState
		implements DnvCombatPolicy.BossAutonomy {
	/**
	 * The CORE_* keys name the seven weapon domains that coreDomains reports to the autonomy core
	 * and that autonomyMayFire looks up in its last decision.
	 */
	protected static final String CORE_MAIN = "main";
	protected static final String CORE_AUTOCANNON_LEFT = "autocannon_left";
	protected static final String CORE_AUTOCANNON_RIGHT = "autocannon_right";
	protected static final String CORE_MISSILE_LEFT = "missile_left";
	protected static final String CORE_MISSILE_RIGHT = "missile_right";
	protected static final String CORE_VLS_LEFT = "vls_left";
	protected static final String CORE_VLS_RIGHT = "vls_right";
	/**
	 * Turns the movement intent into throttle, steering and brake; reset whenever the decided
	 * target id changes or the decision is cleared.
	 */
	protected final DnvGroundDrive groundDrive = new DnvGroundDrive();
	/**
	 * Set each autonomous tick from the drive's brake or the movement lock, and forced true by
	 * clearAutonomyDecision.
	 */
	protected boolean driveBrake;
	/**
	 * Game time from which a full decide is due again; zeroed by clearAutonomyDecision.
	 */
	private long nextAutonomyDecisionGameTime;
	/**
	 * The autonomyDecision* fields cache the inputs of the last full decide; any mismatch with the
	 * current tick's inputs counts as invalidation and lets a new decide run before the budgeted
	 * time.
	 */
	@Nullable
	private UUID autonomyDecisionTargetId;
	private Optional<UUID> autonomyDecisionForcedTarget = Optional.empty();
	private boolean autonomyDecisionHold;
	private boolean autonomyDecisionMovementLocked;
	private boolean autonomyDecisionHasDestination;
	private Map<String, DnvAutonomyCore.DomainStatus> autonomyDecisionDomains = Map.of();
	/**
	 * Line-of-sight cache used both to pick targets and to recheck the held one; its visible
	 * answer is tri-state, where null means not yet known.
	 */
	private final DnvTargetSight acquisitionSight = new DnvTargetSight(0);

	protected AbstractNoiseVehicleLifecycle(EntityType<? extends NoiseVehicleEntity> type, Level level) {
		super(type, level);
	}

	@Override
	public void tick() {
		if (getDestructionTicks() > 0) {
			tickDestructionSequence();
			return;
		}
		if (isWreck() || getHealth() <= 0.0f) {
			if (!level().isClientSide) {
				clearCombatStateForWreck();
			}
			super.tick();
			return;
		}
		// Re-armed while alive so that a later wreck clears its combat state again.
		wreckCombatStateCleared = false;
		Entity target = null;
		boolean candidateScanCompleted = false;
		if (!level().isClientSide) {
			if (!coreOrientationInitialized) {
				alignCoreToHull();
			}
			tickEntrancePresentation();
			if (isEntering()) {
				lockForEntrance();
			} else {
				target = resolveOrAcquireTarget();
				// Records whether the candidate list was rescanned this tick, which the secondary
				// allocation is told below.
				candidateScanCompleted = targetCandidates.refreshedAt(tickCount);
				tickCombatRecovery(target);
				tickObstructionRecovery(target);
				// Resolved again because recovery may have dropped or swapped the target id.
				target = resolveCurrentTarget();
				updateAutonomousControls(target);
				tickVoiceState();
			}
		}
		super.tick();
		if (level().isClientSide) {
			return;
		}
		if (isRemoved() || getHealth() <= 0.0f) {
			clearBossBar();
			return;
		}
		if (isEntering()) {
			updateBossBar();
			return;
		}
		target = resolveCurrentTarget();
		tickCoreAim(target);
		tickMainGuns(target);
		// The candidate list is only built if a station asks for it, and the frame is closed in
		// finally even if a station throws.
		var frame = new DnvLazyCandidateFrame<>(() -> targetCandidates.candidates(this));
		try {
			prepareSecondaryAllocation(frame, candidateScanCompleted);
			tickAutocannons(frame);
			tickMissilePods(frame);
			tickVlsBattery(frame);
		} finally {
			frame.close();
		}
		updateBossBar();
	}

	@Override
	protected void clearCombatStateForWreck() {
		if (wreckCombatStateCleared) {
			return;
		}
		wreckCombatStateCleared = true;
		clearAutonomyDecision();
		clearBossBar();
		targetCandidates.clear();
		acquisitionSight.clear();
		releaseStationGeometryOwners();
		combatTargetId = null;
		patrolDestination = null;
		mainSight = null;
		attackSight = null;
		attackLineDeferred = false;
		obstructionProbeCursor = 0;
		requestedThrottle = 0.0f;
		requestedSteering = 0.0f;
		mainAim = Vec3.ZERO;
		mainSettledTicks = 0;
		autocannonLeft.disable();
		autocannonRight.disable();
		missilePodLeft.disable();
		missilePodRight.disable();
		vlsBattery.disable();
		vlsBatteryRight.disable();
		resetObstructionTracking();
		entityData.set(POWER, 0.0f);
		entityData.set(DELTA_ROT, 0.0f);
		entityData.set(DRIVE_INTENSITY, 0.0f);
		entityData.set(TRACK_SPEED_L, 0.0f);
		entityData.set(TRACK_SPEED_R, 0.0f);
	}

	/**
	 * Drops transient targeting after load and re-arms every secondary station with fixed starting
	 * values.
	 */
	protected void resetTargetingForLoad() {
		clearAutonomyDecision();
		targetCandidates.clear();
		acquisitionSight.clear();
		releaseStationGeometryOwners();
		mainSight = null;
		attackSight = null;
		attackLineDeferred = false;
		obstructionProbeCursor = 0;
		// Half of Integer.MIN_VALUE keeps tick arithmetic in range: at tick 100, 100 -
		// (-1073741824) = 1073741924, still below Integer.MAX_VALUE, so the last attack line looks
		// very old without overflow.
		lastAttackLineTick = Integer.MIN_VALUE / 2;
		combatTargetId = null;
		mainAim = Vec3.ZERO;
		mainSettledTicks = 0;
		resetObstructionTracking();
		autocannonLeft.arm(0, 0);
		autocannonRight.arm(3, 1);
		missilePodLeft.arm(3);
		missilePodRight.arm(3);
		vlsBattery.arm(2);
		vlsBatteryRight.arm(2);
		wreckCombatStateCleared = false;
	}

	@Override
	protected void tickDestructionSequence() {
		clearCombatStateForWreck();
		setDeltaMovement(Vec3.ZERO);
		super.tick();
		if (!(level() instanceof ServerLevel serverLevel)) {
			return;
		}
		int remaining = getDestructionTicks();
		if ((remaining & 1) == 0) {
			serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 2.2, getZ(), 5, 1.9, 1.0, 1.9, 0.035);
		}
		if (remaining % 8 == 0) {
			serverLevel.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1.5, getZ(), 3, 1.4, 0.55, 1.4, 0.025);
		}
		int next = remaining - 1;
		setDestructionTicks(next);
		// At zero the parent destroy runs, and the entity is discarded only if that did not
		// already remove it.
		if (next <= 0) {
			super.destroy();
			if (!isRemoved()) {
				discard();
			}
		}
	}

	@Override
	protected void lockForEntrance() {
		clearAutonomyDecision();
		combatTargetId = null;
		patrolDestination = null;
		requestedThrottle = 0.0f;
		requestedSteering = 0.0f;
		mainAim = Vec3.ZERO;
		mainSettledTicks = 0;
		resetObstructionTracking();
		entityData.set(POWER, 0.0f);
		entityData.set(DELTA_ROT, 0.0f);
		entityData.set(DRIVE_INTENSITY, 0.0f);
		entityData.set(TRACK_SPEED_L, 0.0f);
		entityData.set(TRACK_SPEED_R, 0.0f);
		Vec3 motion = getDeltaMovement();
		// Keeps only downward vertical motion, so the hull can still settle but cannot rise or
		// slide.
		setDeltaMovement(0.0, Math.min(0.0, motion.y), 0.0);
	}

	@Override
	@Nullable
	protected Entity resolveOrAcquireTarget() {
		Entity assigned = DnvCombatCoordinator.assignedTarget(this)
				.filter(this::isCheapTargetValid)
				.orElse(null);
		if (assigned != null) {
			targetCandidates.pinExternal(assigned);
			// A new assigned target invalidates sights and obstruction tracking built for the old
			// one.
			if (!assigned.getUUID().equals(combatTargetId)) {
				mainSight = null;
				attackSight = null;
				resetObstructionTracking();
			}
			Boolean assignedVisible = acquisitionSight.visible(this, position().add(0.0, 3.58, 0.0), assigned);
			// TRUE accepts the target, FALSE drops the held id, and null (sight not yet known)
			// keeps the id but returns no target this tick.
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
		if (lossBehavior == DnvCombatPolicyProvider.LossBehavior.DISABLE) {
			combatTargetId = null;
			resetObstructionTracking();
			lastAttackLineTick = Integer.MIN_VALUE / 2;
			return null;
		}
		if (lossBehavior == DnvCombatPolicyProvider.LossBehavior.HOLD_LAST_TARGET) {
			return current;
		}
		// The held id survived resolveCurrentTarget only because sight is still unknown, so it
		// waits instead of picking another target.
		if (current == null && combatTargetId != null) {
			return null;
		}
		targetCandidates.refreshIfDue(this, 80.0, this::isAcquisitionTarget);
		// Sight is checked from 3.58 blocks above the hull origin, the same offset used for the
		// assigned and held target.
		Entity selected = acquisitionSight.select(this, position().add(0.0, 3.58, 0.0),
				targetCandidates.candidates(this), current, this::isTrackedTargetValid);
		UUID previousId = combatTargetId;
		combatTargetId = selected == null ? null : selected.getUUID();
		// Changed means gaining, losing or switching a target; staying on the same id or on none
		// is not a change.
		boolean targetChanged = previousId == null
				? selected != null
				: selected == null || !previousId.equals(selected.getUUID());
		if (targetChanged) {
			mainSight = null;
			attackSight = null;
			resetObstructionTracking();
			lastAttackLineTick = Integer.MIN_VALUE / 2;
		}
		// The acquired voice fires only for a new non-null target, not when a target is lost.
		if (selected != null && !selected.getUUID().equals(previousId)) {
			queueTargetAcquiredVoice();
		}
		return selected;
	}

	@Override
	@Nullable
	protected Entity resolveCurrentTarget() {
		if (combatTargetId == null || !(level() instanceof ServerLevel serverLevel)) {
			return null;
		}
		Entity target = serverLevel.getEntity(combatTargetId);
		if (!isTrackedTargetValid(target)) {
			if (target != null) {
				autonomyCore.acceptFeedback(new DnvAutonomyCore.ExecutionFeedback(
						serverLevel.getGameTime(), "movement", Optional.of(target.getUUID()),
						DnvAutonomyCore.ExecutionOutcome.TARGET_INVALID, "target_validation_failed"));
			}
			// The out-of-range voice is queued only when the target is still alive but beyond 80
			// blocks, 6400 squared.
			if (target != null && target.isAlive() && distanceToSqr(target) > 80.0 * 80.0) {
				queueVoice(2);
			}
			combatTargetId = null;
			mainSight = null;
			attackSight = null;
			resetObstructionTracking();
			lastAttackLineTick = Integer.MIN_VALUE / 2;
			return null;
		}
		Boolean visible = acquisitionSight.visible(this, position().add(0.0, 3.58, 0.0), target);
		if (!Boolean.TRUE.equals(visible)) {
			// Unknown sight keeps the id and only a definite FALSE drops it, matching
			// resolveOrAcquireTarget.
			if (Boolean.FALSE.equals(visible)) {
				combatTargetId = null;
			}
			return null;
		}
		return target;
	}

	@Override
	protected boolean isCheapTargetValid(@Nullable Entity entity) {
		if (entity == null || entity == this || !entity.isAlive() || entity instanceof ItemEntity
				|| entity instanceof Projectile || DnvTargetExclusions.isUnavailableCombatTarget(entity)
				|| isNoiseOwned(entity) || distanceToSqr(entity) > 80.0 * 80.0) {
			return false;
		}
		if (!DnvCombatPolicyRuntime.bossRelationsAllow(this, entity)) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean isAcquisitionTarget(@Nullable Entity entity) {
		if (!isCheapTargetValid(entity)) {
			return false;
		}
		return DnvCombatPolicyRuntime.allowsBossNativeTarget(this, entity,
				entity instanceof LivingEntity || entity instanceof VehicleEntity);
	}

	@Override
	protected boolean isTrackedTargetValid(@Nullable Entity entity) {
		// A tracked target must also still be authorized by the candidate set, not just pass the
		// cheap checks.
		return isCheapTargetValid(entity) && targetCandidates.isAuthorized(entity);
	}

	protected static boolean isNoiseOwned(Entity entity) {
		// Ownership is marked by either the entity tag or a persistent-data flag.
		return entity.getTags().contains("noise_owned")
				|| entity.getPersistentData().getBoolean("noise_owned");
	}

	@Override
	protected void updateAutonomousControls(@Nullable Entity target) {
		boolean repositionForLine = target != null
				&& DnvObstructionPolicy.shouldReposition(obstructionRecoveryTicks());
		boolean movementLocked = DnvObstructionPolicy.shouldRetarget(obstructionRecoveryTicks());
		Vec3 destination;
		// Holding position or a movement lock from long obstruction recovery leaves no destination
		// at all.
		if (holdPosition || movementLocked) {
			destination = null;
		} else if (target != null) {
			destination = target.position();
			patrolDestination = null;
		} else {
			destination = updatePatrolDestination();
		}
		float destinationYaw = getYRot();
		if (destination != null) {
			Vec3 delta = destination.subtract(position());
			// Converts atan2 to game yaw: a destination due +z has dz 1 and dx 0, so 90 degrees
			// minus 90 gives yaw 0.
			destinationYaw = (float) (Mth.atan2(delta.z, delta.x) * 57.2957763671875) - 90.0f;
		}
		long gameTime = ((ServerLevel) level()).getGameTime();
		UUID targetId = target == null ? null : target.getUUID();
		Optional<UUID> forcedTarget = target != null
				&& DnvCombatCoordinator.isActiveAssignment(this, target)
				? Optional.of(target.getUUID()) : Optional.empty();
		// Domains report line of sight only while a target exists and no reposition for line is
		// under way.
		Map<String, DnvAutonomyCore.DomainStatus> domains = coreDomains(target != null && !repositionForLine);
		boolean decisionInvalidated = !Objects.equals(autonomyDecisionTargetId, targetId)
				|| !autonomyDecisionForcedTarget.equals(forcedTarget)
				|| autonomyDecisionHold != holdPosition
				|| autonomyDecisionMovementLocked != movementLocked
				|| autonomyDecisionHasDestination != (destination != null)
				|| !autonomyDecisionDomains.equals(domains);
		// A new target id resets the drive so no steering state carries over from the old chase.
		if (!Objects.equals(autonomyDecisionTargetId, targetId)) {
			groundDrive.reset();
		}
		DnvAutonomyCore.DecisionCycle decision = autonomyCore.lastDecision();
		if (DnvTargetingBudget.isDecisionDue(gameTime, nextAutonomyDecisionGameTime, decisionInvalidated)) {
			decision = autonomyCore.decide(new DnvAutonomyCore.PerceptionSnapshot(gameTime, holdPosition,
					movementLocked, forcedTarget,
					target == null ? List.of() : List.of(observeTarget(target, !repositionForLine)),
					destination == null ? Optional.empty()
							: Optional.of(new DnvAutonomyCore.DestinationObservation(destinationYaw)),
					getYRot(), DnvAutonomyCore.DomainOwner.AI, domains));
			autonomyDecisionTargetId = targetId;
			autonomyDecisionForcedTarget = forcedTarget;
			autonomyDecisionHold = holdPosition;
			autonomyDecisionMovementLocked = movementLocked;
			autonomyDecisionHasDestination = destination != null;
			autonomyDecisionDomains = Map.copyOf(domains);
			nextAutonomyDecisionGameTime = DnvTargetingBudget.nextDecisionGameTime(
					gameTime, getId(), 10, 101);
		}
		DnvAutonomyCore.ActionIntent intent = decision.movement();
		// With a visible target and a clear line, movement is re-decided every tick against a
		// minimum firing distance built from the target's height relative to the muzzle midpoint.
		if (target != null && decision.targetVisible() && !repositionForLine) {
			Vec3 muzzle = mainGunMuzzle(true).add(mainGunMuzzle(false)).scale(0.5);
			double minimum = DnvFiringRange.minimum(
					target.getBoundingBox().getCenter().y - muzzle.y,
					24.0, 0.0,
					-10.0, 46.0,
					30.0, 60.0);
			// A minimum above 30 gets the muzzle's horizontal offset from the hull added, capped
			// at 60, so 40 with a 3 block offset becomes 43.
			if (minimum > 30.0) {
				minimum = Math.min(60.0,
						minimum + muzzle.subtract(position()).horizontalDistance());
			}
			intent = autonomyCore.decideMovement(new DnvAutonomyCore.SensorSnapshot(holdPosition,
					movementLocked, true, destination != null, false,
					horizontalDistance(target.position()), getYRot(), destinationYaw), minimum);
		}
		// A visible decision always carries its target id, and the core's choice becomes the held
		// combat target.
		if (decision.targetVisible()) {
			combatTargetId = decision.targetId().orElseThrow();
		}
		DnvGroundDrive.Control drive = groundDrive.command(new DnvGroundDrive.Input(intent, getYRot(),
				destinationYaw, getX(), getZ(),
				destination == null ? 0.0 : horizontalDistance(destination), onGround(),
				horizontalCollision, repositionForLine), new DnvGroundTerrainProbe(this));
		requestedThrottle = drive.throttle();
		requestedSteering = drive.steering();
		driveBrake = drive.brake() || movementLocked;
		if (intent.clearRoute()) {
			patrolDestination = null;
		}
		// A hard stop or movement lock zeroes synced power and rotation and kills horizontal
		// motion, keeping only downward vertical motion.
		if (intent.hardStop() || movementLocked) {
			entityData.set(POWER, 0.0f);
			entityData.set(DELTA_ROT, 0.0f);
			Vec3 motion = getDeltaMovement();
			setDeltaMovement(0.0, Math.min(0.0, motion.y), 0.0);
		}
	}

	/**
	 * A domain absent from the last decision defaults to HOLD, so firing needs an explicit FIRE
	 * command.
	 */
	protected boolean autonomyMayFire(String domain) {
		return autonomyCore.lastDecision().stationIntents().getOrDefault(domain,
				new DnvAutonomyCore.DomainIntent(DnvAutonomyCore.DomainCommand.HOLD,
						DnvAutonomyCore.DecisionReason.DOMAIN_NOT_AUTHORIZED)).command()
				== DnvAutonomyCore.DomainCommand.FIRE;
	}

	/**
	 * Resets the decision cache and the drive; the game time is 0 when not on a server level.
	 */
	private void clearAutonomyDecision() {
		groundDrive.reset();
		driveBrake = true;
		long gameTime = level() instanceof ServerLevel serverLevel ? serverLevel.getGameTime() : 0L;
		autonomyCore.clear(gameTime);
		nextAutonomyDecisionGameTime = 0L;
		autonomyDecisionTargetId = null;
		autonomyDecisionForcedTarget = Optional.empty();
		autonomyDecisionHold = false;
		autonomyDecisionMovementLocked = false;
		autonomyDecisionHasDestination = false;
		autonomyDecisionDomains = Map.of();
	}

	/**
	 * Threat is the target's health with a floor of 1, and 1 for non-living targets such as
	 * vehicles.
	 */
	private DnvAutonomyCore.TargetObservation observeTarget(Entity target, boolean lineOfSight) {
		Vec3 delta = target.position().subtract(position());
		double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
		float bearing = (float) (Mth.atan2(delta.z, delta.x) * 57.2957763671875) - 90.0f;
		double threat = target instanceof LivingEntity living ? Math.max(1.0, living.getHealth()) : 1.0;
		return new DnvAutonomyCore.TargetObservation(target.getUUID(), target.getX(), target.getY(),
				target.getZ(), horizontal, bearing, threat, !target.isRemoved(), target.isAlive(), lineOfSight);
	}

	/**
	 * Insertion order is fixed, so the map compares equal to the cached copy whenever each
	 * domain's ammo and sight are unchanged.
	 */
	private Map<String, DnvAutonomyCore.DomainStatus> coreDomains(boolean lineOfSight) {
		Map<String, DnvAutonomyCore.DomainStatus> domains = new LinkedHashMap<>();
		domains.put(CORE_MAIN, aiDomain(leftMainAmmo > 0 || rightMainAmmo > 0, lineOfSight));
		domains.put(CORE_AUTOCANNON_LEFT, aiDomain(autocannonLeft.ammo > 0, lineOfSight));
		domains.put(CORE_AUTOCANNON_RIGHT, aiDomain(autocannonRight.ammo > 0, lineOfSight));
		domains.put(CORE_MISSILE_LEFT, aiDomain(missilePodLeft.ammo > 0, lineOfSight));
		domains.put(CORE_MISSILE_RIGHT, aiDomain(missilePodRight.ammo > 0, lineOfSight));
		domains.put(CORE_VLS_LEFT, aiDomain(vlsBattery.ammo > 0, lineOfSight));
		domains.put(CORE_VLS_RIGHT, aiDomain(vlsBatteryRight.ammo > 0, lineOfSight));
		return domains;
	}

	private static DnvAutonomyCore.DomainStatus aiDomain(boolean available, boolean lineOfSight) {
		return new DnvAutonomyCore.DomainStatus(DnvAutonomyCore.DomainOwner.AI, available, lineOfSight);
	}

	@Override
	protected void tickVoiceState() {
		if (generalVoiceCooldown > 0) {
			generalVoiceCooldown--;
		}
		if (attackVoiceCooldown > 0) {
			attackVoiceCooldown--;
		}
		if (damageVoiceCooldown > 0) {
			damageVoiceCooldown--;
		}
		if (targetAcquiredVoiceCooldown > 0) {
			targetAcquiredVoiceCooldown--;
		}
		if (idleVoiceCooldown > 0) {
			idleVoiceCooldown--;
		}
		// Any throttle above 0.05 in either direction counts as moving; starting to move queues
		// the movement cue.
		boolean moving = Math.abs(requestedThrottle) > 0.05f;
		if (moving && !wasMoving) {
			queueVoice(1);
		} else if (!moving && pendingVoice == 1) {
			pendingVoice = 0;
		}
		wasMoving = moving;
		// Stage 0 plays the online line; stage 1 waits 36 ticks and then plays a random ready
		// line; stage 2 is normal play.
		if (startupVoiceStage == 0) {
			playVoice(ModSounds.VOICE_SYSTEMS_ONLINE.get());
			startupVoiceStage = 1;
			startupVoiceDelay = 36;
			generalVoiceCooldown = 36;
			return;
		}
		if (startupVoiceStage == 1) {
			if (startupVoiceDelay > 0) {
				startupVoiceDelay--;
			}
			if (startupVoiceDelay <= 0) {
				playVoice(random.nextBoolean() ? ModSounds.VOICE_READY_FOR_BATTLE.get() : ModSounds.VOICE_I_AM_READY.get());
				startupVoiceStage = 2;
				generalVoiceCooldown = 50;
			}
			return;
		}
		// Idle lines need no movement, no held target and both idle and general cooldowns expired;
		// the next idle wait is 160 to 400 ticks.
		if (!moving && combatTargetId == null && idleVoiceCooldown <= 0 && generalVoiceCooldown <= 0) {
			switch (random.nextInt(4)) {
				case 0 -> playVoice(ModSounds.VOICE_IDLE_01.get());
				case 1 -> playVoice(ModSounds.VOICE_IDLE_02.get());
				case 2 -> playVoice(ModSounds.VOICE_IDLE_03.get());
				default -> playVoice(ModSounds.VOICE_IDLE_04.get());
			}
			idleVoiceCooldown = 160 + random.nextInt(241);
			generalVoiceCooldown = 50;
			return;
		}
		if (generalVoiceCooldown > 0 || pendingVoice == 0) {
			return;
		}
		int voice = pendingVoice;
		pendingVoice = 0;
		if (voice == 3) {
			playTargetAcquiredVoice();
		} else if (voice == 2) {
			playVoice(ModSounds.VOICE_ENEMY_OUT_OF_RANGE.get());
		} else if (voice == 1 && moving) {
			playMovementVoice();
		}
		generalVoiceCooldown = 50;
	}

	@Override
	protected void queueVoice(int voice) {
		if (voice == 1) {
			if (pendingVoice == 0) {
				pendingVoice = voice;
			}
			return;
		}
		pendingVoice = voice;
	}

	@Override
	protected void queueTargetAcquiredVoice() {
		// Target acquired can be queued at most once every 240 ticks.
		if (targetAcquiredVoiceCooldown > 0) {
			return;
		}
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
		// No attack line until startup voices finish, and each one blocks further attack lines for
		// 160 ticks.
		if (startupVoiceStage < 2 || generalVoiceCooldown > 0 || attackVoiceCooldown > 0) {
			return;
		}
		switch (random.nextInt(4)) {
			case 0 -> playVoice(ModSounds.VOICE_ATTACK.get());
			case 1 -> playVoice(ModSounds.VOICE_DESTROY.get());
			case 2 -> playVoice(ModSounds.VOICE_TERMINATE.get());
			default -> playVoice(ModSounds.VOICE_SET_TO_KILL.get());
		}
		attackVoiceCooldown = 160;
		generalVoiceCooldown = 50;
	}

	@Override
	protected void tryPlayDamageVoice() {
		// Damage lines also wait for startup, with their own 100 tick cooldown on top of the
		// shared 50.
		if (startupVoiceStage < 2 || generalVoiceCooldown > 0 || damageVoiceCooldown > 0) {
			return;
		}
		playVoice(random.nextBoolean() ? ModSounds.VOICE_RECEIVING_DAMAGE.get() : ModSounds.VOICE_UNDER_ATTACK.get());
		damageVoiceCooldown = 100;
		generalVoiceCooldown = 50;
	}

}

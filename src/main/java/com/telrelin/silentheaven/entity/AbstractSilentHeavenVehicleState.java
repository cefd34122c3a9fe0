/*
 * Holds the shared state of a tracked boss vehicle with two combat phases and a transition between
 * them. It defines the tuning constants, the synced entity values the client reads, the per-weapon
 * station records and the mutable fields for AI, voice and timers. defineSynchedData registers a
 * default for every synced value and sets phaseDataReady, after which getMaxHealth reads the
 * phase-based capacity. An autocannon checks its target through resolveTarget, then validFrom,
 * then hasCachedLineOfSight. That last step keys cached sight results by stationSightPoseKey and
 * spends targeting budget under a per-station owner id from stationGeometryOwner. Those owner ids
 * are bound to one ServerLevel and released when the level changes.
 */
package com.telrelin.silentheaven.entity;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.telrelin.doggiesnewvehicle.boss.DnvBossRunningGear;
import com.telrelin.doggiesnewvehicle.compat.DnvSightObservation;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetCandidateCache;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvAutonomyCore;
import com.telrelin.doggiesnewvehicle.entity.DnvVehiclePresentation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

abstract class AbstractSilentHeavenVehicleState extends AbstractSilentHeavenVehicleContract
	implements DnvVehiclePresentation {
	/**
	 * Returned by getMaxHealth until the synced phase value exists.
	 */
	public static final float MAX_HEALTH = 4000.0F;
	protected static final float PHASE_THRESHOLD = 0.0F;
	protected static final float TRANSITION_SURVIVAL_HEALTH = 1.0F;
	protected static final float PHASE_TWO_START_HEALTH = 3000.0F;
	/**
	 * Transition timeline in ticks: healing starts at tick 80, the halo at 330, and the transition
	 * runs 370 ticks in all, so the two start ticks must stay below TRANSITION_TICKS.
	 */
	protected static final int TRANSITION_TICKS = 370;
	protected static final int TRANSITION_HEAL_START_TICK = 80;
	protected static final int TRANSITION_HALO_START_TICK = 330;
	/**
	 * Values stored in the PHASE synced integer; stationSightPoseKey also feeds the phase into
	 * slot 4's pose key.
	 */
	protected static final int PHASE_ONE = 0;
	protected static final int PHASE_TRANSITION = 1;
	protected static final int PHASE_TWO = 2;

	protected static final double TARGET_RANGE = 80.0D;
	protected static final double PRESSURE_MIN_RANGE = 30.0D;
	protected static final double PRESSURE_MAX_RANGE = 40.0D;
	protected static final int TARGET_SCAN_INTERVAL = 20;
	protected static final float CORE_TURN_SPEED = 1.80F;
	protected static final float IDLE_CORE_TURN_SPEED = 0.28F;
	protected static final float IDLE_CORE_MAX_OFFSET = 28.0F;
	protected static final int IDLE_CORE_INITIAL_PAUSE = 40;
	protected static final int IDLE_CORE_MIN_PAUSE = 50;
	protected static final int IDLE_CORE_RANDOM_PAUSE = 91;
	protected static final float GUN_PITCH_SPEED = 1.00F;
	protected static final float HULL_TURN_SPEED = 0.72F;
	protected static final float PHASE_TWO_HULL_TURN_MULTIPLIER = 1.50F;
	protected static final float TRACK_SHOE_COUNT = 29.0F;
	protected static final double TRACK_SHOE_SPACING = 0.4478283476671111D;
	protected static final double TRACK_HALF_WIDTH = 1.7925D;
	protected static final float ROAD_WHEEL_DEGREES_PER_TRACK_PHASE =
		DnvBossRunningGear.WHEEL_DEGREES_PER_PHASE;
	protected static final double MAX_FORWARD_SPEED = 0.22D;

	protected static final int MAIN_RELOAD = 100;
	protected static final double MAIN_MIN_RANGE = 8.0D;
	protected static final double MAIN_MAX_RANGE = 60.0D;
	protected static final double MAIN_VELOCITY = 5.00D;
	protected static final double MAIN_GRAVITY = 0.06D;
	protected static final float MAIN_DAMAGE = 220.0F;
	protected static final float MAIN_EXPLOSION_DAMAGE = 40.0F;
	protected static final float MAIN_EXPLOSION_RADIUS = 10.0F;

	protected static final int AUTOCANNON_MAGAZINE = 15;
	protected static final int AUTOCANNON_RELOAD = 100;
	protected static final double AUTOCANNON_RANGE = 40.0D;
	protected static final float AUTOCANNON_VELOCITY = 48.00F;
	protected static final double AUTOCANNON_MUZZLE_CLEARANCE = 0.22D;
	protected static final float AUTOCANNON_MAX_LOCAL_YAW = 82.0F;
	protected static final float AUTOCANNON_MIN_PITCH = -8.0F;
	protected static final float AUTOCANNON_MAX_PITCH = 60.0F;
	protected static final DustParticleOptions AUTOCANNON_MUZZLE_PARTICLE =
		new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.06F), 0.72F);
	protected static final int AUTOCANNON_MUZZLE_PARTICLE_POINTS = 9;
	protected static final double AUTOCANNON_MUZZLE_PARTICLE_SPACING = 0.42D;
	protected static final int MISSILE_MAGAZINE = 1;
	protected static final int MISSILE_RELOAD = 160;
	protected static final double MISSILE_MIN_RANGE = 8.0D;
	protected static final double MISSILE_MAX_RANGE = 40.0D;
	protected static final float MISSILE_TURN_SPEED = 2.00F;
	protected static final float SIDE_ROCKET_DAMAGE = 80.0F;
	protected static final float SIDE_ROCKET_EXPLOSION_DAMAGE = 45.0F;
	protected static final float SIDE_ROCKET_EXPLOSION_RADIUS = 2.0F;
	protected static final float SIDE_ROCKET_VELOCITY = 3.20F;
	protected static final float SIDE_ROCKET_GRAVITY = 0.015F;
	protected static final int VLS_MAGAZINE = 2;
	protected static final int VLS_INTERVAL = 20;
	protected static final int VLS_RELOAD = 400;
	protected static final int VLS_LOCK_TICKS = 20;
	protected static final double VLS_MIN_RANGE = 18.0D;
	protected static final double VLS_MAX_RANGE = 72.0D;
	protected static final float MISSILE_DAMAGE = 160.0F;
	protected static final float MISSILE_EXPLOSION_DAMAGE = 160.0F;
	protected static final float MISSILE_EXPLOSION_RADIUS = 4.0F;
	protected static final float MISSILE_INITIAL_VELOCITY = 2.0000F;
	protected static final int MAX_ACTIVE_DRONES = 2;
	protected static final int DRONE_LAUNCH_COOLDOWN = 200;
	protected static final float DRONE_INITIAL_VELOCITY = 1.20F;

	/**
	 * HALO_AMMO is defined with this full magazine as its default.
	 */
	protected static final int HALO_MAGAZINE = 3;
	protected static final int HALO_INTERVAL = 20;
	protected static final int HALO_RELOAD_TICKS = 160;
	protected static final int HALO_STRIKE_DELAY = 60;
	protected static final float HALO_DIRECT_DAMAGE = 20.0F;
	protected static final float HALO_EXPLOSION_DAMAGE = 200.0F;
	protected static final float HALO_EXPLOSION_RADIUS = 5.0F;
	protected static final double HALO_MIN_RANGE = 2.0D;
	/**
	 * Tied to TARGET_RANGE, so changing the target range also changes the halo's reach.
	 */
	protected static final double HALO_MAX_RANGE = TARGET_RANGE;
	protected static final int SECONDARY_SETTLED_TICKS = 3;

	protected static final int OBSTRUCTED_TELEPORT_TICKS = 200;
	protected static final int TELEPORT_COOLDOWN_TICKS = 1800;
	protected static final int OUT_OF_COMBAT_HEAL_DELAY = 1200;
	protected static final float OUT_OF_COMBAT_HEAL_PER_TICK = 1.0F;
	protected static final double TELEPORT_MIN_RANGE = 20.0D;
	protected static final double TELEPORT_MAX_RANGE = 30.0D;
	protected static final double EXCESSIVE_HEIGHT_DIFFERENCE = 16.0D;
	protected static final int STARTUP_READY_VOICE_DELAY = 36;
	protected static final int GENERAL_VOICE_COOLDOWN = 50;
	protected static final int ATTACK_VOICE_COOLDOWN = 160;
	protected static final int DAMAGE_VOICE_COOLDOWN = 100;
	protected static final int TARGET_ACQUIRED_VOICE_COOLDOWN = 240;
	protected static final int DESTRUCTION_SEQUENCE_TICKS = 60;
	protected static final int ENTRANCE_EFFECT_TICKS = 60;
	protected static final double PRESENTATION_RANGE = 128.0D;
	/**
	 * Only one of these codes is held in pendingVoice at a time.
	 */
	protected static final int PENDING_VOICE_NONE = 0;
	protected static final int PENDING_VOICE_MOVEMENT = 1;
	protected static final int PENDING_VOICE_OUT_OF_RANGE = 2;
	protected static final int PENDING_VOICE_TARGET_ACQUIRED = 3;

	protected static final DamageModifier IDENTITY_DAMAGE_MODIFIER = new DamageModifier();
	protected static final String OWNED_ENTITY_TAG = "silent_heaven_owned";
	protected static final String OWNER_UUID_TAG = "SilentHeavenOwner";
	protected static final int OWNED_PROJECTILE_RECOVERY_INTERVAL = 100;
	/**
	 * Left and right autocannon points are mirror images across the local x axis.
	 */
	protected static final Vec3 AUTOCANNON_L_YAW_PIVOT_LOCAL = new Vec3(1.7058150000D, 1.5282450000D, 1.0506070000D);
	protected static final Vec3 AUTOCANNON_R_YAW_PIVOT_LOCAL = new Vec3(-1.7058150000D, 1.5282450000D, 1.0506070000D);
	protected static final Vec3 AUTOCANNON_L_PITCH_PIVOT_LOCAL = new Vec3(1.705815D, 1.709482D, 1.330202D);
	protected static final Vec3 AUTOCANNON_R_PITCH_PIVOT_LOCAL = new Vec3(-1.705815D, 1.709482D, 1.330202D);
	protected static final Vec3 AUTOCANNON_L_MUZZLE_LOCAL = new Vec3(1.705815D, 1.709482D, 1.887713D);
	protected static final Vec3 AUTOCANNON_R_MUZZLE_LOCAL = new Vec3(-1.705815D, 1.709482D, 1.887713D);
	protected static final Vec3 MISSILE_POD_L_YAW_PIVOT_LOCAL = new Vec3(1.345815D, 4.678438D, -0.797716D);
	protected static final Vec3 MISSILE_POD_R_YAW_PIVOT_LOCAL = new Vec3(-1.325815D, 4.678438D, -0.797716D);
	protected static final Vec3 MISSILE_POD_L_PITCH_PIVOT_LOCAL = new Vec3(1.349663D, 4.890142D, -0.799954D);
	protected static final Vec3 MISSILE_POD_R_PITCH_PIVOT_LOCAL = new Vec3(-1.329664D, 4.890142D, -0.799954D);
	protected static final Vec3 MISSILE_POD_L_LAUNCH_LOCAL = new Vec3(1.349663D, 4.910265D, -0.588821D);
	protected static final Vec3 MISSILE_POD_R_LAUNCH_LOCAL = new Vec3(-1.329664D, 4.910265D, -0.588821D);

	/**
	 * Ids are allocated against SilentHeavenVehicleEntity in declaration order, and each accessor
	 * here needs a default in defineSynchedData before the data builder is finished.
	 */
	protected static final EntityDataAccessor<Integer> PHASE =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.INT);
	protected static final EntityDataAccessor<Integer> TRANSITION_TICK =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.INT);
	protected static final EntityDataAccessor<Integer> ENTRANCE_TICKS =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.INT);
	protected static final EntityDataAccessor<Integer> TELEPORT_TICKS =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.INT);
	protected static final EntityDataAccessor<Integer> DESTRUCTION_TICKS =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.INT);
	protected static final EntityDataAccessor<Float> CORE_YAW =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> MAIN_GUN_PITCH =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> HALO_ANGLE =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> AUTOCANNON_L_YAW =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> AUTOCANNON_L_PITCH =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> AUTOCANNON_R_YAW =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> AUTOCANNON_R_PITCH =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> MISSILE_POD_L_YAW =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> MISSILE_POD_L_PITCH =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> MISSILE_POD_R_YAW =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> MISSILE_POD_R_PITCH =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Integer> HALO_AMMO =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.INT);
	protected static final EntityDataAccessor<Integer> HALO_RELOAD =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.INT);
	protected static final EntityDataAccessor<Float> DRIVE_INTENSITY =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> TRACK_PHASE_L =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> TRACK_PHASE_R =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> TRACK_SPEED_L =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> TRACK_SPEED_R =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> ROAD_WHEEL_ANGLE_L =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);
	protected static final EntityDataAccessor<Float> ROAD_WHEEL_ANGLE_R =
		SynchedEntityData.defineId(SilentHeavenVehicleEntity.class, EntityDataSerializers.FLOAT);

	protected final ServerBossEvent bossEvent = new ServerBossEvent(
		Component.translatable("bossbar.silent_heaven.guardian"),
		BossEvent.BossBarColor.YELLOW,
		BossEvent.BossBarOverlay.PROGRESS
	);
	/**
	 * Built with the pressure band of 30 to 40 blocks.
	 */
	protected final DnvAutonomyCore autonomyCore =
		new DnvAutonomyCore(PRESSURE_MIN_RANGE, PRESSURE_MAX_RANGE);
	protected final DnvTargetCandidateCache targetCandidates = new DnvTargetCandidateCache(TARGET_SCAN_INTERVAL);
	/**
	 * The right gun starts 3 ticks later and at cadence index 1, so the two guns begin out of
	 * step.
	 */
	protected final AutocannonStation autocannonLeft = new AutocannonStation(0, 0);
	protected final AutocannonStation autocannonRight = new AutocannonStation(3, 1);
	/**
	 * Each pod holds one round and the VLS battery holds VLS_MAGAZINE; the second argument is the
	 * station's schedule slot.
	 */
	protected final WeaponStation missilePodLeft = new WeaponStation(1, 2);
	protected final WeaponStation missilePodRight = new WeaponStation(1, 3);
	protected final WeaponStation vlsBattery = new WeaponStation(VLS_MAGAZINE, 4);
	protected final List<PendingStrike> pendingStrikes = new ArrayList<>();
	protected final List<CannonShellEntity> fallingWarheads = new ArrayList<>();
	/**
	 * One lazily created budget-owner id per station slot, valid only for stationGeometryLevel.
	 */
	private final UUID[] stationGeometryOwners = new UUID[8];
	@Nullable
	private ServerLevel stationGeometryLevel;
	/**
	 * Half of Integer.MIN_VALUE keeps tickCount minus this value from overflowing an int.
	 */
	protected int lastWarheadRecoveryTick = Integer.MIN_VALUE / 2;

	@Nullable
	protected UUID combatTargetId;
	@Nullable
	protected UUID haloTargetId;
	@Nullable
	protected Vec3 patrolDestination;
	protected int patrolCooldown = IDLE_CORE_INITIAL_PAUSE;
	protected int patrolTravelTicks;
	protected float requestedThrottle;
	protected float requestedSteering;
	protected int leftMainReload;
	/**
	 * The right main gun starts 15 ticks behind the left, which starts ready.
	 */
	protected int rightMainReload = 15;
	protected int mainSettledTicks;
	protected Vec3 mainAim = Vec3.ZERO;
	@Nullable
	protected UUID mainAimTargetId;
	protected int mainAimTick = Integer.MIN_VALUE;
	protected float idleCoreYawOffset;
	protected int idleCorePauseTicks = IDLE_CORE_INITIAL_PAUSE;
	protected int vlsTubeIndex;
	protected int droneLaunchCooldown = 80;
	protected boolean nextDroneLaunchLeft = true;
	protected int haloShotCooldown;
	protected int obstructedTargetTicks;
	/**
	 * Uses the same half-minimum start as lastWarheadRecoveryTick.
	 */
	protected int lastAttackLineTick = Integer.MIN_VALUE / 2;
	protected int nextObstructionRetargetTick;
	protected int teleportCooldownTicks;
	@Nullable
	protected Vec3 teleportDestination;
	@Nullable
	protected DnvSightObservation mainSight;
	@Nullable
	protected DnvSightObservation attackSight;
	protected boolean attackLineDeferred;
	protected int obstructionProbeCursor;
	protected int outOfCombatTicks;
	protected int startupVoiceStage;
	protected int startupVoiceDelay;
	protected int generalVoiceCooldown;
	protected int attackVoiceCooldown;
	protected int damageVoiceCooldown;
	protected int targetAcquiredVoiceCooldown;
	protected int pendingVoice;
	protected boolean wasMoving;
	protected boolean coreOrientationInitialized;
	protected boolean holdPosition;
	protected boolean entranceShown;
	protected boolean wreckCombatStateCleared;
	protected boolean phaseDataReady;

	protected AbstractSilentHeavenVehicleState(EntityType<? extends SilentHeavenVehicleEntity> type, Level level) {
		// The superclass constructor calls defineSynchedData, so phaseDataReady is already true
		// when this body runs.
		super(type, level);
	}

	@Override
	public float getMaxHealth() {
		// Before the synced values are defined, getPhase is not consulted and MAX_HEALTH is
		// returned. Afterwards the cap follows the phase, so the health limit changes when PHASE
		// changes.
		return phaseDataReady ? SilentHeavenPhaseHealth.capacity(getPhase()) : MAX_HEALTH;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// Parent values must be defined before this class's own values.
		super.defineSynchedData(builder);
		builder.define(PHASE, PHASE_ONE);
		builder.define(TRANSITION_TICK, 0);
		// A new entity starts with the full entrance-effect countdown; every other timer starts at
		// zero.
		builder.define(ENTRANCE_TICKS, ENTRANCE_EFFECT_TICKS);
		builder.define(TELEPORT_TICKS, 0);
		builder.define(DESTRUCTION_TICKS, 0);
		builder.define(CORE_YAW, 0.0F);
		builder.define(MAIN_GUN_PITCH, 0.0F);
		builder.define(HALO_ANGLE, 0.0F);
		builder.define(AUTOCANNON_L_YAW, 0.0F);
		builder.define(AUTOCANNON_L_PITCH, 0.0F);
		builder.define(AUTOCANNON_R_YAW, 0.0F);
		builder.define(AUTOCANNON_R_PITCH, 0.0F);
		builder.define(MISSILE_POD_L_YAW, 0.0F);
		builder.define(MISSILE_POD_L_PITCH, 0.0F);
		builder.define(MISSILE_POD_R_YAW, 0.0F);
		builder.define(MISSILE_POD_R_PITCH, 0.0F);
		builder.define(HALO_AMMO, HALO_MAGAZINE);
		builder.define(HALO_RELOAD, 0);
		builder.define(DRIVE_INTENSITY, 0.0F);
		builder.define(TRACK_PHASE_L, 0.0F);
		builder.define(TRACK_PHASE_R, 0.0F);
		builder.define(TRACK_SPEED_L, 0.0F);
		builder.define(TRACK_SPEED_R, 0.0F);
		builder.define(ROAD_WHEEL_ANGLE_L, 0.0F);
		builder.define(ROAD_WHEEL_ANGLE_R, 0.0F);
		// This runs during the superclass constructor. The field therefore has no initializer,
		// because writing "= false" would reset it once super() returns.
		phaseDataReady = true;
	}

	/**
	 * Plain record for a pod or launcher; the enclosing entity drives its timers and passes the
	 * magazine size to each call.
	 */
	protected static final class WeaponStation {
		@Nullable protected UUID targetId;
		Vec3 aimVector = Vec3.ZERO;
		int ammo;
		int cooldown;
		int reload;
		int settledTicks;
		@Nullable DnvSightObservation sight;
		boolean geometryDeferred;
		final int scheduleSlot;

		WeaponStation(int magazine, int scheduleSlot) {
			this.ammo = magazine;
			this.scheduleSlot = scheduleSlot;
		}

		/**
		 * A reload of 0 means no reload is pending. Ammo refills only on the tick the counter
		 * falls from 1 to 0, so starting a reload of N refills after N calls.
		 */
		void tickTimers(int magazine) {
			if (cooldown > 0) {
				cooldown--;
			}
			if (reload > 0 && --reload == 0) {
				ammo = magazine;
			}
		}

		/**
		 * Drops targeting state but keeps ammo, cooldown and reload, so a disabled station resumes
		 * its reload where it left off.
		 */
		void disable() {
			targetId = null;
			aimVector = Vec3.ZERO;
			settledTicks = 0;
			sight = null;
			geometryDeferred = false;
		}

		/**
		 * Also clears the timers, so no pending reload can refill the magazine later.
		 */
		void disableAndEmpty() {
			disable();
			ammo = 0;
			cooldown = 0;
			reload = 0;
		}

		/**
		 * Readies the station at once with a full magazine and no cooldown.
		 */
		void arm(int magazine) {
			disable();
			ammo = magazine;
			cooldown = 0;
			reload = 0;
		}
	}

	/**
	 * Impact point plus a countdown; ticks is the only mutable part.
	 */
	protected static final class PendingStrike {
		final Vec3 impact;
		int ticks;

		PendingStrike(Vec3 impact, int ticks) {
			this.impact = impact;
			this.ticks = ticks;
		}
	}

	/**
	 * Inner class because it reads the entity's level, tickCount, id, sight helpers and synced
	 * turret angles; its magazine size is fixed at AUTOCANNON_MAGAZINE.
	 */
	protected final class AutocannonStation {
		@Nullable protected UUID targetId;
		int ammo = AUTOCANNON_MAGAZINE;
		int cooldown;
		int reload;
		int settledTicks;
		int cadenceIndex;
		@Nullable DnvSightObservation sight;
		boolean geometryDeferred;

		AutocannonStation(int initialCooldown, int initialCadenceIndex) {
			// Negative start cooldowns are clamped to 0, and the cadence index is normalized so it
			// is always a valid cadence entry.
			this.cooldown = Math.max(0, initialCooldown);
			this.cadenceIndex = SilentHeavenAutocannonCadence.normalizeIndex(initialCadenceIndex);
		}

		void tick() {
			if (cooldown > 0) {
				cooldown--;
			}
			if (reload > 0 && --reload == 0) {
				ammo = AUTOCANNON_MAGAZINE;
			}
		}

		void disable() {
			targetId = null;
			settledTicks = 0;
			sight = null;
			geometryDeferred = false;
		}

		void arm(int initialCooldown, int initialCadenceIndex) {
			disable();
			ammo = AUTOCANNON_MAGAZINE;
			cooldown = initialCooldown;
			reload = 0;
			cadenceIndex = SilentHeavenAutocannonCadence.normalizeIndex(initialCadenceIndex);
		}

		/**
		 * Returns the interval for the current index and then advances it, so the first shot after
		 * arm uses the index passed to arm.
		 */
		int nextFireInterval() {
			int interval = SilentHeavenAutocannonCadence.intervalForIndex(cadenceIndex);
			cadenceIndex = SilentHeavenAutocannonCadence.nextIndex(cadenceIndex);
			return interval;
		}

		@Nullable
		Entity resolveTarget(Vec3 muzzle, boolean left, @Nullable UUID reservedTargetId) {
			Entity current = null;
			// Only a server level resolves the stored id; elsewhere current stays null.
			if (targetId != null && level() instanceof ServerLevel serverLevel) {
				current = serverLevel.getEntity(targetId);
			}
			// Reset first so that only a budget denial during this call counts as deferred.
			geometryDeferred = false;
			if (validFrom(current, muzzle, left)) {
				return current;
			}
			// A deferred sight check keeps the current target until the budget admits a new check.
			if (geometryDeferred) {
				return null;
			}
			// A target that is gone, out of range, outside the arc or blocked is dropped together
			// with its settle progress.
			targetId = null;
			settledTicks = 0;
			return null;
		}

		boolean validFrom(@Nullable Entity entity, Vec3 muzzle, boolean left) {
			// Checks run cheapest first, and && stops at the first failure, so budget is spent
			// only on targets in range and arc. Range compares squares: a centre 39 blocks away
			// gives 1521 <= 1600 and passes, while 41 gives 1681 and fails.
			return isTrackedTargetValid(entity)
				&& entity.getBoundingBox().getCenter().distanceToSqr(muzzle) <= AUTOCANNON_RANGE * AUTOCANNON_RANGE
				&& withinAutocannonArc(entity, muzzle)
				&& hasCachedLineOfSight(muzzle, entity, left);
		}

		boolean hasCachedLineOfSight(Vec3 muzzle, Entity target, boolean left) {
			UUID candidateId = target.getUUID();
			// The left gun uses pose slot 0 and the right uses slot 1, matching the cases in
			// stationSightPoseKey.
			int slot = left ? 0 : 1;
			long pose = stationSightPoseKey(slot);
			// A stored result is reused only while sight.reusable accepts the same candidate,
			// muzzle, box, eye height, pose key and tick. Any turret move past half a degree
			// changes the pose key and forces a new check.
			if (sight == null || !sight.reusable(candidateId, muzzle, target.getBoundingBox(), target.getEyeY(), pose, tickCount)) {
				// A denied budget or a non-server level yields false with geometryDeferred set;
				// resolveTarget then keeps the target instead of dropping it.
				if (!(level() instanceof ServerLevel serverLevel)
					|| !DnvTargetingBudget.admitGeometryCheck(serverLevel, stationGeometryOwner(slot))) {
					geometryDeferred = true;
					return false;
				}
				geometryDeferred = false;
				// The fresh result is stored with the tick of its next allowed check, spread by
				// entity id and a different key for each gun.
				sight = new DnvSightObservation(candidateId, muzzle, target.getBoundingBox(), target.getEyeY(), pose, tickCount,
					DnvTargetingBudget.nextCheckTick(tickCount, getId(), 5, left ? 80 : 81), hasClearShot(muzzle, target));
			}
			// A reused observation returns its stored verdict without a new hasClearShot trace.
			return sight.clear();
		}
	}

	/**
	 * Returns a per-station id that is stable for this entity. It is a name-based UUID built from
	 * the entity UUID and the slot, so the same entity and slot always yield the same id. Throws
	 * IllegalStateException off the server.
	 */
	protected UUID stationGeometryOwner(int slot) {
		if (level() instanceof ServerLevel serverLevel) {
			// After a level change the old owners are released in the old level before ids are
			// handed out for the new one.
			if (stationGeometryLevel != serverLevel) {
				releaseStationGeometryOwners();
				stationGeometryLevel = serverLevel;
			}
			if (stationGeometryOwners[slot] == null) {
				stationGeometryOwners[slot] = java.util.UUID.nameUUIDFromBytes(
					(String.valueOf(getUUID()) + ":silent-heaven:station:" + slot).getBytes(StandardCharsets.UTF_8));
			}
			return stationGeometryOwners[slot];
		}
		throw new IllegalStateException("station geometry requires a server level");
	}

	// Packs the station's yaw and pitch, quantized to half degrees, into one key.
	protected long stationSightPoseKey(int slot) {
		float yaw;
		float pitch;
		switch (slot) {
			case 0 -> {
				yaw = getAutocannonLYaw();
				pitch = getAutocannonLPitch();
			}
			case 1 -> {
				yaw = getAutocannonRYaw();
				pitch = getAutocannonRPitch();
			}
			case 2 -> {
				yaw = getMissilePodLYaw();
				pitch = getMissilePodLPitch();
			}
			case 3 -> {
				yaw = getMissilePodRYaw();
				pitch = getMissilePodRPitch();
			}
			case 4 -> {
				yaw = getCoreYaw();
				// The VLS slot has no pitch of its own, so the phase fills that half and a phase
				// change invalidates its cached sight.
				pitch = getPhase();
			}
			case 5 -> {
				yaw = getCoreYaw();
				pitch = getMainGunPitch();
			}
			default -> throw new IllegalArgumentException("unknown Silent Heaven station");
		}
		// The yaw goes in the high 32 bits. The pitch is masked to 32 bits so that a negative
		// pitch does not sign-extend over the yaw. For example, yaw 10.3 rounds to 21 and pitch
		// -1.2 rounds to -2, which gives (21 << 32) ^ 0xFFFFFFFE.
		return ((long) Math.round(yaw * 2.0F) << 32) ^ (Math.round(pitch * 2.0F) & 0xffffffffL);
	}

	/**
	 * Frees every owner registered with the recorded level. The level is cleared even when nothing
	 * was recorded, so the next stationGeometryOwner call starts fresh.
	 */
	protected void releaseStationGeometryOwners() {
		if (stationGeometryLevel != null) {
			for (int slot = 0; slot < stationGeometryOwners.length; slot++) {
				if (stationGeometryOwners[slot] != null) {
					DnvTargetingBudget.releaseGeometryOwner(stationGeometryLevel, stationGeometryOwners[slot]);
					stationGeometryOwners[slot] = null;
				}
			}
		}
		stationGeometryLevel = null;
	}
}

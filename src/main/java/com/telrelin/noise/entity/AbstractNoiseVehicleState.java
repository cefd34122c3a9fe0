/*
 * Holds the shared state of the Noise boss vehicle: tuning constants, synced entity-data keys with
 * their defaults, per-weapon station records, and the combat, patrol and voice fields that
 * subclasses drive each tick. Each weapon station keeps its own target id, ammo, cooldown, reload
 * and cached sight observation. Each autocannon station resolves its target by checking range, arc
 * and a cached line of sight. A fresh sight check must first be admitted by the shared geometry
 * budget under a per-station owner id. Those owner ids are made lazily for the current server
 * level and released when the level changes or on release.
 */
package com.telrelin.noise.entity;

import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.telrelin.doggiesnewvehicle.boss.DnvBossRunningGear;
import com.telrelin.doggiesnewvehicle.compat.DnvSightObservation;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetCandidateCache;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvAutonomyCore;
import com.telrelin.doggiesnewvehicle.core.DnvLazyCandidateFrame;
import com.telrelin.doggiesnewvehicle.entity.DnvVehiclePresentation;

import java.nio.charset.StandardCharsets;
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

abstract class AbstractNoiseVehicleState extends AbstractNoiseVehicleContract implements DnvVehiclePresentation {
    public static final float MAX_HEALTH = 4000.0F;
    /**
     * Radius in blocks for target acquisition; compared against plain distance, not squared.
     */
    protected static final double TARGET_RANGE = 80.0;
    /**
     * These two bounds are handed to the autonomy core when it is built below.
     */
    protected static final double PRESSURE_MIN_RANGE = 30.0;
    protected static final double PRESSURE_MAX_RANGE = 40.0;
    /**
     * Passed to the target candidate cache as its scan period in ticks.
     */
    protected static final int TARGET_SCAN_INTERVAL = 20;
    protected static final float CORE_TURN_SPEED = 1.8F;
    protected static final float IDLE_CORE_TURN_SPEED = 0.28F;
    protected static final float IDLE_CORE_MAX_OFFSET = 28.0F;
    protected static final int IDLE_CORE_INITIAL_PAUSE = 40;
    protected static final int IDLE_CORE_MIN_PAUSE = 50;
    protected static final int IDLE_CORE_RANDOM_PAUSE = 91;
    protected static final float GUN_PITCH_SPEED = 1.0F;
    protected static final float HULL_TURN_SPEED = 0.72F;
    protected static final float TRACK_SHOE_COUNT = 29.0F;
    protected static final double TRACK_SHOE_SPACING = 0.4478283476671111;
    protected static final double TRACK_HALF_WIDTH = 1.792500;
    /**
     * Reuses the running-gear helper's degrees-per-phase, so road wheels and the shared boss
     * running gear turn at the same rate for a given track phase.
     */
    protected static final float ROAD_WHEEL_DEGREES_PER_TRACK_PHASE = DnvBossRunningGear.WHEEL_DEGREES_PER_PHASE;
    protected static final double MAX_FORWARD_SPEED = 0.22;
    protected static final int MAIN_MAGAZINE = 6;
    protected static final int MAIN_INTERVAL = 20;
    protected static final int MAIN_RELOAD = 160;
    protected static final double MAIN_MIN_RANGE = 8.0;
    protected static final double MAIN_MAX_RANGE = 60.0;
    protected static final double MAIN_VELOCITY = 24.0;
    /**
     * Zero gravity means the main gun's shot travels without drop.
     */
    protected static final double MAIN_GRAVITY = 0.0;
    protected static final float MAIN_DAMAGE = 60.0F;
    /**
     * The main gun has zero explosion damage and radius, so its hits rely only on MAIN_DAMAGE.
     */
    protected static final float MAIN_EXPLOSION_DAMAGE = 0.0F;
    protected static final float MAIN_EXPLOSION_RADIUS = 0.0F;
    protected static final int AUTOCANNON_MAGAZINE = 40;
    protected static final int AUTOCANNON_RELOAD = 100;
    protected static final double AUTOCANNON_RANGE = 40.0;
    protected static final float AUTOCANNON_VELOCITY = 48.0F;
    /**
     * Clearance distance in blocks used for the autocannon muzzle.
     */
    protected static final double AUTOCANNON_MUZZLE_CLEARANCE = 0.22;
    protected static final float AUTOCANNON_MAX_LOCAL_YAW = 82.0F;
    protected static final float AUTOCANNON_MIN_PITCH = -8.0F;
    protected static final float AUTOCANNON_MAX_PITCH = 60.0F;
    /**
     * Dust colour components and size for the autocannon muzzle trail; the points and spacing
     * below set how many puffs are drawn and how far apart.
     */
    protected static final DustParticleOptions AUTOCANNON_MUZZLE_PARTICLE =
            new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.06F), 0.72F);
    protected static final int AUTOCANNON_MUZZLE_PARTICLE_POINTS = 9;
    protected static final double AUTOCANNON_MUZZLE_PARTICLE_SPACING = 0.42;
    protected static final int MISSILE_MAGAZINE = 3;
    protected static final int MISSILE_INTERVAL = 10;
    protected static final int MISSILE_RELOAD = 240;
    protected static final double MISSILE_MIN_RANGE = 8.0;
    protected static final double MISSILE_MAX_RANGE = 40.0;
    protected static final float MISSILE_TURN_SPEED = 2.0F;
    protected static final float SIDE_ROCKET_DAMAGE = 40.0F;
    protected static final float SIDE_ROCKET_EXPLOSION_DAMAGE = 30.0F;
    protected static final float SIDE_ROCKET_EXPLOSION_RADIUS = 2.0F;
    protected static final float SIDE_ROCKET_VELOCITY = 3.2F;
    protected static final float SIDE_ROCKET_GRAVITY = 0.015F;
    protected static final int VLS_MAGAZINE = 2;
    protected static final int VLS_INTERVAL = 20;
    protected static final int VLS_RELOAD = 200;
    protected static final int VLS_LOCK_TICKS = 20;
    protected static final double VLS_MIN_RANGE = 18.0;
    protected static final double VLS_MAX_RANGE = 72.0;
    protected static final float MISSILE_DAMAGE = 60.0F;
    protected static final float MISSILE_EXPLOSION_DAMAGE = 140.0F;
    protected static final float MISSILE_EXPLOSION_RADIUS = 4.0F;
    protected static final float MISSILE_INITIAL_VELOCITY = 2.0F;
    protected static final int SECONDARY_SETTLED_TICKS = 3;
    protected static final int OUT_OF_COMBAT_HEAL_DELAY = 1200;
    protected static final float OUT_OF_COMBAT_HEAL_PER_TICK = 1.0F;
    protected static final double EXCESSIVE_HEIGHT_DIFFERENCE = 16.0;
    /**
     * Voice delays and cooldowns are in ticks, at 20 ticks per second as the inline notes show.
     */
    protected static final int STARTUP_READY_VOICE_DELAY = 36; // 1.8s
    protected static final int GENERAL_VOICE_COOLDOWN = 50;    // 2.5s
    protected static final int ATTACK_VOICE_COOLDOWN = 160;    // 8s
    protected static final int DAMAGE_VOICE_COOLDOWN = 100;    // 5s
    protected static final int TARGET_ACQUIRED_VOICE_COOLDOWN = 240; // 12s
    protected static final int DESTRUCTION_SEQUENCE_TICKS = 60;
    public static final int ENTRANCE_EFFECT_TICKS = 140;
    protected static final double PRESENTATION_RANGE = 128.0;
    /**
     * Integer codes held in pendingVoice; PENDING_VOICE_NONE (0) matches the field's default, so a
     * fresh entity has no queued line.
     */
    protected static final int PENDING_VOICE_NONE = 0;
    protected static final int PENDING_VOICE_MOVEMENT = 1;
    protected static final int PENDING_VOICE_OUT_OF_RANGE = 2;
    protected static final int PENDING_VOICE_TARGET_ACQUIRED = 3;
    /**
     * A DamageModifier built with no arguments, shared by every instance since it is static.
     */
    protected static final DamageModifier IDENTITY_DAMAGE_MODIFIER = new DamageModifier();
    /**
     * NBT tag names used to mark entities owned by this vehicle and to store the owner's UUID.
     */
    protected static final String OWNED_ENTITY_TAG = "noise_owned";
    protected static final String OWNER_UUID_TAG = "NoiseOwner";
    // 炮台 pivot/muzzle 均为车体局部坐标：yaw pivot 负责回转，pitch pivot 负责俯仰。
    protected static final Vec3 AUTOCANNON_L_YAW_PIVOT_LOCAL = new Vec3(1.705207, 1.555138, 1.050610);
    protected static final Vec3 AUTOCANNON_R_YAW_PIVOT_LOCAL = new Vec3(-1.705810, 1.555138, 1.050610);
    protected static final Vec3 AUTOCANNON_L_PITCH_PIVOT_LOCAL = new Vec3(1.705206, 1.901002, 1.050822);
    protected static final Vec3 AUTOCANNON_R_PITCH_PIVOT_LOCAL = new Vec3(-1.705810, 1.901002, 1.050822);
    protected static final Vec3 AUTOCANNON_L_MUZZLE_LOCAL = new Vec3(1.705207, 1.901002, 1.926614);
    protected static final Vec3 AUTOCANNON_R_MUZZLE_LOCAL = new Vec3(-1.705810, 1.901002, 1.926614);
    protected static final Vec3 MISSILE_POD_L_YAW_PIVOT_LOCAL = new Vec3(1.345815, 4.678438, -0.797716);
    protected static final Vec3 MISSILE_POD_R_YAW_PIVOT_LOCAL = new Vec3(-1.325815, 4.678438, -0.797716);
    protected static final Vec3 MISSILE_POD_L_PITCH_PIVOT_LOCAL = new Vec3(1.349663, 4.890142, -0.799954);
    protected static final Vec3 MISSILE_POD_R_PITCH_PIVOT_LOCAL = new Vec3(-1.329664, 4.890142, -0.799954);
    protected static final Vec3 MISSILE_POD_L_LAUNCH_LOCAL = new Vec3(1.349663, 4.910265, -0.588821);
    protected static final Vec3 MISSILE_POD_R_LAUNCH_LOCAL = new Vec3(-1.329664, 4.910265, -0.588821);
    /**
     * Every data key is registered against NoiseVehicleEntity.class, so the ids are allocated on
     * the concrete entity class and not on this abstract base.
     */
    protected static final EntityDataAccessor<Integer> ENTRANCE_TICKS =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Integer> DESTRUCTION_TICKS =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Float> CORE_YAW =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> MAIN_GUN_PITCH =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> AUTOCANNON_L_YAW =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> AUTOCANNON_L_PITCH =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> AUTOCANNON_R_YAW =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> AUTOCANNON_R_PITCH =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> MISSILE_POD_L_YAW =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> MISSILE_POD_L_PITCH =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> MISSILE_POD_R_YAW =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> MISSILE_POD_R_PITCH =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> DRIVE_INTENSITY =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> TRACK_PHASE_L =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> TRACK_PHASE_R =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> TRACK_SPEED_L =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> TRACK_SPEED_R =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> ROAD_WHEEL_ANGLE_L =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> ROAD_WHEEL_ANGLE_R =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> MOTHERSHIP_DROP_START =
            SynchedEntityData.defineId(NoiseVehicleEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Red progress-style boss bar whose title is the translation key shown, not a literal string.
     */
    protected final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.translatable("bossbar.noise.noise"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    protected final DnvAutonomyCore autonomyCore = new DnvAutonomyCore(PRESSURE_MIN_RANGE, PRESSURE_MAX_RANGE);
    protected final DnvTargetCandidateCache targetCandidates = new DnvTargetCandidateCache(TARGET_SCAN_INTERVAL);

    /**
     * The two autocannons start with cooldowns 0 and 3 and cadence indices 0 and 1, so their first
     * shots and firing rhythm are offset from each other.
     */
    protected final AutocannonStation autocannonLeft = new AutocannonStation(0, 0);
    protected final AutocannonStation autocannonRight = new AutocannonStation(3, 1);
    /**
     * Schedule slots 2 to 5 match the cases of stationSightPoseKey: 2 and 3 are the missile pods,
     * 4 and 5 the VLS batteries that use core yaw.
     */
    protected final WeaponStation missilePodLeft =
            new WeaponStation(MISSILE_MAGAZINE, 2);
    protected final WeaponStation missilePodRight =
            new WeaponStation(MISSILE_MAGAZINE, 3);
    protected final WeaponStation vlsBattery =
            new WeaponStation(VLS_MAGAZINE, 4);
    protected final WeaponStation vlsBatteryRight =
            new WeaponStation(VLS_MAGAZINE, 5);

    /**
     * Geometry budget owner ids per station slot, created lazily and bound to the current server level.
     */
    private final UUID[] stationGeometryOwners = new UUID[9];
    /**
     * The level the owner ids above were made for; a different server level makes
     * stationGeometryOwner release and rebuild them.
     */
    @Nullable private net.minecraft.server.level.ServerLevel stationGeometryLevel;

    @Nullable protected UUID combatTargetId;
    @Nullable protected Vec3 patrolDestination;
    protected int patrolCooldown = IDLE_CORE_INITIAL_PAUSE;
    protected int patrolTravelTicks;
    protected float requestedThrottle;
    protected float requestedSteering;
    protected int leftMainReload;
    /**
     * The left main gun starts at 0 and the right at 15, so their reload timers begin offset from
     * each other.
     */
    protected int rightMainReload = 15;
    protected int leftMainAmmo = MAIN_MAGAZINE;
    protected int rightMainAmmo = MAIN_MAGAZINE;
    protected int mainSettledTicks;
    protected Vec3 mainAim = Vec3.ZERO;
    @Nullable protected UUID mainAimTargetId;
    /**
     * Integer.MIN_VALUE marks that no main-gun aim has been recorded yet.
     */
    protected int mainAimTick = Integer.MIN_VALUE;
    protected float idleCoreYawOffset;
    protected int idleCorePauseTicks = IDLE_CORE_INITIAL_PAUSE;
    protected int vlsTubeIndex;
    protected int obstructedTargetTicks;
    /**
     * Halved from Integer.MIN_VALUE so that subtracting it from a non-negative tickCount stays
     * within int range: for example 100 minus (MIN_VALUE / 2) is about 1.07e9, with no overflow.
     */
    protected int lastAttackLineTick = Integer.MIN_VALUE / 2;
    protected int nextObstructionRetargetTick;
    @Nullable protected DnvSightObservation mainSight;
    @Nullable protected DnvSightObservation attackSight;
    protected boolean attackLineDeferred;
    protected int obstructionProbeCursor;
    protected int outOfCombatTicks;
    protected int startupVoiceStage;
    protected int startupVoiceDelay;
    protected int generalVoiceCooldown;
    protected int attackVoiceCooldown;
    protected int damageVoiceCooldown;
    protected int targetAcquiredVoiceCooldown;
    /**
     * Starts at 120 ticks, unlike the other voice cooldowns, so the idle line waits 6 seconds
     * after spawn.
     */
    protected int idleVoiceCooldown = 120;
    protected int pendingVoice;
    protected boolean wasMoving;
    protected boolean coreOrientationInitialized;
    protected boolean holdPosition;
    protected boolean entranceShown;
    protected boolean wreckCombatStateCleared;

    /**
     * Forwards construction unchanged.
     */
    protected AbstractNoiseVehicleState(EntityType<? extends NoiseVehicleEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Fixed at 4000 regardless of any attribute value.
     */
    @Override
    public float getMaxHealth() {
        return MAX_HEALTH;
    }

    /**
     * Defaults: the entrance countdown starts full at ENTRANCE_EFFECT_TICKS (140) and
     * MOTHERSHIP_DROP_START starts at -1, while every angle, track phase and speed starts at 0.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ENTRANCE_TICKS, ENTRANCE_EFFECT_TICKS);
        builder.define(DESTRUCTION_TICKS, 0);
        builder.define(CORE_YAW, 0F);
        builder.define(MAIN_GUN_PITCH, 0F);
        builder.define(AUTOCANNON_L_YAW, 0F);
        builder.define(AUTOCANNON_L_PITCH, 0F);
        builder.define(AUTOCANNON_R_YAW, 0F);
        builder.define(AUTOCANNON_R_PITCH, 0F);
        builder.define(MISSILE_POD_L_YAW, 0F);
        builder.define(MISSILE_POD_L_PITCH, 0F);
        builder.define(MISSILE_POD_R_YAW, 0F);
        builder.define(MISSILE_POD_R_PITCH, 0F);
        builder.define(DRIVE_INTENSITY, 0F);
        builder.define(TRACK_PHASE_L, 0F);
        builder.define(TRACK_PHASE_R, 0F);
        builder.define(TRACK_SPEED_L, 0F);
        builder.define(TRACK_SPEED_R, 0F);
        builder.define(ROAD_WHEEL_ANGLE_L, 0F);
        builder.define(ROAD_WHEEL_ANGLE_R, 0F);
        builder.define(MOTHERSHIP_DROP_START, -1F);
    }

    /**
     * Generic ammo, cooldown and reload state for a missile pod or VLS battery; the magazine size
     * is passed in to each call, not stored, so callers must pass the same size each time.
     */
    protected static final class WeaponStation {
        @Nullable protected UUID targetId;
        Vec3 aimVector = Vec3.ZERO;
        int ammo;
        int cooldown;
        int reload;
        int settledTicks;
        /**
         * Last sight observation for the current target; cleared on disable so a stale result is
         * not reused after retargeting.
         */
        @Nullable DnvSightObservation sight;
        /**
         * Set when a sight check could not run because the geometry budget refused it.
         */
        boolean geometryDeferred;
        /**
         * Fixed index linking this station to its geometry owner and pose-key slot.
         */
        final int scheduleSlot;

        WeaponStation(int magazine, int scheduleSlot) {
            ammo = magazine;
            this.scheduleSlot = scheduleSlot;
        }

        /**
         * Refills only on the tick the reload counts from 1 to 0: reload 1 becomes 0 and ammo
         * becomes magazine, while reload 0 is left alone and never triggers a refill.
         */
        void tickTimers(int magazine) {
            if (cooldown > 0) cooldown--;
            if (reload > 0 && --reload == 0) ammo = magazine;
        }

        /**
         * Drops targeting and aim state but keeps ammo, cooldown and reload, so a disabled station
         * resumes with the same magazine.
         */
        void disable() {
            targetId = null;
            aimVector = Vec3.ZERO;
            settledTicks = 0;
            sight = null;
            geometryDeferred = false;
        }

        /**
         * Also zeroes ammo, cooldown and reload; with reload at 0, tickTimers will never refill
         * this station until arm is called.
         */
        void disableAndEmpty() {
            disable();
            ammo = 0;
            cooldown = 0;
            reload = 0;
        }

        /**
         * Clears targeting, then loads a full magazine with no cooldown or reload pending.
         */
        void arm(int magazine) {
            disable();
            ammo = magazine;
            cooldown = 0;
            reload = 0;
        }
    }

    /**
     * Inner (non-static) class because its target checks call the vehicle's level, tick count and
     * sight helpers; the magazine size is fixed at AUTOCANNON_MAGAZINE.
     */
    protected final class AutocannonStation {
        @Nullable protected UUID targetId;
        int ammo = AUTOCANNON_MAGAZINE;
        int cooldown;
        int reload;
        int settledTicks;
        // 每个炮座独立的射击节奏相位。
        int cadenceIndex;
        @Nullable DnvSightObservation sight;
        boolean geometryDeferred;

        /**
         * A negative initial cooldown is clamped to 0 here, and the cadence index is normalized
         * before first use.
         */
        AutocannonStation(int initialCooldown, int initialCadenceIndex) {
            cooldown = Math.max(0, initialCooldown);
            cadenceIndex = NoiseAutocannonCadence.normalizeIndex(initialCadenceIndex);
        }

        /**
         * Same countdown rule as WeaponStation.tickTimers, refilling to AUTOCANNON_MAGAZINE when
         * reload reaches 0.
         */
        void tick() {
            if (cooldown > 0) cooldown--;
            if (reload > 0 && --reload == 0) ammo = AUTOCANNON_MAGAZINE;
        }

        /**
         * Unlike WeaponStation.disable there is no aim vector to reset.
         */
        void disable() {
            targetId = null;
            settledTicks = 0;
            sight = null;
            geometryDeferred = false;
        }

        /**
         * Unlike the constructor, this does not clamp initialCooldown, so callers must pass a
         * non-negative value.
         */
        void arm(int initialCooldown, int initialCadenceIndex) {
            disable();
            ammo = AUTOCANNON_MAGAZINE;
            cooldown = initialCooldown;
            reload = 0;
            cadenceIndex = NoiseAutocannonCadence.normalizeIndex(initialCadenceIndex);
        }

        /**
         * Returns the interval for the current cadence index, then advances the index, so
         * successive shots step through the cadence sequence.
         */
        int nextFireInterval() {
            int interval = NoiseAutocannonCadence.intervalForIndex(cadenceIndex);
            cadenceIndex = NoiseAutocannonCadence.nextIndex(cadenceIndex);
            return interval;
        }

        /**
         * The target is looked up by id only on a server level; on a client target stays null and
         * validation fails.
         */
        @Nullable Entity resolveTarget(
                Vec3 muzzle, boolean left, @Nullable UUID reservedTargetId, DnvLazyCandidateFrame<Entity> frame) {
            Entity target = null;
            if (targetId != null && level() instanceof ServerLevel server) {
                target = server.getEntity(targetId);
            }
            // Cleared before validation so the flag reflects only this call's sight check.
            geometryDeferred = false;
            if (validFrom(target, muzzle, left)) return target;
            // When the budget deferred the sight check, targetId and settledTicks are kept so the
            // same target is retried next tick instead of being dropped.
            if (geometryDeferred) return null;
            targetId = null;
            settledTicks = 0;
            return null;
        }

        /**
         * Checks run in order from cheapest to costliest and stop at the first failure: tracked
         * validity, a squared range test (40 blocks gives 1600), the arc test, and only then the
         * line-of-sight check that may use geometry budget.
         */
        boolean validFrom(@Nullable Entity entity, Vec3 muzzle, boolean left) {
            return isTrackedTargetValid(entity)
                    && entity.getBoundingBox().getCenter().distanceToSqr(muzzle) <= AUTOCANNON_RANGE * AUTOCANNON_RANGE
                    && withinAutocannonArc(entity, muzzle)
                    && hasCachedLineOfSight(muzzle, entity, left);
        }

        /**
         * Station slot 0 is the left autocannon and 1 the right, for both the geometry owner and
         * the pose key.
         */
        boolean hasCachedLineOfSight(Vec3 muzzle, Entity target, boolean left) {
            UUID id = target.getUUID();
            // The stored observation is reused only if it still matches the target id, muzzle,
            // target box, eye height, current pose key and tick; any change forces a fresh check.
            if (sight == null || !sight.reusable(
                    id, muzzle, target.getBoundingBox(), target.getEyeY(), stationSightPoseKey(left ? 0 : 1), tickCount)) {
                // A fresh sight check needs the shared geometry budget; without it the check is deferred.
                if (!(level() instanceof ServerLevel server)
                        || !DnvTargetingBudget.admitGeometryCheck(server, stationGeometryOwner(left ? 0 : 1))) {
                    // Deferral returns false without touching the cached sight, and resolveTarget
                    // then keeps the target.
                    geometryDeferred = true;
                    return false;
                }
                geometryDeferred = false;
                // The fresh observation records the inputs it was made from, the tick for its next
                // check, and the result of hasClearShot.
                sight = new DnvSightObservation(
                        id,
                        muzzle,
                        target.getBoundingBox(),
                        target.getEyeY(),
                        stationSightPoseKey(left ? 0 : 1),
                        tickCount,
                        DnvTargetingBudget.nextCheckTick(tickCount, getId(), 5, left ? 50 : 51),
                        hasClearShot(muzzle, target));
            }
            // Returns the cached or newly computed clear-shot result.
            return sight.clear();
        }
    }

    /**
     * Only valid on a server level; calling it on a client throws IllegalStateException.
     */
    protected UUID stationGeometryOwner(int slot) {
        if (!(level() instanceof ServerLevel server)) {
            throw new IllegalStateException("station geometry requires a server level");
        }
        // When the level has changed, owners bound to the previous level are released before any
        // id is handed out for the new one.
        if (stationGeometryLevel != server) {
            releaseStationGeometryOwners();
            stationGeometryLevel = server;
        }
        // The id is name-based, so the same entity UUID and slot always give the same owner id,
        // even after a release and rebuild.
        if (stationGeometryOwners[slot] == null) {
            stationGeometryOwners[slot] = UUID.nameUUIDFromBytes(
                    (getUUID() + ":noise:station:" + slot).getBytes(StandardCharsets.UTF_8));
        }
        return stationGeometryOwners[slot];
    }

    /**
     * Quantizes the station's yaw and pitch to half degrees and packs them: yaw 10.3 rounds from
     * 20.6 to 21 in the high 32 bits, and pitch -4.2 rounds from -8.4 to -8, masked to 0xFFFFFFF8
     * in the low bits. Angle changes smaller than the rounding step leave the key unchanged, so a
     * cached sight stays reusable.
     */
    protected long stationSightPoseKey(int slot) {
        float yaw;
        float pitch;
        switch (slot) {
            case 0 -> { yaw = getAutocannonLYaw(); pitch = getAutocannonLPitch(); }
            case 1 -> { yaw = getAutocannonRYaw(); pitch = getAutocannonRPitch(); }
            case 2 -> { yaw = getMissilePodLYaw(); pitch = getMissilePodLPitch(); }
            case 3 -> { yaw = getMissilePodRYaw(); pitch = getMissilePodRPitch(); }
            // The VLS slots track only core yaw and fix pitch at 0; slot 6 pairs core yaw with
            // main gun pitch, and any slot outside 0 to 6 throws.
            case 4, 5 -> { yaw = getCoreYaw(); pitch = 0F; }
            case 6 -> { yaw = getCoreYaw(); pitch = getMainGunPitch(); }
            default -> throw new IllegalArgumentException("unknown Noise station");
        }
        // The low word is masked so a negative pitch does not sign-extend over the yaw bits.
        return ((long) Math.round(yaw * 2F) << 32)
                ^ (Math.round(pitch * 2F) & 0xffff_ffffL);
    }

    /**
     * Owners are released only when a level is bound, since release needs the level they were
     * admitted under; the binding is cleared either way.
     */
    protected void releaseStationGeometryOwners() {
        if (stationGeometryLevel != null) {
            for (int slot = 0; slot < stationGeometryOwners.length; slot++) {
                if (stationGeometryOwners[slot] != null) {
                    DnvTargetingBudget.releaseGeometryOwner(
                            stationGeometryLevel, stationGeometryOwners[slot]);
                    stationGeometryOwners[slot] = null;
                }
            }
        }
        stationGeometryLevel = null;
    }

}

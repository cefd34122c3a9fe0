/*
 * Runs an autonomous artillery turret that aims and fires on its own while no one rides it. On the
 * server, autoAim runs once per aiming tick. It picks a target by passing a commanded candidate
 * and a scanned candidate to the target memory, and rechecks that target. It confirms line of
 * sight through a cached, budget-limited geometry check, and computes a leading ballistic solution
 * from the smoothed target velocity. It then tracks, latches and settles before firing through the
 * turret execution port. Accepted shots freeze the visual pose while recoil lasts. The synced pose
 * lets the client interpolate the turret, play turn sounds and emit wreck smoke.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeekInfo;
import com.atsuishio.superbwarfare.entity.living.TargetEntity;
import com.atsuishio.superbwarfare.entity.vehicle.ai.TowerAI;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleVecUtils;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import com.atsuishio.superbwarfare.tools.ParticleTool;
import com.atsuishio.superbwarfare.tools.RangeTool;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.atsuishio.superbwarfare.tools.VectorTool;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeProjectilePenetration;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeProjectilePercent;
import com.telrelin.doggiesnewvehicle.api.combat.DnvPhysicalArmor;
import com.telrelin.doggiesnewvehicle.api.lifecycle.DnvRemovalLifecycle;
import com.telrelin.doggiesnewvehicle.artillery.ArtilleryPercentDamage;
import com.telrelin.doggiesnewvehicle.compat.DnvSbwTurretExecution;
import com.telrelin.doggiesnewvehicle.compat.DnvSightObservation;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetCandidateCache;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetExclusions;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvPlatformCapabilities;
import com.telrelin.doggiesnewvehicle.core.DnvProjectilePreflight;
import com.telrelin.doggiesnewvehicle.core.DnvTurretDefinition;
import com.telrelin.doggiesnewvehicle.core.DnvTurretExecutionPort;
import com.telrelin.doggiesnewvehicle.core.DnvTurretTargetMemory;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ChangfengCannonEntity extends AutoAimableEntity implements DnvNativeProjectilePercent,
        DnvNativeProjectilePenetration, DnvPhysicalArmor, DnvRemovalLifecycle {
    /**
     * Weapon id used for every gun, ammo, shoot-position and rpm lookup; the percent and
     * penetration values are non-zero only for this id.
     */
    private static final String MAIN_WEAPON = "Main";
    /**
     * Sentinel stored in the synced TARGET_UUID and in the local id fields when nothing is
     * tracked; findTarget maps it to null.
     */
    private static final String NO_TARGET_ID = "none";
    /**
     * Before latching, the barrel must be within this angle of the previous tick's desired aim,
     * and the visible error must be within it too, for a tick to count as aligned.
     */
    private static final double TRACKING_ALIGNMENT_DEGREES = 0.75D;
    /**
     * While latched, the visible error must be within this angle for a settled tick; the same
     * value is handed to the turret execution as its alignment limit.
     */
    private static final double FIRE_ALIGNMENT_DEGREES = 0.2D;
    /**
     * A latch is dropped once the fresh solution drifts further than this from the latched one,
     * for example after a target changes course by one degree.
     */
    private static final double MAX_LATCH_DRIFT_DEGREES = 0.75D;
    /**
     * Largest yaw or pitch change in one tick that still counts as holding still while settling.
     */
    private static final double MAX_SETTLE_TURN_DEGREES = 0.05D;
    private static final int REQUIRED_TRACKING_TICKS = 4;
    private static final int REQUIRED_SETTLED_TICKS = 5;
    /**
     * Floor for the blocked-tick limit in countBlockedTarget. At 10 rpm the fire interval is 120
     * ticks, and 120 + 40 = 160, so the floor and the reload term agree.
     */
    private static final int MIN_STUCK_TARGET_TICKS = 160;
    /**
     * How long a rejected target is skipped by isCandidate, counted in entity ticks from the
     * rejection.
     */
    private static final int REJECTED_TARGET_TICKS = 100;
    /**
     * Exponential smoothing factor. An old velocity of (0.4, 0, 0) and a measured velocity of (0,
     * 0, 0) give 0.75 × 0.4 = (0.3, 0, 0).
     */
    private static final double VELOCITY_SMOOTHING = 0.25D;
    /**
     * Health at or above this normalizes to 1.0 in the priority score. With 100 health the value
     * is 0.5.
     */
    private static final double HIGH_HEALTH_REFERENCE = 200.0D;
    /**
     * Speed at which slowScore is 0.5. A stationary target scores 1.0, and one moving at 0.24
     * horizontally scores 0.08 / 0.32 = 0.25.
     */
    private static final double SLOW_SPEED_REFERENCE = 0.08D;
    /**
     * Weight on the smaller of the health and slowness scores; the larger one counts in full.
     */
    private static final double SECONDARY_PRIORITY_WEIGHT = 0.25D;
    /**
     * Small bonus for nearness inside the seek range, so the priority terms dominate and distance
     * mostly breaks ties.
     */
    private static final double DISTANCE_TIEBREAKER_WEIGHT = 0.02D;

    /**
     * Fixed share of ordinary damage removed by this vehicle's physical armor.
     */
    @Override
    public float ordinaryArmorReduction() {
        return 0.30F;
    }

    /**
     * Main-weapon hits deal the percentage fraction configured under the "changfeng" key; every
     * other weapon id deals none.
     */
    @Override
    public float directPercent(String weaponId) {
        return MAIN_WEAPON.equals(weaponId) ? ArtilleryPercentDamage.fraction("changfeng") : 0.0F;
    }

    @Override
    public float directPenetration(String weaponId) {
        return MAIN_WEAPON.equals(weaponId) ? 0.35F : 0.0F;
    }

    /**
     * Turret yaw captured when a shot is accepted; the visual getters return it instead of the
     * live pose while CANNON_RECOIL_TIME is above zero.
     */
    private static final EntityDataAccessor<Float> SHOT_TURRET_YAW = SynchedEntityData.defineId(
            ChangfengCannonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SHOT_TURRET_PITCH = SynchedEntityData.defineId(
            ChangfengCannonEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Server-authored yaw (x) and pitch (y) of the turret, written on every aiming step; the
     * client interpolates toward it in tick and in the visual getters. The z component is always
     * 0.
     */
    private static final EntityDataAccessor<Rotations> SYNCED_TURRET_POSE = SynchedEntityData.defineId(
            ChangfengCannonEntity.class, EntityDataSerializers.ROTATIONS);

    /**
     * Id whose tracking state (velocity seed, relation cache, sight cache) is currently
     * initialized; a mismatch with the chosen target triggers beginTracking.
     */
    private String trackedTargetId = NO_TARGET_ID;
    /**
     * Together with rejectedUntilTick, this makes isCandidate refuse one target for
     * REJECTED_TARGET_TICKS after rejectAndClear.
     */
    private String rejectedTargetId = NO_TARGET_ID;
    /**
     * Consecutive ticks of stable, visible alignment before latching, capped at
     * REQUIRED_TRACKING_TICKS.
     */
    private int alignedTicks;
    /**
     * Consecutive ticks the latched solution has been held within the fire alignment with almost
     * no turret motion, capped at REQUIRED_SETTLED_TICKS.
     */
    private int settledTicks;
    private int rejectedUntilTick;
    private Vec3 smoothedTargetVelocity = Vec3.ZERO;
    /**
     * Desired aim for this tick; next tick compares it with the barrel to decide whether the
     * target is stable. A zero vector means no previous desire.
     */
    private Vec3 currentAimVector = Vec3.ZERO;
    /**
     * A non-zero vector here means the turret is in the latched firing stage. cancelFiringSolution
     * zeroes it to return to tracking.
     */
    private Vec3 latchedAimVector = Vec3.ZERO;
    /**
     * Direction of the last accepted shot; autoAim holds the turret on it while recoil time
     * remains, then zeroes it.
     */
    private Vec3 postShotAimVector = Vec3.ZERO;
    /**
     * Scanned target candidates; refreshed by refreshIfDue at the scan interval in autonomous mode
     * and emptied by clearTracking and releaseExternalState.
     */
    private final DnvTargetCandidateCache targetCandidates = new DnvTargetCandidateCache(20);
    /**
     * Relation cache: the target id the cached allowance belongs to and the tick when
     * passesCachedCombatRelation must recompute it.
     */
    private String relationTargetId = NO_TARGET_ID;
    private int nextRelationCheckTick;
    private boolean cachedRelationAllowed = true;
    /**
     * Last line-of-sight result, reused while reusable() accepts the same target, muzzle, bounding
     * box, eye height, pose key and tick.
     */
    private DnvSightObservation geometrySight;
    /**
     * True when the geometry budget refused a sight check this tick. It makes countBlockedTarget
     * reset instead of count, and makes seekCandidate keep the current target and resume probing
     * later.
     */
    private boolean geometryDeferred;
    /**
     * Bumped whenever a candidate scan refresh runs; passed to the target memory as the revision
     * of autonomous observations.
     */
    private long autonomousObservationRevision;
    /**
     * Index into the ordered candidate list where seekCandidate resumes line-of-sight probing.
     */
    private int candidateProbeCursor;
    private final DnvTurretPoseInterpolation clientTurretPose = new DnvTurretPoseInterpolation();
    private final DnvTurretTargetMemory targetMemory = new DnvTurretTargetMemory();
    /**
     * Turret execution bound to this entity's definition, the "vehicle" seat group and the main
     * weapon; the hooks below let it query activation, settling and target permission, submit the
     * shot, and report acceptance back.
     */
    private final DnvSbwTurretExecution turretExecution = new DnvSbwTurretExecution(
            this, new DnvTurretDefinition("doggievehicle:50_changfeng_cannon", "doggiesnewvehicle:changfeng",
            Map.of("vehicle", Set.of(MAIN_WEAPON)), false, "superbwarfare:cannon_shell",
            DnvPlatformCapabilities.BallisticCapability.ARC), "vehicle", MAIN_WEAPON, FIRE_ALIGNMENT_DEGREES,
            new DnvTurretExecutionPort.Hooks<Entity, Vec3>() {
                @Override
                public boolean active() {
                    return isTurretActivated();
                }

                @Override
                public boolean settled() {
                    // Only the latched stage of autoAim increments settledTicks, so an unlatched
                    // turret never reports settled.
                    return settledTicks >= REQUIRED_SETTLED_TICKS;
                }

                @Override
                public boolean targetAllowed(Entity target) {
                    // A shot is allowed only against the target currently written to TARGET_UUID,
                    // and only if it is still a candidate from the current muzzle position.
                    var seek = data().compute().getSeekInfo();
                    return seek != null && target.getStringUUID().equals(getEntityData().get(TARGET_UUID))
                            && isCandidate(target, getShootPos(MAIN_WEAPON, 1.0F), seek);
                }

                @Override
                public void submitNative(Entity owner, UUID targetId, Vec3 targetPosition) {
                    // Calls the superclass shoot directly; this class's own four-argument override
                    // is empty, so firing happens only through this hook.
                    ChangfengCannonEntity.super.vehicleShoot((LivingEntity) owner, MAIN_WEAPON, targetId,
                            targetPosition);
                }

                @Override
                public void accepted(Vec3 shotVector) {
                    // Freezes the visual pose and starts the recoil hold; see recordAcceptedShot.
                    recordAcceptedShot(shotVector);
                }
            });

    public ChangfengCannonEntity(EntityType<? extends ChangfengCannonEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        // The server's work happens in super.tick and in autoAim; everything after the check below
        // is client-only presentation.
        super.tick();
        if (!level().isClientSide) {
            return;
        }

        Rotations syncedPose = this.getEntityData().get(SYNCED_TURRET_POSE);
        // Advancing the interpolation returns this tick's yaw and pitch change, which drives the
        // turn sound.
        var motion = this.clientTurretPose.advance(syncedPose);
        this.setTurretYRot(this.clientTurretPose.currentYaw(syncedPose));
        this.setTurretXRot(this.clientTurretPose.currentPitch(syncedPose));
        this.turretTurnSound(motion.pitchDelta(), motion.yawDelta(), 0.95F);
        // Smoke appears only on a dead turret and only every sixth tick. A tick divisible by 18 is
        // also divisible by 6, so the campfire smoke joins every third smoke puff.
        if (this.getHealth() > 0.0F || this.tickCount % 6 != 0) {
            return;
        }

        // Random spread of ±0.35 blocks horizontally around the body, and 1.9 to 2.25 blocks above
        // its base.
        double smokeX = this.getX() + (this.getRandom().nextDouble() - 0.5D) * 0.7D;
        double smokeY = this.getY() + 1.9D + this.getRandom().nextDouble() * 0.35D;
        double smokeZ = this.getZ() + (this.getRandom().nextDouble() - 0.5D) * 0.7D;
        this.level().addParticle(ParticleTypes.LARGE_SMOKE, smokeX, smokeY, smokeZ, 0.0D, 0.035D, 0.0D);
        if (this.tickCount % 18 == 0) {
            this.level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, smokeX, smokeY, smokeZ, 0.0D, 0.025D, 0.0D);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SHOT_TURRET_YAW, 0.0F);
        builder.define(SHOT_TURRET_PITCH, 0.0F);
        builder.define(SYNCED_TURRET_POSE, new Rotations(0.0F, 0.0F, 0.0F));
    }

    /**
     * Returns the frozen shot yaw during recoil, the client's interpolated synced yaw on the
     * client, and the live turret yaw on the server.
     */
    public float getVisualTurretYaw(float partialTick) {
        return this.getEntityData().get(CANNON_RECOIL_TIME) > 0
                ? this.getEntityData().get(SHOT_TURRET_YAW)
                : (this.level().isClientSide
                ? this.clientTurretPose.yaw(partialTick, this.getEntityData().get(SYNCED_TURRET_POSE))
                : getTurretYaw(partialTick));
    }

    /**
     * Same three-way choice as getVisualTurretYaw, applied to pitch.
     */
    public float getVisualTurretPitch(float partialTick) {
        return this.getEntityData().get(CANNON_RECOIL_TIME) > 0
                ? this.getEntityData().get(SHOT_TURRET_PITCH)
                : (this.level().isClientSide
                ? this.clientTurretPose.pitch(partialTick, this.getEntityData().get(SYNCED_TURRET_POSE))
                : getTurretPitch(partialTick));
    }

    public boolean isTurretActivated() {
        return this.getEntityData().get(ACTIVE);
    }

    public boolean hasOperationalPower() {
        return this.getEnergy() > 0;
    }

    /**
     * Writes the current turret rotation to the synced pose; on the client it does nothing, so the
     * synced value stays server-owned.
     */
    public void syncAutonomousTurretPose() {
        if (!this.level().isClientSide) {
            this.getEntityData().set(SYNCED_TURRET_POSE, new Rotations(getTurretYRot(), getTurretXRot(), 0.0F));
        }
    }

    public DnvTurretTargetMemory.Decision targetDecisionSnapshot() {
        return this.targetMemory.current();
    }

    /**
     * One server aiming step. It bails out and clears state on wreck, inactive core, missing gun,
     * a passenger or a deactivated turret. While a shot is pending it leaves everything untouched,
     * and during recoil it holds the last shot direction. Otherwise it acquires and revalidates a
     * target, checks sight, and computes a lead solution. In the tracking stage it counts aligned
     * ticks and latches; in the latched stage it counts settled ticks and fires. Blocked outcomes
     * feed countBlockedTarget, while waiting outcomes reset the change-target timer.
     */
    public void autoAim() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Cleared up front so a deferral from an earlier tick cannot stop this tick's blocked
        // counting.
        this.geometryDeferred = false;
        if (this.isWreck() || this.getHealth() <= 0.0F) {
            clearTracking();
            return;
        }
        DnvTurretTargetMemory.Configuration targeting = this.turretExecution.targetingContext();
        if (!targeting.coreActive()) {
            clearTracking(DnvTurretTargetMemory.InvalidationReason.CORE_INACTIVE);
            return;
        }

        GunData gunData = this.getGunData(MAIN_WEAPON);
        if (gunData == null) {
            clearTracking();
            return;
        }
        // Autonomous aiming runs only while unoccupied and switched on.
        if (this.getFirstPassenger() != null || !this.getEntityData().get(ACTIVE)) {
            clearTracking();
            return;
        }
        // A shot submitted earlier is still being resolved; changing aim or counters now would
        // disturb it.
        if (this.turretExecution.pending()) {
            return;
        }
        this.turretExecution.prepareVirtualRound();
        // Hold the turret on the last shot's direction while the recoil lasts.
        if (isFiniteDirection(this.postShotAimVector)) {
            // Recoil still running: keep the barrel on the shot direction, and keep the blocked
            // timer at zero, since waiting out recoil is not a failure.
            if (this.getEntityData().get(CANNON_RECOIL_TIME) > 0) {
                this.currentAimVector = this.postShotAimVector;
                this.turretAutoAimFromVector(this.postShotAimVector);
                this.syncAutonomousTurretPose();
                this.setChangeTargetTimer(0);
                return;
            }
            // Recoil has ended, so the hold is released and normal targeting resumes this same
            // tick.
            this.postShotAimVector = Vec3.ZERO;
        }

        var seekInfo = data().compute().getSeekInfo();
        Entity operator = this.getOwner();
        // The owner is required because submitNative casts it to LivingEntity as the shooter.
        if (seekInfo == null || !(operator instanceof LivingEntity)) {
            clearTracking();
            return;
        }
        // Energy below the seek cost stops targeting entirely; the cost itself is charged only
        // when a new autonomous target is taken up.
        if (this.getEnergy() < seekInfo.getSeekEnergyCost()) {
            clearTracking();
            return;
        }

        Vec3 muzzle = this.getShootPos(MAIN_WEAPON, 1.0F);
        Entity target = resolveOrAcquireTarget(serverLevel, muzzle, seekInfo,
                targeting.profileRevision());
        if (target == null) {
            return;
        }
        // Stricter recheck than isCandidate (invulnerability, TargetEntity, self, cached
        // relation); failing it puts the target on the rejection timeout.
        if (!isTargetStillValid(target, muzzle, seekInfo)) {
            rejectAndClear(target);
            return;
        }
        if (!target.getStringUUID().equals(this.trackedTargetId)) {
            beginTracking(target);
        }
        // A blocked or deferred sight check drops any latch but keeps the target and does not add
        // a blocked tick.
        if (!hasCachedLineOfSight(target, muzzle)) {
            cancelFiringSolution();
            return;
        }

        Vec3 measuredVelocity = finiteVectorOrZero(target.getDeltaMovement());
        this.smoothedTargetVelocity = finiteVectorOrZero(this.smoothedTargetVelocity)
                .scale(1.0D - VELOCITY_SMOOTHING)
                .add(measuredVelocity.scale(VELOCITY_SMOOTHING));

        // Aims at the bounding-box centre, leading it by the smoothed velocity under the
        // projectile's speed and gravity.
        Vec3 freshAim = RangeTool.calculateFiringSolution(
                muzzle,
                target.getBoundingBox().getCenter(),
                this.smoothedTargetVelocity,
                this.getProjectileVelocity(MAIN_WEAPON),
                this.getProjectileGravity(MAIN_WEAPON));
        // No finite solution, for example a target beyond ballistic reach, counts as a blocked
        // tick.
        if (!isFiniteDirection(freshAim)) {
            cancelFiringSolution();
            countBlockedTarget(target, seekInfo);
            return;
        }

        // While latched, the turret keeps driving toward the frozen solution instead of chasing
        // every tick's new one.
        boolean hardLatched = isFiniteDirection(this.latchedAimVector);
        Vec3 desiredAim = hardLatched ? this.latchedAimVector : freshAim;
        // These are captured before applyAim moves the turret, so stability and motion compare
        // this tick's turn against last tick's state.
        Vec3 previousDesired = this.currentAimVector;
        Vec3 previousVisual = this.getShootVec(MAIN_WEAPON, 1.0F);
        float motionbeforeYaw = this.getTurretYRot();
        float motionbeforePitch = this.getTurretXRot();
        this.currentAimVector = desiredAim;
        // Stable means the barrel had already reached last tick's desired aim within 0.75°; a zero
        // previous desire, as after beginTracking, is never stable.
        boolean stableTarget = isFiniteDirection(previousDesired)
                && isFiniteDirection(previousVisual)
                && VectorTool.calculateAngle(previousVisual, previousDesired) <= TRACKING_ALIGNMENT_DEGREES;

        var executionFrame = turretExecution.inspect(target.getUUID());
        var aimResult = turretExecution.applyAim(executionFrame,
                new DnvProjectilePreflight.Point(currentAimVector.x, currentAimVector.y, currentAimVector.z));
        if (!aimResult.accepted()) {
            cancelFiringSolution();
            return;
        }
        syncAutonomousTurretPose();
        Vec3 visualAim = this.getShootVec(MAIN_WEAPON, 1.0F);
        // An unusable barrel vector counts as 180°, which fails every alignment test.
        double visibleError = isFiniteDirection(visualAim)
                ? VectorTool.calculateAngle(visualAim, currentAimVector)
                : 180.0D;
        // Yaw change is wrapped. A move from 359.9° to 0.1° counts as 0.2°, not 359.8°.
        double turretMotion = Math.max(
                Math.abs(Mth.wrapDegrees(this.getTurretYRot() - motionbeforeYaw)),
                Math.abs(this.getTurretXRot() - motionbeforePitch));
        Vec3 muzzleNow = this.getShootPos(MAIN_WEAPON, 1.0F);
        // Sight is rechecked from the muzzle's new position after this tick's turn.
        boolean freshLineOfSight = hasCachedLineOfSight(target, muzzleNow);
        boolean ballisticReady = turretExecution.cooldownReady(0);
        // The weapon counts as ready only if it is not overheated, has at least one shot of energy
        // and can shoot.
        boolean weaponReady = !gunData.overHeat.get()
                && this.getAmmoCount(MAIN_WEAPON) > 0
                && gunData.canShoot(this.getAmmoSupplier());

        if (hardLatched) {
            double drift = VectorTool.calculateAngle(this.latchedAimVector, freshAim);
            // Losing sight or drifting too far unlatches. The fresh aim becomes the desired aim,
            // so next tick's stability test starts from it.
            if (!freshLineOfSight || drift > MAX_LATCH_DRIFT_DEGREES) {
                cancelFiringSolution();
                this.currentAimVector = freshAim;
                this.setChangeTargetTimer(0);
                return;
            }
            // Latched but unable to shoot, for example overheated or out of energy, is treated as
            // a blocked tick.
            if (!weaponReady) {
                cancelFiringSolution();
                countBlockedTarget(target, seekInfo);
                return;
            }
            // Fire only after the turret has held the latched solution steadily.
            if (visibleError <= FIRE_ALIGNMENT_DEGREES && turretMotion <= MAX_SETTLE_TURN_DEGREES) {
                // Any tick outside the fire alignment or turning more than 0.05° restarts the
                // count, so five calm ticks in a row are needed.
                this.settledTicks = Math.min(REQUIRED_SETTLED_TICKS, this.settledTicks + 1);
            } else {
                this.settledTicks = 0;
            }

            boolean ready = this.settledTicks >= REQUIRED_SETTLED_TICKS
                    && ballisticReady
                    && freshLineOfSight;
            // The latch is cancelled whether or not the shot is accepted, so each shot goes
            // through tracking and latching again.
            if (ready) {
                var fireResult = turretExecution.tryFire(executionFrame);
                if (fireResult.accepted()) {
                    this.setChangeTargetTimer(0);
                } else {
                    countBlockedTarget(target, seekInfo);
                }
                cancelFiringSolution();
            } else {
                // Still settling or waiting for cooldown is progress, not blockage.
                this.setChangeTargetTimer(0);
            }
            return;
        }

        // Tracking stage: it takes four consecutive stable, aligned, visible ticks before a latch
        // is possible.
        if (stableTarget && visibleError <= TRACKING_ALIGNMENT_DEGREES && freshLineOfSight) {
            this.alignedTicks = Math.min(REQUIRED_TRACKING_TICKS, this.alignedTicks + 1);
        } else {
            this.alignedTicks = 0;
        }

        // The latch check calls cooldownReady with 5, where the fire check calls it with 0.
        boolean cooldownReadySoon = turretExecution.cooldownReady(5);
        boolean latchReady = this.alignedTicks >= REQUIRED_TRACKING_TICKS
                && freshLineOfSight
                && !gunData.overHeat.get()
                && cooldownReadySoon
                && this.getAmmoCount(MAIN_WEAPON) > 0
                && gunData.canShoot(this.getAmmoSupplier());
        // The latch freezes this tick's fresh solution and restarts both counters, so settling is
        // counted from the moment of latching.
        if (latchReady) {
            this.latchedAimVector = freshAim;
            this.currentAimVector = this.latchedAimVector;
            this.alignedTicks = 0;
            this.settledTicks = 0;
            this.setChangeTargetTimer(0);
        } else if (!cooldownReadySoon) {
            this.setChangeTargetTimer(0);
        } else {
            countBlockedTarget(target, seekInfo);
        }
        return;
    }

    /**
     * Ammo is derived from stored energy. With 1000 energy and 150 per shot the count is 6; a zero
     * per-shot cost always reports 1.
     */
    public int getAmmoCount(String weaponName) {
        GunData gunData = this.getGunData(weaponName);
        if (gunData == null) {
            return 0;
        }
        int energyPerShot = energyCostPerShot(gunData);
        return energyPerShot == 0 ? 1 : this.getEnergy() / energyPerShot;
    }

    public void vehicleShoot(LivingEntity shooter, UUID projectileId, Vec3 correctedTarget) {
    }

    /**
     * Empty override; only submitNative in the execution hooks reaches the superclass
     * implementation.
     */
    @Override
    public void vehicleShoot(LivingEntity shooter, String weaponName, UUID projectileId, Vec3 correctedTarget) {
    }

    public void vehicleShoot(LivingEntity shooter, String weaponName, Vec3 projectileDirection) {
    }

    /**
     * Called through the accepted hook. It stores the barrel pose for the recoil display and the
     * shot vector for the recoil hold, then spawns muzzle particles on the server.
     */
    private void recordAcceptedShot(Vec3 shotVector) {
        this.getEntityData().set(SHOT_TURRET_YAW, this.getTurretYRot());
        this.getEntityData().set(SHOT_TURRET_PITCH, this.getTurretXRot());
        this.postShotAimVector = shotVector;
        this.setChangeTargetTimer(0);
        if (this.level() instanceof ServerLevel serverLevel) {
            ParticleTool.spawnMediumCannonMuzzleParticles(shotVector, this.getShootPos(MAIN_WEAPON, 1.0F),
                    serverLevel, this);
        }
    }

    /**
     * Builds at most one command candidate and one autonomous candidate and lets the target memory
     * choose between them. The choice is resolved to a live entity in this level. A new choice is
     * written to TARGET_UUID, charging the seek energy cost for an autonomous pick when no
     * previous synced target could be found. A null result clears execution state but leaves the
     * memory's decision alone.
     */
    private Entity resolveOrAcquireTarget(ServerLevel level, Vec3 muzzle, SeekInfo seekInfo,
                                          long profileRevision) {
        long gameTime = level.getGameTime();
        // The target already synced from earlier ticks, if it can still be found; seekCandidate
        // prefers it.
        Entity legacyCurrent = findTarget(this.getEntityData().get(TARGET_UUID));
        var snapshot = this.turretExecution.targetCommand();
        // A commanded target is dropped here if it is not a valid candidate from the current
        // muzzle.
        Entity validCommand = snapshot.target()
                .filter(target -> isCandidate(target, muzzle, seekInfo))
                .orElse(null);
        var mode = snapshot.commandMode();
        // Used both as the scan refresh interval and as the validity window of autonomous
        // candidates.
        int scanInterval = DnvTargetingBudget.fullScanInterval(seekInfo.getSeekIterative());
        Entity scannedCandidate = null;
        // The area scan and candidate probing run only when there is no command.
        if (mode == DnvTurretTargetMemory.CommandMode.NONE) {
            // Scan radius is the max seek range plus the muzzle's offset from the body plus one
            // block. With a 120-block range and a muzzle 2.5 away, that is 123.5.
            if (this.targetCandidates.refreshIfDue(this,
                    seekInfo.getMaxSeekRange() + muzzle.distanceTo(position()) + 1.0D,
                    target -> isCandidate(target, muzzle, seekInfo), scanInterval)) {
                this.autonomousObservationRevision++;
            }
            scannedCandidate = seekCandidate(muzzle, seekInfo, legacyCurrent);
        }
        Optional<DnvTurretTargetMemory.Candidate> command = validCommand == null
                ? Optional.empty()
                : Optional.of(DnvTurretTargetMemory.Candidate.command(
                validCommand.getUUID(), snapshot.explicitDesignation(), snapshot.revision(), gameTime,
                snapshot.validUntilTick(), targetPosition(validCommand)));
        Optional<DnvTurretTargetMemory.Candidate> autonomous = scannedCandidate == null
                ? Optional.empty()
                : Optional.of(DnvTurretTargetMemory.Candidate.autonomous(
                scannedCandidate.getUUID(), this.autonomousObservationRevision, gameTime,
                later(gameTime, scanInterval), targetPosition(scannedCandidate)));
        var decision = this.targetMemory.decide(new DnvTurretTargetMemory.Input(
                gameTime, profileRevision, true, mode, command, autonomous));
        // The memory returns only an id; an entity that is gone from this level resolves to null.
        Entity target = decision.target()
                .map(DnvTurretTargetMemory.TargetSnapshot::targetId)
                .map(level::getEntity)
                .orElse(null);
        if (target == null) {
            clearExecutionTracking();
            return null;
        }
        if (!target.getStringUUID().equals(this.getEntityData().get(TARGET_UUID))) {
            this.getEntityData().set(TARGET_UUID, target.getStringUUID());
            // Only autonomous picks made with no findable prior target are charged; commanded
            // targets and target switches are not.
            if (decision.target().orElseThrow().source() == DnvTurretTargetMemory.Source.AUTONOMOUS
                    && legacyCurrent == null) {
                consumeEnergy(seekInfo.getSeekEnergyCost());
            }
            beginTracking(target);
        } else if (!target.getStringUUID().equals(this.trackedTargetId)) {
            // Same synced target, but local tracking state belongs to another entity, so it is
            // rebuilt.
            beginTracking(target);
        }
        return target;
    }

    private static DnvTurretTargetMemory.Position targetPosition(Entity target) {
        Vec3 center = target.getBoundingBox().getCenter();
        return new DnvTurretTargetMemory.Position(center.x, center.y, center.z);
    }

    /**
     * Saturating add. For example, a gameTime of Long.MAX_VALUE - 3 with a delay of 10 gives
     * Long.MAX_VALUE instead of wrapping negative.
     */
    private static long later(long gameTime, int delay) {
        return gameTime > Long.MAX_VALUE - delay ? Long.MAX_VALUE : gameTime + delay;
    }

    /**
     * Keeps the current target if it is still a candidate and its sight is clear or merely
     * deferred. Otherwise it orders the cached candidates by priority (highest first), then by
     * distance to the muzzle, then by stable id, and returns the first one with clear sight.
     */
    private Entity seekCandidate(Vec3 muzzle, SeekInfo seekInfo, Entity currentTarget) {
        if (currentTarget != null && isCandidate(currentTarget, muzzle, seekInfo)
                && (hasCachedLineOfSight(currentTarget, muzzle) || this.geometryDeferred)) {
            return currentTarget;
        }
        List<Entity> ordered = this.targetCandidates.candidates(this).stream()
                .filter(target -> target != currentTarget)
                .filter(target -> isCandidate(target, muzzle, seekInfo))
                .sorted(Comparator
                        .<Entity>comparingDouble(target -> targetPriorityScore(target, muzzle, seekInfo))
                        .reversed()
                        .thenComparingDouble(target -> target.distanceToSqr(muzzle))
                        .thenComparing(Entity::getUUID, DnvTargetCandidateCache::compareStableIds))
                .toList();
        // Probe line of sight round-robin, resuming where a deferred check stopped.
        int start = this.candidateProbeCursor;
        // With four candidates and the cursor at 2, the probe order is 2, 3, 0, 1. A budget
        // deferral at 3 stores 3 and returns null, so the next call resumes there; an empty list
        // skips the loop.
        for (int offset = 0; offset < ordered.size(); offset++) {
            int index = (start + offset) % ordered.size();
            Entity candidate = ordered.get(index);
            // Success resets the cursor so the next search starts from the top priority again.
            if (hasCachedLineOfSight(candidate, muzzle)) {
                this.candidateProbeCursor = 0;
                return candidate;
            }
            if (this.geometryDeferred) {
                this.candidateProbeCursor = index;
                return null;
            }
            // A candidate whose sight is checked and blocked moves the cursor past it.
            this.candidateProbeCursor = (index + 1) % ordered.size();
        }
        return null;
    }

    /**
     * Worked example: 100 health gives 0.5, and a horizontal speed of 0.08 gives 0.5. The score is
     * 0.5 + 0.25 × 0.5 = 0.625. Add 0.02 × 0.5 for a target midway through a 10–110 seek range,
     * for 0.635 in all.
     */
    private double targetPriorityScore(Entity target, Vec3 muzzle, SeekInfo seekInfo) {
        double normalizedHealth = Mth.clamp(targetHealth(target) / HIGH_HEALTH_REFERENCE, 0.0D, 1.0D);
        Vec3 velocity = finiteVectorOrZero(target.getDeltaMovement());
        double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        double slowScore = SLOW_SPEED_REFERENCE / (SLOW_SPEED_REFERENCE + horizontalSpeed);
        double dominantPriority = Math.max(normalizedHealth, slowScore);
        double secondaryPriority = Math.min(normalizedHealth, slowScore);
        // The width is at least one block, so equal min and max ranges cannot divide by zero.
        double rangeWidth = Math.max(1.0D, seekInfo.getMaxSeekRange() - seekInfo.getMinSeekRange());
        double rangeFraction = Mth.clamp(
                (Math.sqrt(target.distanceToSqr(muzzle)) - seekInfo.getMinSeekRange()) / rangeWidth,
                0.0D, 1.0D);
        double nearScore = 1.0D - rangeFraction;
        return dominantPriority
                + SECONDARY_PRIORITY_WEIGHT * secondaryPriority
                + DISTANCE_TIEBREAKER_WEIGHT * nearScore;
    }

    private static double targetHealth(Entity target) {
        if (target instanceof LivingEntity living) {
            // Health is floored at zero, so negative values cannot lower the score below a
            // non-combat object's.
            return Math.max(0.0D, living.getHealth());
        }
        if (target instanceof VehicleEntity vehicle) {
            return Math.max(0.0D, vehicle.getHealth());
        }
        // Non-combat objectives are not preferred, but remain valid fallbacks.
        return 0.0D;
    }

    /**
     * Decides whether a target may be newly acquired: available, not on rejection timeout, not a
     * projectile, hostile after the execution's relation filter, not blacklisted, aimable within
     * pitch limits, not fully submerged and not in smoke. Distance is measured from the body, with
     * the minimum range exclusive and the maximum inclusive.
     */
    private boolean isCandidate(Entity target, Vec3 muzzle, SeekInfo seekInfo) {
        if (DnvTargetExclusions.isUnavailableCombatTarget(target)) {
            return false;
        }
        if (this.tickCount < this.rejectedUntilTick && target.getStringUUID().equals(this.rejectedTargetId)) {
            return false;
        }
        if (target instanceof Projectile) {
            return false;
        }
        double distanceSq = target.distanceToSqr(this);
        double minDistanceSq = seekInfo.getMinSeekRange() * seekInfo.getMinSeekRange();
        double maxDistanceSq = seekInfo.getMaxSeekRange() * seekInfo.getMaxSeekRange();
        // Living monsters with health left count as hostile even if the team resolver does not say
        // so; the execution may still overrule either way.
        boolean nativeHostile = target instanceof LivingEntity living && living instanceof Enemy && living.getHealth() > 0.0F;
        // The relation is computed fresh on every call here; only the tracked target uses the
        // cached relation.
        boolean hostileTarget = this.turretExecution.allowsTargetRelation(
                target, nativeHostile || TowerAI.TeamResolver.isHostile(this, target));
        return hostileTarget
                && !SeekTool.IN_BLACKLIST.test(target)
                && distanceSq > minDistanceSq
                && distanceSq <= maxDistanceSq
                && this.canAim(muzzle, target, this.getTurretMinPitch(), this.getTurretMaxPitch())
                && VehicleVecUtils.getSubmergedHeight(target) <= target.getBbHeight()
                && SeekTool.NOT_IN_SMOKE.test(target);
    }

    /**
     * Revalidates the tracked target every aiming tick. The minimum range is inclusive here, so a
     * target exactly at minimum range stays tracked but would not be newly acquired. The relation
     * check is cached per target.
     */
    private boolean isTargetStillValid(Entity target, Vec3 muzzle, SeekInfo seekInfo) {
        if (DnvTargetExclusions.isUnavailableCombatTarget(target)
                || target == this
                || target instanceof TargetEntity
                || VehicleVecUtils.getSubmergedHeight(target) > target.getBbHeight()
                || SeekTool.IS_INVULNERABLE.test(target)
                || !SeekTool.NOT_IN_SMOKE.test(target)) {
            return false;
        }
        if (target instanceof LivingEntity living && living.getHealth() <= 0.0F) {
            return false;
        }
        if (target instanceof Projectile) {
            return false;
        }
        if (!passesCachedCombatRelation(target)) {
            return false;
        }
        double distance = target.distanceTo(this);
        return distance >= seekInfo.getMinSeekRange()
                && distance <= seekInfo.getMaxSeekRange()
                && this.canAim(muzzle, target, this.getTurretMinPitch(), this.getTurretMaxPitch());
    }

    /**
     * Resets per-target state. The relation is assumed allowed until the scheduled recheck, and a
     * sight cache for a different target is dropped. The latch is cancelled and the smoothed
     * velocity is seeded from the target's current motion, so the first solution does not ramp up
     * from zero.
     */
    private void beginTracking(Entity target) {
        this.trackedTargetId = target.getStringUUID();
        this.relationTargetId = this.trackedTargetId;
        this.cachedRelationAllowed = true;
        this.nextRelationCheckTick = DnvTargetingBudget.nextCheckTick(this.tickCount, this.getId(), 20, 1);
        if (this.geometrySight != null && !this.geometrySight.targetId().equals(target.getUUID())) {
            this.geometrySight = null;
        }
        cancelFiringSolution();
        this.setChangeTargetTimer(0);
        this.smoothedTargetVelocity = finiteVectorOrZero(target.getDeltaMovement());
        this.currentAimVector = Vec3.ZERO;
    }

    /**
     * The change-target timer doubles as a blocked-tick counter. With changeTargetTime 100 and 6
     * rpm, the limit is max(160, max(100, 200 + 40)) = 240, so the 241st consecutive blocked tick
     * rejects the target.
     */
    private void countBlockedTarget(Entity target, SeekInfo seekInfo) {
        // A postponed sight check is not evidence of blockage, so the counter restarts instead.
        if (this.geometryDeferred) {
            this.setChangeTargetTimer(0);
            return;
        }
        int blocked = this.getChangeTargetTimer() + 1;
        this.setChangeTargetTimer(blocked);
        int reloadAwareLimit = Math.max(MIN_STUCK_TARGET_TICKS,
                Math.max(seekInfo.getChangeTargetTime(), fireIntervalTicks() + 40));
        if (this.getChangeTargetTimer() > reloadAwareLimit) {
            rejectAndClear(target);
        }
    }

    /**
     * Puts the target on timeout for REJECTED_TARGET_TICKS, then clears everything, including the
     * candidate cache and the target memory.
     */
    private void rejectAndClear(Entity target) {
        this.rejectedTargetId = target == null ? NO_TARGET_ID : target.getStringUUID();
        this.rejectedUntilTick = this.tickCount + REJECTED_TARGET_TICKS;
        clearTracking(DnvTurretTargetMemory.InvalidationReason.TARGET_UNAVAILABLE);
    }

    private void clearTracking() {
        clearTracking(DnvTurretTargetMemory.InvalidationReason.ENTITY_INVALIDATED);
    }

    /**
     * Full reset: unlike clearExecutionTracking, it also empties the candidate cache and tells the
     * target memory why its decision is void.
     */
    private void clearTracking(DnvTurretTargetMemory.InvalidationReason reason) {
        this.targetCandidates.clear();
        // A missing level or negative game time is reported as tick 0.
        long gameTime = this.level() == null ? 0L : Math.max(0L, this.level().getGameTime());
        this.targetMemory.invalidate(gameTime, reason);
        clearExecutionTracking();
    }

    /**
     * Drops the per-target execution and aim state and clears the synced target id, but leaves the
     * target memory and the candidate cache intact.
     */
    private void clearExecutionTracking() {
        this.turretExecution.invalidate();
        this.getEntityData().set(TARGET_UUID, NO_TARGET_ID);
        this.trackedTargetId = NO_TARGET_ID;
        cancelFiringSolution();
        this.setChangeTargetTimer(0);
        this.smoothedTargetVelocity = Vec3.ZERO;
        this.currentAimVector = Vec3.ZERO;
        this.postShotAimVector = Vec3.ZERO;
        this.relationTargetId = NO_TARGET_ID;
        this.cachedRelationAllowed = true;
        this.nextRelationCheckTick = 0;
        this.geometrySight = null;
        this.geometryDeferred = false;
    }

    /**
     * Reuses the last relation answer for the same target until the scheduled tick, then
     * recomputes it; a different target id forces immediate recomputation.
     */
    private boolean passesCachedCombatRelation(Entity target) {
        String targetId = target.getStringUUID();
        if (!targetId.equals(this.relationTargetId) || this.tickCount >= this.nextRelationCheckTick) {
            this.relationTargetId = targetId;
            boolean nativeHostile = target instanceof LivingEntity living && living instanceof Enemy
                    && living.getHealth() > 0.0F;
            this.cachedRelationAllowed = this.turretExecution.allowsTargetRelation(
                    target, nativeHostile || TowerAI.TeamResolver.isHostile(this, target));
            this.nextRelationCheckTick = DnvTargetingBudget.nextCheckTick(
                    this.tickCount, this.getId(), 20, 1);
        }
        return this.cachedRelationAllowed;
    }

    /**
     * Returns false without a check when either end lies in unloaded chunks. Otherwise it reuses
     * the cached observation when allowed, or runs a new no-clip check if the per-level geometry
     * budget admits this entity. A refused budget sets geometryDeferred and reports no sight.
     */
    private boolean hasCachedLineOfSight(Entity target, Vec3 muzzle) {
        this.geometryDeferred = false;
        if (!this.level().hasChunksAt(BlockPos.containing(muzzle), BlockPos.containing(target.position()))) {
            return false;
        }
        // Quantized turret and body pose; a cached sight result is only reused for the same pose.
        long turretPose = (((long) Math.round(this.getTurretYRot() * 2.0F)) << 32)
                ^ (Math.round(this.getTurretXRot() * 2.0F) & 0xffffffffL)
                ^ (31L * Math.round(this.getYRot() * 2.0F));
        // Half-degree quantization: yaw 10.2 gives 20, and 10.3 gives 21, so the second pose key
        // differs and forces a fresh check.
        if (this.geometrySight == null || !this.geometrySight.reusable(target.getUUID(), muzzle,
                target.getBoundingBox(), target.getEyeY(), turretPose, this.tickCount)) {
            if (!(this.level() instanceof ServerLevel serverLevel)
                    || !DnvTargetingBudget.admitGeometryCheck(serverLevel, this.getUUID())) {
                this.geometryDeferred = true;
                return false;
            }
            // The new observation records the inputs that reusable() later compares, plus a
            // next-check tick from the targeting budget.
            this.geometrySight = new DnvSightObservation(target.getUUID(), muzzle, target.getBoundingBox(),
                    target.getEyeY(), turretPose, this.tickCount,
                    DnvTargetingBudget.nextCheckTick(this.tickCount, this.getId(), 5, 2),
                    checkNoClip(target, muzzle));
        }
        return this.geometrySight.clear();
    }

    /**
     * External state is released before the superclass removes the entity.
     */
    @Override
    public void remove(RemovalReason reason) {
        releaseExternalState(reason);
        super.remove(reason);
    }

    /**
     * Drops the execution's pending work, the candidate cache and this entity's claim on the
     * level's geometry budget.
     */
    @Override
    public void releaseExternalState(RemovalReason reason) {
        this.turretExecution.invalidate();
        this.targetCandidates.clear();
        if (this.level() instanceof ServerLevel serverLevel) {
            DnvTargetingBudget.releaseGeometryOwner(serverLevel, this.getUUID());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // A loaded entity may share a UUID with an earlier budget claim, so that claim is released
        // before tracking restarts.
        if (this.level() instanceof ServerLevel serverLevel) {
            DnvTargetingBudget.releaseGeometryOwner(serverLevel, this.getUUID());
        }
        // Start targeting afresh after loading.
        clearTracking();
    }

    /**
     * Returns to the tracking stage but keeps the current target.
     */
    private void cancelFiringSolution() {
        this.latchedAimVector = Vec3.ZERO;
        this.alignedTicks = 0;
        this.settledTicks = 0;
    }

    private Entity findTarget(String targetId) {
        return targetId == null || targetId.isBlank() || NO_TARGET_ID.equals(targetId)
                ? null
                : EntityFindUtil.findEntity(this.level(), targetId);
    }

    /**
     * The zero vector marks unset aim vectors. The threshold requires a length above 1e-4, so zero
     * never counts as a direction.
     */
    private static boolean isFiniteDirection(Vec3 vector) {
        return isFiniteVector(vector) && vector.lengthSqr() > 1.0E-8D;
    }

    /**
     * 1200 is the number of game ticks in a minute at 20 ticks per second. At 10 rpm the interval
     * is 120 ticks.
     */
    private int fireIntervalTicks() {
        return Math.max(1, (int) Math.ceil(1200.0D / vehicleWeaponRpm(MAIN_WEAPON)));
    }

    private static Vec3 finiteVectorOrZero(Vec3 vector) {
        return isFiniteVector(vector) ? vector : Vec3.ZERO;
    }

    private static boolean isFiniteVector(Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }

    /**
     * Negative configured costs are treated as zero, which getAmmoCount reports as one available
     * shot.
     */
    private static int energyCostPerShot(GunData gun) {
        return Math.max(0, gun.get(GunProp.AMMO_COST_PER_SHOOT));
    }
}

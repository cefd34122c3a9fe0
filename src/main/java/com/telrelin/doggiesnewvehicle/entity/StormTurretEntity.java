/*
 * Runs a self-aiming turret entity: on the server, autoAim picks a target, leads it, turns the
 * turret through turretExecution and fires once it has been aligned for long enough; on the
 * client, tick replays the synced pose, muzzle flash and smoke. Target choice in
 * resolveOrAcquireTarget merges a command observation and an autonomous pick from the candidate
 * cache through targetMemory. Line-of-sight checks are cached in geometrySight and limited by a
 * shared budget; a refused check sets geometryDeferred, which stops the turret from counting that
 * tick as blocked. clearTracking and clearExecutionTracking reset the shared per-target state:
 * tracked id, alignment ticks, change-target timer, velocity estimate, relation cache and sight
 * cache.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeekInfo;
import com.atsuishio.superbwarfare.entity.living.TargetEntity;
import com.atsuishio.superbwarfare.entity.vehicle.ai.TowerAI;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleVecUtils;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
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

public final class StormTurretEntity extends AutoAimableEntity
        implements DnvNativeProjectilePercent, DnvNativeProjectilePenetration, DnvPhysicalArmor, DnvRemovalLifecycle {
    private static final String MAIN_WEAPON = "Main";
    private static final String NO_TARGET_ID = "none";
    private static final double TRACKING_ALIGNMENT_DEGREES = 0.7D;
    private static final double FIRE_ALIGNMENT_DEGREES = 0.85D;
    private static final double MAX_FIRE_TURN_DEGREES = 0.9D;
    private static final int REQUIRED_ALIGNED_TICKS = 2;
    private static final int MIN_STUCK_TARGET_TICKS = 80;
    private static final int REJECTED_TARGET_TICKS = 60;
    private static final double VELOCITY_SMOOTHING = 0.4D;
    private static final double SMOKE_BASE_HEIGHT = 0.316903D;
    @Override public float ordinaryArmorReduction() { return 0.3F; }
    /**
     * Only the main barrel reports a percent-damage fraction; any other barrel id gets zero.
     */
    @Override public float directPercent(String barrelId) {
        return MAIN_WEAPON.equals(barrelId) ? ArtilleryPercentDamage.fraction("storm") : 0.0F;
    }
    /**
     * Like directPercent, penetration is nonzero only for the main barrel.
     */
    @Override public float directPenetration(String barrelId) {
        return MAIN_WEAPON.equals(barrelId) ? 0.1F : 0.0F;
    }

    /**
     * Counter raised by one for each shot the execution port accepts; clients watch for a change
     * in it to start the flash and smoke, so its exact value does not matter.
     */
    private static final EntityDataAccessor<Integer> SHOT_SEQUENCE =
            SynchedEntityData.defineId(StormTurretEntity.class, EntityDataSerializers.INT);
    /**
     * Turret yaw in the first component and pitch in the second, with the third left at zero; only
     * syncAutonomousTurretPose writes it, and only on the server.
     */
    private static final EntityDataAccessor<Rotations> SYNCED_TURRET_POSE =
            SynchedEntityData.defineId(StormTurretEntity.class, EntityDataSerializers.ROTATIONS);

    /**
     * Local copy of the target being tracked, compared with TARGET_UUID to detect a switch that
     * needs beginTracking; NO_TARGET_ID means none.
     */
    private String trackedTargetId = NO_TARGET_ID;
    /**
     * Only one target is rejected at a time; isCandidate skips it while tickCount is below
     * rejectedUntilTick.
     */
    private String rejectedTargetId = NO_TARGET_ID;
    /**
     * Consecutive well-aligned ticks, capped at REQUIRED_ALIGNED_TICKS; the settled hook and the
     * fire branch both need the cap reached.
     */
    private int alignedTicks;
    private int rejectedUntilTick;
    /**
     * -1 means no shot count has been seen yet, so the first client tick takes the current count
     * without showing a flash.
     */
    private int clientObservedShotSequence = -1;
    private int clientMuzzleFlashTicks;
    /**
     * Moving average of the target's motion, fed to the firing solution so one jittery tick does
     * not swing the lead.
     */
    private Vec3 smoothedTargetVelocity = Vec3.ZERO;
    private final DnvTargetCandidateCache targetCandidates = new DnvTargetCandidateCache(20);
    /**
     * Relation cache: the id it belongs to, the tick it must be recomputed by, and the last
     * result.
     */
    private String relationTargetId = NO_TARGET_ID;
    private int nextRelationCheckTick;
    private boolean cachedRelationAllowed = true;
    /**
     * Last line-of-sight observation; null forces a new geometry check on the next query.
     */
    private DnvSightObservation geometrySight;
    /**
     * Index into the sorted candidate list where seekCandidate starts probing line of sight, so a
     * deferred scan resumes where it stopped.
     */
    private int candidateProbeCursor;
    private boolean geometryDeferred;
    /**
     * Raised each time the candidate cache refreshes and attached to autonomous candidates handed
     * to targetMemory.
     */
    private long autonomousObservationRevision;
    private final DnvTurretPoseInterpolation clientTurretPose = new DnvTurretPoseInterpolation();
    private final DnvTurretTargetMemory targetMemory = new DnvTurretTargetMemory();
    /**
     * Firing goes through this port. Its hooks require an activated turret, full alignment, and a
     * target that still matches TARGET_UUID and passes both validity checks. The native shot is
     * sent through the superclass vehicleShoot because this class's own vehicleShoot overrides are
     * empty.
     */
    private final DnvSbwTurretExecution turretExecution = new DnvSbwTurretExecution(
            this,
            new DnvTurretDefinition(
                    "doggievehicle:storm_turret",
                    "doggiesnewvehicle:storm",
                    Map.of("vehicle", Set.of(MAIN_WEAPON)),
                    false,
                    "doggievehicle:storm_bullet",
                    DnvPlatformCapabilities.BallisticCapability.DIRECT),
            "vehicle",
            MAIN_WEAPON,
            FIRE_ALIGNMENT_DEGREES,
            new DnvTurretExecutionPort.Hooks<>() {
                @Override public boolean active() { return isTurretActivated(); }
                @Override public boolean settled() { return alignedTicks >= REQUIRED_ALIGNED_TICKS; }
                @Override public boolean targetAllowed(Entity target) {
                    SeekInfo seek = data().compute().getSeekInfo();
                    return seek != null
                            && target.getStringUUID().equals(getEntityData().get(TARGET_UUID))
                            && isTargetStillValid(target, getShootPos(MAIN_WEAPON, 1.0F), seek)
                            && isCandidate(target, getShootPos(MAIN_WEAPON, 1.0F), seek);
                }
                @Override public void submitNative(Entity owner, UUID target, Vec3 direction) {
                    StormTurretEntity.super.vehicleShoot((LivingEntity) owner, MAIN_WEAPON, target, direction);
                }
                @Override public void accepted(Vec3 direction) {
                    // Accepted shots bump the synced sequence for client effects and reset the
                    // stuck-target timer.
                    getEntityData().set(SHOT_SEQUENCE, getShotSequence() + 1);
                    setChangeTargetTimer(0);
                }
            });

    public StormTurretEntity(EntityType<? extends StormTurretEntity> type, Level level) { super(type, level); }
    @Override public void tick() {
        super.tick();
        // Everything below is client-side presentation; the server only runs the base tick.
        if (!level().isClientSide) return;
        Rotations pose = getEntityData().get(SYNCED_TURRET_POSE);
        // Advancing once per tick gives the yaw and pitch deltas that drive the turning sound.
        DnvTurretPoseInterpolation.Motion motion = clientTurretPose.advance(pose);
        setTurretYRot(clientTurretPose.currentYaw(pose));
        setTurretXRot(clientTurretPose.currentPitch(pose));
        turretTurnSound(motion.pitchDelta(), motion.yawDelta(), 0.95F);
        if (clientMuzzleFlashTicks > 0) clientMuzzleFlashTicks--;
        int shot = getShotSequence();
        // First observation: adopt the count silently so a turret that loads in does not flash.
        if (clientObservedShotSequence < 0) clientObservedShotSequence = shot;
        else if (shot != clientObservedShotSequence) {
            // Two ticks of flash, counted down above; smoke comes only from a live turret.
            clientObservedShotSequence = shot; clientMuzzleFlashTicks = 2;
            if (getHealth() > 0.0F) spawnBaseSmoke(false);
        }
        // A dead turret gives off heavy smoke every sixth tick.
        if (getHealth() <= 0.0F && tickCount % 6 == 0) spawnBaseSmoke(true);
    }

    /**
     * With destroyed true the spread is 0.34, so x and z offsets fall in [-0.17, 0.17) and the
     * height jitter adds up to 0.08 above the base height.
     */
    private void spawnBaseSmoke(boolean destroyed) {
        double spread = destroyed ? 0.34D : 0.18D;
        double x = getX() + (getRandom().nextDouble() - 0.5D) * spread;
        double y = getY() + SMOKE_BASE_HEIGHT + getRandom().nextDouble() * 0.08D;
        double z = getZ() + (getRandom().nextDouble() - 0.5D) * spread;
        level().addParticle(destroyed ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                x, y, z, 0.0D, destroyed ? 0.035D : 0.022D, 0.0D);
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SHOT_SEQUENCE, 0);
        builder.define(SYNCED_TURRET_POSE, new Rotations(0.0F, 0.0F, 0.0F));
    }
    /**
     * The client reads the interpolated synced pose; the server answers from the live turret
     * angles.
     */
    public float getVisualTurretYaw(float partialTicks) {
        return level().isClientSide
                ? clientTurretPose.yaw(partialTicks, getEntityData().get(SYNCED_TURRET_POSE))
                : getTurretYaw(partialTicks);
    }
    public float getVisualTurretPitch(float partialTicks) {
        return level().isClientSide
                ? clientTurretPose.pitch(partialTicks, getEntityData().get(SYNCED_TURRET_POSE))
                : getTurretPitch(partialTicks);
    }
    public boolean isTurretActivated() { return getEntityData().get(ACTIVE); }
    public boolean hasOperationalPower() { return getEnergy() > 0; }
    /**
     * Must follow any server-side turret rotation so clients get the new pose; it does nothing on
     * the client.
     */
    public void syncAutonomousTurretPose() {
        if (!level().isClientSide) {
            getEntityData().set(SYNCED_TURRET_POSE,
                    new Rotations(getTurretYRot(), getTurretXRot(), 0.0F));
        }
    }
    public int getShotSequence() { return getEntityData().get(SHOT_SEQUENCE); }
    public DnvTurretTargetMemory.Decision targetDecisionSnapshot() { return targetMemory.current(); }
    public boolean hasClientMuzzleFlash() { return clientMuzzleFlashTicks > 0; }

    /**
     * Server-only step. Wrecks, inactive cores, missing guns, ridden or deactivated turrets,
     * missing seek info, a non-living owner and too little energy for a seek all clear tracking
     * before a target is looked at.
     */
    public void autoAim() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        geometryDeferred = false;
        if (isWreck() || getHealth() <= 0.0F) { clearTracking(); return; }
        DnvTurretTargetMemory.Configuration configuration = turretExecution.targetingContext();
        if (!configuration.coreActive()) {
            clearTracking(DnvTurretTargetMemory.InvalidationReason.CORE_INACTIVE);
            return;
        }
        GunData gun = getGunData(MAIN_WEAPON);
        if (gun == null) { clearTracking(); return; }
        if (getFirstPassenger() != null || !isTurretActivated()) { clearTracking(); return; }
        // While a request is pending, return without clearing, so the in-flight request keeps its
        // target.
        if (turretExecution.pending()) return;

        turretExecution.prepareVirtualRound();
        SeekInfo seek = data().compute().getSeekInfo();
        Entity owner = getOwner();
        if (seek == null || !(owner instanceof LivingEntity)) { clearTracking(); return; }
        if (getEnergy() < seek.getSeekEnergyCost()) { clearTracking(); return; }

        final Vec3 muzzle = getShootPos(MAIN_WEAPON, 1.0F);
        Entity target = resolveOrAcquireTarget(serverLevel, muzzle, seek, configuration.profileRevision());
        // A null result has already cleared execution tracking inside resolveOrAcquireTarget.
        if (target == null) return;
        if (!isTargetStillValid(target, muzzle, seek)) { rejectAndClear(target); return; }
        // Blocked sight only resets alignment and keeps the target; it does not count toward the
        // stuck timer.
        if (!hasCachedLineOfSight(target, muzzle)) { resetAlignmentClock(); return; }

        if (!target.getStringUUID().equals(trackedTargetId)) beginTracking(target);
        Vec3 rawTargetVelocity = finiteVectorOrZero(target.getDeltaMovement());
        // Smoothing at 0.4: from zero, a steady raw velocity of (1,0,0) gives an estimate of 0.4,
        // then 0.64, then 0.784 on later ticks.
        smoothedTargetVelocity = finiteVectorOrZero(smoothedTargetVelocity)
                .scale(1.0D - VELOCITY_SMOOTHING)
                .add(rawTargetVelocity.scale(VELOCITY_SMOOTHING));
        Vec3 liveAim = RangeTool.calculateFiringSolution(
                muzzle,
                target.getBoundingBox().getCenter(),
                smoothedTargetVelocity,
                getProjectileVelocity(MAIN_WEAPON),
                getProjectileGravity(MAIN_WEAPON));
        // A degenerate or non-finite solution counts as a blocked tick, so an unreachable target
        // is dropped in time.
        if (!isFiniteDirection(liveAim)) { resetAlignmentClock(); countBlockedTarget(target, seek); return; }

        float previousYaw = getTurretYRot();
        float previousPitch = getTurretXRot();
        DnvTurretExecutionPort execution = turretExecution;
        // The same validation frame is used for the aim here and for the shot below.
        DnvTurretExecutionPort.Frame validation = execution.inspect(target.getUUID());
        DnvTurretExecutionPort.Result aim = execution.applyAim(
                validation, new DnvProjectilePreflight.Point(liveAim.x, liveAim.y, liveAim.z));
        if (!aim.accepted()) {
            resetAlignmentClock();
            countBlockedTarget(target, seek);
            return;
        }
        syncAutonomousTurretPose();
        // The bore is read after the aim has been applied, so the error measures the pose the
        // turret now holds.
        Vec3 bore = getShootVec(MAIN_WEAPON, 1.0F);
        // A degenerate bore yields 180 degrees, which can never pass either alignment limit.
        double error = isFiniteDirection(bore) ? VectorTool.calculateAngle(bore, liveAim) : 180.0D;
        // Largest per-tick turn on either axis; yaw is wrapped, so a move from 359 to 1 degree
        // counts as 2, not 358.
        double turnDelta = Math.max(
                Math.abs(Mth.wrapDegrees(getTurretYRot() - previousYaw)),
                Math.abs(getTurretXRot() - previousPitch));
        final Vec3 sightOrigin = getShootPos(MAIN_WEAPON, 1.0F);
        boolean lineOfSight = hasCachedLineOfSight(target, sightOrigin);
        // A tick counts as aligned only if the error is within 0.7 degrees, the turret turned at
        // most 0.9 degrees and sight is clear; any miss restarts the count.
        if (error <= TRACKING_ALIGNMENT_DEGREES && turnDelta <= MAX_FIRE_TURN_DEGREES && lineOfSight) {
            alignedTicks = Math.min(REQUIRED_ALIGNED_TICKS, alignedTicks + 1);
        } else {
            resetAlignmentClock();
        }

        boolean weaponReadyToRequest = !gun.overHeat.get()
                && getAmmoCount(MAIN_WEAPON) > 0
                && gun.canShoot(getAmmoSupplier());
        boolean requestCooldownReady = turretExecution.cooldownReady(0);
        // Firing needs full alignment, an error within the looser 0.85 degrees, clear sight, a
        // ready weapon and an elapsed request cooldown. When the weapon is not ready but the
        // cooldown has passed, the tick counts as blocked; waiting on cooldown or on alignment
        // resets the stuck timer instead.
        if (alignedTicks >= REQUIRED_ALIGNED_TICKS && error <= FIRE_ALIGNMENT_DEGREES
                && lineOfSight && weaponReadyToRequest && requestCooldownReady) {
            DnvTurretExecutionPort.Result fire = execution.tryFire(validation);
            if (fire.accepted()) setChangeTargetTimer(0);
            else countBlockedTarget(target, seek);
        } else if (!weaponReadyToRequest && requestCooldownReady) {
            countBlockedTarget(target, seek);
        } else {
            setChangeTargetTimer(0);
        }
    }

    private void resetAlignmentClock() { alignedTicks = 0; }
    /**
     * Ammo comes from energy. A negative cost is clamped to 0; a cost of 0 reports 1 even with no
     * energy, and a cost of 5 with 3 energy reports 0.
     */
    public int getAmmoCount(String barrelId) {
        GunData gun = getGunData(barrelId);
        if (gun == null) return 0;
        int cost = Math.max(0, gun.get(GunProp.AMMO_COST_PER_SHOOT));
        return getEnergy() >= cost ? Math.max(1, cost) : 0;
    }
    /**
     * The vehicleShoot variants do nothing here; shots reach the native path only through the
     * execution port's submitNative hook.
     */
    public void vehicleShoot(LivingEntity shooter, UUID target, Vec3 direction) {}
    @Override public void vehicleShoot(LivingEntity shooter, String barrelId, UUID target, Vec3 direction) {}
    public void vehicleShoot(LivingEntity shooter, String barrelId, Vec3 direction) {}

    /**
     * Returns the target chosen by targetMemory, or null after clearing execution tracking. It
     * syncs TARGET_UUID and starts tracking when the choice changes.
     */
    private Entity resolveOrAcquireTarget(ServerLevel serverLevel, Vec3 muzzle, SeekInfo seek,
                                          long profileRevision) {
        long now = serverLevel.getGameTime();
        Entity trackedEntity = findTarget(getEntityData().get(TARGET_UUID));
        DnvTurretTargetMemory.CommandObservation<Entity> command = turretExecution.targetCommand();
        Entity commandCandidate = command.target()
                .filter(candidate -> isCandidate(candidate, muzzle, seek)).orElse(null);
        DnvTurretTargetMemory.CommandMode mode = command.commandMode();
        Entity selected = null;
        // The full-scan interval also sets how long an autonomous pick stays valid, through later.
        int seekInterval = DnvTargetingBudget.fullScanInterval(seek.getSeekIterative());
        if (mode == DnvTurretTargetMemory.CommandMode.NONE) {
            Vec3 targetingOrigin = muzzle;
            // The search radius adds the muzzle's distance from the body plus one block, so
            // targets within range of the muzzle are still collected.
            if (targetCandidates.refreshIfDue(this,
                    seek.getMaxSeekRange() + targetingOrigin.distanceTo(position()) + 1.0D,
                    candidate -> isCandidate(candidate, targetingOrigin, seek), seekInterval)) {
                autonomousObservationRevision++;
            }
            // Autonomous picks happen only when no command mode is active; otherwise only the
            // command candidate is offered.
            selected = seekCandidate(muzzle, seek, trackedEntity);
        }
        Optional<DnvTurretTargetMemory.Candidate> commandRecord = commandCandidate == null
                ? Optional.empty() : Optional.of(DnvTurretTargetMemory.Candidate.command(
                commandCandidate.getUUID(), command.explicitDesignation(), command.revision(),
                now, command.validUntilTick(), targetPosition(commandCandidate)));
        Optional<DnvTurretTargetMemory.Candidate> autonomousRecord = selected == null
                ? Optional.empty() : Optional.of(DnvTurretTargetMemory.Candidate.autonomous(
                selected.getUUID(), autonomousObservationRevision, now,
                later(now, seekInterval), targetPosition(selected)));
        // targetMemory weighs the command and autonomous records against its stored state and the
        // profile revision.
        DnvTurretTargetMemory.Decision decision = targetMemory.decide(
                new DnvTurretTargetMemory.Input(
                        now, profileRevision, true, mode, commandRecord, autonomousRecord));
        Entity target = decision.target()
                .map(DnvTurretTargetMemory.TargetSnapshot::targetId)
                .map(serverLevel::getEntity).orElse(null);
        if (target == null) { clearExecutionTracking(); return null; }
        if (!target.getStringUUID().equals(getEntityData().get(TARGET_UUID))) {
            getEntityData().set(TARGET_UUID, target.getStringUUID());
            // Seek energy is charged only for an autonomous pick made when no target was synced
            // before, not for switching between targets.
            if (decision.target().orElseThrow().source()
                    == DnvTurretTargetMemory.Source.AUTONOMOUS && trackedEntity == null) {
                consumeEnergy(seek.getSeekEnergyCost());
            }
            beginTracking(target);
        } else if (!target.getStringUUID().equals(trackedTargetId)) {
            beginTracking(target);
        }
        return target;
    }

    private static DnvTurretTargetMemory.Position targetPosition(Entity target) {
        Vec3 center = target.getBoundingBox().getCenter();
        return new DnvTurretTargetMemory.Position(center.x, center.y, center.z);
    }

    /**
     * Saturating add: with now at Long.MAX_VALUE minus 3 and ticks 5, the result is Long.MAX_VALUE
     * instead of wrapping negative.
     */
    private static long later(long now, int ticks) {
        return now > Long.MAX_VALUE - ticks ? Long.MAX_VALUE : now + ticks;
    }

    /**
     * Keeps the current target while it is still a candidate and its sight is clear or only
     * deferred. Otherwise it probes the other candidates, nearest first.
     */
    private Entity seekCandidate(Vec3 muzzle, SeekInfo seek, Entity current) {
        if (current != null && isCandidate(current, muzzle, seek)
                && (hasCachedLineOfSight(current, muzzle) || geometryDeferred)) return current;
        // Ties in distance are broken by stable id, so the order and the probe cursor stay
        // consistent between scans.
        List<Entity> candidates = targetCandidates.candidates(this).stream()
                .filter(candidate -> candidate != current)
                .filter(candidate -> isCandidate(candidate, muzzle, seek))
                .sorted(Comparator.comparingDouble((Entity candidate) ->
                        candidate.distanceToSqr(muzzle)).thenComparing(Entity::getUUID,
                        DnvTargetCandidateCache::compareStableIds))
                .toList();
        // With three candidates and cursor 1, probes run 1, 2, 0. Each blocked probe moves the
        // cursor past itself; a deferral leaves it on the unchecked entry, and floorMod keeps a
        // stale cursor in bounds if the list shrank.
        int start = candidateProbeCursor;
        for (int offset = 0; offset < candidates.size(); offset++) {
            int index = Math.floorMod(start + offset, candidates.size());
            Entity candidate = candidates.get(index);
            // A found target resets the cursor so the next scan starts from the nearest again.
            if (hasCachedLineOfSight(candidate, muzzle)) { candidateProbeCursor = 0; return candidate; }
            if (geometryDeferred) { candidateProbeCursor = index; return null; }
            candidateProbeCursor = (index + 1) % candidates.size();
        }
        return null;
    }

    /**
     * First-time acceptance test. Ranges are compared squared: the minimum is exclusive and the
     * maximum inclusive. A target mostly underwater or inside smoke is refused.
     */
    private boolean isCandidate(Entity target, Vec3 muzzle, SeekInfo seek) {
        if (DnvTargetExclusions.isUnavailableCombatTarget(target)) return false;
        if (tickCount < rejectedUntilTick && target.getStringUUID().equals(rejectedTargetId)) return false;
        if (target instanceof Projectile || target instanceof TargetEntity) return false;
        double distanceToTurret = target.distanceToSqr(this);
        double minimumRange = seek.getMinSeekRange() * seek.getMinSeekRange();
        double maximumRange = seek.getMaxSeekRange() * seek.getMaxSeekRange();
        // Live vanilla enemies count as hostile along with the team resolver; the execution port
        // still decides whether the relation is allowed.
        boolean nativeEnemy = target instanceof LivingEntity living
                && living instanceof Enemy && living.getHealth() > 0;
        return turretExecution.allowsTargetRelation(target,
                nativeEnemy || TowerAI.TeamResolver.isHostile(this, target))
                && !SeekTool.IN_BLACKLIST.test(target)
                && distanceToTurret > minimumRange
                && distanceToTurret <= maximumRange
                && canAim(muzzle, target, getTurretMinPitch(), getTurretMaxPitch())
                && VehicleVecUtils.getSubmergedHeight(target) <= target.getBbHeight()
                && SeekTool.NOT_IN_SMOKE.test(target);
    }

    /**
     * Ongoing check for a held target, with plain distances and an inclusive minimum. It also
     * refuses invulnerable targets and reuses the cached relation result instead of asking the
     * port every tick.
     */
    private boolean isTargetStillValid(Entity target, Vec3 muzzle, SeekInfo seek) {
        if (DnvTargetExclusions.isUnavailableCombatTarget(target)
                || target == this || target instanceof TargetEntity
                || target instanceof Projectile || VehicleVecUtils.getSubmergedHeight(target) > target.getBbHeight()
                || SeekTool.IS_INVULNERABLE.test(target)
                || !SeekTool.NOT_IN_SMOKE.test(target)) return false;
        if (target instanceof LivingEntity living && living.getHealth() <= 0) return false;
        if (!passesCachedCombatRelation(target)) return false;
        double distance = target.distanceTo(this);
        return distance >= seek.getMinSeekRange() && distance <= seek.getMaxSeekRange()
                && canAim(muzzle, target, getTurretMinPitch(), getTurretMaxPitch());
    }

    /**
     * Resets alignment, timer and sight cache for a new target, primes the relation cache as
     * allowed until its next check, and seeds the velocity estimate from current motion.
     */
    private void beginTracking(Entity target) {
        trackedTargetId = target.getStringUUID();
        relationTargetId = trackedTargetId;
        cachedRelationAllowed = true;
        nextRelationCheckTick = DnvTargetingBudget.nextCheckTick(
                tickCount, getId(), 20, 3);
        geometrySight = null;
        alignedTicks = 0;
        setChangeTargetTimer(0);
        smoothedTargetVelocity = finiteVectorOrZero(target.getDeltaMovement());
    }

    /**
     * Deferred geometry is not the target's fault, so it resets the timer. Otherwise the target is
     * rejected once the timer passes the larger of 80 and the seek change time; with 100 that is
     * the 101st blocked tick.
     */
    private void countBlockedTarget(Entity target, SeekInfo seek) {
        if (geometryDeferred) { setChangeTargetTimer(0); return; }
        setChangeTargetTimer(getChangeTargetTimer() + 1);
        if (getChangeTargetTimer() > Math.max(MIN_STUCK_TARGET_TICKS, seek.getChangeTargetTime())) {
            rejectAndClear(target);
        }
    }

    /**
     * The rejected id is then skipped by isCandidate for 60 ticks.
     */
    private void rejectAndClear(Entity target) {
        rejectedTargetId = target == null ? NO_TARGET_ID : target.getStringUUID();
        rejectedUntilTick = tickCount + REJECTED_TARGET_TICKS;
        clearTracking(DnvTurretTargetMemory.InvalidationReason.TARGET_UNAVAILABLE);
    }
    private void clearTracking() {
        clearTracking(DnvTurretTargetMemory.InvalidationReason.ENTITY_INVALIDATED);
    }

    /**
     * Full reset: empties the candidate cache and records why targetMemory dropped its target
     * before clearing execution state.
     */
    private void clearTracking(DnvTurretTargetMemory.InvalidationReason reason) {
        targetCandidates.clear();
        // Guards against a missing level and clamps the time to zero or more.
        long now = level() == null ? 0L : Math.max(0L, level().getGameTime());
        targetMemory.invalidate(now, reason);
        clearExecutionTracking();
    }

    /**
     * Cancels the port's state and clears the synced and local target fields, leaving targetMemory
     * and the candidate cache alone.
     */
    private void clearExecutionTracking() {
        turretExecution.invalidate();
        getEntityData().set(TARGET_UUID, NO_TARGET_ID);
        trackedTargetId = NO_TARGET_ID;
        alignedTicks = 0;
        setChangeTargetTimer(0);
        smoothedTargetVelocity = Vec3.ZERO;
        relationTargetId = NO_TARGET_ID;
        cachedRelationAllowed = true;
        nextRelationCheckTick = 0;
        geometrySight = null;
        geometryDeferred = false;
    }

    /**
     * Blank or sentinel ids resolve to null without a world lookup.
     */
    private Entity findTarget(String value) {
        return value == null || value.isBlank() || NO_TARGET_ID.equals(value) ? null
                : EntityFindUtil.findEntity(level(), value);
    }

    private boolean passesCachedCombatRelation(Entity target) {
        String identity = target.getStringUUID();
        // The relation is recomputed when the target changes or its scheduled check tick arrives.
        if (!identity.equals(relationTargetId) || tickCount >= nextRelationCheckTick) {
            relationTargetId = identity;
            boolean nativeEnemy = target instanceof LivingEntity living
                    && living instanceof Enemy && living.getHealth() > 0;
            cachedRelationAllowed = turretExecution.allowsTargetRelation(target,
                    nativeEnemy || TowerAI.TeamResolver.isHostile(this, target));
            nextRelationCheckTick = DnvTargetingBudget.nextCheckTick(
                    tickCount, getId(), 20, 3);
        }
        return cachedRelationAllowed;
    }

    /**
     * False means either unloaded chunks at either end or a geometry check refused by the budget;
     * only the latter sets geometryDeferred.
     */
    private boolean hasCachedLineOfSight(Entity target, Vec3 muzzle) {
        geometryDeferred = false;
        if (!level().hasChunksAt(BlockPos.containing(muzzle),
                BlockPos.containing(target.position()))) return false;
        // Key of the current turret and hull pose, used to decide whether a cached sight check can be reused
        long pose = ((long) Math.round(getTurretYRot() * 2.0F)) << 32
                ^ (Math.round(getTurretXRot() * 2.0F) & 0xffffffffL)
                ^ (31L * Math.round(getYRot() * 2.0F));
        // A cached observation is reused while it matches the target, muzzle, target box, eye
        // height, pose key and tick; otherwise a new clip test is needed.
        if (geometrySight == null || !geometrySight.reusable(target.getUUID(), muzzle,
                target.getBoundingBox(), target.getEyeY(), pose, tickCount)) {
            // Off the server, or with no budget left, the check is deferred and the caller must
            // treat the result as unknown.
            if (!(level() instanceof ServerLevel serverLevel)
                    || !DnvTargetingBudget.admitGeometryCheck(serverLevel, getUUID())) {
                geometryDeferred = true;
                return false;
            }
            // Stores the clip result with a recheck tick from the budget, so later calls can reuse
            // it.
            geometrySight = new DnvSightObservation(
                    target.getUUID(), muzzle, target.getBoundingBox(), target.getEyeY(), pose,
                    tickCount, DnvTargetingBudget.nextCheckTick(tickCount, getId(), 5, 4),
                    checkNoClip(target, muzzle));
        }
        return geometrySight.clear();
    }
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Shared budget and port state are released before the entity is removed.
        releaseExternalState(reason);
        super.remove(reason);
    }

    @Override
    public void releaseExternalState(Entity.RemovalReason reason) {
        turretExecution.invalidate();
        targetCandidates.clear();
        candidateProbeCursor = 0;
        if (level() instanceof ServerLevel serverLevel) {
            DnvTargetingBudget.releaseGeometryOwner(serverLevel, getUUID());
        }
    }

    /**
     * After loading, this turret's geometry slot is released and tracking is cleared, so no saved
     * target id survives without fresh checks.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        candidateProbeCursor = 0;
        if (level() instanceof ServerLevel serverLevel) {
            DnvTargetingBudget.releaseGeometryOwner(serverLevel, getUUID());
        }
        clearTracking();
    }

    private static boolean isFiniteDirection(Vec3 vector) {
        // Lengths below 1e-4 (squared below 1e-8) count as no direction.
        return isFiniteVector(vector) && vector.lengthSqr() > 1.0E-8D;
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
}

/*
 * Drives the weapons of a boss vehicle. Two parallel main guns on a turning core aim at one
 * target, count ticks of steady aim and deal instant laser damage. Six secondary stations are two
 * chassis autocannons, two core-mounted missile pods and two fixed upward VLS tubes. A shared
 * allocator picks their targets, then each station resolves, aims, re-checks and fires using its
 * own ammo, cooldown and reload counters. Line-of-sight results are cached per station in
 * DnvSightObservation and are only refreshed when DnvTargetingBudget admits a geometry check.
 * tickCoreAim must run in the same tick as fireMainGun, because mainAimReady rejects any aim not
 * stamped with the current tickCount.
 */
package com.telrelin.noise.entity;

import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.atsuishio.superbwarfare.entity.projectile.RpgRocketStandardEntity;
import com.atsuishio.superbwarfare.tools.DamageHandler;
import com.atsuishio.superbwarfare.tools.RangeTool;
import com.telrelin.doggiesnewvehicle.boss.DnvBossMainAim;
import com.telrelin.doggiesnewvehicle.boss.DnvBossVlsGuidance;
import com.telrelin.doggiesnewvehicle.combat.BossPercentDamage;
import com.telrelin.doggiesnewvehicle.combat.DnvDamageTypes;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatCoordinator;
import com.telrelin.doggiesnewvehicle.compat.DnvSightObservation;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvDirectArmorPenetration;
import com.telrelin.doggiesnewvehicle.core.DnvLazyCandidateFrame;
import com.telrelin.doggiesnewvehicle.core.DnvMultiStationTargetAllocator;
import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;
import com.telrelin.noise.init.ModEntities;
import com.telrelin.noise.init.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Weapon layer stacked on the navigation layer. It fills in the aiming, firing and model-to-world
 * hooks that the subclass chain calls each tick.
 */
abstract class AbstractNoiseVehicleWeapons extends AbstractNoiseVehicleNavigation {
    protected AbstractNoiseVehicleWeapons(EntityType<? extends NoiseVehicleEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void tickCoreAim(@Nullable Entity target) {
        // Any change of target resets the settle count, including losing the target (null) or
        // gaining a first one.
        UUID newTarget = target == null ? null : target.getUUID();
        if (!Objects.equals(this.mainAimTargetId, newTarget)) this.mainSettledTicks = 0;
        this.mainAimTargetId = newTarget;
        // mainAimReady compares this stamp with tickCount, so the guns can only fire in a tick
        // where this method has just run.
        this.mainAimTick = this.tickCount;
        if (target == null) {
            tickIdleCoreScan();
            return;
        }
        // Seeing a target recentres the idle sweep and arms a 40-tick pause, so once the target is
        // lost the core holds still for 40 ticks before scanning.
        this.idleCoreYawOffset = 0.0F;
        this.idleCorePauseTicks = 40;
        // One aim serves both barrels; it is taken from the midpoint of the left and right
        // muzzles.
        Vec3 muzzle = mainGunMuzzle(true).add(mainGunMuzzle(false)).scale(0.5D);
        // Projectile speed 24 with zero gravity gives a straight-line lead on the target's motion.
        Vec3 firingSolution = firingSolution(muzzle, target, 24.0D, 0.0D);
        if (!isFinite(firingSolution)) {
            this.mainAim = Vec3.ZERO;
            this.mainSettledTicks = 0;
            return;
        }
        this.mainAim = firingSolution.normalize();
        // Converts the direction to the game's yaw convention, where 0 faces +Z. For aim (0,0,1),
        // atan2(1,0) is 90 degrees, minus 90 gives yaw 0.
        float targetCoreYaw = (float) (Mth.atan2(this.mainAim.z, this.mainAim.x) * Mth.RAD_TO_DEG) - 90.0F;
        double horizontal = Math.sqrt(this.mainAim.x * this.mainAim.x + this.mainAim.z * this.mainAim.z);
        // Elevation above the horizontal, limited to 12 degrees down and 48 degrees up.
        float targetPitch = Mth.clamp((float) (Mth.atan2(this.mainAim.y, horizontal) * Mth.RAD_TO_DEG), -12.0F, 48.0F);
        float previousYaw = this.getCoreYaw();
        float previousPitch = this.getMainGunPitch();
        // The core slews at most 1.8 degrees of yaw and 1.0 degree of pitch per tick toward the
        // solution.
        this.setCoreYaw(Mth.approachDegrees(previousYaw, targetCoreYaw, 1.8F));
        this.setMainGunPitch(Mth.approachDegrees(previousPitch, targetPitch, 1.0F));
        float yawError = Math.abs(Mth.wrapDegrees(targetCoreYaw - this.getCoreYaw()));
        float pitchError = Math.abs(targetPitch - this.getMainGunPitch());
        // Angular speed is the larger of this tick's yaw and pitch change, so a still core reads
        // 0.
        float angularSpeed = Math.max(Math.abs(Mth.wrapDegrees(this.getCoreYaw() - previousYaw)), Math.abs(this.getMainGunPitch() - previousPitch));
        boolean lineOfSight = hasCachedMainLineOfSight(muzzle, target);
        // Hysteresis on the settle count. It rises (capped at 5) only within 0.20 degrees and
        // nearly still with a clear line. It drops to 0 beyond 0.75 degrees or without a line.
        // Between 0.20 and 0.75 degrees it is held unchanged.
        if (yawError <= 0.20F && pitchError <= 0.20F && angularSpeed <= 0.05F && lineOfSight) {
            this.mainSettledTicks = Math.min(5, this.mainSettledTicks + 1);
        } else if (yawError > 0.75F || pitchError > 0.75F || !lineOfSight) {
            this.mainSettledTicks = 0;
        }
    }

    @Override
    protected boolean hasCachedMainLineOfSight(Vec3 sourceEye, Entity target) {
        UUID targetId = target.getUUID();
        // The cached observation is reused only while it matches this target, eye point, box, eye
        // height, the pose key of slot 6 and the current tick; otherwise a fresh ray check is
        // needed.
        if (this.mainSight == null || !this.mainSight.reusable(targetId, sourceEye, target.getBoundingBox(), target.getEyeY(), stationSightPoseKey(6), this.tickCount)) {
            // When the budget refuses a check, this reports no line of sight and leaves the old
            // cache in place. tickCoreAim then resets the settle count.
            if (!(this.level() instanceof ServerLevel serverLevel) || !DnvTargetingBudget.admitGeometryCheck(serverLevel, stationGeometryOwner(6))) return false;
            // Stores the hasClearShot result together with the next tick at which
            // DnvTargetingBudget allows another check.
            this.mainSight = new DnvSightObservation(targetId, sourceEye, target.getBoundingBox(), target.getEyeY(), stationSightPoseKey(6), this.tickCount, DnvTargetingBudget.nextCheckTick(this.tickCount, this.getId(), 5, 31), hasClearShot(sourceEye, target));
        }
        return this.mainSight.clear();
    }

    @Override
    protected void tickIdleCoreScan() {
        // While scanning there is no aim, and the gun pitch relaxes toward level at 0.28 degrees
        // per tick.
        this.mainAim = Vec3.ZERO;
        this.mainSettledTicks = 0;
        this.setMainGunPitch(Mth.approachDegrees(this.getMainGunPitch(), 0.0F, 0.28F));
        if (this.idleCorePauseTicks > 0) {
            --this.idleCorePauseTicks;
            return;
        }
        // The sweep offset is relative to the chassis yaw, so the scan follows the body as it
        // turns.
        float targetOffset = this.getYRot() + this.idleCoreYawOffset;
        this.setCoreYaw(Mth.approachDegrees(this.getCoreYaw(), targetOffset, 0.28F));
        // A new offset is chosen only once the core is within 0.35 degrees of the current one.
        if (Math.abs(Mth.wrapDegrees(targetOffset - this.getCoreYaw())) > 0.35F) return;
        float nextOffset = Mth.lerp(this.random.nextFloat(), -28.0F, 28.0F);
        // A random pick within 9 degrees of the current offset is replaced by a jump of 9 to 28
        // degrees to the other side (a random side when centred). For offset 10 and a pick of 14,
        // the gap is 4, so the new offset lands in -28 to -9.
        if (Math.abs(nextOffset - this.idleCoreYawOffset) < 9.0F) {
            float sweepDirection = Math.abs(this.idleCoreYawOffset) < 0.35F ? (this.random.nextBoolean() ? 1.0F : -1.0F) : -Math.signum(this.idleCoreYawOffset);
            nextOffset = sweepDirection * (9.0F + this.random.nextFloat() * 19.0F);
        }
        this.idleCoreYawOffset = Mth.clamp(nextOffset, -28.0F, 28.0F);
        // nextInt(91) yields 0 to 90, so the core dwells 50 to 140 ticks at each sweep point.
        this.idleCorePauseTicks = 50 + this.random.nextInt(91);
    }

    @Override
    protected void tickMainGuns(@Nullable Entity target) {
        // Each barrel has its own magazine of 6. It refills only when its reload has run down and
        // it is empty.
        if (this.leftMainReload > 0) this.leftMainReload--;
        if (this.rightMainReload > 0) this.rightMainReload--;
        if (this.leftMainReload == 0 && this.leftMainAmmo == 0) {
            this.leftMainAmmo = 6;
        }
        if (this.rightMainReload == 0 && this.rightMainAmmo == 0) {
            this.rightMainAmmo = 6;
        }
        // Fire needs a core settled for 5 ticks, a finite aim and a horizontal distance of 8 to 60
        // blocks.
        if (!this.autonomyMayFire("main") || target == null || this.mainSettledTicks < 5 || this.horizontalDistance(target.position()) < 8.0D || this.horizontalDistance(target.position()) > 60.0D || !isFinite(this.mainAim)) return;
        if (this.leftMainReload == 0 && this.leftMainAmmo > 0) {
            // Ammo and timers change only when the shot actually lands. A refused shot costs
            // nothing and is retried next tick.
            if (this.fireMainGun(true, target)) {
                this.leftMainAmmo--;
                this.leftMainReload = this.leftMainAmmo == 0 ? 160 : 20;
            }
        }
        if (this.rightMainReload == 0 && this.rightMainAmmo > 0) {
            if (this.fireMainGun(false, target)) {
                this.rightMainAmmo--;
                this.rightMainReload = this.rightMainAmmo == 0 ? 160 : 20;
            }
        }
    }

    protected boolean mainAimReady(Entity target, Vec3 muzzle, Vec3 fireVector) {
        // Beyond the fresh, settled aim on the same target, DnvBossMainAim.aligned compares the
        // core's actual yaw and pitch with this barrel's vector at the target's range.
        return target != null && this.mainAimTick == this.tickCount && this.mainSettledTicks >= 5
                && target.getUUID().equals(this.mainAimTargetId)
                && DnvBossMainAim.aligned(this.getCoreYaw(), this.getMainGunPitch(),
                fireVector, muzzle.distanceTo(target.getBoundingBox().getCenter()));
    }

    @Override
    protected boolean fireMainGun(boolean left, Entity target) {
        // Checks run from cheapest to costliest, and any failure returns false so tickMainGuns
        // keeps the round. The order is server side, coordinator authorisation, a visible impact
        // point, a finite direction, then aim alignment.
        if (!(this.level() instanceof ServerLevel serverLevel)) return false;
        if (!DnvCombatCoordinator.fireAuthorizedBoss(this, target)) return false;
        Vec3 muzzle = mainGunMuzzle(left);
        Optional<Vec3> visibleImpact = clearAimPoint(muzzle, target);
        if (visibleImpact.isEmpty()) return false;
        Vec3 impact = visibleImpact.orElseThrow();
        // The direction runs from this barrel's own muzzle to the visible point, not from the
        // shared aim midpoint.
        Vec3 shot = impact.subtract(muzzle);
        if (!isFinite(shot)) return false;
        shot = shot.normalize();
        if (!this.mainAimReady(target, muzzle, shot)) return false;
        // Instant damage of 60, with the laser damage type carrying the boss percent fraction for
        // "noise_main". No projectile is involved.
        DamageHandler.doDamage(target, DnvDamageTypes.piercingLaser(serverLevel.registryAccess(), this, this, BossPercentDamage.fraction("noise_main")), 60.0F);
        spawnMainGunLightBar(serverLevel, muzzle, impact);
        this.level().playSound(null, muzzle.x, muzzle.y, muzzle.z, ModSounds.MAIN_FIRE.get(), SoundSource.BLOCKS, 9.0F, 1.0F);
        this.tryPlayAttackVoice();
        return true;
    }

    protected static void spawnMainGunLightBar(ServerLevel level, Vec3 muzzle, Vec3 impact) {
        Vec3 segment = impact.subtract(muzzle);
        // The beam is capped at 60 blocks, the main guns' maximum range. A zero-length segment
        // draws nothing.
        double length = Math.min(60.0D, segment.length());
        if (length <= 1.0E-6D) return;
        Vec3 direction = segment.normalize();
        // create can return null, in which case only the particles are sent.
        NoiseLaserBoltEntity bolt = ModEntities.LASER_BOLT.get().create(level);
        if (bolt != null) {
            bolt.moveTo(muzzle.x, muzzle.y, muzzle.z);
            // The bolt lives 5 ticks, and its speed vector is the unit beam direction.
            bolt.setLifetime(5);
            bolt.setBeamLength((float) length);
            bolt.setDeltaMovement(direction);
            level.addFreshEntity(bolt);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, muzzle.x, muzzle.y, muzzle.z, 10, 0.12D, 0.12D, 0.12D, 0.045D);
        level.sendParticles(ParticleTypes.END_ROD, impact.x, impact.y, impact.z, 12, 0.0D, 0.0D, 0.0D, 0.05D);
        level.sendParticles(ParticleTypes.LAVA, impact.x, impact.y, impact.z, 4, 0.0D, 0.0D, 0.0D, 0.15D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, impact.x, impact.y, impact.z, 8, 0.18D, 0.18D, 0.18D, 0.035D);
    }

    @Override
    protected Vec3 mainGunMuzzle(boolean left) {
        // Left and right barrels mirror each other across local X. The barrel tip sits 3.305
        // blocks forward of its gimbal ring at the same height, so pitch swings it in the Y-Z
        // plane.
        double gimbalX = left ? 1.88055D : -1.88055D;
        double muzzleX = left ? 2.273122D : -2.273121D;
        Vec3 ring = new Vec3(gimbalX, 3.574424D, -1.085218D);
        Vec3 localBarrel = new Vec3(muzzleX, 3.574424D, 2.219845D);
        // The barrel is pitched about the ring first, then the whole core point is turned by the
        // core yaw and placed at the entity position.
        Vec3 core = ring.add(localBarrel.subtract(ring).xRot(this.getMainGunPitch() * Mth.DEG_TO_RAD));
        return this.position().add(core.yRot(-this.getCoreYaw() * Mth.DEG_TO_RAD));
    }

    @Override
    protected Vec3 firingSolution(Vec3 sourcePosition, Entity target, double velocity, double gravity) {
        Vec3 targetPosition = target.getBoundingBox().getCenter();
        Vec3 direct = targetPosition.subtract(sourcePosition);
        // RangeTool receives the target's current motion, so the solution can lead a moving
        // target.
        Vec3 solution = RangeTool.calculateFiringSolution(sourcePosition, targetPosition, target.getDeltaMovement(), velocity, gravity);
        // If RangeTool gives no usable solution, the plain line to the box centre is used instead.
        if (!isFinite(solution)) solution = direct;
        // A solution pointing away from the target is flipped so it always leans toward the
        // target.
        if (isFinite(solution) && solution.dot(direct) < 0.0D) solution = solution.scale(-1.0D);
        return solution;
    }

    protected static boolean isFinite(Vec3 vector) {
        // Also rejects null and near-zero vectors, below a length of 1e-4, since those cannot be
        // normalised into an aim.
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y)
                && Double.isFinite(vector.z) && vector.lengthSqr() > 1.0E-8D;
    }

    /**
     * Wraps one secondary station for target allocation. In the list built below, each slot holds
     * either an autocannon or a weapon station, never both, and a fixed world origin taken when
     * the slot is built.
     */
    private final class SecondarySlot {
        final String id;
        final AbstractNoiseVehicleState.AutocannonStation autocannon;
        final AbstractNoiseVehicleState.WeaponStation weapon;
        final Vec3 origin;
        final double minRange;
        final double maxRange;
        SecondarySlot(String id, AbstractNoiseVehicleState.AutocannonStation autocannon, AbstractNoiseVehicleState.WeaponStation weapon, Vec3 origin, double minRange, double maxRange) {
            this.id = id;
            this.autocannon = autocannon;
            this.weapon = weapon;
            this.origin = origin;
            this.minRange = minRange;
            this.maxRange = maxRange;
        }

        UUID targetId() { return this.autocannon != null ? this.autocannon.targetId : this.weapon.targetId; }

        DnvSightObservation sight() { return this.autocannon != null ? this.autocannon.sight : this.weapon.sight; }

        /**
         * Ranges are checked on squared distance to the box centre. Autocannons must also have the
         * target inside their turning arc.
         */
        boolean eligible(Entity target) {
            if (!isTrackedTargetValid(target)) return false;
            double range2 = target.getBoundingBox().getCenter().distanceToSqr(this.origin);
            return range2 >= this.minRange * this.minRange && range2 <= this.maxRange * this.maxRange
                    && (this.autocannon == null || withinAutocannonArc(target, this.origin));
        }

        /**
         * Reads only the cached observation and never starts a geometry check. A target counts as
         * blocked only if a still-valid cache says the line is not clear, so an unknown line is
         * treated as open.
         */
        boolean knownBlocked(Entity target) {
            DnvSightObservation observation = this.sight();
            return observation != null && !observation.clear()
                    && observation.reusable(target.getUUID(), this.origin, target.getBoundingBox(),
                    target.getEyeY(), stationSightPoseKey(this.autocannon != null
                            ? (this.autocannon == autocannonLeft ? 0 : 1) : this.weapon.scheduleSlot),
                    tickCount);
        }

        void select(UUID targetId) {
            // Re-selecting the same target keeps the settle count and cache.
            if (Objects.equals(this.targetId(), targetId)) return;
            if (this.autocannon != null) {
                this.autocannon.targetId = targetId;
                this.autocannon.settledTicks = 0;
                // A new target drops the cached sight because it belonged to the old target.
                // Clearing to null leaves the cache as it was.
                if (targetId != null) this.autocannon.sight = null;
            } else {
                this.weapon.targetId = targetId;
                this.weapon.settledTicks = 0;
                if (targetId != null) this.weapon.sight = null;
            }
        }
    }

    @Override
    protected void prepareSecondaryAllocation(DnvLazyCandidateFrame<Entity> candidateFrame, boolean discoveryTick) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        // Range limits per slot: autocannons 0 to 40, pods 8 to 40, VLS 18 to 72. Pods and VLS
        // origins are core-mounted; autocannon origins follow the chassis.
        List<SecondarySlot> slots = List.of(
                new SecondarySlot("auto-left", autocannonLeft, null, stationPitchPivotToWorld(AUTOCANNON_L_YAW_PIVOT_LOCAL, AUTOCANNON_L_PITCH_PIVOT_LOCAL, this.entityData.get(AUTOCANNON_L_YAW)), 0.0D, 40.0D),
                new SecondarySlot("auto-right", autocannonRight, null, stationPitchPivotToWorld(AUTOCANNON_R_YAW_PIVOT_LOCAL, AUTOCANNON_R_PITCH_PIVOT_LOCAL, this.entityData.get(AUTOCANNON_R_YAW)), 0.0D, 40.0D),
                new SecondarySlot("pod-left", null, missilePodLeft, stationPitchPivotToWorld(MISSILE_POD_L_YAW_PIVOT_LOCAL, MISSILE_POD_L_PITCH_PIVOT_LOCAL, this.entityData.get(MISSILE_POD_L_YAW), true), 8.0D, 40.0D),
                new SecondarySlot("pod-right", null, missilePodRight, stationPitchPivotToWorld(MISSILE_POD_R_YAW_PIVOT_LOCAL, MISSILE_POD_R_PITCH_PIVOT_LOCAL, this.entityData.get(MISSILE_POD_R_YAW), true), 8.0D, 40.0D),
                new SecondarySlot("vls-left", null, vlsBattery, corePointToWorld(new Vec3(1.410375D, 4.5525D, -2.11119D)), 18.0D, 72.0D),
                new SecondarySlot("vls-right", null, vlsBatteryRight, corePointToWorld(new Vec3(-1.410375D, 4.5525D, -2.11119D)), 18.0D, 72.0D));
        Map<String, Entity> previous = new HashMap<>();
        Map<String, Boolean> retained = new HashMap<>();
        boolean scan = discoveryTick;
        for (SecondarySlot slot : slots) {
            // A retained target must still exist in the level, be eligible and not be known
            // blocked.
            Entity target = slot.targetId() == null ? null : serverLevel.getEntity(slot.targetId());
            previous.put(slot.id, target);
            boolean reusable = slot.eligible(target) && !slot.knownBlocked(target);
            retained.put(slot.id, reusable);
            // Any slot that cannot keep its target forces a scan. On a tick that is not a
            // discovery tick and where all six keep theirs, the method returns before the
            // candidate list is fetched.
            scan |= !reusable;
        }
        if (!scan) return;
        List<Entity> candidates = candidateFrame.get();
        List<DnvMultiStationTargetAllocator.Candidate> orderedCandidates = new ArrayList<>(candidates.size());
        for (Entity target : candidates) {
            // Candidates are ranked by squared distance to the vehicle; entries with a non-finite
            // distance are skipped.
            double priority = this.distanceToSqr(target);
            if (Double.isFinite(priority) && priority >= 0.0D) orderedCandidates.add(new DnvMultiStationTargetAllocator.Candidate(target.getUUID(), priority));
        }
        List<DnvMultiStationTargetAllocator.Station> stations = new ArrayList<>(slots.size());
        for (SecondarySlot slot : slots) {
            Entity prior = previous.get(slot.id);
            boolean keep = retained.get(slot.id);
            Set<UUID> eligible = new HashSet<>();
            // keep is true only after eligible() got past its bounding-box read, so prior is
            // non-null here.
            if (keep) eligible.add(prior.getUUID());
            // A slot that keeps its target is offered other candidates only on discovery ticks; a
            // slot without a target always sees every eligible, unblocked candidate.
            if (!keep || discoveryTick) {
                for (Entity target : candidates) {
                    if (slot.eligible(target) && !slot.knownBlocked(target)) eligible.add(target.getUUID());
                }
            }
            stations.add(new DnvMultiStationTargetAllocator.Station(
                    slot.id, keep ? prior.getUUID() : null, eligible, null, !keep, keep && discoveryTick));
        }
        // Map.get gives null for any slot that assign leaves out, so select clears that slot's
        // target.
        Map<String, UUID> assigned = DnvMultiStationTargetAllocator.assign(orderedCandidates, stations);
        for (SecondarySlot slot : slots) slot.select(assigned.get(slot.id));
    }

    @Override
    protected void tickAutocannons(DnvLazyCandidateFrame<Entity> candidateFrame) {
        // The left cannon runs first and passes the right's current target as its sibling. The
        // right then receives the left's target as already updated this tick.
        this.tickAutocannon(this.autocannonLeft, true, AUTOCANNON_L_YAW,
                AUTOCANNON_L_PITCH, this.autocannonRight.targetId, candidateFrame);
        this.tickAutocannon(this.autocannonRight, false, AUTOCANNON_R_YAW,
                AUTOCANNON_R_PITCH, this.autocannonLeft.targetId, candidateFrame);
    }

    @Override
    protected void tickMissilePods(DnvLazyCandidateFrame<Entity> candidateFrame) {
        this.tickMissilePod(this.missilePodLeft, true, MISSILE_POD_L_YAW, MISSILE_POD_L_PITCH, candidateFrame);
        this.tickMissilePod(this.missilePodRight, false, MISSILE_POD_R_YAW, MISSILE_POD_R_PITCH, candidateFrame);
    }

    protected void tickMissilePod(AbstractNoiseVehicleState.WeaponStation station, boolean left, EntityDataAccessor<Float> yawData, EntityDataAccessor<Float> pitchData, DnvLazyCandidateFrame<Entity> candidateFrame) {
        station.tickTimers(3);
        Vec3 yawPivotLocal = left ? MISSILE_POD_L_YAW_PIVOT_LOCAL : MISSILE_POD_R_YAW_PIVOT_LOCAL;
        Vec3 pitchPivotLocal = left ? MISSILE_POD_L_PITCH_PIVOT_LOCAL : MISSILE_POD_R_PITCH_PIVOT_LOCAL;
        Vec3 socketLocal = left ? MISSILE_POD_L_LAUNCH_LOCAL : MISSILE_POD_R_LAUNCH_LOCAL;
        // The pods pivot on the core (flag true), so they turn with the core yaw as well as their
        // own.
        Vec3 pivotWorld = stationPitchPivotToWorld(yawPivotLocal, pitchPivotLocal, this.entityData.get(yawData), true);
        Entity target = resolveStationTarget(station, pivotWorld, 8.0D, 40.0D, candidateFrame);
        // The pitch offset is the socket's built-in elevation above the pitch pivot. It is
        // subtracted so that the pivot-to-socket axis, which already has that elevation at zero
        // pitch, ends near the wanted launch pitch.
        boolean aimed = aimStation(station, pivotWorld, target, 2.0F, 3.2F, 0.015F, localElevation(socketLocal.subtract(pitchPivotLocal)), yawData, pitchData);
        if (!aimed || target == null || station.cooldown > 0 || station.reload > 0) return;
        float yaw = this.entityData.get(yawData);
        float pitch = this.entityData.get(pitchData);
        Vec3 launch = stationSocketToWorld(yawPivotLocal, pitchPivotLocal, socketLocal, yaw, pitch, true);
        // The aim was computed from the pivot, so the target is re-checked from the actual launch
        // point; a failure restarts the settle count.
        if (!isValidStationTarget(station, target, launch, 8.0D, 40.0D)) { station.settledTicks = 0; return; }
        Vec3 direction = stationAxisToWorld(pitchPivotLocal, socketLocal, yaw, pitch);
        if (this.autonomyMayFire(left ? "missile_left" : "missile_right")
                && this.fireUnguidedSideRocket(launch, direction, target)) {
            station.ammo--;
            // An empty pod waits 240 ticks; otherwise rockets are 10 ticks apart.
            if (station.ammo <= 0) station.reload = 240; else station.cooldown = 10;
        }
    }

    @Override
    protected void tickVlsBattery(DnvLazyCandidateFrame<Entity> candidateFrame) {
        tickVlsTube(this.vlsBattery, true, candidateFrame);
        tickVlsTube(this.vlsBatteryRight, false, candidateFrame);
    }

    protected void tickVlsTube(AbstractNoiseVehicleState.WeaponStation vls, boolean left,
            DnvLazyCandidateFrame<Entity> candidateFrame) {
        vls.tickTimers(2);
        // Same socket as the vls slot origins in prepareSecondaryAllocation. The tube does not
        // turn, so only the core yaw moves it.
        Vec3 vlsSocketWorld = corePointToWorld(new Vec3(left ? 1.410375D : -1.410375D, 4.5525D, -2.11119D));
        Entity vlsTarget = resolveStationTarget(vls, vlsSocketWorld, 18.0D, 72.0D, candidateFrame);
        // A tick deferred by the geometry budget neither advances nor resets the settle count.
        if (vlsTarget == null) { if (!vls.geometryDeferred) vls.settledTicks = 0; return; }
        // With no turret to slew, the settle count is simply 20 consecutive ticks holding a valid
        // target before launch.
        vls.settledTicks = Math.min(20, vls.settledTicks + 1);
        if (vls.settledTicks < 20 || vls.ammo <= 0 || vls.cooldown > 0 || vls.reload > 0) return;
        if (!isValidStationTarget(vls, vlsTarget, vlsSocketWorld, 18.0D, 72.0D)) return;
        if (!this.autonomyMayFire(left ? "vls_left" : "vls_right")
                || !this.fireTrackingMissile(vlsSocketWorld, new Vec3(0.0D, 1.0D, 0.0D), vlsTarget)) return;
        vls.ammo--;
        // An empty tube waits 200 ticks; otherwise missiles are 20 ticks apart.
        if (vls.ammo <= 0) vls.reload = 200; else vls.cooldown = 20;
    }

    @Nullable
    protected Entity resolveStationTarget(AbstractNoiseVehicleState.WeaponStation station, Vec3 sourcePosition, double minRange, double maxRange,
                                          DnvLazyCandidateFrame<Entity> candidateFrame) {
        Entity target = null;
        if (station.targetId != null && this.level() instanceof ServerLevel serverLevel) target = serverLevel.getEntity(station.targetId);
        // Cleared first so the flag reflects only this tick's check; isValidStationTarget sets it
        // again if the budget refuses a sight check.
        station.geometryDeferred = false;
        if (isValidStationTarget(station, target, sourcePosition, minRange, maxRange)) return target;
        // A deferred check keeps targetId and the settle count, so a budget refusal is not
        // mistaken for a lost line of sight.
        if (station.geometryDeferred) return null;
        // A target out of range, invalid or truly blocked is dropped here and the settle count
        // restarts.
        station.targetId = null;
        station.settledTicks = 0;
        return null;
    }

    protected boolean isValidStationTarget(AbstractNoiseVehicleState.WeaponStation station, @Nullable Entity target, Vec3 sourcePosition, double minRange, double maxRange) {
        if (!isTrackedTargetValid(target)) return false;
        double distanceSqr = target.getBoundingBox().getCenter().distanceToSqr(sourcePosition);
        // Range is tested before sight, so out-of-range targets never spend geometry budget.
        return distanceSqr >= minRange * minRange && distanceSqr <= maxRange * maxRange
                && hasCachedStationLineOfSight(station, sourcePosition, target);
    }

    protected boolean hasCachedStationLineOfSight(AbstractNoiseVehicleState.WeaponStation station, Vec3 sourceEye, Entity target) {
        UUID targetId = target.getUUID();
        if (station.sight == null || !station.sight.reusable(targetId, sourceEye, target.getBoundingBox(), target.getEyeY(), stationSightPoseKey(station.scheduleSlot), this.tickCount)) {
            // On refusal the flag is raised and the old cache is left untouched; callers read the
            // flag to keep their settle count.
            if (!(this.level() instanceof ServerLevel serverLevel) || !DnvTargetingBudget.admitGeometryCheck(serverLevel, stationGeometryOwner(station.scheduleSlot))) {
                station.geometryDeferred = true;
                return false;
            }
            station.geometryDeferred = false;
            // The next-check spacing takes 40 plus the schedule slot, so each station gets its own
            // value.
            station.sight = new DnvSightObservation(targetId, sourceEye, target.getBoundingBox(), target.getEyeY(), stationSightPoseKey(station.scheduleSlot), this.tickCount, DnvTargetingBudget.nextCheckTick(this.tickCount, this.getId(), 5, 40 + station.scheduleSlot), hasClearShot(sourceEye, target));
        }
        return station.sight.clear();
    }

    protected boolean aimStation(AbstractNoiseVehicleState.WeaponStation station,
                                 Vec3 pivotPosition,
                                 @Nullable Entity target,
                                 float turnRate,
                                 float velocity,
                                 float gravity,
                                 float pitchOffset,
                                 EntityDataAccessor<Float> yawData,
                                 EntityDataAccessor<Float> pitchData) {
        if (target == null) {
            station.aimVector = Vec3.ZERO;
            // Losing a target only because a check was deferred keeps the settle count.
            if (!station.geometryDeferred) station.settledTicks = 0;
            return false;
        }
        Vec3 solution = firingSolution(pivotPosition, target, velocity, gravity);
        if (!isFinite(solution)) {
            station.aimVector = Vec3.ZERO;
            station.settledTicks = 0;
            return false;
        }
        station.aimVector = solution.normalize();
        double horizontalDistance = Math.sqrt(solution.x * solution.x + solution.z * solution.z);
        float targetYaw = (float) (Mth.atan2(solution.z, solution.x) * Mth.RAD_TO_DEG) - 90.0F;
        // The clamp to -15..55 degrees applies after the pitch offset is subtracted, so it limits
        // the station's own pitch.
        float targetPitch = Mth.clamp((float) (Mth.atan2(solution.y, horizontalDistance) * Mth.RAD_TO_DEG) - pitchOffset, -15.0F, 55.0F);
        float previousYaw = this.entityData.get(yawData);
        float previousPitch = this.entityData.get(pitchData);
        // Yaw is stored wrapped to -180..180; both axes turn at the same rate.
        float newYaw = Mth.wrapDegrees(Mth.approachDegrees(previousYaw, targetYaw, turnRate));
        float newPitch = Mth.approachDegrees(previousPitch, targetPitch, turnRate);
        this.entityData.set(yawData, newYaw);
        this.entityData.set(pitchData, newPitch);
        float yawError = Math.abs(Mth.wrapDegrees(targetYaw - newYaw));
        float pitchError = Math.abs(targetPitch - newPitch);
        float angularSpeed = Math.max(Math.abs(Mth.wrapDegrees(newYaw - previousYaw)), Math.abs(newPitch - previousPitch));
        // There is no hysteresis here: any tick outside 0.75 degrees, moving more than 0.10
        // degrees or without a line resets to 0. At 2 degrees per tick, a still target 10 degrees
        // off is reached on tick 5 and the station reports ready on tick 8.
        if (yawError <= 0.75F && pitchError <= 0.75F && angularSpeed <= 0.10F
                && hasCachedStationLineOfSight(station, pivotPosition, target)) {
            station.settledTicks = Math.min(3, station.settledTicks + 1);
        } else {
            station.settledTicks = 0;
        }
        return station.settledTicks >= 3;
    }

    protected void tickAutocannon(AbstractNoiseVehicleState.AutocannonStation station, boolean left, EntityDataAccessor<Float> yawData, EntityDataAccessor<Float> pitchData, @Nullable UUID sibling, DnvLazyCandidateFrame<Entity> candidateFrame) {
        station.tick();
        Vec3 yawPivotLocal = left ? AUTOCANNON_L_YAW_PIVOT_LOCAL : AUTOCANNON_R_YAW_PIVOT_LOCAL;
        Vec3 pitchPivotLocal = left ? AUTOCANNON_L_PITCH_PIVOT_LOCAL : AUTOCANNON_R_PITCH_PIVOT_LOCAL;
        Vec3 muzzleLocal = left ? AUTOCANNON_L_MUZZLE_LOCAL : AUTOCANNON_R_MUZZLE_LOCAL;
        // Autocannons use the chassis-mounted overload, so they turn with the body, not the core.
        Vec3 yawPivotWorld = stationPitchPivotToWorld(yawPivotLocal, pitchPivotLocal, this.entityData.get(yawData));
        Entity target = station.resolveTarget(yawPivotWorld, left, sibling, candidateFrame);
        if (target == null) { if (!station.geometryDeferred) station.settledTicks = 0; return; }
        // Speed 48 with no gravity leads the target for a flat-firing cannon.
        Vec3 solution = firingSolution(yawPivotWorld, target, 48.0D, 0.0D);
        if (!isFinite(solution)) {
            station.settledTicks = 0;
            return;
        }
        solution = solution.normalize();
        double horizontalDistance = Math.sqrt(solution.x * solution.x + solution.z * solution.z);
        float targetYaw = (float) (Mth.atan2(solution.z, solution.x) * Mth.RAD_TO_DEG) - 90.0F;
        float targetPitch = Mth.clamp((float) (Mth.atan2(solution.y, horizontalDistance) * Mth.RAD_TO_DEG), -8.0F, 60.0F);
        float previousYaw = this.entityData.get(yawData);
        float previousPitch = this.entityData.get(pitchData);
        float nextYaw = Mth.approachDegrees(previousYaw, targetYaw, 3.0F);
        float nextPitch = Mth.approachDegrees(previousPitch, targetPitch, 3.0F);
        this.entityData.set(yawData, Mth.wrapDegrees(nextYaw));
        this.entityData.set(pitchData, nextPitch);
        float angularSpeed = Math.max(Math.abs(Mth.wrapDegrees(nextYaw - previousYaw)), Math.abs(nextPitch - previousPitch));
        // The same settle rule as aimStation, with a 3 degree-per-tick turn and a -8..60 pitch
        // clamp. The line check goes through the autocannon station's own cache.
        if (Math.abs(Mth.wrapDegrees(targetYaw - nextYaw)) <= 0.75F
                && Math.abs(targetPitch - nextPitch) <= 0.75F && angularSpeed <= 0.10F
                && station.hasCachedLineOfSight(yawPivotWorld, target, left)) {
            station.settledTicks = Math.min(3, station.settledTicks + 1);
        } else {
            station.settledTicks = 0;
        }
        if (station.settledTicks < 3 || station.cooldown > 0 || station.reload > 0) return;
        float muzzleYaw = this.entityData.get(yawData);
        float muzzlePitch = this.entityData.get(pitchData);
        Vec3 muzzle = stationSocketToWorld(yawPivotLocal, pitchPivotLocal, muzzleLocal, muzzleYaw, muzzlePitch);
        // The target is re-validated from the real muzzle; a failure restarts the settle count.
        if (!station.validFrom(target, muzzle, left)) { station.settledTicks = 0; return; }
        Vec3 barrel = stationAxisToWorld(pitchPivotLocal, muzzleLocal, muzzleYaw, muzzlePitch);
        // The shot and effects start 0.22 blocks further along the barrel than the muzzle socket.
        muzzle = muzzle.add(barrel.scale(0.22D));
        if (!this.autonomyMayFire(left ? "autocannon_left" : "autocannon_right")) return;
        if (!this.fireAutocannon(muzzle, barrel, target)) return;
        // The interval is taken before ammo is decremented and is only used when rounds remain; an
        // empty cannon reloads for 100 ticks.
        int cooldown = station.nextFireInterval();
        station.ammo--;
        if (station.ammo <= 0) {
            station.reload = 100;
        } else {
            station.cooldown = cooldown;
        }
    }

    @Override
    protected boolean fireAutocannon(Vec3 muzzle, Vec3 direction, Entity target) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return false;
        if (!DnvCombatCoordinator.fireAuthorizedBoss(this, target)) return false;
        // Unlike the cached station checks, each shot runs a fresh hasClearShot from the muzzle.
        if (!isTrackedTargetValid(target) || !hasClearShot(muzzle, target)) return false;
        // Instant damage of 5 per shot; there is no projectile.
        target.hurt(this.createAutocannonDamageSource(serverLevel), 5.0F);
        spawnAutocannonMuzzleEffect(serverLevel, muzzle, direction);
        this.level().playSound(null, muzzle.x, muzzle.y, muzzle.z, ModSounds.STORM_AUTOCANNON_FIRE.get(),
                SoundSource.BLOCKS, 3.6F, 0.88F);
        this.tryPlayAttackVoice();
        return true;
    }

    @Override
    protected DamageSource createAutocannonDamageSource(ServerLevel serverLevel) {
        Holder<DamageType> damageType = serverLevel.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.MOB_ATTACK);
        // The mob-attack damage type is wrapped with 0.10 and the "noise_autocannon" percent
        // fraction.
        return new DnvDirectArmorPenetration(damageType,
                this, this, 0.10F, BossPercentDamage.fraction("noise_autocannon"));
    }

    protected static void spawnAutocannonMuzzleEffect(ServerLevel level, Vec3 muzzle, Vec3 direction) {
        Vec3 unit = direction.normalize();
        // Nine particles run from 0.10 to 3.46 blocks (0.10 + 8 x 0.42) along the barrel.
        for (int index = 0; index < 9; ++index) {
            double distance = 0.10D + index * 0.42D;
            Vec3 position = muzzle.add(unit.scale(distance));
            level.sendParticles(AUTOCANNON_MUZZLE_PARTICLE, position.x, position.y, position.z,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        level.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z,
                2, 0.025D, 0.025D, 0.025D, 0.008D);
    }

    @Override
    protected boolean fireUnguidedSideRocket(Vec3 muzzle, Vec3 direction, Entity target) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return false;
        if (!DnvCombatCoordinator.fireAuthorizedBoss(this, target)) return false;
        if (!isTrackedTargetValid(target) || !hasClearShot(muzzle, target)) return false;
        RpgRocketStandardEntity rocket = new RpgRocketStandardEntity(
                com.atsuishio.superbwarfare.init.ModEntities.RPG_ROCKET_STANDARD.get(),
                muzzle.x,
                muzzle.y,
                muzzle.z,
                serverLevel,
                40.0F,
                30.0F,
                2.0F
        );
        rocket.setOwner(this);
        // setDeltaMovement then replaces the velocity that shoot set, so the rocket flies exactly
        // along direction. 3.200000047683716 is the float 3.2 widened to double.
        rocket.shoot(direction.x, direction.y, direction.z, 3.2F, 0.35F);
        rocket.setDeltaMovement(direction.scale(3.200000047683716D));
        // Persistent tags and DnvPercentHits travel with the rocket so later hit handling can tie
        // it to this vehicle.
        rocket.getPersistentData().putBoolean("noise_owned", true);
        DnvPercentHits.mark(rocket, BossPercentDamage.fraction("noise_rocket"));
        serverLevel.addFreshEntity(rocket);
        this.playExternalSound("superbwarfare:rpg_fire_3p", muzzle, 6.0F, 0.86F);
        this.tryPlayAttackVoice();
        return true;
    }

    @Override
    protected boolean fireTrackingMissile(Vec3 muzzle, Vec3 direction, Entity target) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return false;
        if (!DnvCombatCoordinator.fireAuthorizedBoss(this, target)) return false;
        if (!isTrackedTargetValid(target) || !hasClearShot(muzzle, target)) return false;
        // VLS launches need an extra clearance check from DnvBossVlsGuidance, billed to geometry
        // owner 8.
        if (!DnvBossVlsGuidance.clearLaunch(this, target, muzzle, stationGeometryOwner(8))) return false;
        JavelinMissileEntity missile = new JavelinMissileEntity(this, serverLevel, 60.0F, 140.0F, 4.0F, 1,
                target.getBoundingBox().getCenter());
        // The aim point is passed to the constructor as the target box centre, and guidance is
        // configured before arm() attaches the live target.
        missile.setTargetUuid("none"); missile.setGuideType(2); missile.setAttackMode(false);
        missile.moveTo(muzzle.x, muzzle.y, muzzle.z);
        missile.shoot(direction.x, direction.y, direction.z, 2.0F, 0.1F);
        missile.setDeltaMovement(direction.scale(2.0D));
        missile.getPersistentData().putBoolean("noise_owned", true);
        missile.getPersistentData().putUUID("NoiseOwner", this.getUUID());
        // Guidance is armed with the top of this vehicle's box and 2.0.
        DnvBossVlsGuidance.arm(missile, target, this.getBoundingBox().maxY, 2.0F);
        DnvTaggedProjectileArmor.mark(missile, 0.7F);
        DnvPercentHits.mark(missile, BossPercentDamage.fraction("noise_vls"));
        // A refused spawn returns false, so the tube keeps its round and no sound plays.
        if (!serverLevel.addFreshEntity(missile)) return false;
        this.playExternalSound("superbwarfare:javelin_fire_3p", muzzle, 7.0F, 0.86F);
        this.tryPlayAttackVoice(); return true;
    }

    @Override
    protected Vec3 chassisPointToWorld(Vec3 local) {
        // The chassis yaw turns model points. Local forward (0,0,1) at yaw 90 becomes (-1,0,0),
        // the way a yaw-90 entity faces.
        return this.position().add(local.yRot(-this.getYRot() * Mth.DEG_TO_RAD));
    }

    @Override
    protected Vec3 stationPitchPivotToWorld(Vec3 yawPivotLocal, Vec3 pitchPivotLocal, float stationYaw) {
        return stationPitchPivotToWorld(yawPivotLocal, pitchPivotLocal, stationYaw, false);
    }

    @Override
    protected Vec3 stationPitchPivotToWorld(Vec3 yawPivotLocal, Vec3 pitchPivotLocal, float stationYaw,
                                            boolean mountedOnCoreLead) {
        // Only the yaw pivot follows the chassis or core; the arm to the pitch pivot turns by
        // station yaw alone. Station yaw is therefore a world-frame angle, which matches the
        // world-frame yaw that the aim code writes.
        Vec3 yawPivotWorld = mountedOnCoreLead
                ? corePointToWorld(yawPivotLocal) : chassisPointToWorld(yawPivotLocal);
        return yawPivotWorld.add(pitchPivotLocal.subtract(yawPivotLocal)
                .yRot(-stationYaw * Mth.DEG_TO_RAD));
    }

    @Override
    protected Vec3 stationSocketToWorld(Vec3 yawPivotLocal, Vec3 pitchPivotLocal, Vec3 socketLocal,
                                        float stationYaw, float stationPitch) {
        return stationSocketToWorld(yawPivotLocal, pitchPivotLocal, socketLocal, stationYaw, stationPitch, false);
    }

    @Override
    protected Vec3 stationSocketToWorld(Vec3 yawPivotLocal, Vec3 pitchPivotLocal, Vec3 socketLocal,
                                        float stationYaw, float stationPitch,
                                        boolean mountedOnCoreLead) {
        Vec3 pitchPivotWorld = stationPitchPivotToWorld(yawPivotLocal, pitchPivotLocal, stationYaw,
                mountedOnCoreLead);
        // The socket offset is pitched about local X before the yaw turn, with pitch positive up
        // as in mainGunMuzzle.
        Vec3 socketOffset = socketLocal.subtract(pitchPivotLocal)
                .xRot(stationPitch * Mth.DEG_TO_RAD)
                .yRot(-stationYaw * Mth.DEG_TO_RAD);
        return pitchPivotWorld.add(socketOffset);
    }

    protected static Vec3 stationAxisToWorld(Vec3 pitchPivotLocal, Vec3 socketLocal,
                                             float stationYaw, float stationPitch) {
        // Same rotation as the socket offset, without placement, normalised. This pivot-to-socket
        // axis is used as the barrel or launch direction.
        return socketLocal.subtract(pitchPivotLocal)
                .xRot(stationPitch * Mth.DEG_TO_RAD)
                .yRot(-stationYaw * Mth.DEG_TO_RAD)
                .normalize();
    }

    protected static float localElevation(Vec3 local) {
        // Elevation above the horizontal in degrees; (0,1,1) gives 45.
        double horizontal = Math.sqrt(local.x * local.x + local.z * local.z);
        return (float) (Mth.atan2(local.y, horizontal) * Mth.RAD_TO_DEG);
    }

    @Override
    protected Vec3 corePointToWorld(Vec3 local) {
        // Like chassisPointToWorld, but it turns by the core yaw so that core-mounted parts follow
        // the core.
        return this.position().add(local.yRot(-this.getCoreYaw() * Mth.DEG_TO_RAD));
    }
}

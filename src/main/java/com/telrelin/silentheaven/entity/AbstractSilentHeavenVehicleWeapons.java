/*
 * Runs the vehicle's weapons on the server: the twin main guns on the rotating core, the choice of
 * targets for up to five secondary stations, and the turning and firing of the autocannons,
 * missile pods and vertical launcher. Each weapon follows the same path each tick: resolve a
 * target, compute a firing solution, turn yaw and pitch by a capped step, and count settled ticks
 * while the errors are small and a cached line-of-sight result is clear. It then fires once the
 * timers, range and autonomyMayFire allow. Line-of-sight results are cached per station and
 * renewed only when DnvTargetingBudget admits a new geometry check. World points come from local
 * model offsets rotated by the chassis heading, the core yaw, or a station's own yaw and pitch.
 */
package com.telrelin.silentheaven.entity;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.atsuishio.superbwarfare.entity.projectile.RpgRocketStandardEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.tools.RangeTool;
import com.telrelin.doggiesnewvehicle.boss.DnvBossMainAim;
import com.telrelin.doggiesnewvehicle.boss.DnvBossVlsGuidance;
import com.telrelin.doggiesnewvehicle.combat.BossPercentDamage;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatCoordinator;
import com.telrelin.doggiesnewvehicle.compat.DnvProjectileBlastEffects;
import com.telrelin.doggiesnewvehicle.compat.DnvSightObservation;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvDirectArmorPenetration;
import com.telrelin.doggiesnewvehicle.core.DnvLazyCandidateFrame;
import com.telrelin.doggiesnewvehicle.core.DnvMultiStationTargetAllocator;
import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;
import com.telrelin.silentheaven.init.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
 * Overrides weapon hooks declared in a superclass. Station yaw and pitch are read and written
 * through synced entityData keys, while the core uses getCoreYaw and getMainGunPitch.
 */
abstract class AbstractSilentHeavenVehicleWeapons extends AbstractSilentHeavenVehicleNavigation {
    protected AbstractSilentHeavenVehicleWeapons(EntityType<? extends SilentHeavenVehicleEntity> type, Level world) { super(type, world); }

    /**
     * Runs each tick for the main turret. It stores the aim direction in mainAim and stamps
     * mainAimTick so mainAimReady can tell the aim belongs to this tick. It keeps mainSettledTicks
     * as a 0..5 counter that both tickMainGuns and mainAimReady require to reach 5.
     */
    @Override protected void tickCoreAim(@Nullable Entity target) {
        UUID targetId = target == null ? null : target.getUUID();
        // Switching targets, including to or from no target, restarts settling, so a turret steady
        // on one entity cannot fire at a new one until five more steady ticks pass.
        if (!java.util.Objects.equals(mainAimTargetId, targetId)) mainSettledTicks = 0;
        mainAimTargetId = targetId; mainAimTick = tickCount;
        if (target == null) { tickIdleCoreScan(); return; }
        // Engaging a target resets the idle sweep.
        idleCoreYawOffset = 0.0F; idleCorePauseTicks = 40;
        // Aims from the midpoint of both barrel muzzles. fireMainGun later recomputes a solution
        // from each barrel's own muzzle.
        Vec3 muzzle = mainGunMuzzle(true).add(mainGunMuzzle(false)).scale(0.5);
        // Speed 5 and gravity 0.06 match the speed and custom gravity given to the shell in
        // fireMainGun, so changing one side without the other makes aim and flight disagree.
        Vec3 direction = firingSolution(muzzle, target, 5.0D, 0.06D);
        // A null, non-finite or near-zero direction (see isFinite) clears the aim and the counter,
        // so tickMainGuns will not fire this tick.
        if (!isFinite(direction)) { mainAim = Vec3.ZERO; mainSettledTicks = 0; return; }
        mainAim = direction.normalize();
        // The twin-barrel mount's zero also needs the vanilla "model faces south" offset.
        float targetYaw = (float) (Mth.atan2(mainAim.z, mainAim.x) * Mth.RAD_TO_DEG) - 90.0F;
        double horizontal = Math.sqrt(mainAim.x * mainAim.x + mainAim.z * mainAim.z);
        // Pitch is clamped to -12..48 degrees, and the settle check below measures error against
        // this clamped angle, not the true elevation of the solution.
        float targetPitch = Mth.clamp((float) (Mth.atan2(mainAim.y, horizontal) * Mth.RAD_TO_DEG), -12.0F, 48.0F);
        float oldYaw = getCoreYaw();
        float oldPitch = getMainGunPitch();
        // Yaw turns at most 1.8 degrees per tick along the shorter way, and pitch at most 1.0. A
        // 90-degree swing therefore takes 50 ticks before settling can even start.
        setCoreYaw(Mth.approachDegrees(oldYaw, targetYaw, 1.8F));
        setMainGunPitch(Mth.approachDegrees(oldPitch, targetPitch, 1.0F));
        float yawError = Math.abs(Mth.wrapDegrees(targetYaw - getCoreYaw()));
        float pitchError = Math.abs(targetPitch - getMainGunPitch());
        // The larger of this tick's yaw and pitch movement. Requiring it to stay at or below 0.05
        // means the turret must have almost stopped, not merely be sweeping through the target
        // angle.
        float rotationStep = Math.max(Math.abs(Mth.wrapDegrees(getCoreYaw() - oldYaw)), Math.abs(getMainGunPitch() - oldPitch));
        boolean firingGeometryClear = hasCachedMainLineOfSight(muzzle, target);
        // Hysteresis: errors within 0.20 degrees add a tick (capped at 5), while errors above 0.75
        // or a blocked line of sight reset the count to 0. Errors between 0.20 and 0.75 leave the
        // count as it was.
        if (yawError <= 0.20F && pitchError <= 0.20F && rotationStep <= 0.05F && firingGeometryClear) {
            mainSettledTicks = Math.min(5, mainSettledTicks + 1);
        } else if (yawError > 0.75F || pitchError > 0.75F || !firingGeometryClear) {
            mainSettledTicks = 0;
        }
    }
    /**
     * Reuses the last main-gun observation while its reusable check accepts the same target, eye,
     * bounding box, eye height, pose key and tick. Otherwise it asks the budget for a new ray test
     * under slot 5's owner and stores the result with a next-check tick from
     * nextCheckTick(tickCount, id, 5, 61). When the budget refuses, it returns false and leaves
     * the cache untouched, so a refused check blocks the shot for that tick instead of passing it.
     */
    @Override protected boolean hasCachedMainLineOfSight(Vec3 eye, Entity target) {
        UUID targetId = target.getUUID();
        long poseKey = stationSightPoseKey(5);
        if (mainSight == null || !mainSight.reusable(targetId, eye, target.getBoundingBox(),
                target.getEyeY(), poseKey, tickCount)) {
            if (!(level() instanceof ServerLevel level) || !DnvTargetingBudget.admitGeometryCheck(
                    level, stationGeometryOwner(5))) return false;
            mainSight = new DnvSightObservation(targetId, eye, target.getBoundingBox(), target.getEyeY(),
                    poseKey, tickCount, DnvTargetingBudget.nextCheckTick(tickCount, getId(), 5, 61),
                    hasClearShot(eye, target));
        }
        return mainSight.clear();
    }
    /**
     * Called when there is no target. It clears the aim and counter and eases the gun pitch back
     * to level at 0.28 degrees per tick. After a pause, it turns the core toward the chassis
     * heading plus an offset kept within ±28 degrees.
     */
    @Override protected void tickIdleCoreScan() {
        mainAim = Vec3.ZERO; mainSettledTicks = 0;
        setMainGunPitch(Mth.approachDegrees(getMainGunPitch(), 0.0F, 0.28F));
        // While the pause runs, the core yaw stays where it is. tickCoreAim sets the pause to 40
        // on every engaged tick, so after a target is lost the core holds its yaw for 40 ticks
        // before sweeping.
        if (idleCorePauseTicks > 0) { idleCorePauseTicks--; return; }
        // Sweep from side to side around the chassis heading.
        float restingHeading = getYRot() + idleCoreYawOffset;
        setCoreYaw(Mth.approachDegrees(getCoreYaw(), restingHeading, 0.28F));
        // A new offset is only chosen once the core is within 0.35 degrees of the current resting
        // heading.
        if (Math.abs(Mth.wrapDegrees(restingHeading - getCoreYaw())) > 0.35F) return;
        float nextOffset = Mth.lerp(random.nextFloat(), -28.0F, 28.0F);
        // A draw within 9 degrees of the current offset is replaced by one 9 to 28 degrees on the
        // opposite side, or on a random side if the core is near the centre. Example: with offset
        // 10 and a draw of 15, side becomes -1 and the new offset falls between -9 and -28.
        if (Math.abs(nextOffset - idleCoreYawOffset) < 9.0F) {
            float side = Math.abs(idleCoreYawOffset) < 0.35F
                    ? (random.nextBoolean() ? 1.0F : -1.0F)
                    : -Math.signum(idleCoreYawOffset);
            nextOffset = side * (9.0F + random.nextFloat() * 19.0F);
        }
        idleCoreYawOffset = Mth.clamp(nextOffset, -28.0F, 28.0F);
        // nextInt(91) yields 0..90, so the pause lasts 50 to 140 ticks.
        idleCorePauseTicks = 50 + random.nextInt(91);
    }
    /**
     * Reload timers count down every tick, even while firing is blocked by autonomy, range or
     * settling.
     */
    @Override protected void tickMainGuns(@Nullable Entity target) {
        if (leftMainReload > 0) leftMainReload--;
        if (rightMainReload > 0) rightMainReload--;
        if (!autonomyMayFire("main")) return;
        // Range is the horizontal distance to the target's position, not its box centre, and must
        // lie between 8 and 60. A non-finite mainAim also blocks the shot.
        if (target == null || mainSettledTicks < 5 || horizontalDistance(target.position()) < 8.0 || horizontalDistance(target.position()) > 60.0 || !isFinite(mainAim)) return;
        // Each barrel fires on its own. A barrel whose fireMainGun returns false keeps reload 0
        // and tries again next tick, while a successful shot sets a 100-tick reload.
        if (leftMainReload == 0 && fireMainGun(true, target)) leftMainReload = 100;
        if (rightMainReload == 0 && fireMainGun(false, target)) rightMainReload = 100;
    }
    /** Checks that the main turret is settled on this target and aligned with the shot. */
    protected boolean mainAimReady(Entity target, Vec3 muzzle, Vec3 fireDirection) {
        return target != null && mainAimTick == tickCount
                && mainSettledTicks >= 5
                && target.getUUID().equals(mainAimTargetId)
                && DnvBossMainAim.aligned(getCoreYaw(), getMainGunPitch(), fireDirection,
                muzzle.distanceTo(target.getBoundingBox().getCenter()));
    }

    /**
     * Gates run in order: server level, DnvCombatCoordinator authorisation, clearAimPoint, a
     * finite fresh solution, then mainAimReady. Any failure returns false and spawns nothing.
     */
    @Override protected boolean fireMainGun(boolean left, Entity target) {
        if (!(level() instanceof ServerLevel level)) return false;
        if (!DnvCombatCoordinator.fireAuthorizedBoss(this, target)) return false;
        Vec3 muzzle = mainGunMuzzle(left);
        // An empty result from clearAimPoint aborts before any firing solution is computed.
        if (clearAimPoint(muzzle, target).isEmpty()) return false;
        // Recompute against the current tank posture immediately before spawning the shell.
        Vec3 direction = firingSolution(muzzle, target, 5.0D, 0.06D);
        if (!isFinite(direction)) return false;
        direction = direction.normalize();
        if (!mainAimReady(target, muzzle, direction)) return false;

        CannonShellEntity shell = ModEntities.CANNON_SHELL.get().create(level);
        if (shell == null) return false;
        shell.setOwner(this);
        DnvProjectileBlastEffects.suppressCameraShake(shell);
        shell.setType(CannonShellEntity.Type.HE);
        shell.setDamage(220.0F); shell.setExplosionDamage(40.0F); shell.setExplosionRadius(10.0F);
        shell.setCustomGravity(0.06F);
        DnvTaggedProjectileArmor.mark(shell, 0.35F);
        DnvPercentHits.mark(shell, BossPercentDamage.fraction("silent_heaven_he"));
        // Store client-side yaw in Minecraft's projectile convention, not mathematical atan2.
        shell.moveTo(muzzle.x, muzzle.y, muzzle.z, getCoreYaw(), getMainGunPitch());
        shell.shoot(direction.x, direction.y, direction.z, 5.0F, 0.05F);
        // Replace the spread from shoot() with the exact aim direction.
        shell.setDeltaMovement(direction.scale(5.0D));
        // Sets the same persistent-data key that the rocket and missile paths also set.
        shell.getPersistentData().putBoolean("silent_heaven_owned", true);
        level.addFreshEntity(shell);
        playExternalSound("doggiesnewvehicle:cannon_fire_01", muzzle, 12.0F, 0.92F);
        tryPlayAttackVoice();
        return true;
    }

    /**
     * Example: at pitch 0 and core yaw 0, the left muzzle is position plus (2.273122, 3.574424,
     * 2.219845). As the gun pitches, the barrel offset from the pivot, (0.392572, 0, 3.305063), is
     * rotated about the X axis.
     */
    @Override protected Vec3 mainGunMuzzle(boolean left) {
        double coreMountX = left ? 1.88055D : -1.88055D;
        double barrelMuzzleX = left ? 2.2731220D : -2.2731210D;
        Vec3 pitchPivot = new Vec3(coreMountX, 3.574424D, -1.085218D);
        Vec3 barrelOrigin = new Vec3(barrelMuzzleX, 3.574424D, 2.219845D);
        // Pitch the barrel about its mount pivot, then yaw with the core.
        Vec3 localMuzzle = pitchPivot.add(
                barrelOrigin.subtract(pitchPivot).xRot(getMainGunPitch() * Mth.DEG_TO_RAD));
        // The yaw is negated so that a core yaw of 0 keeps local +z on world +z, matching how
        // tickCoreAim derives targetYaw.
        return position().add(localMuzzle.yRot(-getCoreYaw() * Mth.DEG_TO_RAD));
    }

    /**
     * Aims at the target's bounding-box centre and leads it with its current velocity via
     * RangeTool. If the solution is not finite, it falls back to the straight line to the target.
     * The result may still fail isFinite, which every caller checks.
     */
    @Override protected Vec3 firingSolution(Vec3 muzzle, Entity target, double velocity, double gravity) {
        Vec3 aimPoint = target.getBoundingBox().getCenter();
        Vec3 currentDirection = aimPoint.subtract(muzzle);
        Vec3 solution = RangeTool.calculateFiringSolution(
                muzzle, aimPoint, target.getDeltaMovement(), velocity, gravity);
        if (!isFinite(solution)) solution = currentDirection;
        // Flip a solution that points away from the target.
        if (isFinite(solution) && solution.dot(currentDirection) < 0.0D) solution = solution.scale(-1.0D);
        return solution;
    }

    /**
     * Also rejects null and any vector whose squared length is at most 1e-8 (length at most 1e-4).
     * Callers rely on this before calling normalize().
     */
    protected static boolean isFinite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z) && vector.lengthSqr() > 1.0E-8D;
    }

    /** A quantitative routing demand over the five secondary emitters. */
    private final class SecondarySlot {
        /**
         * Each slot is built with exactly one of autocannon or weapon set, and the accessors below
         * prefer autocannon when it is non-null. geometrySlot keys stationSightPoseKey, and origin
         * is the world point from which range and sight are measured.
         */
        final String id; final int geometrySlot; final AutocannonStation autocannon; final WeaponStation weapon;
        final Vec3 origin; final double minRange; final double maxRange;
        SecondarySlot(String id, int geometrySlot, AutocannonStation autocannon, WeaponStation weapon,
                      Vec3 origin, double minRange, double maxRange) {
            this.id = id; this.geometrySlot = geometrySlot; this.autocannon = autocannon; this.weapon = weapon;
            this.origin = origin; this.minRange = minRange; this.maxRange = maxRange;
        }
        UUID targetId() { return autocannon != null ? autocannon.targetId : weapon.targetId; }
        DnvSightObservation sight() { return autocannon != null ? autocannon.sight : weapon.sight; }
        /**
         * Range is compared in squared form to avoid a square root. Only autocannon slots also
         * require withinAutocannonArc; pods and the VLS slot do not.
         */
        boolean eligible(Entity target) {
            if (!isTrackedTargetValid(target)) return false;
            double squared = target.getBoundingBox().getCenter().distanceToSqr(origin);
            return squared >= minRange * minRange && squared <= maxRange * maxRange
                    && (autocannon == null || withinAutocannonArc(target, origin));
        }
        /**
         * Returns true only when a cached observation exists, records a blocked line of sight, and
         * still passes reusable for this candidate from this origin and pose.
         */
        boolean knownBlocked(Entity target) {
            DnvSightObservation observation = sight();
            // Never spend another geometric ray on an obstruction that this exact pose has already proved.
            return observation != null && !observation.clear() && observation.reusable(target.getUUID(),
                    origin, target.getBoundingBox(), target.getEyeY(), stationSightPoseKey(geometrySlot), tickCount);
        }
        /**
         * Reassigning the same target does nothing, so the settle counter and sight cache survive.
         * A new target resets settledTicks, but the sight cache is dropped only for a non-null
         * target, so clearing a slot keeps its last observation.
         */
        void select(UUID target) {
            if (java.util.Objects.equals(targetId(), target)) return;
            if (autocannon != null) {
                autocannon.targetId = target; autocannon.settledTicks = 0;
                if (target != null) autocannon.sight = null;
            } else {
                weapon.targetId = target; weapon.settledTicks = 0;
                if (target != null) weapon.sight = null;
            }
        }
    }

    /**
     * Rebuilds the slot list each call, adding the VLS slot only in phase 2. It first checks
     * whether every slot can keep its current target. If all can and the candidates are not fresh,
     * it returns without reading the shared frame. Otherwise it builds the candidate list and
     * per-slot eligible sets and applies DnvMultiStationTargetAllocator's assignment.
     */
    @Override protected void prepareSecondaryAllocation(
            com.telrelin.doggiesnewvehicle.core.DnvLazyCandidateFrame<Entity> sharedFrame,
            boolean freshCandidates) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        List<SecondarySlot> slots = new ArrayList<>(5);
        // The autocannon origins use the three-argument overload, which anchors them to the
        // chassis. The pods pass true, so they follow the core yaw.
        slots.add(new SecondarySlot("auto-left", 0, autocannonLeft, null,
            stationPitchPivotToWorld(AUTOCANNON_L_YAW_PIVOT_LOCAL, AUTOCANNON_L_PITCH_PIVOT_LOCAL,
                entityData.get(AUTOCANNON_L_YAW)), 0.0D, 40.0D));
        slots.add(new SecondarySlot("auto-right", 1, autocannonRight, null,
            stationPitchPivotToWorld(AUTOCANNON_R_YAW_PIVOT_LOCAL, AUTOCANNON_R_PITCH_PIVOT_LOCAL,
                entityData.get(AUTOCANNON_R_YAW)), 0.0D, 40.0D));
        slots.add(new SecondarySlot("pod-left", 2, null, missilePodLeft,
            stationPitchPivotToWorld(MISSILE_POD_L_YAW_PIVOT_LOCAL, MISSILE_POD_L_PITCH_PIVOT_LOCAL,
                entityData.get(MISSILE_POD_L_YAW), true), 8.0D, 40.0D));
        slots.add(new SecondarySlot("pod-right", 3, null, missilePodRight,
            stationPitchPivotToWorld(MISSILE_POD_R_YAW_PIVOT_LOCAL, MISSILE_POD_R_PITCH_PIVOT_LOCAL,
                entityData.get(MISSILE_POD_R_YAW), true), 8.0D, 40.0D));
        if (getPhase() == 2) {
            // Tube parity picks the side: an even vlsTubeIndex uses the +x tube and an odd one the
            // -x tube, the same point that tickVlsBattery fires from.
            boolean vlsLeft = (vlsTubeIndex & 1) == 0;
            slots.add(new SecondarySlot("vls", 4, null, vlsBattery,
                corePointToWorld(new Vec3(vlsLeft ? 1.410375D : -1.410375D, 4.5525D, -2.11119D)),
                18.0D, 72.0D));
        }

        Map<String, Entity> current = new HashMap<>();
        Map<String, Boolean> retains = new HashMap<>();
        boolean mustTestCandidates = freshCandidates;
        for (SecondarySlot slot : slots) {
            // getEntity returns null for an entity that is not loaded, and that null is then
            // tested for eligibility like any other target.
            Entity target = slot.targetId() == null ? null : serverLevel.getEntity(slot.targetId());
            current.put(slot.id, target);
            boolean retained = slot.eligible(target) && !slot.knownBlocked(target);
            retains.put(slot.id, retained);
            // One slot losing its target is enough to force the candidate pass below.
            mustTestCandidates |= !retained;
        }
        if (!mustTestCandidates) return;
        // Pull the shared candidate list only when some slot needs it.
        List<Entity> all = sharedFrame.get();
        List<DnvMultiStationTargetAllocator.Candidate> candidates = new ArrayList<>(all.size());
        for (Entity candidate : all) {
            // Distance is the squared distance from the vehicle itself, not from a slot origin.
            // NaN or infinite values are dropped.
            double distance = distanceToSqr(candidate);
            if (Double.isFinite(distance) && distance >= 0.0D) {
                candidates.add(new DnvMultiStationTargetAllocator.Candidate(candidate.getUUID(), distance));
            }
        }
        List<DnvMultiStationTargetAllocator.Station> requests = new ArrayList<>(slots.size());
        for (SecondarySlot slot : slots) {
            Entity previous = current.get(slot.id);
            boolean retained = Boolean.TRUE.equals(retains.get(slot.id));
            Set<UUID> eligible = new HashSet<>();
            // A slot is retained only when eligible accepted its current target, so that target is
            // always in its own eligible set.
            if (retained) eligible.add(previous.getUUID());
            // Retained slots scan the full candidate list only on fresh-candidate ticks. Slots
            // without a kept target scan it every time.
            if (!retained || freshCandidates) for (Entity candidate : all) {
                if (slot.eligible(candidate) && !slot.knownBlocked(candidate)) eligible.add(candidate.getUUID());
            }
            // The last two booleans are !retained and retained && freshCandidates. No retained
            // slot sets the first, and no unretained slot sets the second.
            requests.add(new DnvMultiStationTargetAllocator.Station(slot.id,
                    retained ? previous.getUUID() : null, eligible, null,
                    !retained, retained && freshCandidates));
        }
        Map<String, UUID> assignments = DnvMultiStationTargetAllocator.assign(candidates, requests);
        // A slot with no entry in the map gets null, which clears its target but keeps its sight
        // cache (see select).
        for (SecondarySlot slot : slots) slot.select(assignments.get(slot.id));
    }

    /**
     * Each autocannon receives the other's current target as paired. The left one runs first, so
     * the right one sees any target the left resolved or dropped this tick.
     */
    @Override protected void tickAutocannons() {
        tickAutocannon(autocannonLeft, true, AUTOCANNON_L_YAW, AUTOCANNON_L_PITCH, autocannonRight.targetId);
        tickAutocannon(autocannonRight, false, AUTOCANNON_R_YAW, AUTOCANNON_R_PITCH, autocannonLeft.targetId);
    }
    @Override protected void tickMissilePods() {
        tickMissilePod(missilePodLeft, true, MISSILE_POD_L_YAW, MISSILE_POD_L_PITCH);
        tickMissilePod(missilePodRight, false, MISSILE_POD_R_YAW, MISSILE_POD_R_PITCH);
    }
    /**
     * Timers advance one step per tick. The pod socket is core-mounted, so it moves with the core
     * yaw. A successful launch empties the pod and sets a 160-tick reload, so each pod fires once
     * per reload.
     */
    protected void tickMissilePod(WeaponStation station, boolean left,
                         EntityDataAccessor<Float> yawKey, EntityDataAccessor<Float> pitchKey) {
        station.tickTimers(1);
        Vec3 localYawPivot = left ? MISSILE_POD_L_YAW_PIVOT_LOCAL : MISSILE_POD_R_YAW_PIVOT_LOCAL;
        Vec3 localPitchPivot = left ? MISSILE_POD_L_PITCH_PIVOT_LOCAL : MISSILE_POD_R_PITCH_PIVOT_LOCAL;
        Vec3 localNose = left ? MISSILE_POD_L_LAUNCH_LOCAL : MISSILE_POD_R_LAUNCH_LOCAL;
        Vec3 podSocket = stationPitchPivotToWorld(
                localYawPivot, localPitchPivot, entityData.get(yawKey), true);
        Entity target = resolveStationTarget(station, podSocket, 8.0D, 40.0D);
        // Turns 2 degrees per tick with a solution for speed 3.2, which matches
        // fireUnguidedSideRocket, and gravity 0.015. localElevation removes the fixed tilt of the
        // nose relative to the pitch pivot.
        boolean settled = aimStation(station, podSocket, target, 2.0F, 3.2F, 0.015F,
                localElevation(localNose.subtract(localPitchPivot)), yawKey, pitchKey);
        if (!settled || target == null || station.cooldown > 0 || station.reload > 0) return;
        // Range and sight were checked from the socket, so they are checked again from the nose's
        // actual launch point before firing.
        Vec3 muzzle = stationSocketToWorld(localYawPivot, localPitchPivot, localNose,
                entityData.get(yawKey), entityData.get(pitchKey), true);
        if (!isValidStationTarget(station, target, muzzle, 8.0D, 40.0D)) {
            station.settledTicks = 0; return;
        }
        if (!autonomyMayFire(left ? "missile_left" : "missile_right")) return;
        Vec3 launchAxis = stationAxisToWorld(localPitchPivot, localNose,
                entityData.get(yawKey), entityData.get(pitchKey));
        // A failed launch leaves ammo and timers unchanged, so the pod tries again on a later
        // tick.
        if (!fireUnguidedSideRocket(muzzle, launchAxis, target)) return;
        station.ammo = 0; station.reload = 160;
    }

    /**
     * Timers advance two steps per call. There is no yaw or pitch to turn: missiles launch
     * straight up along (0, 1, 0), and 20 consecutive ticks with a resolved target stand in for
     * settling.
     */
    @Override protected void tickVlsBattery() {
        vlsBattery.tickTimers(2);
        boolean left = (vlsTubeIndex & 1) == 0;
        Vec3 muzzle = corePointToWorld(new Vec3(left ? 1.410375D : -1.410375D, 4.5525D, -2.11119D));
        Entity target = resolveStationTarget(vlsBattery, muzzle, 18.0D, 72.0D);
        if (target == null) {
            // When the target lookup was only deferred by the geometry budget, the settle count is
            // kept, so a refused check does not restart the 20-tick wait.
            if (!vlsBattery.geometryDeferred) vlsBattery.settledTicks = 0; return;
        }
        vlsBattery.settledTicks = Math.min(20, vlsBattery.settledTicks + 1);
        if (vlsBattery.settledTicks < 20 || vlsBattery.ammo <= 0 || vlsBattery.cooldown > 0 || vlsBattery.reload > 0) return;
        if (!isValidStationTarget(vlsBattery, target, muzzle, 18.0D, 72.0D)) return;
        if (!autonomyMayFire("vls")) return;
        if (fireTrackingMissile(muzzle, new Vec3(0.0D, 1.0D, 0.0D), target)) {
            vlsBattery.ammo--; vlsTubeIndex ^= 1;
            // Flipping bit 0 of vlsTubeIndex alternates tubes between shots. Shots are 20 ticks
            // apart until ammo runs out, after which a 400-tick reload starts.
            if (vlsBattery.ammo <= 0) vlsBattery.reload = 400; else vlsBattery.cooldown = 20;
        }
    }

    /** Resolve a retained handle without letting the fail-closed geometry gate delete it. */
    @Nullable protected Entity resolveStationTarget(WeaponStation station, Vec3 eye,
                                           double minimumRange, double maximumRange) {
        Entity target = null;
        if (station.targetId != null && level() instanceof ServerLevel serverLevel) {
            target = serverLevel.getEntity(station.targetId);
        }
        station.geometryDeferred = false;
        if (isValidStationTarget(station, target, eye, minimumRange, maximumRange)) return target;
        if (station.geometryDeferred) return null;
        station.targetId = null; station.settledTicks = 0;
        return null;
    }

    /** Checks tracking validity, range and cached line of sight. */
    protected boolean isValidStationTarget(WeaponStation station, @Nullable Entity target, Vec3 eye,
                                 double minimumRange, double maximumRange) {
        // Checks run cheapest first: tracking, then squared range from the eye to the box centre,
        // then sight. Out-of-range targets therefore never use the geometry budget.
        if (!isTrackedTargetValid(target)) return false;
        double distanceSquared = target.getBoundingBox().getCenter().distanceToSqr(eye);
        if (distanceSquared < minimumRange * minimumRange || distanceSquared > maximumRange * maximumRange) return false;
        return hasCachedStationLineOfSight(station, eye, target);
    }

    /** Cached line-of-sight check for a weapon station. */
    protected boolean hasCachedStationLineOfSight(WeaponStation station, Vec3 eye, Entity target) {
        UUID targetId = target.getUUID();
        long poseKey = stationSightPoseKey(station.scheduleSlot);
        if (station.sight == null || !station.sight.reusable(targetId, eye, target.getBoundingBox(),
                target.getEyeY(), poseKey, tickCount)) {
            if (!(level() instanceof ServerLevel level) || !DnvTargetingBudget.admitGeometryCheck(
                    level, stationGeometryOwner(station.scheduleSlot))) {
                station.geometryDeferred = true; return false;
            }
            station.geometryDeferred = false;
            station.sight = new DnvSightObservation(targetId, eye, target.getBoundingBox(), target.getEyeY(),
                    poseKey, tickCount, DnvTargetingBudget.nextCheckTick(
                    tickCount, getId(), 5, 70 + station.scheduleSlot), hasClearShot(eye, target));
        }
        return station.sight.clear();
    }

    /** Turns a station toward its target and reports whether it has settled. */
    protected boolean aimStation(WeaponStation station, Vec3 pivot, @Nullable Entity target,
                       float turnRate, float projectileSpeed, float projectileGravity,
                       float localBarrelElevation,
                       EntityDataAccessor<Float> yawKey, EntityDataAccessor<Float> pitchKey) {
        if (target == null) {
            station.aimVector = Vec3.ZERO;
            if (!station.geometryDeferred) station.settledTicks = 0;
            return false;
        }
        Vec3 direction = firingSolution(pivot, target, projectileSpeed, projectileGravity);
        // A failed solution resets the count even if the geometry check was deferred.
        if (!isFinite(direction)) { station.aimVector = Vec3.ZERO; station.settledTicks = 0; return false; }
        station.aimVector = direction.normalize();
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // Same yaw convention as the core: atan2 angle minus 90 degrees.
        float targetYaw = (float) (Mth.atan2(direction.z, direction.x) * Mth.RAD_TO_DEG) - 90.0F;
        // Subtract the emitter's fixed elevation relative to its pitch axis.
        float targetPitch = Mth.clamp((float) (Mth.atan2(direction.y, horizontal) * Mth.RAD_TO_DEG) - localBarrelElevation, -15.0F, 55.0F);
        float oldYaw = entityData.get(yawKey); float oldPitch = entityData.get(pitchKey);
        float turnedYaw = Mth.wrapDegrees(Mth.approachDegrees(oldYaw, targetYaw, turnRate));
        float turnedPitch = Mth.approachDegrees(oldPitch, targetPitch, turnRate);
        entityData.set(yawKey, turnedYaw); entityData.set(pitchKey, turnedPitch);
        float yawError = Math.abs(Mth.wrapDegrees(targetYaw - turnedYaw));
        float pitchError = Math.abs(targetPitch - turnedPitch);
        float rotationStep = Math.max(
                Math.abs(Mth.wrapDegrees(turnedYaw - oldYaw)),
                Math.abs(turnedPitch - oldPitch));
        // Unlike the core, there is no middle band: any tick outside these limits resets the count
        // to 0.
        if (yawError <= 0.75F && pitchError <= 0.75F && rotationStep <= 0.1F
                && hasCachedStationLineOfSight(station, pivot, target)) {
            station.settledTicks = Math.min(3, station.settledTicks + 1);
        } else {
            station.settledTicks = 0;
        }
        return station.settledTicks >= 3;
    }

    /**
     * Same pattern as aimStation, with a solution for speed 48 and no gravity, 3-degree-per-tick
     * turning and pitch clamped to -8..60. The station's own resolveTarget, hasCachedLineOfSight
     * and validFrom are used, and each is passed the other autocannon's target or side flag.
     */
    protected void tickAutocannon(AutocannonStation station, boolean left,
                        EntityDataAccessor<Float> yawKey, EntityDataAccessor<Float> pitchKey,
                        @Nullable UUID paired) {
        station.tick();
        Vec3 localYawPivot = left ? AUTOCANNON_L_YAW_PIVOT_LOCAL : AUTOCANNON_R_YAW_PIVOT_LOCAL;
        Vec3 localPitchPivot = left ? AUTOCANNON_L_PITCH_PIVOT_LOCAL : AUTOCANNON_R_PITCH_PIVOT_LOCAL;
        Vec3 localMuzzle = left ? AUTOCANNON_L_MUZZLE_LOCAL : AUTOCANNON_R_MUZZLE_LOCAL;
        Vec3 pitchPivot = stationPitchPivotToWorld(
                localYawPivot, localPitchPivot, entityData.get(yawKey));
        Entity target = station.resolveTarget(pitchPivot, left, paired);
        if (target == null) { if (!station.geometryDeferred) station.settledTicks = 0; return; }

        Vec3 direction = firingSolution(pitchPivot, target, 48.0D, 0.0D);
        if (!isFinite(direction)) { station.settledTicks = 0; return; }
        direction = direction.normalize();
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // Station model yaw uses the same convention as the core.
        float targetYaw = (float) (Mth.atan2(direction.z, direction.x) * Mth.RAD_TO_DEG) - 90.0F;
        float targetPitch = Mth.clamp((float) (Mth.atan2(direction.y, horizontal) * Mth.RAD_TO_DEG), -8.0F, 60.0F);
        float oldYaw = entityData.get(yawKey); float oldPitch = entityData.get(pitchKey);
        float turnedYaw = Mth.approachDegrees(oldYaw, targetYaw, 3.0F);
        float turnedPitch = Mth.approachDegrees(oldPitch, targetPitch, 3.0F);
        // Only the stored yaw is wrapped. The step and error values use wrapDegrees on
        // differences, so an unwrapped turnedYaw gives the same results.
        entityData.set(yawKey, Mth.wrapDegrees(turnedYaw));
        entityData.set(pitchKey, turnedPitch);
        float rotationStep = Math.max(
                Math.abs(Mth.wrapDegrees(turnedYaw - oldYaw)),
                Math.abs(turnedPitch - oldPitch));
        if (Math.abs(Mth.wrapDegrees(targetYaw - turnedYaw)) <= 0.75F
                && Math.abs(targetPitch - turnedPitch) <= 0.75F
                && rotationStep <= 0.1F
                && station.hasCachedLineOfSight(pitchPivot, target, left)) {
            station.settledTicks = Math.min(3, station.settledTicks + 1);
        } else {
            station.settledTicks = 0;
        }
        if (station.settledTicks < 3 || station.cooldown > 0 || station.reload > 0) return;

        Vec3 muzzle = stationSocketToWorld(
                localYawPivot, localPitchPivot, localMuzzle, entityData.get(yawKey), entityData.get(pitchKey));
        // Validity is checked again from the real muzzle, because the settle test measured from
        // the pitch pivot.
        if (!station.validFrom(target, muzzle, left)) { station.settledTicks = 0; return; }
        Vec3 axis = stationAxisToWorld(localPitchPivot, localMuzzle,
                entityData.get(yawKey), entityData.get(pitchKey));
        // Fire from the model's actual muzzle, not from the trunnion and pitch pivot.
        muzzle = muzzle.add(axis.scale(0.22D));
        if (!autonomyMayFire(left ? "autocannon_left" : "autocannon_right")) return;
        if (!fireAutocannon(muzzle, axis, target)) return;
        // The interval is taken only after a shot succeeds and becomes the cooldown unless the
        // magazine is now empty, which starts a 100-tick reload.
        int usedInterval = station.nextFireInterval();
        station.ammo--;
        if (station.ammo <= 0) station.reload = 100; else station.cooldown = usedInterval;
    }

    /**
     * Hits the target directly with hurt() for 10 damage instead of spawning a projectile. The
     * result of hurt() is ignored, so the effects, sound and success return follow even if the
     * damage is refused.
     */
    @Override protected boolean fireAutocannon(Vec3 muzzle, Vec3 direction, Entity target) {
        if (!(level() instanceof ServerLevel level)) return false;
        if (!DnvCombatCoordinator.fireAuthorizedBoss(this, target)) return false;
        if (!isTrackedTargetValid(target) || !hasClearShot(muzzle, target)) return false;
        target.hurt(createAutocannonDamageSource(level), 10.0F);
        // Draw the muzzle flash and smoke only after the shot has dealt damage.
        spawnAutocannonMuzzleEffect(level, muzzle, direction);
        level().playSound(null, muzzle.x, muzzle.y, muzzle.z,
                ModSounds.STORM_AUTOCANNON_FIRE.get(), SoundSource.BLOCKS, 3.6F, 0.88F);
        tryPlayAttackVoice();
        return true;
    }

    /**
     * Uses the vanilla MOB_ATTACK damage type with this vehicle as both direct and causing entity,
     * wrapped in DnvDirectArmorPenetration with 0.1 and the autocannon fraction.
     */
    @Override protected DamageSource createAutocannonDamageSource(ServerLevel level) {
        Holder<DamageType> type = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.MOB_ATTACK);
        return new DnvDirectArmorPenetration(
                type, this, this, 0.1F, BossPercentDamage.fraction("silent_heaven_autocannon"));
    }
    protected static void spawnAutocannonMuzzleEffect(ServerLevel level, Vec3 muzzle, Vec3 direction) {
        Vec3 unit = direction.normalize();
        // Spread flash particles along the barrel axis.
        for (int i = 0; i < 9; i++) {
            // Nine points from 0.10 to 3.46 blocks along the axis (0.10 + 8 × 0.42).
            Vec3 point = muzzle.add(unit.scale(0.10D + i * 0.42D));
            level.sendParticles(AUTOCANNON_MUZZLE_PARTICLE,
                    point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        level.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z, 2, 0.025D, 0.025D, 0.025D, 0.008D);
    }

    /**
     * Runs the same authorisation, tracking and clear-shot gates as the autocannon. Speed 3.2
     * matches the solution speed used to aim the pods in tickMissilePod.
     */
    @Override protected boolean fireUnguidedSideRocket(Vec3 muzzle, Vec3 direction, Entity target) {
        if (!(level() instanceof ServerLevel level)) return false;
        if (!DnvCombatCoordinator.fireAuthorizedBoss(this, target)) return false;
        if (!isTrackedTargetValid(target) || !hasClearShot(muzzle, target)) return false;
        RpgRocketStandardEntity rocket = new RpgRocketStandardEntity(
                ModEntities.RPG_ROCKET_STANDARD.get(), muzzle.x, muzzle.y, muzzle.z,
                level, 80.0F, 45.0F, 2.0F);
        rocket.setOwner(this);
        DnvProjectileBlastEffects.suppressCameraShake(rocket);
        rocket.shoot(direction.x, direction.y, direction.z, 3.2F, 0.35F);
        // Replaces the spread velocity from shoot() with the exact launch axis.
        rocket.setDeltaMovement(direction.scale(3.2F));
        rocket.getPersistentData().putBoolean("silent_heaven_owned", true);
        DnvTaggedProjectileArmor.mark(rocket, 0.2F);
        DnvPercentHits.mark(rocket, BossPercentDamage.fraction("silent_heaven_rocket"));
        level.addFreshEntity(rocket);
        playExternalSound("superbwarfare:rpg_fire_3p", muzzle, 6.0F, 0.86F);
        tryPlayAttackVoice();
        return true;
    }

    /**
     * Adds a DnvBossVlsGuidance.clearLaunch check under owner slot 7 on top of the usual gates.
     * The missile is built aimed at the target's box centre, given the vertical launch velocity,
     * then armed with the vehicle's top Y and the blast radius.
     */
    @Override protected boolean fireTrackingMissile(Vec3 muzzle, Vec3 direction, Entity target) {
        if (!(level() instanceof ServerLevel level)) return false;
        if (!DnvCombatCoordinator.fireAuthorizedBoss(this, target)) return false;
        if (!isTrackedTargetValid(target) || !hasClearShot(muzzle, target)) return false;
        if (!DnvBossVlsGuidance.clearLaunch(this, target, muzzle,
                stationGeometryOwner(7))) return false;
        float blastRadius = 4.0F;
        var missile = new JavelinMissileEntity(this, level, 160.0F, 160.0F, blastRadius, 1,
                target.getBoundingBox().getCenter());
        // No entity lock on the missile itself; guidance is armed separately below.
        missile.setTargetUuid("none"); DnvProjectileBlastEffects.suppressCameraShake(missile);
        missile.setGuideType(2); missile.setAttackMode(false);
        missile.moveTo(muzzle.x, muzzle.y, muzzle.z);
        // Replace the constructor velocity with the launch direction.
        missile.shoot(direction.x, direction.y, direction.z, 2.0F, 0.10F);
        missile.setDeltaMovement(direction.scale(2.0D));
        missile.getPersistentData().putBoolean("silent_heaven_owned", true);
        missile.getPersistentData().putUUID("SilentHeavenOwner", getUUID());
        DnvBossVlsGuidance.arm(missile, target, getBoundingBox().maxY, blastRadius);
        DnvTaggedProjectileArmor.mark(missile, 0.70F);
        DnvPercentHits.mark(missile, BossPercentDamage.fraction("silent_heaven_vls"));
        // This is the only fire path that checks addFreshEntity, so a rejected spawn returns false
        // and tickVlsBattery spends no ammo.
        if (!level.addFreshEntity(missile)) return false;
        playExternalSound("superbwarfare:javelin_fire_3p", muzzle, 7.0F, 0.86F);
        tryPlayAttackVoice();
        return true;
    }
    @Override protected Vec3 chassisPointToWorld(Vec3 localPoint) {
        // The chassis/body has no pitch component. Apply only the current heading so map-model
        // sockets follow the rendered hull as it turns.
        return position().add(localPoint.yRot(-getYRot() * Mth.DEG_TO_RAD));
    }

    /**
     * The three-argument form treats the station as chassis-mounted.
     */
    @Override protected Vec3 stationPitchPivotToWorld(Vec3 localYawPivot, Vec3 localPitchPivot, float worldYaw) {
        return stationPitchPivotToWorld(localYawPivot, localPitchPivot, worldYaw, false);
    }

    @Override protected Vec3 stationPitchPivotToWorld(Vec3 localYawPivot, Vec3 localPitchPivot,
                                            float worldYaw, boolean coreMounted) {
        // Both mass and barrel rotate in yaw. Unlike a point on the barrel, this pivot never
        // translates through its pitch centre as the barrel tilts.
        Vec3 yawPivot = coreMounted
                ? corePointToWorld(localYawPivot) : chassisPointToWorld(localYawPivot);
        // worldYaw rotates the offset on its own and is not added to the chassis or core heading.
        // Example: an offset of (0, 0, 1) at worldYaw 90 becomes (-1, 0, 0), the direction for
        // which the aim code computes targetYaw 90.
        return yawPivot.add(localPitchPivot.subtract(localYawPivot)
                .yRot(-worldYaw * Mth.DEG_TO_RAD));
    }

    @Override protected Vec3 stationSocketToWorld(Vec3 localYawPivot, Vec3 localPitchPivot,
                                        Vec3 localSocket, float worldYaw, float worldPitch) {
        return stationSocketToWorld(localYawPivot, localPitchPivot, localSocket,
                worldYaw, worldPitch, false);
    }

    @Override protected Vec3 stationSocketToWorld(Vec3 localYawPivot, Vec3 localPitchPivot,
                                        Vec3 localSocket, float worldYaw, float worldPitch,
                                        boolean coreMounted) {
        // Pitch is applied about X before the station yaw. Example: a socket at (0, 0, 1) from the
        // pivot rises as pitch grows, since its y becomes sin(pitch), matching positive
        // targetPitch for upward aim.
        Vec3 relativeSocket = localSocket.subtract(localPitchPivot)
                .xRot(worldPitch * Mth.DEG_TO_RAD)
                .yRot(-worldYaw * Mth.DEG_TO_RAD);
        return stationPitchPivotToWorld(localYawPivot, localPitchPivot, worldYaw, coreMounted)
                .add(relativeSocket);
    }

    protected static Vec3 stationAxisToWorld(Vec3 localPitchPivot, Vec3 localSocket,
                                   float worldYaw, float worldPitch) {
        // The same rotation as stationSocketToWorld, applied to the pivot-to-socket offset and
        // normalised, giving the unit barrel direction used to place the muzzle and launch
        // rockets.
        return localSocket.subtract(localPitchPivot)
                .xRot(worldPitch * Mth.DEG_TO_RAD)
                .yRot(-worldYaw * Mth.DEG_TO_RAD)
                .normalize();
    }

    /** The exact elevation bias between a two-axis emitter's yaw and pitch pivots. */
    protected static float localElevation(Vec3 pivotToLaunchSocket) {
        // Example: an offset of (0, 1, 1) gives atan2(1, 1) = 45 degrees.
        double horizontal = Math.sqrt(pivotToLaunchSocket.x * pivotToLaunchSocket.x
                + pivotToLaunchSocket.z * pivotToLaunchSocket.z);
        return (float) (Mth.atan2(pivotToLaunchSocket.y, horizontal) * Mth.RAD_TO_DEG);
    }

    @Override protected Vec3 corePointToWorld(Vec3 localPoint) {
        // Rotates only by the core yaw and ignores the chassis heading, unlike
        // chassisPointToWorld.
        return position().add(localPoint.yRot(-getCoreYaw() * Mth.DEG_TO_RAD));
    }

}

/*
 * Adapts a vehicle that can aim itself into a turret execution port. A caller first calls inspect
 * to get a Frame for the current game tick, then applyAim with a direction, then tryFire, and each
 * step is checked against that exact frame. inspect refreshes the gun and seek profile and stores
 * the owner, target, level, provider stamp and weapon configuration in fields that frameReason
 * compares later. tryFire queues a deferred shot through DnvSbwShotExecution with three callbacks:
 * one re-checks the shot, one spends energy, sets the cooldown and primes the next round, and one
 * hands the shot to the native hook. invalidate bumps controlRevision, which makes every
 * outstanding Frame and queued intent stale.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeekInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.tools.VectorTool;
import com.telrelin.doggiesnewvehicle.core.DnvDeferredShot;
import com.telrelin.doggiesnewvehicle.core.DnvIntrinsicCoreRegistry;
import com.telrelin.doggiesnewvehicle.core.DnvPlatformCapabilities;
import com.telrelin.doggiesnewvehicle.core.DnvProjectilePreflight;
import com.telrelin.doggiesnewvehicle.core.DnvStationEngagementCore;
import com.telrelin.doggiesnewvehicle.core.DnvTurretDefinition;
import com.telrelin.doggiesnewvehicle.core.DnvTurretExecutionPort;
import com.telrelin.doggiesnewvehicle.core.DnvTurretTargetMemory;
import com.telrelin.doggiesnewvehicle.core.DnvWeaponFireGate;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Concrete SBW adapter that drives a vehicle turret's aim and fire. */
public final class DnvSbwTurretExecution implements DnvTurretExecutionPort {
    private final AutoAimableEntity vehicle;
    private final DnvTurretDefinition definition;
    private final String station;
    private final String weapon;
    private final double alignmentDegrees;
    private final Hooks<Entity, Vec3> hooks;
    private final DnvIntrinsicCoreRegistry profiles = new DnvIntrinsicCoreRegistry();
    private final DnvSbwShotExecution shots = new DnvSbwShotExecution();
    /**
     * Core installed for the current profile; it stays null when gun or seek data is missing or
     * invalid, and liveReason then reports PROFILE_CHANGED.
     */
    private DnvIntrinsicCoreRegistry.InstalledCore installed;
    /**
     * Compared by identity (==) with the vehicle's current objects, so a new GunData or SeekInfo
     * instance counts as a profile change even if its values are equal.
     */
    private GunData profileGun;
    private SeekInfo profileSeek;
    /**
     * Increases only when refreshProfile builds a profile from valid seek ranges.
     */
    private long profileRevision;
    /**
     * Starts at 1 and grows in invalidate; frames and shot callbacks capture it and are refused
     * once it has moved.
     */
    private long controlRevision = 1L;
    /**
     * NaN means no shot has been scheduled yet, so cooldown counts as ready; otherwise it holds a
     * fractional tick.
     */
    private double nextShotTick = Double.NaN;
    /**
     * Lets inspect notice game time moving backwards.
     */
    private long lastObservedTick = -1L;
    /**
     * The only frame accepted; it is cleared on fire and on invalidate, so a frame can fire at
     * most once.
     */
    private DnvTurretExecutionPort.Frame issued;
    private Entity frameOwner;
    private Entity frameTarget;
    private Object frameLevel;
    private Object frameProvider;
    private WeaponConfiguration frameConfiguration;
    /**
     * Set by applyAim and cleared by each inspect; when null, the alignment check in fireReason
     * fails.
     */
    private Vec3 aim;
    /**
     * True from submission until the completion callback runs or invalidate clears it.
     */
    private boolean pending;

    public DnvSbwTurretExecution(AutoAimableEntity vehicle, DnvTurretDefinition definition, String station, String weapon,
                                 double alignmentDegrees, Hooks<Entity, Vec3> hooks) {
        this.vehicle = Objects.requireNonNull(vehicle);
        this.definition = Objects.requireNonNull(definition);
        // A binding needs a projectile, a station and weapon pair the definition owns, and a
        // finite positive alignment tolerance in degrees.
        if (definition.projectile().isEmpty() || !definition.owns(station, weapon)
                || !Double.isFinite(alignmentDegrees) || alignmentDegrees <= 0.0D)
            throw new IllegalArgumentException("invalid turret execution binding");
        this.station = station;
        this.weapon = weapon;
        this.alignmentDegrees = alignmentDegrees;
        this.hooks = Objects.requireNonNull(hooks);
    }

    @Override
    public Frame inspect(UUID targetId) {
        long now = vehicle.level().getGameTime();
        // When time goes backwards, the old frames and shots are dropped and a running cooldown
        // restarts one interval from now; at 600 rpm that gives now + 2.
        if (now < lastObservedTick) {
            invalidate();
            if (Double.isFinite(nextShotTick)) nextShotTick = now + fireInterval();
        }
        lastObservedTick = now;
        // Timed-out shots expire before the profile and readiness are read.
        shots.expire(now);
        refreshProfile();
        // With no gun there is no configuration, and frameReason will then report CONFIG_CHANGED.
        frameConfiguration = profileGun == null
                ? null
                : WeaponConfiguration.capture(profileGun, vehicle.vehicleWeaponRpm(weapon));
        frameOwner = vehicle.getOwner();
        frameLevel = vehicle.level();
        // The target is resolved only on a server level; elsewhere it stays null.
        frameTarget = targetId == null || !(vehicle.level() instanceof ServerLevel level)
                ? null
                : level.getEntity(targetId);
        frameProvider = DnvCombatCoordinator.executionStamp(vehicle);
        // Aim from an earlier frame is dropped, so every frame needs its own applyAim before
        // tryFire.
        aim = null;
        String reason = liveReason(targetId, frameOwner, frameProvider);
        var readiness = readiness(now);
        // Live-state failures win; otherwise readiness is checked in order: ammo, then cooldown,
        // then base weapon state.
        if (reason == null) reason = !readiness.ammoAvailable()
                ? "OUT_OF_AMMO"
                : !readiness.cooldownReady() ? "COOLDOWN" : !readiness.baseReady() ? "WEAPON_NOT_READY" : "READY";
        issued = new Frame(vehicle.getUUID(), vehicle.level().dimension().location().toString(),
                definition.profileId(), profileRevision, controlRevision, now, station, weapon, targetId, readiness,
                reason, Optional.ofNullable(shots.lastReceipt()));
        return issued;
    }

    @Override
    public Result applyAim(Frame frame, DnvProjectilePreflight.Point direction) {
        String rejection = frameReason(frame);
        if (rejection != null) return Result.rejected(rejection);
        Vec3 vector = new Vec3(direction.x(), direction.y(), direction.z());
        // The vector must be finite with a squared length above 1e-8, so a length above 1e-4.
        if (!finiteDirection(vector)) return Result.rejected("INVALID_DIRECTION");
        vehicle.turretAutoAimFromVector(vector);
        aim = vector;
        return new Result(true, "AIM_APPLIED");
    }

    @Override
    public Result tryFire(Frame frame) {
        String rejection = frameReason(frame);
        if (rejection != null) return Result.rejected(rejection);
        // Only one deferred shot may be in flight at a time.
        if (pending) return Result.rejected("SHOT_ALREADY_PENDING");
        Vec3 direction = aim;
        if (!hooks.settled()) return Result.rejected("NOT_SETTLED");
        rejection = fireReason(frame.targetId(), frameOwner, frameProvider, direction);
        if (rejection != null) return Result.rejected(rejection);
        // The frame is checked again after the external fire authorization inside fireReason,
        // before cached frame state is used.
        rejection = frameReason(frame);
        if (rejection != null) return Result.rejected(rejection);
        // A null result from frameReason means the level is a ServerLevel and the target matched
        // the live entity in liveReason.
        Entity target = ((ServerLevel) vehicle.level()).getEntity(frame.targetId());
        Vec3 targetPos = target.getBoundingBox().getCenter();
        // Locals freeze the values at submission, and the callbacks compare the live vehicle
        // against them.
        GunData gun = profileGun;
        SeekInfo seek = profileSeek;
        Entity owner = frameOwner;
        Object provider = frameProvider;
        long revision = controlRevision;
        long profile = profileRevision;
        int cost = energyCost(gun);
        WeaponConfiguration configuration = frameConfiguration;
        var intent = new DnvDeferredShot.Intent(UUID.randomUUID(), vehicle.getUUID(), station, weapon,
                target.getUUID(), vehicle.getUUID(), 0L, profile, revision, 0L, frame.tick(),
                gun.fireIndex.get(), point(targetPos));
        // The frame is used up here, so a second tryFire with it reports STALE_FRAME.
        issued = null;
        pending = true;
        shots.submitTurret(vehicle, (LivingEntity) owner, definition.projectileType(), intent,
                () -> {
                    // This check runs when the deferred shot is evaluated; any change in revision,
                    // gun or seek identity, or weapon configuration cancels it.
                    if (revision != controlRevision || profile != profileRevision || gun != vehicle.getGunData(weapon)
                            || seek != vehicle.data().compute().getSeekInfo()
                            || !configuration.matches(gun, vehicle.vehicleWeaponRpm(weapon)))
                        return "CONFIG_OR_CONTROL_CHANGED";
                    if (((ServerLevel) vehicle.level()).getEntity(intent.targetId()) != target)
                        return "TARGET_CHANGED";
                    // The full live, authority and gate checks run again with the direction
                    // captured at submission.
                    String reason = fireReason(intent.targetId(), owner, provider, direction);
                    return reason != null
                            ? reason
                            : configuration.matches(gun, vehicle.vehicleWeaponRpm(weapon))
                            ? null
                            : "CONFIG_CHANGED";
                },
                completed -> {
                    // Cleared on every completion, accepted or not, so the turret can queue again.
                    pending = false;
                    // Energy, cooldown, ammo priming and effects apply only to an accepted
                    // admission.
                    if (completed.admission().filter(DnvDeferredShot.Admission::accepted).isEmpty()) return;
                    vehicle.consumeEnergy(cost);
                    scheduleAcceptedShot(completed.intent().issuedTick(), completed.evaluatedTick());
                    primeVirtualRound(gun);
                    hooks.accepted(direction);
                    vehicle.afterShoot(gun, direction);
                    vehicle.playShootSound3p((LivingEntity) owner, weapon);
                },
                () -> hooks.submitNative(owner, intent.targetId(), targetPos));
        // If the queue finished at once, pending is already false and the receipt's admission and
        // reason become the result.
        var receipt = shots.lastReceipt();
        return pending ? new Result(true, "QUEUED") : new Result(
                receipt != null && receipt.admission().filter(DnvDeferredShot.Admission::accepted).isPresent(),
                receipt == null ? "QUEUE_REJECTED" : receipt.reason());
    }

    @Override
    public void invalidate() {
        // Raising the revision makes held frames and queued callbacks report stale or changed.
        controlRevision++;
        issued = null;
        aim = null;
        shots.clear();
        pending = false;
    }

    @Override
    public boolean pending() {
        // Timed-out shots expire first, so this flag reflects the current tick.
        shots.expire(vehicle.level().getGameTime());
        return pending;
    }

    public DnvTurretTargetMemory.Configuration targetingContext() {
        refreshProfile();
        // Active only when a core is installed and still active in the registry.
        return new DnvTurretTargetMemory.Configuration(installed != null && installed.active(profiles),
                profileRevision, controlRevision);
    }

    public DnvTurretTargetMemory.CommandObservation<Entity> targetCommand() {
        var command = DnvCombatCoordinator.targetCommand(vehicle);
        // A present target gives ACTIVE; with no live lease the mode is NONE; otherwise the loss
        // behavior decides, and NATIVE_FALLBACK also maps to NONE.
        DnvTurretTargetMemory.CommandMode mode = command.target()
                .map($ -> DnvTurretTargetMemory.CommandMode.ACTIVE)
                .orElseGet(() -> !command.liveLease()
                        ? DnvTurretTargetMemory.CommandMode.NONE
                        : switch (command.lossBehavior()) {
                            case DISABLE -> DnvTurretTargetMemory.CommandMode.DISABLE;
                            case HOLD_LAST_TARGET -> DnvTurretTargetMemory.CommandMode.HOLD;
                            case NATIVE_FALLBACK -> DnvTurretTargetMemory.CommandMode.NONE;
                        });
        return new DnvTurretTargetMemory.CommandObservation<>(command.target(), command.revision(),
                command.validUntilTick(), command.explicitDesignation(), mode, command.reason());
    }

    public boolean cooldownReady(int earlyTicks) {
        // earlyTicks moves readiness earlier, and negative values count as 0. With nextShotTick
        // 10.5 and earlyTicks 1, tick 10 is ready and tick 9 is not.
        return !Double.isFinite(nextShotTick) || vehicle.level().getGameTime() + 1.0E-9D >= nextShotTick
                - Math.max(0, earlyTicks);
    }

    public boolean allowsTargetRelation(Entity target, boolean nativeEligible) {
        return DnvCombatPolicyRuntime.allowsNativeOrActiveAssignment(vehicle, target, nativeEligible);
    }

    public void prepareVirtualRound() {
        GunData gun = vehicle.getGunData(weapon);
        if (gun != null) primeVirtualRound(gun);
    }

    private String frameReason(Frame frame) {
        // A frame is stale unless it is the issued instance, from the same level, tick and
        // dimension, with unchanged control and profile revisions.
        if (frame == null || frame != issued || frameLevel != vehicle.level()
                || frame.tick() != vehicle.level().getGameTime()
                || !frame.dimension().equals(vehicle.level().dimension().location().toString())
                || frame.controlRevision() != controlRevision
                || frame.profileRevision() != profileRevision) return "STALE_FRAME";
        // The target UUID must still resolve to the same entity seen in inspect.
        if (!(vehicle.level() instanceof ServerLevel level) || level.getEntity(frame.targetId()) != frameTarget)
            return "TARGET_CHANGED";
        String reason = liveReason(frame.targetId(), frameOwner, frameProvider);
        return reason != null
                ? reason
                : frameConfiguration != null && frameConfiguration.matches(profileGun, vehicle.vehicleWeaponRpm(weapon))
                ? null
                : "CONFIG_CHANGED";
    }

    private String liveReason(UUID targetId, Entity owner, Object provider) {
        // The source must be a live, registered, non-wrecked server entity whose registered type
        // key equals the definition's entity type.
        if (!(vehicle.level() instanceof ServerLevel level) || vehicle.isRemoved() || vehicle.isWreck()
                || vehicle.getHealth() <= 0.0F
                || level.getEntity(vehicle.getUUID()) != vehicle
                || !definition.entityType().equals(BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()).toString()))
            return "SOURCE_UNAVAILABLE";
        // A profile counts as valid only while its core is active and the gun and seek objects are
        // the same instances.
        if (installed == null || !installed.active(profiles) || profileGun != vehicle.getGunData(weapon)
                || profileSeek != vehicle.data().compute().getSeekInfo()) return "PROFILE_CHANGED";
        // Only the definition's projectile item, fired one projectile per shot, is supported.
        if (!definition.projectileType().equals(profileGun.get(GunProp.PROJECTILE).getItemId())
                || profileGun.get(GunProp.PROJECTILE_AMOUNT) != 1) return "PROJECTILE_UNSUPPORTED";
        double gravity = profileGun.get(GunProp.GRAVITY);
        // Gravity must be finite and non-negative, and a DIRECT ballistic platform requires
        // exactly zero gravity.
        if (!Double.isFinite(gravity) || gravity < 0.0D || definition.ballistic()
                == DnvPlatformCapabilities.BallisticCapability.DIRECT && gravity != 0.0D)
            return "BALLISTICS_UNSUPPORTED";
        // Auto-fire needs a living owner in the same level who still owns the vehicle, no
        // passenger aboard, and active hooks.
        if (!(owner instanceof LivingEntity) || !owner.isAlive() || owner != vehicle.getOwner()
                || owner.level() != level || vehicle.getFirstPassenger() != null || !hooks.active())
            return "AUTHORITY_DENIED";
        if (!Objects.equals(provider, DnvCombatCoordinator.executionStamp(vehicle)))
            return "PROVIDER_CHANGED";
        // The target must exist, be alive in the same level, not be PvP-protected, and pass the
        // hook filter.
        Entity target = targetId == null ? null : level.getEntity(targetId);
        if (target == null || target.isRemoved() || !target.isAlive() || target.level() != level
                || DnvCombatPolicyRuntime.isPvpProtected(target)
                || !hooks.targetAllowed(target)) return "TARGET_INVALID";
        // Authority and target state are checked again after the external policy and hook calls; a
        // change in between reads as AUTHORITY_CHANGED.
        return vehicle.getFirstPassenger() != null || owner != vehicle.getOwner() || !hooks.active()
                || target.isRemoved() || !target.isAlive()
                || DnvCombatPolicyRuntime.isPvpProtected(target)
                || !Objects.equals(provider, DnvCombatCoordinator.executionStamp(vehicle))
                ? "AUTHORITY_CHANGED"
                : null;
    }

    private String fireReason(UUID targetId, Entity owner, Object provider, Vec3 direction) {
        String rejection = liveReason(targetId, owner, provider);
        if (rejection != null) return rejection;
        Entity target = ((ServerLevel) vehicle.level()).getEntity(targetId);
        // The coordinator can veto the shot for this station and weapon at the current tick.
        boolean externalAllowed = DnvCombatCoordinator.fireAuthorized(vehicle, target, station, weapon,
                vehicle.level().getGameTime());
        // Live state is checked again because the authorization call ran between the two checks.
        rejection = liveReason(targetId, owner, provider);
        if (rejection != null) return rejection;
        Vec3 muzzle = vehicle.getShootPos(weapon, 1.0F);
        Vec3 barrel = vehicle.getShootVec(weapon, 1.0F);
        var ready = readiness(vehicle.level().getGameTime());
        // Within the gate, alignment holds when both vectors are usable and the angle between
        // barrel and aim is at most alignmentDegrees; line of sight uses a no-clip check from the
        // muzzle.
        var gate = DnvWeaponFireGate.evaluate(new DnvWeaponFireGate.Request(true, definition.owns(station, weapon),
                true, ready.authorityValid(), externalAllowed,
                vehicle.checkNoClip(target, muzzle),
                finiteDirection(direction) && finiteDirection(barrel) && VectorTool.calculateAngle(barrel, direction)
                        <= alignmentDegrees, ready.cooldownReady(), ready.ammoAvailable()));
        if (!gate.allowed()) return gate.reason().name();
        // The gate passes cooldown and ammo, but overheat and canShoot are checked here.
        return ready.baseReady() ? null : "WEAPON_NOT_READY";
    }

    /**
     * Ammo means energy covers the per-shot cost; authority means no passenger and active hooks;
     * base readiness means the weapon is not overheated and can shoot from the vehicle's ammo
     * supplier.
     */
    private DnvStationEngagementCore.WeaponReadiness readiness(long now) {
        GunData gun = vehicle.getGunData(weapon);
        return new DnvStationEngagementCore.WeaponReadiness(
                gun != null && vehicle.getEnergy() >= energyCost(gun),
                !Double.isFinite(nextShotTick) || now + 1.0E-9D >= nextShotTick,
                vehicle.getFirstPassenger() == null && hooks.active(), gun != null,
                gun != null && !gun.overHeat.get() && gun.canShoot(vehicle.getAmmoSupplier()));
    }

    private double fireInterval() {
        // Ticks per shot are 1200 / rpm, with rpm at least 1 and the result at least 1. For
        // example, 600 rpm gives 2, 500 rpm gives 2.4, and 2400 rpm gives 1.
        return Math.max(1.0D, 1200.0D / Math.max(1, vehicle.vehicleWeaponRpm(weapon)));
    }

    private void scheduleAcceptedShot(long issuedTick, long now) {
        double interval = fireInterval();
        if (interval == Math.rint(interval)) {
            // Whole-tick intervals count from the tick the shot was accepted; fractional
            // intervals keep accumulating from the issue tick.
            nextShotTick = now;
        } else if (!Double.isFinite(nextShotTick) || nextShotTick < issuedTick - interval) {
            // A missing or far-lagging schedule restarts at the issue tick, so backlog cannot
            // allow a burst. At 2.4 ticks, issue 100 from NaN gives 102.4, and the next shot
            // issued at 103 gives 104.8.
            nextShotTick = issuedTick;
        }
        nextShotTick += interval;
    }

    private void refreshProfile() {
        GunData gun = vehicle.getGunData(weapon);
        SeekInfo seek = vehicle.data().compute().getSeekInfo();
        // Nothing changes while the same gun and seek instances are present and a core is
        // installed.
        if (gun == profileGun && seek == profileSeek && installed != null) return;
        // Any profile change drops frames and queued shots before new state is built.
        invalidate();
        installed = null;
        profileGun = gun;
        profileSeek = seek;
        // Seek ranges must be finite with 0 <= min < max; otherwise no core is installed.
        if (gun == null || seek == null || !Double.isFinite(seek.getMinSeekRange())
                || !Double.isFinite(seek.getMaxSeekRange()) || seek.getMinSeekRange() < 0.0D
                || seek.getMaxSeekRange() <= seek.getMinSeekRange()) return;
        var profile = definition.profile(++profileRevision, seek.getMinSeekRange(), seek.getMaxSeekRange());
        // The installed core is taken only when publishing the profile succeeded.
        if (profiles.publish(profile).accepted())
            installed = profiles.install(profile.profileId()).orElseThrow();
    }

    private void primeVirtualRound(GunData gun) {
        int cost = energyCost(gun);
        // When energy covers the cost, ammo is raised to at least max(1, cost), so a zero-cost
        // weapon still holds one round; otherwise ammo is reset.
        if (vehicle.getEnergy() >= cost) gun.ammo.set(Math.max(gun.ammo.get(), Math.max(1, cost)));
        else gun.ammo.reset();
    }

    private static int energyCost(GunData gun) {
        // Negative configured costs count as zero.
        return Math.max(0, gun.<Integer>get(GunProp.AMMO_COST_PER_SHOOT));
    }

    /**
     * Snapshot of the values that shape a shot; matches compares doubles with Double.compare, so
     * NaN equals NaN while 0.0 and -0.0 differ.
     */
    private record WeaponConfiguration(String projectile, int amount, int cost, int rpm, int fireIndex,
                                      double velocity, double gravity, double spread) {
        static WeaponConfiguration capture(GunData gun, int rpm) {
            return new WeaponConfiguration(gun.get(GunProp.PROJECTILE).getItemId(),
                    gun.<Integer>get(GunProp.PROJECTILE_AMOUNT), energyCost(gun), rpm,
                    gun.fireIndex.get(), gun.<Double>get(GunProp.VELOCITY),
                    gun.<Double>get(GunProp.GRAVITY), gun.<Double>get(GunProp.SPREAD));
        }

        boolean matches(GunData gun, int currentRpm) {
            return projectile.equals(gun.get(GunProp.PROJECTILE).getItemId())
                    && amount == gun.<Integer>get(GunProp.PROJECTILE_AMOUNT)
                    && cost == energyCost(gun) && rpm == currentRpm && fireIndex == gun.fireIndex.get()
                    && Double.compare(velocity, gun.<Double>get(GunProp.VELOCITY)) == 0
                    && Double.compare(gravity, gun.<Double>get(GunProp.GRAVITY)) == 0
                    && Double.compare(spread, gun.<Double>get(GunProp.SPREAD)) == 0;
        }
    }

    private static DnvProjectilePreflight.Point point(Vec3 vector) {
        return new DnvProjectilePreflight.Point(vector.x, vector.y, vector.z);
    }

    private static boolean finiteDirection(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y)
                && Double.isFinite(vector.z) && vector.lengthSqr() > 1.0E-8D;
    }
}

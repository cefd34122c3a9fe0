/*
 * A single-seat armored vehicle entity built on the base VehicleEntity. It keeps synced state for
 * alternating left and right barrels, the preferred ammo, the rocket pod elevation, and the track
 * and wheel phases. Fire requests pass the gates in canShoot and permitsNativeClientFire and then
 * go to the armament helper, which reaches the base shooting path through submitNativeShot. Turret
 * aiming is limited by ApocalypseMotion pose checks, and rig transforms for each part give muzzle
 * positions and directions. Each tick saves the prior values for interpolation, advances track and
 * wheel phases on the server from body movement, then rebuilds the OBBs and bounding box.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import com.atsuishio.superbwarfare.tools.ParticleTool;
import com.telrelin.doggiesnewvehicle.api.combat.DnvColdArmor;
import com.telrelin.doggiesnewvehicle.api.combat.DnvHullTarget;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotAdmission;
import com.telrelin.doggiesnewvehicle.core.DnvNativeRemoteShotGuard;

import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniond;

/**
 * Implements hooks for native shot admission, remote shot guarding, hull targeting and cold armor;
 * armament, targeting and crushing logic live in helper objects created with the entity.
 */
public class DnvApocalypseEntity extends VehicleEntity implements DnvNativeShotAdmission, DnvNativeRemoteShotGuard, DnvHullTarget, DnvColdArmor {
    public static final String TYPE_ID = "doggievehicle:apocalypse";

    @Override
    public Tier coldArmorTier() {
        return Tier.HEAVY;
    }

    /**
     * NEXT_MAIN and NEXT_ROCKET hold 0 or 1, where 0 selects the left gun of each pair;
     * advanceMain, advanceRocket and the save loader keep them in that range.
     */
    private static final EntityDataAccessor<Integer> NEXT_MAIN = integer();
    private static final EntityDataAccessor<Integer> NEXT_ROCKET = integer();
    private static final EntityDataAccessor<Integer> PREFERRED_AMMO = integer();
    /**
     * The rocket pod elevation is synced apart from the turret X rotation, so the pod and the main
     * guns can sit at different angles.
     */
    private static final EntityDataAccessor<Float> ROCKET_ELEVATION = scalar();
    /**
     * Track phases wrap at 1 and wheel angles wrap at 360 degrees, both through
     * ApocalypseMotion.wrap in gear.
     */
    private static final EntityDataAccessor<Float> TRACK_L = scalar();
    private static final EntityDataAccessor<Float> TRACK_R = scalar();
    private static final EntityDataAccessor<Float> WHEEL_L = scalar();
    private static final EntityDataAccessor<Float> WHEEL_R = scalar();
    private final ApocalypseArmament armament = new ApocalypseArmament(this);
    private final ApocalypseTargeting targeting = new ApocalypseTargeting(this);
    private final ApocalypseCrushing crushing = new ApocalypseCrushing();
    /**
     * Snapshots taken at the start of tick, used with the synced values for partial-tick
     * interpolation.
     */
    private float oldRocket, oldTrackL, oldTrackR, oldWheelL, oldWheelR;
    /**
     * nativeBoxes is the last list the base getOBBs returned, and damageBoxes is its filtered
     * copy; the copy is rebuilt only when the base hands back a different list instance.
     */
    private List<OBB> nativeBoxes, damageBoxes;

    public DnvApocalypseEntity(EntityType<? extends DnvApocalypseEntity> type, Level level) {
        super(type, level);
    }

    /**
     * SynchedEntityData ids are assigned in the order these static field initialisers run, so
     * reordering the fields changes the ids.
     */
    private static EntityDataAccessor<Integer> integer() {
        return SynchedEntityData.defineId(DnvApocalypseEntity.class, EntityDataSerializers.INT);
    }

    private static EntityDataAccessor<Float> scalar() {
        return SynchedEntityData.defineId(DnvApocalypseEntity.class, EntityDataSerializers.FLOAT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(NEXT_MAIN, 0).define(NEXT_ROCKET, 0).define(PREFERRED_AMMO, 0).define(ROCKET_ELEVATION, 0.0F);
        builder.define(TRACK_L, 0.0F).define(TRACK_R, 0.0F).define(WHEEL_L, 0.0F).define(WHEEL_R, 0.0F);
    }

    /**
     * Returns null for any seat other than 0 or an unknown index, and never reaches the name
     * lookup then.
     */
    public GunData getGunData(int seat, int index) {
        String n = getGunName(seat, index);
        return n == null ? null : super.getGunData(n);
    }

    /**
     * Only the driver seat has guns. For example, seat 0, index 0 with NEXT_MAIN equal to 1 gives
     * "MainR", and seat 1 gives null.
     */
    public String getGunName(int seat, int index) {
        return seat != 0 ? null : switch (index) {
            case 0 -> entityData.get(NEXT_MAIN) == 0 ? "MainL" : "MainR";
            case 1 -> entityData.get(NEXT_ROCKET) == 0 ? "RocketL" : "RocketR";
            case 2 -> "Missiles";
            default -> null;
        };
    }

    void advanceMain() {
        // 1 - x flips 0 to 1 and back, which holds only while the value stays 0 or 1.
        entityData.set(NEXT_MAIN, 1 - entityData.get(NEXT_MAIN));
    }

    void advanceRocket() {
        entityData.set(NEXT_ROCKET, 1 - entityData.get(NEXT_ROCKET));
    }

    public int preferredAmmo() {
        return entityData.get(PREFERRED_AMMO);
    }

    void setPreferredAmmo(int ordinal) {
        // Masking keeps only the low bit, so ordinal 2 stores 0 and 3 stores 1.
        entityData.set(PREFERRED_AMMO, ordinal & 1);
    }
    public boolean requestAmmoSelection(GunData gun, int requestedOrdinal) {
        return armament.requestAmmo(gun, requestedOrdinal);
    }
    public ApocalypseTargeting targeting() {
        return targeting;
    }
    boolean muzzleClear(String weapon, Vec3 origin) {
        return armament.muzzleClear(weapon, origin);
    }

    @Override
    public boolean canShoot(LivingEntity entity) {
        // Only a live, non-spectating first passenger of an intact vehicle may fire; the client
        // then asks the base class, while the server asks the armament helper.
        if (entity != getFirstPassenger() || entity == null || !entity.isAlive() || entity.isSpectator() || isWreck()) return false;
        if (level().isClientSide) return super.canShoot(entity);
        return armament.ready(entity);
    }
    @Override
    public boolean permitsNativeClientFire(Entity players, Entity target, boolean clientAuthorized, GunData gun) {
        // The gun passed in must be the very GunData the driver seat has selected, compared by
        // identity, and the turret pose must be clear.
        if (!(players instanceof Player player && player == getFirstPassenger() && player.isAlive() && !player.isSpectator() && !isRemoved() && !isWreck()
                && gun != null && gun == getGunData(0)) || !poseClear()) return false;
        int group = getWeaponIndex(0); String name = getGunName(0);
        // Groups 0 to 2 also need a clear muzzle at the current shoot position, and group 2
        // (missiles) needs client authorization plus a target that the targeting helper accepts.
        return group >= 0 && group < 3 && name != null && muzzleClear(name, getShootPos(name, 1F))
                && (group != 2 || (clientAuthorized && targeting.valid(target, player)));
    }

    /**
     * Every vehicleShoot overload goes to armament.fire and ignores targetVec; this one passes no
     * weapon name, and the next passes no target.
     */
    public void vehicleShoot(LivingEntity shooter, UUID targetUUID, Vec3 targetVec) {
        armament.fire(shooter, null, targetUUID);
    }
    public void vehicleShoot(LivingEntity shooter, String weapon, Vec3 targetVec) {
        armament.fire(shooter, weapon, null);
    }
    @Override
    public void vehicleShoot(LivingEntity shooter, String weapon, UUID targetUUID, Vec3 targetVec) {
        armament.fire(shooter, weapon, targetUUID);
    }
    /**
     * Package-private way into the base class vehicleShoot, going round the armament routing in
     * the override above.
     */
    void submitNativeShot(LivingEntity shooter, String weapon, UUID targetUUID, Vec3 targetVec) {
        super.vehicleShoot(shooter, weapon, targetUUID, targetVec);
    }
    @Override
    public Runnable guardNativeShot(Runnable inner) {
        return armament.guard(inner);
    }
    @Override
    public boolean deferNativeShotEffects() {
        return true;
    }
    @Override
    public void onNativeShotQueueResult(boolean accepted) {
        armament.queueResult(accepted);
    }

    /** 主炮发射后在对应炮口生成大口径炮口粒子。 */
    @Override
    public void afterShoot(GunData gun, Vec3 barrelVec) {
        super.afterShoot(gun, barrelVec);
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Both GunData objects are matched by identity, and the weapon name is worked out again to
        // find the matching muzzle.
        if (gun == getGunData("MainL") || gun == getGunData("MainR")) {
            String weapon = gun == getGunData("MainL") ? "MainL" : "MainR";
            ParticleTool.spawnBigCannonMuzzleParticles(barrelVec, getShootPos(weapon, 1.0F), serverLevel, this);
        }
    }
    @Override
    public boolean admitNativeProjectile(ServerLevel level, Entity projectile, ShootParameters parameters) {
        return armament.admit(level, projectile, parameters);
    }
    @Override
    public boolean nativeProjectileAccepted(ShootParameters parameters) {
        return armament.accepted(parameters);
    }

    @Override
    public void travel() {
        // The yaw before base travel is kept so the turn the base applies can be clamped
        // afterwards.
        float priorYaw = getYRot();
        setSprintInputDown(false);
        super.travel();
        // The per-tick yaw change, normalised by ApocalypseMotion.degrees, is held within plus or
        // minus hullTurnLimit.
        setYRot(priorYaw + Mth.clamp(ApocalypseMotion.degrees(getYRot() - priorYaw), -hullTurnLimit(), hullTurnLimit()));
        Vec3 motion = getDeltaMovement();
        // Motion against the view vector counts as reverse and gets the lower limit.
        double limit = motion.dot(getViewVector(1F)) < 0 ? reverseSpeedLimit() : forwardSpeedLimit(), horizontal = motion.horizontalDistance();
        // Only horizontal speed on the ground is capped, with y kept. For example, 0.4 forward
        // against the 0.30 limit scales x and z by 0.75.
        if (onGround() && horizontal > limit) setDeltaMovement(motion.x * limit / horizontal, motion.y, motion.z * limit / horizontal);
    }
    @Override public float getTurretTurnXSpeed() { return 0.9F; }
    protected double forwardSpeedLimit() { return 0.30; }
    protected double reverseSpeedLimit() { return 0.15; }
    protected float hullTurnLimit() { return 0.65F; }
    @Override public void crushEntities() {
        // 0.09 is 0.3 squared, so the base crushing runs only at 0.3 blocks per tick or faster,
        // and the crushing helper handles slower movement.
        if (getDeltaMovement().horizontalDistanceSqr() >= 0.09) super.crushEntities();
        else crushing.tick(this);
    }
    @Override public float getTurretTurnYSpeed() { return 0.9F; }
    /**
     * While the engine runs the volume never drops below 0.16; with the engine off it is silent.
     */
    @Override public float getEngineSoundVolume() { return engineRunning() ? Math.max(0.16F, super.getEngineSoundVolume()) : 0F; }
    /**
     * The angle and y are doubled and the caller's reducer is replaced by 0.65.
     */
    @Override public void turretTurnSound(float angle, float y, float reducer) { super.turretTurnSound(angle * 2F, y * 2F, 0.65F); }
    /**
     * The lowest pitch depends on the current turret yaw, so some bearings may allow less
     * depression.
     */
    public float getTurretMinPitch() { return ApocalypseMotion.floor(getTurretYRot(), false); }
    public float getTurretMaxPitch() { return 25F; }

    @Override public void adjustTurretAngle() {
        if (isWreck()) return;
        Entity controller = getNthEntity(getTurretControllerIndex()); Vec3 muzzle = getBarrelPosition();
        if (controller == null || muzzle == null) return;
        // The aim point is 512 blocks along the controller's view from the hull centre, and the
        // aim vector is measured from the muzzle's world position.
        Vec3 world = ApocalypseRig.transformPoint(getTurretTransform(1F), muzzle), target = getBoundingBox().getCenter().add(controller.getViewVector(1F).scale(512));
        turretAutoAimFromVector(target.subtract(world));
    }
    @Override public void turretAutoAimFromVector(Vec3 actual) {
        float previousYaw = getTurretYRot(), previousPitch = getTurretXRot(), previousRocket = entityData.get(ROCKET_ELEVATION);
        super.turretAutoAimFromVector(actual);
        float yaw = getTurretYRot();
        // Main gun and rocket pod each move toward their own yaw-limited elevation by at most the
        // turn speed per call, with main elevation stored as negated X rotation.
        float desiredMain = ApocalypseMotion.approach(-previousPitch, ApocalypseMotion.elevation(-getTurretXRot(), yaw, false), getTurretTurnXSpeed());
        float desiredRocket = ApocalypseMotion.approach(previousRocket, ApocalypseMotion.elevation(-getTurretXRot(), yaw, true), getTurretTurnXSpeed());
        // When the new yaw with both elevations is not clear, yaw goes back to its prior value and
        // the yaw lock is zeroed.
        if (!ApocalypseMotion.cleared(yaw, desiredMain, desiredRocket)) { setTurretYRot(previousYaw); setTurretYRotLock(0F); }
        // Both elevations are limited again against the final yaw, which may be the reverted one.
        setTurretXRot(-ApocalypseMotion.elevation(desiredMain, getTurretYRot(), false)); entityData.set(ROCKET_ELEVATION, ApocalypseMotion.elevation(desiredRocket, getTurretYRot(), true));
    }
    public boolean poseClear() { return ApocalypseMotion.cleared(getTurretYRot(), -getTurretXRot(), entityData.get(ROCKET_ELEVATION)); }
    public float rocketElevation(float partialTicks) { return Mth.lerp(partialTicks, oldRocket, entityData.get(ROCKET_ELEVATION)); }
    public float recoil(String weapon, float partialTicks) {
        GunData gun = getGunData(weapon); if (gun == null) return 0;
        // The shoot animation timer over 14 ticks, clamped to 0 to 1, then smoothed with 3v² -
        // 2v³. For example, timer 7 at partial tick 0 gives v = 0.5 and recoil 0.5.
        float value = Mth.clamp((gun.shootAnimationTimer.get() - partialTicks) / 14.0F, 0F, 1F);
        return value * value * (3F - 2F * value);
    }
    public Matrix4d groupTransform(String group, float partialTicks) {
        // Only the two main gun groups get recoil in their local transform.
        double recoil = group.equals("MainL") || group.equals("MainR") ? recoil(group, partialTicks) : 0D;
        return getVehicleTransform(partialTicks).mul(ApocalypseRig.INSTANCE.local(group, getTurretYaw(partialTicks), -getTurretPitch(partialTicks), rocketElevation(partialTicks), recoil));
    }
    @Override public Matrix4d getTransformFromString(String part, float partialTicks) {
        // The ten characters of "Apocalypse" are stripped, so "ApocalypseTurret" uses group
        // "Turret".
        return part != null && part.startsWith("Apocalypse") ? groupTransform(part.substring(10), partialTicks) : super.getTransformFromString(part, partialTicks);
    }
    @Override public Quaterniond getRotationFromString(String part, float partialTicks) {
        return part != null && part.startsWith("Apocalypse") ? groupTransform(part.substring(10), partialTicks).getNormalizedRotation(new Quaterniond()) : super.getRotationFromString(part, partialTicks);
    }
    @Override public Quaterniond getRotationFromString(String part) {
        return part != null && part.startsWith("Apocalypse") ? getRotationFromString(part, 1F) : super.getRotationFromString(part);
    }

    private String muzzleName(String weapon) {
        GunData gun = getGunData(weapon);
        // 按发射序号在火箭与导弹的多个炮口间轮换。
        int index = gun == null ? 0 : Math.floorMod(gun.fireIndex.get(), 4);
        return switch (weapon) {
            case "MainL" -> "muzzle_main_l";
            case "MainR" -> "muzzle_main_r";
            case "RocketL" -> "muzzle_rocket_l_0" + (index + 1);
            case "RocketR" -> "muzzle_rocket_r_0" + (index + 1);
            // Indices 0 and 1 map to the left missile muzzles 01 and 02, and 2 and 3 to the right
            // ones. For example, fireIndex 6 gives index 2 and "muzzle_missile_r_01".
            case "Missiles" -> "muzzle_missile_" + (index < 2 ? "l" : "r") + "_0" + (index % 2 + 1);
            default -> throw new IllegalArgumentException("Unknown Apocalypse weapon " + weapon);
        };
    }
    private static String weaponGroup(String weapon) {
        // "MainL" and "MainR" keep their own group, both rocket pods share "Rocket", and any other
        // weapon uses "Turret".
        return weapon.startsWith("Main") ? weapon : weapon.startsWith("Rocket") ? "Rocket" : "Turret";
    }
    @Override public Vec3 getShootPos(String weapon, float partialTicks) {
        ApocalypseRig.Muzzle muzzle = ApocalypseRig.INSTANCE.muzzles.get(muzzleName(weapon));
        return ApocalypseRig.transformPoint(groupTransform(weaponGroup(weapon), partialTicks), muzzle.position());
    }
    public Vec3 getShootPos(Entity player, float partialTicks) {
        // A seat with no gun falls back to the entity's eye position.
        String weapon = getGunName(getSeatIndex(player)); return weapon == null ? getEyePosition(partialTicks) : getShootPos(weapon, partialTicks);
    }
    public Vec3 getShootPosForHud(Entity player, float partialTicks) { return getShootPos(player, partialTicks); }
    @Override public Vec3 getShootVec(String weapon, float partialTicks) {
        ApocalypseRig.Muzzle muzzle = ApocalypseRig.INSTANCE.muzzles.get(muzzleName(weapon));
        return ApocalypseRig.transformDirection(groupTransform(weaponGroup(weapon), partialTicks), muzzle.direction());
    }
    public Vec3 getShootVec(Entity player, float partialTicks) {
        String weapon = getGunName(getSeatIndex(player)); return weapon == null ? getViewVector(partialTicks) : getShootVec(weapon, partialTicks);
    }
    public Vec3 getShootDirectionForHud(Entity player, float partialTicks) {
        // With missiles selected the HUD shows the player's look direction in place of the muzzle
        // axis.
        return getWeaponIndex(0) == 2 && player != null ? player.getViewVector(partialTicks) : getShootVec(player, partialTicks);
    }
    public Vec3 getSeekVec(Entity player, float partialTicks) { return player == null ? getViewVector(partialTicks) : player.getViewVector(partialTicks); }
    /**
     * The lock origin sits 1.4 above the yaw pivot in the turret frame.
     */
    public Vec3 lockOrigin() { return ApocalypseRig.transformPoint(groupTransform("Turret", 1F), ApocalypseRig.INSTANCE.yaw.add(0, 1.4, 0)); }
    Vec3 firingPivot(String weapon) {
        ApocalypseRig rig = ApocalypseRig.INSTANCE;
        Vec3 local = weapon.startsWith("Main") ? rig.main : weapon.startsWith("Rocket") ? rig.rocket : rig.yaw.add(0, 1.4, 0);
        // Right-hand weapons mirror the pivot's local x. "Missiles" does not end in "R" and is
        // never mirrored.
        if (weapon.endsWith("R")) local = new Vec3(-local.x, local.y, local.z);
        return ApocalypseRig.transformPoint(groupTransform(weaponGroup(weapon), 1F), local);
    }

    /** COLLISION 盒仅供原生碰撞查询，伤害与瞄准只使用非碰撞盒。 */
    @Override public List<OBB> getOBBs() {
        // The cache is keyed on list identity, not contents.
        List<OBB> source = super.getOBBs();
        if (source != nativeBoxes) {
            nativeBoxes = source;
            damageBoxes = source.stream().filter(box -> box.part != OBB.Part.COLLISION).toList();
        }
        return damageBoxes;
    }

    /** 直接从碰撞盒信息取 OBB。 */
    @Override public OBB getCollisionOBB() {
        OBBInfo info = getCollisionOBBInfo();
        return info == null ? null : info.getOBB();
    }

    @Override
    public void tick() {
        // The snapshots must be taken before super.tick changes the synced values.
        oldRocket = entityData.get(ROCKET_ELEVATION);
        oldTrackL = entityData.get(TRACK_L);
        oldTrackR = entityData.get(TRACK_R);
        oldWheelL = entityData.get(WHEEL_L);
        oldWheelR = entityData.get(WHEEL_R);
        Vec3 priorPosition = position();
        float priorBodyYaw = getYRot();
        // Reload preparation runs before the base tick in each tick.
        armament.prepareReloads();
        super.tick();
        if (isRemoved()) return;
        if (!level().isClientSide) {
            // Body heading is averaged over the tick so the forward component of a turning move is
            // measured along the mid-turn heading.
            double dYaw = Math.toRadians(ApocalypseMotion.degrees(getYRot() - priorBodyYaw));
            double average = Math.toRadians(priorBodyYaw) + dYaw * 0.5;
            Vec3 delta = position().subtract(priorPosition);
            // Signed travel along the heading (-sin, cos); a pure 0.2-block forward move gives
            // 0.2.
            double lateral = -Math.sin(average) * delta.x + Math.cos(average) * delta.z;
            // Jumps of 4 blocks or more, or turns of 0.5 radians or more, leave the tracks as they
            // are.
            if (delta.lengthSqr() < 16 && Math.abs(dYaw) < 0.5) {
                // The yaw change is taken from the left side's travel and added to the right, so
                // turning in place moves the two sides in opposite directions.
                gear(TRACK_L, WHEEL_L, lateral - 2.075 * dYaw);
                gear(TRACK_R, WHEEL_R, lateral + 2.075 * dYaw);
            }
        }
        // The OBBs are updated before the bounding box is rebuilt from them.
        updateOBB();
        refreshBoundingBoxFromOBBs();
        emitExhaust(position().subtract(priorPosition));
    }

    private void emitExhaust(Vec3 travel) {
        // Smoke appears only on the client, every third tick, for a running intact engine whose
        // move this tick is at least 0.015 blocks horizontal and at most 2 blocks overall.
        if (!level().isClientSide || isWreck() || !engineRunning() || tickCount % 3 != 0
                || travel.horizontalDistanceSqr() < 0.015 * 0.015 || travel.lengthSqr() > 4.0) return;
        Matrix4d body = getVehicleTransform(1F);
        for (ApocalypseRig.Muzzle muzzle : ApocalypseRig.INSTANCE.exhausts) {
            Vec3 point = ApocalypseRig.transformPoint(body, muzzle.position()), velocity = ApocalypseRig.transformDirection(body, muzzle.direction()).scale(0.06).add(0, 0.025, 0);
            level().addParticle(ParticleTypes.SMOKE, point.x, point.y, point.z, velocity.x, velocity.y, velocity.z);
        }
    }

    private void gear(EntityDataAccessor<Float> trackKey, EntityDataAccessor<Float> wheelKey, double surfaceTravel) {
        ApocalypseRig rig = ApocalypseRig.INSTANCE;
        // Track phase advances by travel over the first track's length, and wheel angle by travel
        // over the first wheel's radius converted to degrees. For example, 0.1 travel with radius
        // 0.5 adds about 11.46°.
        entityData.set(trackKey, (float) ApocalypseMotion.wrap(entityData.get(trackKey) + surfaceTravel / rig.tracks.get(0).length(), 1));
        entityData.set(wheelKey, (float) ApocalypseMotion.wrap(entityData.get(wheelKey) + Math.toDegrees(surfaceTravel / rig.wheels.get(0).radius()), 360));
    }

    public float trackPhase(boolean left, float partialTicks) {
        // The cycle length passed in lets interpolation run across the wrap point.
        return ApocalypseMotion.interpolateCycle(left ? oldTrackL : oldTrackR, entityData.get(left ? TRACK_L : TRACK_R), partialTicks, 1F);
    }

    public float wheelAngle(boolean left, float partialTicks) {
        return ApocalypseMotion.interpolateCycle(left ? oldWheelL : oldWheelR, entityData.get(left ? WHEEL_L : WHEEL_R), partialTicks, 360F);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Takes players only, and only while the vehicle is empty.
        return passenger instanceof Player && getPassengers().isEmpty() && super.canAddPassenger(passenger);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); CompoundTag data = new CompoundTag();
        // All fields go into one nested "DnvApocalypse" tag marked with schema 1.
        data.putInt("Schema", 1); data.putInt("NextMain", entityData.get(NEXT_MAIN)); data.putInt("NextRocket", entityData.get(NEXT_ROCKET));
        data.putInt("PreferredAmmo", preferredAmmo()); data.putFloat("RocketElevation", entityData.get(ROCKET_ELEVATION));
        armament.save(data); tag.put("DnvApocalypse", data);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A save without the nested tag reads as an empty compound, so every value falls back to
        // 0.
        super.readAdditionalSaveData(tag); CompoundTag data = tag.getCompound("DnvApocalypse");
        entityData.set(NEXT_MAIN, data.getInt("NextMain") & 1); entityData.set(NEXT_ROCKET, data.getInt("NextRocket") & 1);
        setPreferredAmmo(data.getInt("PreferredAmmo"));
        // The saved rocket elevation is limited again against the loaded turret yaw, and oldRocket
        // is set to match so the first frame does not interpolate from a stale angle.
        entityData.set(ROCKET_ELEVATION, ApocalypseMotion.elevation(data.getFloat("RocketElevation"), getTurretYRot(), true));
        oldRocket = entityData.get(ROCKET_ELEVATION); armament.load(data);
    }
}

/*
 * Drives a single-seat tracked vehicle whose only main gun points along the hull: the turret never
 * yaws, and the hull turns to follow the driver's look direction. On the server, every request to
 * fire goes through the Project612Armament field, which checks that the shot may run, queues one
 * native shot and admits only the projectile that shot produces. The travel and tick logic limit
 * turning and ground speed, and turn hull movement into left and right track phases and wheel
 * angles. These values are stored in synced entity data so clients can animate them between ticks.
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
import com.telrelin.doggiesnewvehicle.api.combat.DnvPhysicalArmor;
import com.telrelin.doggiesnewvehicle.core.DnvArmorRules;
import com.telrelin.doggiesnewvehicle.core.DnvNativeRemoteShotGuard;

import java.util.List;
import java.util.UUID;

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

public final class DnvProject612Entity extends VehicleEntity implements DnvColdArmor, DnvPhysicalArmor, DnvHullTarget, DnvNativeShotAdmission, DnvNativeRemoteShotGuard {
    public static final String TYPE_ID = "doggievehicle:project612";
    /**
     * Track phases are wrapped with period 1 and wheel angles with period 360 in gear, and all
     * four start at zero in defineSynchedData.
     */
    private static final EntityDataAccessor<Float> TRACK_L = scalar();
    private static final EntityDataAccessor<Float> TRACK_R = scalar();
    private static final EntityDataAccessor<Float> WHEEL_L = scalar();
    private static final EntityDataAccessor<Float> WHEEL_R = scalar();
    private final Project612Armament armament = new Project612Armament(this);
    /**
     * These hold the synced values copied at the start of each tick, so trackPhase and wheelAngle
     * can interpolate from them to the current value.
     */
    private float oldTrackL;
    private float oldTrackR;
    private float oldWheelL;
    private float oldWheelR;
    /**
     * nativeBoxes is the list instance last returned by super.getOBBs(), and getOBBs uses it to
     * tell when damageBoxes must be rebuilt.
     */
    private List<OBB> nativeBoxes;
    private List<OBB> damageBoxes;

    public DnvProject612Entity(EntityType<? extends DnvProject612Entity> type, Level level) {
        super(type, level);
    }

    @Override
    public Tier coldArmorTier() {
        return Tier.HEAVY;
    }

    @Override
    public float ordinaryArmorReduction() {
        return DnvArmorRules.Profile.HEAVY.reduction();
    }

    private static EntityDataAccessor<Float> scalar() {
        return SynchedEntityData.defineId(DnvProject612Entity.class, EntityDataSerializers.FLOAT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TRACK_L, 0F);
        builder.define(TRACK_R, 0F);
        builder.define(WHEEL_L, 0F);
        builder.define(WHEEL_R, 0F);
    }

    @Override
    public boolean canShoot(LivingEntity actor) {
        // On the client the base vehicle's check decides; on the server armament.ready decides,
        // and it also refuses while an earlier shot is still queued.
        return actor != null
                && actor == getFirstPassenger() && actor.isAlive() && !actor.isSpectator() && !isWreck()
                && (level().isClientSide ? super.canShoot(actor) : armament.ready(actor));
    }

    /**
     * Target and point are ignored, and armament.fire with a null weapon name is treated as a
     * request for the "Main" gun.
     */
    public void vehicleShoot(LivingEntity actor, UUID target, Vec3 point) {
        armament.fire(actor, null);
    }

    @Override
    public boolean permitsNativeClientFire(Entity actor, Entity lockedTarget, boolean locked, GunData gun) {
        // Native client fire is allowed only for a live, non-spectator player in the first seat,
        // with weapon slot 0 selected, the "Main" GunData instance passed in, and an unblocked
        // path from the pivot to just past the muzzle.
        return actor instanceof Player && actor == getFirstPassenger() && actor.isAlive() && !actor.isSpectator()
                && !isRemoved() && !isWreck() && getWeaponIndex(0) == 0
                && gun != null && gun == getGunData("Main") && armament.clear();
    }

    public void vehicleShoot(LivingEntity actor, String weapon, Vec3 point) {
        armament.fire(actor, weapon);
    }

    @Override
    public void vehicleShoot(LivingEntity actor, String weapon, UUID target, Vec3 point) {
        armament.fire(actor, weapon);
    }

    /**
     * Calls the base implementation directly, skipping this class's overrides, so the base
     * vehicle's own fire path runs; armament.fire calls it only after marking the shot as queued.
     */
    void submitNativeShot(LivingEntity actor) {
        super.vehicleShoot(actor, "Main", null, null);
    }

    @Override
    public Runnable guardNativeShot(Runnable work) {
        return armament.guard(work);
    }

    @Override
    public boolean deferNativeShotEffects() {
        // Returns true, so the effects are not run by the native path; armament.guard runs
        // afterShoot and the shot sound itself, and only once a projectile has been accepted.
        return true;
    }

    @Override
    public void onNativeShotQueueResult(boolean accepted) {
        armament.queueResult(accepted);
    }

    @Override
    public boolean admitNativeProjectile(ServerLevel level, Entity projectile, ShootParameters p) {
        return armament.admit(level, projectile, p);
    }

    @Override
    public boolean nativeProjectileAccepted(ShootParameters p) {
        return armament.accepted(p);
    }

    @Override
    public void afterShoot(GunData gun, Vec3 direction) {
        super.afterShoot(gun, direction);
        if (level() instanceof ServerLevel server && gun == getGunData("Main")) {
            ParticleTool.spawnBigCannonMuzzleParticles(direction, getShootPos("Main", 1F), server, this);
        }
    }

    @Override
    public float getEngineSoundVolume() {
        // While the engine runs the volume never falls below 0.16; with the engine off it is
        // silent.
        return engineRunning() ? Math.max(.16F, super.getEngineSoundVolume()) : 0F;
    }

    @Override
    public void travel() {
        float before = getYRot();
        boolean left = leftInputDown();
        boolean right = rightInputDown();
        // hullAimError returns NaN when auto-steering does not apply, and steer records whether it
        // does.
        float error = hullAimError();
        boolean steer = Float.isFinite(error);
        if (steer) {
            // Within 0.05 degrees of the target heading, rotation and the held-turn counter are
            // reset, and no turn key is simulated.
            if (Math.abs(error) <= .05F) {
                setDeltaRot(0F);
                setHoldTick(0);
            } else {
                boolean turnRight = error > 0F;
                // While back is held, the simulated turn key is swapped to the other side.
                if (backInputDown()) {
                    turnRight = !turnRight;
                }
                setLeftInputDown(!turnRight);
                setRightInputDown(turnRight);
            }
        }
        setSprintInputDown(false);
        // The finally block restores the real turn keys even if super.travel throws, so simulated
        // input never lasts beyond this call.
        try {
            super.travel();
        } finally {
            setLeftInputDown(left);
            setRightInputDown(right);
        }
        // The yaw change from this tick is clamped to ±1 degree, whether or not auto-steer is
        // active. If steering turned past the target in the right direction, it stops exactly on
        // it: with an error of 0.4 and a raw turn of 1.0, the clamp gives 1.0, which is then cut
        // to 0.4.
        float actual = Mth.clamp(ApocalypseMotion.degrees(getYRot() - before), -1F, 1F);
        if (steer && Math.signum(actual) == Math.signum(error) && Math.abs(actual) > Math.abs(error)) {
            actual = error;
            setDeltaRot(0F);
            setHoldTick(0);
        }
        setYRot(before + actual);
        Vec3 motion = getDeltaMovement();
        double forward = motion.dot(getViewVector(1F));
        // On the ground, horizontal speed is capped at 0.15 going forward and 0.05 going backward.
        // For example, 0.3 forward is scaled by 0.5 and keeps its direction, while vertical speed
        // is left unchanged.
        double limit = forward < 0D ? .05D : .15D;
        double horizontal = motion.horizontalDistance();
        if (onGround() && horizontal > limit) {
            setDeltaMovement(motion.x * limit / horizontal, motion.y, motion.z * limit / horizontal);
        }
    }

    private float hullAimError() {
        Entity driver = getNthEntity(0);
        // Returns NaN when there is no live player driver, when the vehicle is removed or wrecked,
        // on a client that does not control the vehicle, while airborne, with no energy, or while
        // a turn key is held by hand.
        if (!(driver instanceof Player) || !driver.isAlive() || driver.isSpectator() || isRemoved() || isWreck()
                || level().isClientSide && !isControlledByLocalInstance()
                || !onGround() || getEnergy() <= 0 || leftInputDown() || rightInputDown()) {
            return Float.NaN;
        }
        Vec3 view = driver.getViewVector(1F);
        // A look vector that is not finite, or that points almost straight up or down, has no
        // usable horizontal heading.
        if (!Double.isFinite(view.x + view.y + view.z) || view.horizontalDistanceSqr() < 1e-8) {
            return Float.NaN;
        }
        // atan2(-x, z) follows the yaw convention of the getViewVector call above; the result is a
        // signed angle wrapped to ±180. A view of (0, 0, 1) gives 0, so a hull yaw of 10 yields an
        // error of -10.
        return Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-view.x, view.z)) - getYRot());
    }

    @Override
    public float getTurretTurnYSpeed() {
        return 0F;
    }

    @Override
    public float getTurretTurnXSpeed() {
        return .9F;
    }

    public float getTurretMinPitch() {
        return -3F;
    }

    public float getTurretMaxPitch() {
        return 25F;
    }

    @Override
    public void adjustTurretAngle() {
        Entity driver = getNthEntity(0);
        if (driver == null || isWreck()) {
            return;
        }
        // The gun aims at a point 512 blocks along the driver's look, taken from the hull centre,
        // with the aim direction measured from the fixed firing pivot.
        Vec3 target = getBoundingBox().getCenter().add(driver.getViewVector(1F).scale(512D));
        turretAutoAimFromVector(target.subtract(firingPivot()));
    }

    @Override
    public void turretAutoAimFromVector(Vec3 direction) {
        super.turretAutoAimFromVector(direction);
        setTurretYRot(0F);
        // Yaw is pinned to zero. Pitch is clamped to [-25, 3], the negated form of
        // getTurretMinPitch and getTurretMaxPitch.
        setTurretXRot(Mth.clamp(getTurretXRot(), -25F, 3F));
    }

    public Matrix4d groupTransform(String group, float partial) {
        Matrix4d transform = getVehicleTransform(partial);
        // Only the "Main" group gets the rig's pitch transform; any other group uses the plain
        // hull transform.
        if (!group.equals("Main")) {
            return transform;
        }
        return transform.mul(Project612Rig.INSTANCE.local(getTurretPitch(partial)));
    }

    @Override
    public Matrix4d getTransformFromString(String name, float partial) {
        // Names that start with "Project612" (10 characters) are mapped to rig groups, so
        // "Project612Main" becomes the group "Main".
        if (name == null || !name.startsWith("Project612")) {
            return super.getTransformFromString(name, partial);
        }
        return groupTransform(name.substring(10), partial);
    }

    @Override
    public Quaterniond getRotationFromString(String name, float partial) {
        if (name == null || !name.startsWith("Project612")) {
            return super.getRotationFromString(name, partial);
        }
        return groupTransform(name.substring(10), partial).getNormalizedRotation(new Quaterniond());
    }

    @Override
    public Quaterniond getRotationFromString(String name) {
        if (name == null || !name.startsWith("Project612")) {
            return super.getRotationFromString(name);
        }
        return getRotationFromString(name, 1F);
    }

    /**
     * Uses only the hull transform with no gun pitch, so the pivot stays fixed relative to the
     * hull; it is the start of both the aim vector and the clear() ray.
     */
    Vec3 firingPivot() {
        return Project612Rig.point(getVehicleTransform(1F), Project612Rig.INSTANCE.pivot);
    }

    @Override
    public Vec3 getShootPos(String weapon, float partial) {
        return Project612Rig.point(groupTransform("Main", partial), Project612Rig.INSTANCE.muzzle);
    }

    @Override
    public Vec3 getShootVec(String weapon, float partial) {
        return Project612Rig.direction(groupTransform("Main", partial), Project612Rig.INSTANCE.direction);
    }

    public Vec3 getShootPos(Entity actor, float partial) {
        return getShootPos("Main", partial);
    }

    public Vec3 getShootVec(Entity actor, float partial) {
        return getShootVec("Main", partial);
    }

    public Vec3 getShootPosForHud(Entity actor, float partial) {
        return getShootPos("Main", partial);
    }

    public Vec3 getShootDirectionForHud(Entity actor, float partial) {
        return getShootVec("Main", partial);
    }

    @Override
    public List<OBB> getOBBs() {
        List<OBB> source = super.getOBBs();
        // The filtered list is rebuilt only when the base class returns a different list instance;
        // collision boxes are dropped here and come from getCollisionOBB instead.
        if (source != nativeBoxes) {
            nativeBoxes = source;
            damageBoxes = source.stream()
                    .filter(box -> box.part != OBB.Part.COLLISION)
                    .toList();
        }
        return damageBoxes;
    }

    @Override
    public OBB getCollisionOBB() {
        OBBInfo info = getCollisionOBBInfo();
        return info == null ? null : info.getOBB();
    }

    @Override
    public void tick() {
        // The old values are captured before super.tick changes anything, so clients interpolate
        // from last tick's value.
        oldTrackL = entityData.get(TRACK_L);
        oldTrackR = entityData.get(TRACK_R);
        oldWheelL = entityData.get(WHEEL_L);
        oldWheelR = entityData.get(WHEEL_R);
        Vec3 before = position();
        float yaw = getYRot();
        super.tick();
        if (isRemoved()) {
            return;
        }
        if (!level().isClientSide) {
            // turn is this tick's yaw change in radians; axis is the heading halfway through it,
            // and travel is the movement along that heading, whose forward vector is (-sin, cos).
            double turn = Math.toRadians(ApocalypseMotion.degrees(getYRot() - yaw));
            double axis = Math.toRadians(yaw) + turn * .5D;
            Vec3 move = position().subtract(before);
            double travel = -Math.sin(axis) * move.x + Math.cos(axis) * move.z;
            // A jump of 4 blocks or more (squared length 16), or a turn of 0.5 radians or more,
            // leaves the phases unchanged.
            if (move.lengthSqr() < 16D && Math.abs(turn) < .5D) {
                // The first track's x offset gives the half-spacing used for differential turning.
                // With a radius of 1.5 and a turn of 0.1 rad in place, the left track moves -0.15
                // and the right +0.15.
                double radius = Math.abs(Project612Rig.INSTANCE.tracks.get(0).x());
                gear(TRACK_L, WHEEL_L, travel - radius * turn);
                gear(TRACK_R, WHEEL_R, travel + radius * turn);
            }
        }
        updateOBB();
        refreshBoundingBoxFromOBBs();
    }

    private void gear(EntityDataAccessor<Float> track, EntityDataAccessor<Float> wheel, double arc) {
        Project612Rig rig = Project612Rig.INSTANCE;
        // The track phase moves forward by the fraction of one track loop covered, and the wheel
        // angle by arc / radius radians, converted to degrees.
        entityData.set(track, (float) ApocalypseMotion.wrap(entityData.get(track) + arc / rig.tracks.get(0).length(), 1D));
        entityData.set(wheel, (float) ApocalypseMotion.wrap(entityData.get(wheel) + Math.toDegrees(arc / rig.wheels.get(0).radius()), 360D));
    }

    public float trackPhase(boolean left, float partial) {
        return ApocalypseMotion.interpolateCycle(left ? oldTrackL : oldTrackR, entityData.get(left ? TRACK_L : TRACK_R), partial, 1F);
    }

    public float wheelAngle(boolean left, float partial) {
        return ApocalypseMotion.interpolateCycle(left ? oldWheelL : oldWheelR, entityData.get(left ? WHEEL_L : WHEEL_R), partial, 360F);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // The vehicle has one seat, and only a player can take it, only while it is empty.
        return passenger instanceof Player && getPassengers().isEmpty() && super.canAddPassenger(passenger);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Any shot still queued from before loading is dropped.
        armament.invalidate();
    }
}

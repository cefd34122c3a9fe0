/*
 * Runs a hovering armored vehicle with two modes: a mobile hover mode with a powered jump, and a
 * landed mode (MODE2) in which a hatch opens over 20 ticks. On the server, travel probes the
 * ground beneath five points, pays energy for motion, steers and tilts the hull and turns the
 * turret back to hold its world aim; each tick the server then packs pose, shots and counters into
 * the synced PRESENTATION tag, which the client replays through BlizzardPresentation instead of
 * simulating. Weapon index 0 goes to the cold beam helper, which calls back into traceLaser or
 * emitColdBolt; other shots go to the missile helper, which can put the driver into a TV missile
 * view that blocks input until endTv. Rig groups and anchors supply every transform, shoot
 * position and direction.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.DamageHandlerKt;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.api.DnvVehicleModeSwitch;
import com.telrelin.doggiesnewvehicle.api.combat.DnvColdArmor;
import com.telrelin.doggiesnewvehicle.api.combat.DnvHullTarget;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotAdmission;
import com.telrelin.doggiesnewvehicle.api.combat.DnvPhysicalArmor;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtillerySounds;
import com.telrelin.doggiesnewvehicle.core.DnvNativeRemoteShotGuard;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniond;

public final class DnvBlizzardEntity extends VehicleEntity implements
        DnvHullTarget, DnvNativeShotAdmission, DnvNativeRemoteShotGuard, DnvPhysicalArmor, DnvColdArmor, DnvVehicleModeSwitch {
    /**
     * Fixed values reported to the armor interfaces; neither depends on vehicle state.
     */
    @Override public float ordinaryArmorReduction() { return 0.55f; }
    @Override public Tier coldArmorTier() { return Tier.MEDIUM; }

    /**
     * Synced so clients can read firing(), which slows turret turning in getTurretTurnXSpeed and
     * getTurretTurnYSpeed.
     */
    private static final EntityDataAccessor<Boolean> FIRING = SynchedEntityData.defineId(DnvBlizzardEntity.class, EntityDataSerializers.BOOLEAN);
    private final BlizzardColdBeam beam = new BlizzardColdBeam(this);
    private final BlizzardMissileArmament missiles = new BlizzardMissileArmament(this);
    /**
     * Holds 0 or 1 and picks the left or right missile launch anchor in shootAnchor;
     * advanceMissilePort flips it, and loading masks the saved value with 1.
     */
    private static final EntityDataAccessor<Integer> NEXT_PORT = SynchedEntityData.defineId(DnvBlizzardEntity.class, EntityDataSerializers.INT);
    /**
     * While true, processInput receives no keys, adjustTurretAngle is skipped and driverReady is
     * false, so the hull cannot be driven or fired.
     */
    private static final EntityDataAccessor<Boolean> TV_ACTIVE = SynchedEntityData.defineId(DnvBlizzardEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Server-only TV link, set by beginTv and cleared by endTv; neither field is saved, and
     * loading clears both.
     */
    private UUID tvMissile;
    private ServerPlayer tvOperator;
    /**
     * Rewritten by the server every tick from presentationSnapshot; on the client it is the only
     * source of pose, shot history, jump cooldown and cold phase.
     */
    private static final EntityDataAccessor<CompoundTag> PRESENTATION = SynchedEntityData.defineId(
            DnvBlizzardEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private final BlizzardPresentation presentation = new BlizzardPresentation();
    /**
     * True for a tick when motion energy was paid or a jump is in progress; encoded into the pose
     * so the client's presentationPowered matches the server.
     */
    private boolean motionActive;
    private BlizzardPresentation.Pulse latestPulse;
    /**
     * Shot history keyed by game tick, in insertion order, trimmed to the 8 newest and pruned by
     * age in presentationSnapshot; null until the first shot and again after loading.
     */
    private Map<Long, BlizzardPresentation.Laser> recentLasers;
    private Map<Long, BlizzardPresentation.Pulse> recentPulses;
    /**
     * Cache for getOBBs: the last list returned by the parent and the same list without collision
     * boxes.
     */
    private List<OBB> nativeBoxes;
    private List<OBB> damageBoxes;
    /**
     * Jump state: jumpCooldown counts down from 1200, ascentTicks from a 60-tick climb budget and
     * jumpHoldTicks from a 100-tick hover at the target height.
     */
    private int jumpCooldown;
    private int ascentTicks;
    private int jumpHoldTicks;
    private double jumpTarget;
    private boolean previousJumpKey;
    private boolean fluidSupported;
    private float steeringRate;
    /**
     * DEPLOYED is true only while mode 2 sits within the landing band above the ground; HATCH
     * counts from 0 (closed) to 20 (open), one step per tick.
     */
    private static final EntityDataAccessor<Boolean> MODE2 = SynchedEntityData.defineId(DnvBlizzardEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DEPLOYED = SynchedEntityData.defineId(DnvBlizzardEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> HATCH = SynchedEntityData.defineId(DnvBlizzardEntity.class, EntityDataSerializers.INT);
    /**
     * Last laser trace (tick and both endpoints); emptied on mode change and on load so clients
     * stop drawing a stale beam.
     */
    private static final EntityDataAccessor<CompoundTag> LASER = SynchedEntityData.defineId(DnvBlizzardEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private int modeCooldown;
    /**
     * HATCH value from the previous tick, the start point for interpolation in hatchOpening.
     */
    private int previousHatch;
    private int clientHatch;
    private float pitchRate;
    private float rollRate;
    /**
     * Terrain tilt in degrees, written by supportHeight and used as the attitude target in travel.
     */
    private double groundPitch;
    private double groundRoll;
    private int driveTicks;
    private int previousDrive;

    public DnvBlizzardEntity(EntityType<? extends DnvBlizzardEntity> type, Level level) { super(type, level); }
    /**
     * On the server, full hull health repairs every part: turret, both wheels, both engines and
     * turret burning are reset before the parent logic runs. A non-finite or non-positive maximum,
     * or a non-finite health, skips the reset.
     */
    @Override public void handlePartHealth() {
        float maximum = this.getMaxHealth();
        if (!this.level().isClientSide && !this.isRemoved() && !this.isWreck() && Float.isFinite(maximum) && maximum > 0
                && Float.isFinite(this.getHealth()) && this.getHealth() >= maximum) {
            this.setTurretHealth(this.getTurretMaxHealth()); this.setTurretDamaged(false);
            this.setLeftWheelHealth(this.getWheelMaxHealth()); this.setLeftWheelDamaged(false);
            this.setRightWheelHealth(this.getWheelMaxHealth()); this.setRightWheelDamaged(false);
            this.setMainEngineHealth(this.getEngineMaxHealth()); this.setMainEngineDamaged(false);
            this.setSubEngineHealth(this.getEngineMaxHealth()); this.setSubEngineDamaged(false);
            this.setTurretBurned(false); this.setTurretBurnTimer(0);
        }
        super.handlePartHealth();
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder); builder.define(FIRING, false); builder.define(NEXT_PORT, 0);
        // Both tag entries start empty; readers use contains checks or the tag getters' zero
        // defaults.
        builder.define(TV_ACTIVE, false); builder.define(PRESENTATION, new CompoundTag());
        builder.define(MODE2, false); builder.define(DEPLOYED, false); builder.define(HATCH, 0);
        builder.define(LASER, new CompoundTag());
    }

    public boolean mode2() { return entityData.get(MODE2); }
    /**
     * Needs all three at once: mode 2 selected, landed, and the hatch fully open at 20.
     */
    public boolean mode2Ready() { return mode2() && entityData.get(DEPLOYED) && entityData.get(HATCH) == 20; }
    /**
     * True only in mode 1 with the hatch fully closed; supportHeight passes it to
     * BlizzardSurface.sample, so a closing hatch still counts as not hovering.
     */
    public boolean hovering() { return !mode2() && entityData.get(HATCH) == 0; }
    /**
     * Interpolates between last tick's and this tick's hatch step, then scales to 0..1; for
     * example previousHatch 10, HATCH 11, partial 0.5 gives 10.5 / 20 = 0.525.
     */
    public float hatchOpening(float partial) {
        return Mth.lerp(partial, previousHatch, entityData.get(HATCH)) / 20;
    }
    public CompoundTag laserSnapshot() { return entityData.get(LASER); }
    void clearLaser() { entityData.set(LASER, new CompoundTag()); }
    /**
     * Server-side and only for the ready driver, outside the 10-tick cooldown and not during a
     * jump climb or hold. Entering mode 2 is refused when the highest ground probe is fluid. Any
     * switch clears DEPLOYED, firing and the laser, so the hatch must land again before mode2Ready
     * holds.
     */
    @Override public boolean requestMode(Player actor) {
        if (!this.level().isClientSide && actor == this.getFirstPassenger() && this.driverReady()
                && this.modeCooldown <= 0 && this.ascentTicks <= 0 && this.jumpHoldTicks <= 0) {
            if (!mode2()) {
                // Called for its side effect: it refreshes fluidSupported (and the terrain tilt)
                // before the fluid check.
                this.supportHeight();
                if (this.fluidSupported) return false;
            }
            entityData.set(MODE2, !mode2()); this.beam.modeChanged(); entityData.set(DEPLOYED, false);
            this.modeCooldown = 10; this.setFiring(false); this.clearLaser(); return true;
        }
        return false;
    }

    /**
     * Replaces normal travel while mode 2 is selected or the hatch is not yet closed. Landed means
     * within 0.1 below to 0.08 above the ground. The hatch opens a step per tick only when landed
     * and powered and closes otherwise, so after leaving mode 2 it takes up to 20 ticks before
     * hover travel resumes.
     */
    private void deploymentTravel(double ground) {
        boolean support = Double.isFinite(ground);
        boolean landed = mode2() && support && this.getY() >= ground - .1
                && this.getY() <= ground + .08;
        entityData.set(DEPLOYED, landed);
        int hatch = entityData.get(HATCH);
        entityData.set(HATCH, Mth.clamp(hatch + ((landed && powered()) ? 1 : -1), 0, 20));
        // Clears steering, attitude and drive build-up so hover travel restarts from rest when the
        // hatch has closed.
        this.rollRate = 0; this.pitchRate = 0; this.steeringRate = 0; this.previousDrive = 0; this.driveTicks = 0;
        // With ground found, the descent is proportional: 1 block above gives (0 - 1) * 0.35 =
        // -0.35, clamped to -0.22; 0.1 below gives +0.035. With no ground it falls with 0.04
        // gravity per tick, capped at -0.35.
        double vertical = support ? Mth.clamp((ground - this.getY()) * .35, -.22, .06)
                : Math.max(-.35, this.getDeltaMovement().y - .04);
        // Horizontal motion is dropped entirely in this mode, and vertical motion is zero once
        // landed.
        this.setDeltaMovement(new Vec3(0, landed ? 0 : vertical, 0));
        this.setPower(0);
    }

    /**
     * Casts 80 blocks along the cold beam anchor and stops at the first block collider, ignoring
     * fluids. Returns false when the path reaches unloaded chunks, so the caller can react; with
     * damage false it returns true after the clip without recording anything.
     */
    boolean traceLaser(boolean damage) {
        Vec3 from = this.getShootPos("ColdBeam", 1);
        Vec3 end = from.add(this.getShootVec("ColdBeam", 1).scale(80)); if (!BlizzardLoadedPath.loaded(this, from, end)) return false;
        BlockHitResult wall = this.level().clip(new ClipContext(from,end,
                ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this));
        if (wall.getType()!=HitResult.Type.MISS) end=wall.getLocation();
        if (!damage) return true;
        Entity owner=this.getFirstPassenger();
        // The damage type is looked up from the registry each call; getHolderOrThrow throws if the
        // blizzard_cold entry is absent.
        if (damage) { ResourceKey<DamageType> key=ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle","blizzard_cold"));
            DamageSource source=new DamageSource(this.level().registryAccess()
                    .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key),this,owner);
            // Hits every matching entity along the trace, not just the first; the filter skips the
            // vehicle itself, its driver and anything riding it.
            for (BlizzardTrace.Hit hit:BlizzardTrace.piercing(this.level(),from,end,entity ->
                    entity.isAlive()&&entity.isPickable()&&!entity.isSpectator()&&entity!=this
                            &&entity!=owner&&entity.getRootVehicle()!=this)) {
                DamageHandlerKt.forceHurt(hit.entity(), source, BlizzardColdDamage.amount(hit.entity(), true));
                // Clearing the hurt cooldown after each hit keeps it from blocking the next beam
                // hit on the same entity.
                hit.entity().invulnerableTime = 0;
            }
        }
        // Synced trace record that the client reads through acceptLaser in handleClientSync.
        CompoundTag tag=new CompoundTag(); tag.putLong("Tick",this.level().getGameTime());
        tag.putDouble("Ox",from.x); tag.putDouble("Oy",from.y); tag.putDouble("Oz",from.z);
        tag.putDouble("Ex",end.x); tag.putDouble("Ey",end.y); tag.putDouble("Ez",end.z);
        entityData.set(LASER,tag); if (recentLasers==null) recentLasers=new LinkedHashMap<>();
        recentLasers.put(this.level().getGameTime(),new BlizzardPresentation.Laser(this.level().getGameTime(),from,end));
        while (recentLasers.size()>8) recentLasers.remove(recentLasers.keySet().iterator().next());
        // A pulse with zero velocity and zero distance marks a laser; the client picks the laser
        // sound when the velocity length is zero.
        if (damage) latestPulse=new BlizzardPresentation.Pulse(this.level().getGameTime(),from,Vec3.ZERO,0);
        return true;
    }

    public boolean firing() { return entityData.get(FIRING); }
    void setFiring(boolean value) { entityData.set(FIRING, value); }
    /**
     * Ignored on clients and for anyone but the driver; clears the held fire input and lets the
     * beam helper end its firing.
     */
    @Override public void releaseNativeFire(Entity actor) {
        if (this.level().isClientSide) return;
        if (actor == null || actor != this.getFirstPassenger()) return;
        this.setFireInputDown(false);
        this.beam.release();
    }

    /**
     * Spawns a cold bolt at the muzzle moving 8 blocks per tick along the aim and records a pulse
     * with a nominal distance of 256. The bolt later reports where it ended through
     * presentationEnd, which shortens the recorded pulse.
     */
    boolean emitColdBolt() {
        if (!(this.level() instanceof ServerLevel server)) return false;
        DnvBlizzardColdBolt bolt = BlizzardContent.BOLT.get().create(server);
        if (bolt == null) return false; bolt.setOwner(this.getFirstPassenger());
        bolt.setPos(this.getShootPos("ColdBeam", 1)); bolt.setDeltaMovement(this.getShootVec("ColdBeam", 1).scale(8.0));
        if (!server.addFreshEntity(bolt)) return false;
        long shotTick = this.level().getGameTime();
        latestPulse = new BlizzardPresentation.Pulse(shotTick, bolt.position(), bolt.getDeltaMovement(),
                256.0);
        if (recentPulses == null) recentPulses = new LinkedHashMap<>();
        recentPulses.put(shotTick, latestPulse);
        while (recentPulses.size() > 8) recentPulses.remove(recentPulses.keySet().iterator().next());
        // The callback captures shotTick, so a bolt that ends after newer shots still updates its
        // own entry.
        bolt.presentationEnd = distance -> endPulse(shotTick, distance); return true;
    }

    /**
     * Ignores invalid distances and entries already trimmed or pruned. It only shortens a pulse: a
     * bolt ending at 40 turns 256 into 40, and the latest pulse is replaced only if it is the same
     * shot.
     */
    private void endPulse(long shotTick, double distance) {
        if (recentPulses == null || !Double.isFinite(distance) || distance < 0) return;
        BlizzardPresentation.Pulse pulse = recentPulses.get(shotTick);
        if (pulse == null) return;
        BlizzardPresentation.Pulse ended = new BlizzardPresentation.Pulse(shotTick, pulse.origin(),
                pulse.velocity(), Math.min(distance, pulse.distance()));
        recentPulses.put(shotTick, ended);
        if (latestPulse != null && latestPulse.tick() == shotTick) latestPulse = ended;
    }

    /**
     * Mid-jump counters keep the vehicle powered with no energy, so a started jump can finish.
     */
    public boolean powered() { return isAlive() && !isWreck() && (getEnergy() > 0 || ascentTicks > 0 || jumpHoldTicks > 0); }
    /**
     * Clients rely on the flag decoded from the synced pose; the server uses motionActive from its
     * last travel.
     */
    public boolean presentationPowered() {
        BlizzardPresentation.Pose pose=presentation.sample(1);
        return isAlive() && !isWreck() && (this.level().isClientSide
                ? pose != null && pose.motionPowered()
                : motionActive);
    }
    public boolean hasTv() { return entityData.get(TV_ACTIVE); }
    /**
     * Ready means powered, not in TV view, and ridden first by a living player who is not a
     * spectator.
     */
    boolean driverReady(){return powered()&&!hasTv()&&getFirstPassenger() instanceof Player player&&player.isAlive()&&!player.isSpectator();}
    /**
     * Only the server steps movement; clients take every pose from the snapshot.
     */
    @Override public boolean isControlledByLocalInstance(){return !this.level().isClientSide;}

    @Override public void adjustTurretAngle() { if (!this.level().isClientSide && !hasTv()) super.adjustTurretAngle(); }
    /**
     * TV view zeroes every key, so the hull gets no input while a missile is being guided.
     */
    @Override public void processInput(short keys) { super.processInput(hasTv() ? 0 : keys); }
    /**
     * On the client, samples the previous pose before the new snapshot is accepted so it can
     * compare them. The turret sound plays only when the two poses are at most 20 ticks and 64
     * blocks apart (4096 = 64 squared) and the vehicle is powered or deployed, so long gaps or
     * teleports do not sound as a sweep.
     */
    @Override public void handleClientSync() {
        if (!this.level().isClientSide) {
            super.handleClientSync();
            return;
        }
        BlizzardPresentation.Pose previousPose = presentation.sample(1);
        presentation.accept(entityData.get(PRESENTATION)); presentation.acceptLaser(entityData.get(LASER));
        previousHatch = clientHatch; clientHatch = entityData.get(HATCH);
        BlizzardPresentation.Pose pose = presentation.advance(); if (pose != null) {
            float previousYaw = this.getTurretYRot(), previousPitch = this.getTurretXRot();
            this.setPos(pose.position());
            this.setYRot(pose.yaw()); this.setXRot(pose.pitch()); this.setZRot(pose.roll());
            this.setTurretYRot(pose.turretYaw()); this.setTurretXRot(pose.turretPitch());
            if (previousPose != null && pose.tick() - previousPose.tick() <= 20
                    && pose.position().distanceToSqr(previousPose.position()) <= 4096
                    && (pose.motionPowered() || mode2Ready())) {
                this.turretTurnSound(Mth.wrapDegrees(pose.turretPitch() - previousPitch),
                        Mth.wrapDegrees(pose.turretYaw() - previousYaw), .95F);
            }
        }
        // Zero velocity marks a laser pulse, which plays the laser sound at volume 2; bolt pulses
        // play the fire sound at 0.8.
        BlizzardPresentation.Pulse sound = presentation.pollSound(); if (sound != null) {
            Vec3 muzzle = sound.origin();
            this.level().playLocalSound(muzzle.x, muzzle.y, muzzle.z,
                    sound.velocity().lengthSqr()==0 ? DnvArtillerySounds.BLIZZARD_LASER.get()
                            : DnvArtillerySounds.BLIZZARD_FIRE.get(), SoundSource.BLOCKS,
                    sound.velocity().lengthSqr()==0 ? 2 : .8F, 1, false);
        }
        // Zeroing velocity stops the client from drifting between snapshots.
        this.setDeltaMovement(Vec3.ZERO);
    }
    public BlizzardPresentation presentation() { return presentation; }
    public int jumpCooldownTicks() {
        // Clients read the synced value clamped to 0..1200; before a snapshot has the key they
        // report the full 1200, a full cooldown.
        if (!this.level().isClientSide) return jumpCooldown;
        CompoundTag snapshot = entityData.get(PRESENTATION);
        return snapshot.contains("JumpCooldown", Tag.TAG_INT)
                ? Mth.clamp(snapshot.getInt("JumpCooldown"), 0, 1200) : 1200;
    }
    public int coldPhase() {
        return this.level().isClientSide ? entityData.get(PRESENTATION).getInt("ColdPhase")
                : beam.phase();
    }
    /**
     * Guards against NaN or out-of-range charge from either source by returning 0 or clamping to
     * 0..1.
     */
    public float coldProgress() {
        float value = this.level().isClientSide ? entityData.get(PRESENTATION).getFloat("ColdProgress")
                : this.getChargeProgress();
        return Float.isFinite(value) ? Mth.clamp(value, 0, 1) : 0;
    }
    /**
     * Encodes the current pose with the latest pulse, then drops bolt pulses older than
     * BlizzardRules.BOLT_LIFE + 4 ticks and lasers older than 24 ticks before appending them, so
     * each tick's snapshot holds only shots the client can still show.
     */
    private CompoundTag presentationSnapshot() {
        CompoundTag snapshot = BlizzardPresentation.encode(new BlizzardPresentation.Pose(this.level().getGameTime(),
                position(), getYRot(), getXRot(), getRoll(), getTurretYRot(), getTurretXRot(), getDeltaMovement(),
                motionActive), latestPulse);
        if (recentPulses != null) {
            recentPulses.values().removeIf(pulse -> this.level().getGameTime() - pulse.tick()
                    > BlizzardRules.BOLT_LIFE + 4);
            BlizzardPresentation.appendPulses(snapshot, recentPulses.values());
        }
        if (recentLasers != null) {
            recentLasers.values().removeIf(shot -> this.level().getGameTime()-shot.tick()>24L);
            BlizzardPresentation.appendLasers(snapshot, recentLasers.values());
        }
        snapshot.putInt("JumpCooldown", jumpCooldown);
        snapshot.putInt("ColdPhase", beam.phase()); snapshot.putFloat("ColdProgress", getChargeProgress());
        return snapshot;
    }

    /**
     * Clients use the synced pose velocity because handleClientSync zeroes the entity's own
     * motion.
     */
    public Vec3 presentationVelocity() {
        BlizzardPresentation.Pose pose = presentation.sample(1);
        return this.level().isClientSide&&pose!=null?pose.velocity():this.getDeltaMovement();
    }

    /**
     * Wraps yaw into -180..180 and shifts the previous yaw by the same amount; for example 190
     * becomes -170 and the previous value moves by -360, so interpolation does not spin a full
     * turn.
     */
    @Override public void setTurretYRot(float value) { float wrapped=Mth.wrapDegrees(value); this.setTurretYRotO(this.getTurretYRotO()+wrapped-value); super.setTurretYRot(wrapped); }
    @Override public float getTurretYaw(float partial) { return Mth.rotLerp(partial,this.getTurretYRotO(),this.getTurretYRot()); }

    /**
     * Server-only movement step, in a fixed order: end jumps if dead, zero input without a ready
     * driver, probe the ground, route mode 2 or an open hatch to deploymentTravel, handle the
     * jump, charge motion energy, then steer, tilt, stabilise the turret and build the new
     * velocity.
     */
    @Override public void travel() {
        if (this.level().isClientSide) return;
        motionActive=false;
        // A dead or wrecked vehicle drops its jump at once and keeps no upward speed.
        if ((!this.isAlive()||this.isWreck()) && (ascentTicks>0||jumpHoldTicks>0)) {
            jumpHoldTicks=0; ascentTicks=0;
            Vec3 stopped = this.getDeltaMovement();
            this.setDeltaMovement(new Vec3(stopped.x, Math.min(0, stopped.y), stopped.z));
        }
        boolean driven = driverReady(); if (!driven) this.processInput((short)0);
        boolean powered = powered(); double ground = supportHeight();
        if (modeCooldown>0) modeCooldown--; previousHatch=entityData.get(HATCH);
        // Losing power leaves mode 2; the hatch is still open, so deploymentTravel then closes it
        // because powered is false.
        if (!powered) entityData.set(MODE2,false);
        if (mode2() || entityData.get(HATCH)>0) { deploymentTravel(ground); return; }
        entityData.set(DEPLOYED,false);
        if (jumpCooldown > 0) jumpCooldown--;
        // Jumps on the rising edge of the decoy key, only with the cooldown at 0, ground found, at
        // most 1.5 above it and at least 100000 energy. The target is 10 blocks above the ground,
        // with a 60-tick climb budget and a 1200-tick cooldown.
        boolean jumpKey = driven && this.decoyInputDown();
        if (jumpKey && !previousJumpKey && jumpCooldown == 0 && Double.isFinite(ground)
                && this.getY() <= ground + 1.5 && getEnergy() >= 100000) {
            consumeEnergy(100000); jumpTarget = ground + 10; ascentTicks = 60;
            jumpHoldTicks = 0; jumpCooldown = 1200;
        }
        previousJumpKey = jumpKey;
        if (jumpHoldTicks > 0) jumpHoldTicks--;
        boolean completedAscent=false;
        if (ascentTicks > 0) {
            // The climb ends on hitting a ceiling while rising, on reaching within 0.08 of the
            // target, or when the budget runs out; the decrement is only reached when neither of
            // the first two holds. Only a clean arrival starts the 100-tick hold.
            boolean ceiling = this.verticalCollision && this.getDeltaMovement().y > 0;
            boolean arrived = this.getY() >= jumpTarget - .08;
            completedAscent = ceiling || arrived || --ascentTicks == 0;
            if (completedAscent) {
                ascentTicks = 0;
                if (arrived && !ceiling) jumpHoldTicks = 100;
            }
        }
        // Each axis becomes -1, 0 or 1; it is zero without a ready driver.
        int drive = driven ? (this.forwardInputDown() ? 1 : 0) - (this.backInputDown() ? 1 : 0) : 0;
        int turn = driven ? (this.leftInputDown() ? 1 : 0) - (this.rightInputDown() ? 1 : 0) : 0;
        // Predicts this tick's drive build-up for pricing: it grows by 1 up to 40 while the same
        // direction is held without collision, restarts at 1 on a new direction, and turning is
        // priced at the full 40.
        int nextDriveTicks = drive != 0 && driven && drive == previousDrive && !this.horizontalCollision
                ? Math.min(40, driveTicks + 1) : drive != 0 && driven ? 1 : 0;
        int motionCost = BlizzardRules.motionCost(turn != 0 ? 40 : nextDriveTicks, drive != 0 || turn != 0);
        boolean motionPowered = this.isAlive() && !this.isWreck() && getEnergy() >= motionCost;
        // Without enough energy for this tick, the controls are cleared and the vehicle moves as
        // unpowered.
        if (motionPowered) consumeEnergy(motionCost); else { this.processInput((short)0); driven=false; turn=0; drive=0; }
        // From here powered means motion was paid for this tick, not just energy above zero.
        motionActive = motionPowered || ascentTicks > 0 || jumpHoldTicks > 0; powered = motionPowered;
        steeringRate = BlizzardRules.steering(steeringRate, turn, this.getDeltaMovement()
                .horizontalDistance(), driven);
        // Sampled before the yaw changes, so the turret can be turned back to this world direction
        // below.
        Vec3 stabilized = this.getShootVec("ColdBeam", 1);
        this.setYRot(this.getYRot() - steeringRate);
        // Yaw 0 gives forward +Z and yaw 90 gives -X.
        Vec3 forward = new Vec3(-Math.sin(Math.toRadians(this.getYRot())), 0,
                Math.cos(Math.toRadians(this.getYRot())));
        // After a climb ends, upward speed is dropped so the vehicle does not coast past the
        // target.
        Vec3 old = this.getDeltaMovement(); if (completedAscent) old = new Vec3(old.x, Math.min(0,old.y), old.z);
        // Supported means within 0.15 below to 0.8 above the ground.
        boolean supported = Double.isFinite(ground) && this.getY() - ground <= .8
                && this.getY() >= ground - .15;
        // Build-up resets on release, reversal or collision; it only grows while the vehicle is
        // not already moving against the drive direction faster than 0.002.
        if (drive == 0 || !driven || drive != previousDrive || this.horizontalCollision) driveTicks = 0;
        if (drive != 0 && driven && old.dot(forward) * drive >= -.002) driveTicks = Math.min(40, driveTicks + 1);
        previousDrive = drive;
        double speed = BlizzardRules.horizontal(old.dot(forward), drive, powered, driveTicks, supported);
        double acceleration = speed - old.dot(forward);
        // Terrain pitch clamped to 12 degrees, minus a lean from this tick's acceleration: 0.02
        // blocks per tick gives 2.2 degrees, capped at 3.5.
        double pitchTarget = Mth.clamp(groundPitch, -12, 12) - Mth.clamp(acceleration * 110, -3.5, 3.5);
        double rollTarget = Mth.clamp(groundRoll, -10, 10) - Mth.clamp(steeringRate * speed * 2.5,-5,5);
        // Unpowered, the hull settles back to level instead of following terrain.
        pitchRate = BlizzardRules.attitudeRate(this.getXRot(), pitchRate, powered ? pitchTarget : 0);
        rollRate = BlizzardRules.attitudeRate(this.getRoll(),rollRate,powered?rollTarget:0);
        this.setXRot(this.getXRot() + pitchRate); this.setZRot(this.getRoll() + rollRate);
        // Keep the turret pointed along the world-space aim it had before the hull turned
        Vec3 localAim=BlizzardRig.direction(new Matrix4d(this.getVehicleTransform(1)).invert(),stabilized);
        // atan2 of the hull-space aim gives the turret yaw; pitch is the negated asin of the
        // vertical part, clamped between the rig's elevation limits with signs flipped.
        this.setTurretYRot((float)Math.toDegrees(Math.atan2(localAim.x,localAim.z)));
        this.setTurretXRot(Mth.clamp((float)-Math.toDegrees(Math.asin(Mth.clamp(localAim.y,-1,1))),
                -getTurretMaxPitch(),-getTurretMinPitch()));
        // Sideways drift is kept at the grip fraction each tick; vertical is left out here and set
        // separately.
        double grip = BlizzardRules.lateralRetention(supported, powered);
        Vec3 lateral = old.subtract(forward.scale(old.dot(forward))).multiply(grip,0,grip);
        // Idle on the ground, the hover target bobs by 0.015 blocks over about 113 ticks (2 pi
        // times 18).
        double hoverGround = powered && supported && drive == 0
                ? ground + .015 * Math.sin(this.tickCount / 18.0) : ground;
        // Holding springs toward the jump height at 0.35 per block, clamped to 0.12 per tick; a
        // climb uses the ground it started from (jumpTarget - 10) and the 10-block rise; otherwise
        // it follows the hover ground.
        double vertical = jumpHoldTicks > 0 ? Mth.clamp((jumpTarget-this.getY())*.35,-.12,.12)
                : ascentTicks > 0 ? BlizzardRules.vertical(old.y,this.getY(),jumpTarget-10,true,10)
                : BlizzardRules.vertical(old.y,this.getY(),hoverGround,powered);
        // Caps the climb so it never passes the target: 0.3 blocks left allows at most 0.3 upward.
        if (ascentTicks > 0) vertical = Math.min(vertical, Math.max(0, jumpTarget - this.getY()));
        this.setDeltaMovement(forward.scale(speed).add(lateral).add(0,vertical,0));
        // Powered movement always reports at least 0.08 power.
        this.setPower(powered ? (float)Math.max(.08,Math.abs(speed) / 0.5071428571428571) : 0);
    }

    /**
     * Probes the centre and four corners 1.5 to the side and 2.4 fore and aft, rotated by yaw,
     * each cast from 1 block above down to 14 below the vehicle (not below the build floor).
     * Unloaded or empty probes stay NaN; the highest height wins, and fluidSupported comes from
     * that probe. Returns NaN when nothing is found.
     */
    private double supportHeight() {
        double highest = Double.NaN; fluidSupported = false; double[] heights = new double[5];
        Arrays.fill(heights,Double.NaN); int index = 0;
        for (double[] offset : new double[][]{{0,0},{-1.5,2.4},{1.5,2.4},{-1.5,-2.4},{1.5,-2.4}}) {
            int probe = index++;
            Vec3 local = new Vec3(offset[0],0,offset[1]).yRot((float)Math.toRadians(-this.getYRot()));
            Vec3 from = position().add(local).add(0,1,0);
            Vec3 to = new Vec3(from.x,Math.max(this.level().getMinBuildHeight(),this.getY()-14),from.z);
            if (!BlizzardLoadedPath.loaded(this, from, to)) continue;
            BlizzardSurface.Support support = BlizzardSurface.sample(this, from, to, hovering());
            if (Double.isFinite(support.height())) { heights[probe] = support.height();
                if (Double.isNaN(highest) || heights[probe]>highest) {
                    highest=heights[probe]; fluidSupported=support.fluid();
                }
            }
        }
        // Pitch compares the front and rear pairs over a 4.8 spacing and roll the side pairs over
        // 3; a NaN probe makes its pair average NaN.
        groundPitch = -BlizzardRules.terrainAngle((heights[1]+heights[2])/2,(heights[3]+heights[4])/2,4.8);
        groundRoll = BlizzardRules.terrainAngle((heights[2]+heights[4])/2,(heights[1]+heights[3])/2,3);
        return highest;
    }

    /**
     * After the parent tick, boxes are refreshed; on the server the beam helper runs and the
     * snapshot is published so clients get this tick's state.
     */
    @Override public void tick() { super.tick(); if (isRemoved()) return; updateOBB(); refreshBoundingBoxFromOBBs(); if (!this.level().isClientSide) { beam.tick(); entityData.set(PRESENTATION, presentationSnapshot()); } }

    /**
     * The filtered list is rebuilt only when the parent returns a different list instance;
     * collision boxes are left out of the boxes returned here.
     */
    @Override public List<OBB> getOBBs() {
        List<OBB> boxes = super.getOBBs();
        if (boxes != nativeBoxes) {
            nativeBoxes = boxes;
            damageBoxes = boxes.stream().filter(b -> b.part != OBB.Part.COLLISION).toList();
        }
        return damageBoxes;
    }
    @Override public OBB getCollisionOBB() {
        OBBInfo info = getCollisionOBBInfo();
        return info == null ? null : info.getOBB();
    }
    /**
     * Only the ready driver may shoot. Index 1 asks the parent on clients and the missile helper
     * on the server; index 0 needs energy for the current mode's pulse; any other index is
     * refused.
     */
    @Override public boolean canShoot(LivingEntity actor) {
        if (actor == null || actor != this.getFirstPassenger() || !driverReady()) return false;
        if (this.getWeaponIndex(0) == 1) {
            return this.level().isClientSide ? super.canShoot(actor) : missiles.ready(actor);
        }
        return this.getWeaponIndex(0) == 0
                && getEnergy() >= BlizzardRules.pulseCost(mode2());
    }

    /**
     * 120 rounds per minute is one cold shot every 10 ticks at 20 ticks per second.
     */
    @Override public int vehicleWeaponRpm(String weapon) {
        return "ColdBeam".equals(weapon) ? 120 : super.vehicleWeaponRpm(weapon);
    }

    @Override public int vehicleWeaponRpm(LivingEntity actor) {
        return actor == this.getFirstPassenger() && this.getWeaponIndex(0) == 0
                ? 120 : super.vehicleWeaponRpm(actor);
    }

    /**
     * Non-missile weapons are always allowed; missiles need the driver, the exact ClearingMissile
     * gun data instance and missiles.clear().
     */
    @Override public boolean permitsNativeClientFire(Entity actor, Entity lockedTarget,
            boolean locked, GunData gun) {
        if (this.getWeaponIndex(0) != 1) return true;
        return actor != null && actor == this.getFirstPassenger() && !this.isRemoved()
                && driverReady() && gun != null && gun == this.getGunData("ClearingMissile")
                && missiles.clear();
    }

    @Override public void vehicleShoot(LivingEntity actor,UUID target,Vec3 point){vehicleShoot(actor,null,target,point);}
    @Override public void vehicleShoot(LivingEntity actor,String name,Vec3 point){vehicleShoot(actor,name,null,point);}
    /**
     * Server-only and driver-only; the beam fires for index 0 when the name is absent or ColdBeam,
     * and every other request goes to the missile helper.
     */
    @Override public void vehicleShoot(LivingEntity actor,String name,UUID target,Vec3 point) {
        if (this.level().isClientSide || actor == null || actor != this.getFirstPassenger() || !driverReady()) return;
        if (this.getWeaponIndex(0) == 0 && (name == null || "ColdBeam".equals(name))) {
            beam.fire();
        } else {
            missiles.fire(actor, name, target);
        }
    }

    /**
     * Uses the parent's shoot path directly, skipping this class's routing, with the
     * ClearingMissile gun.
     */
    void submitMissile(LivingEntity actor, UUID target) {
        super.vehicleShoot(actor, "ClearingMissile", target, null);
    }

    /**
     * The native shot hooks hand the shot, its admission and its queue result to the missile
     * helper and defer effects and client sound.
     */
    @Override public Runnable guardNativeShot(Runnable work) { return missiles.guard(work); }
    @Override public boolean deferNativeShotEffects() { return true; }
    @Override public boolean deferNativeClientSound() { return true; }
    @Override public void onNativeShotQueueResult(boolean enqueued) { missiles.queueResult(enqueued); }
    @Override public boolean admitNativeProjectile(ServerLevel level, Entity projectile,
            ShootParameters parameters) {
        return missiles.admit(level, projectile, parameters);
    }
    @Override public boolean nativeProjectileAccepted(ShootParameters parameters) {
        return missiles.accepted(parameters);
    }

    void advanceMissilePort() { entityData.set(NEXT_PORT, 1 - entityData.get(NEXT_PORT)); }

    boolean ownsTv(DnvBlizzardMissile missile) {
        return hasTv() && missile.getUUID().equals(tvMissile);
    }

    /**
     * Clears input and firing at the start; from then on the TV_ACTIVE flag keeps input empty.
     */
    void beginTv(ServerPlayer player, DnvBlizzardMissile missile) {
        tvMissile = missile.getUUID();
        tvOperator = player;
        entityData.set(TV_ACTIVE, true);
        this.processInput((short)0);
        this.setFiring(false);
        BlizzardTvNetwork.sendState(player, missile.state(true));
    }

    /**
     * Ignores any missile but the tracked one. The end state is sent only if the player list still
     * returns this same player object, then the link is cleared and input reset.
     */
    void endTv(DnvBlizzardMissile missile) {
        if (!missile.getUUID().equals(tvMissile)) return;
        if (tvOperator != null && tvOperator.serverLevel().getServer()
                .getPlayerList().getPlayer(tvOperator.getUUID()) == tvOperator)
            BlizzardTvNetwork.sendState(tvOperator, missile.state(false));
        tvOperator = null;
        tvMissile = null;
        entityData.set(TV_ACTIVE, false);
        this.processInput((short)0);
    }

    /**
     * While firing, turret turning drops to 60 percent in mode 2 and 80 percent in mode 1.
     */
    @Override public float getTurretTurnXSpeed() { return super.getTurretTurnXSpeed() * (this.firing() ? (this.mode2() ? .6f : .8f) : 1); }
    @Override public float getTurretTurnYSpeed() { return super.getTurretTurnYSpeed() * (this.firing() ? (this.mode2() ? .6f : .8f) : 1); }
    /**
     * The lowest elevation varies with turret yaw through the rig.
     */
    public float getTurretMinPitch() { return (float)BlizzardRig.INSTANCE.minElevation(this.getTurretYaw(1)); }
    public float getTurretMaxPitch() { return (float)BlizzardRig.INSTANCE.maxElevation; }
    /**
     * Seats one player only, and only when nobody else is aboard.
     */
    @Override public boolean canAddPassenger(Entity passenger) { return passenger instanceof Player && this.getPassengers().isEmpty() && super.canAddPassenger(passenger); }
    @Override public boolean engineRunning() { return false; }
    public void releaseDecoy() { }

    /**
     * Clients build from the interpolated synced pose; the server, or a client with no pose yet,
     * uses the entity transform. Turret pitch is negated for the rig, and the hatch opening is
     * applied either way.
     */
    public Matrix4d groupTransform(String group, float partial) {
        if (this.level().isClientSide) {
            BlizzardPresentation.Pose pose = presentation.sample(partial);
            if (pose != null) return pose.transform().mul(BlizzardRig.INSTANCE.local(group, pose.turretYaw(),
                    -pose.turretPitch(), hatchOpening(partial)));
        }
        return getVehicleTransform(partial).mul(BlizzardRig.INSTANCE.local(group, this.getTurretYaw(partial), -this.getTurretPitch(partial), hatchOpening(partial)));
    }
    /**
     * Names starting with Blizzard drop those 8 characters and resolve the rest as a rig group.
     */
    @Override public Matrix4d getTransformFromString(String name, float partial) {
        return name != null && name.startsWith("Blizzard")
                ? groupTransform(name.substring(8), partial) : super.getTransformFromString(name, partial);
    }
    @Override public Quaterniond getRotationFromString(String name, float partial) {
        return name != null && name.startsWith("Blizzard") ? groupTransform(name.substring(8), partial).getNormalizedRotation(new Quaterniond())
                : super.getRotationFromString(name, partial);
    }
    @Override public Quaterniond getRotationFromString(String name) { return getRotationFromString(name, 1); }
    /**
     * Places the anchor's local point through the transform of the group it belongs to;
     * anchorDirection does the same for its direction.
     */
    public Vec3 anchorPoint(String name, float partial) {
        BlizzardRig.Anchor anchor = BlizzardRig.INSTANCE.anchors.get(name);
        return BlizzardRig.point(groupTransform(anchor.group(), partial), anchor.position());
    }
    public Vec3 anchorDirection(String name, float partial) {
        BlizzardRig.Anchor anchor = BlizzardRig.INSTANCE.anchors.get(name);
        return BlizzardRig.direction(groupTransform(anchor.group(), partial), anchor.direction());
    }
    /**
     * Same clip as traceLaser without damage; an unloaded path returns the full 80-block endpoint.
     */
    public Vec3 laserAimPoint(float partial) {
        Vec3 from = getShootPos("ColdBeam", partial);
        Vec3 end = from.add(getShootVec("ColdBeam", partial).scale(80.0));
        if (!BlizzardLoadedPath.loaded(this, from, end)) return end;
        BlockHitResult wall = this.level().clip(new ClipContext(from,end,
                ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this));
        if (wall.getType()!=HitResult.Type.MISS) end=wall.getLocation(); return end;
    }
    /**
     * Range is 80 in mode 2 and 256 otherwise, walked in 8-block segments (80 gives 10). If even
     * the first segment is unloaded, the full-range point is returned. In mode 1 the end snaps to
     * the nearest entity on the ray, skipping cold bolts.
     */
    public Vec3 primaryAimPoint(float partial) {
        Vec3 from = getShootPos("ColdBeam", partial), direction = getShootVec("ColdBeam", partial);
        double range = this.mode2() ? 80.0 : 256.0;
        // Walk the ray in steps and stop at the first unloaded segment
        Vec3 end = from; for (double distance = 0; distance < range; distance += 8) {
            Vec3 next = from.add(direction.scale(Math.min(range, distance + 8)));
            if (!BlizzardLoadedPath.loaded(this, end, next)) break;
            end = next;
        }
        if (end.equals(from)) return from.add(direction.scale(range)); BlockHitResult wall = this.level().clip(new ClipContext(from, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (wall.getType()!=HitResult.Type.MISS) end=wall.getLocation(); if (!mode2()) {
            BlizzardTrace.Hit hit = BlizzardTrace.nearest(this.level(), from, end,
                    entity -> entity.isAlive() && entity.isPickable() && !entity.isSpectator()
                            && entity != this && entity.getRootVehicle() != this && !(entity instanceof DnvBlizzardColdBolt));
            if (hit != null) end = hit.position();
        } return end;
    }

    /**
     * Missiles alternate between the left and right launch anchors by NEXT_PORT; every other
     * weapon uses the main muzzle.
     */
    private String shootAnchor(String weapon) {
        return "ClearingMissile".equals(weapon)
                ? entityData.get(NEXT_PORT) == 0 ? "missile_launch_L" : "missile_launch_R"
                : "main_gun_muzzle";
    }
    @Override public Vec3 getShootPos(String weapon,float partial){return anchorPoint(shootAnchor(weapon),partial);}
    /**
     * Actor forms resolve the gun name for the actor's seat and reuse the weapon-name forms.
     */
    @Override public Vec3 getShootPos(Entity actor,float partial){return getShootPos(this.getGunName(getSeatIndex(actor)),partial);}
    @Override public Vec3 getShootPosForHud(Entity actor,float partial){return getShootPos(actor,partial);}
    @Override public Vec3 getShootVec(String weapon,float partial){return anchorDirection(shootAnchor(weapon),partial);}
    @Override public Vec3 getShootVec(Entity actor,float partial){return getShootVec(this.getGunName(getSeatIndex(actor)),partial);}
    @Override public Vec3 getShootDirectionForHud(Entity actor,float partial){return getShootVec(actor,partial);}
    public Vec3 getSeekVec(Entity actor,float partial){return actor==null?this.getViewVector(partial):actor.getViewVector(partial);}

    /**
     * Persists beam timing, jump cooldown, missile port and mode; the beam remainder is always
     * written as 0.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("BlizzardBeamRemainder", 0);
        tag.putInt("BlizzardCannonCooldown", beam.cooldown());
        tag.putInt("BlizzardReloadTicks", beam.reloadTicks());
        tag.putInt("BlizzardCadencePhase", beam.cadencePhase());
        tag.putInt("BlizzardColdPhase", beam.phase());
        tag.putInt("BlizzardJumpCooldown", jumpCooldown);
        tag.putInt("BlizzardNextPort", entityData.get(NEXT_PORT));
        tag.putBoolean("BlizzardMode2", mode2());
    }
    /**
     * Restores reload ticks when present and otherwise the cannon cooldown, clamping charge to
     * 0..1. All transient state is reset: TV link, input, jump, rates, shot history and laser.
     * Mode 2 is restored but undeployed with the hatch closed, so it must land and reopen.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("BlizzardReloadTicks", Tag.TAG_INT)) {
            beam.restoreReloadTicks(tag.getInt("BlizzardReloadTicks"));
            float charge = this.getChargeProgress();
            this.setChargeProgress(Float.isFinite(charge) ? Mth.clamp(charge, 0, 1) : 0);
        } else beam.restoreCooldown(tag.getInt("BlizzardCannonCooldown"));
        beam.restoreCadencePhase(tag.getInt("BlizzardCadencePhase"));
        this.setFiring(false); entityData.set(TV_ACTIVE, false);
        tvMissile = null; tvOperator = null; this.processInput((short)0);
        jumpCooldown = Mth.clamp(tag.getInt("BlizzardJumpCooldown"), 0, 1200);
        jumpHoldTicks = 0; ascentTicks = 0; previousJumpKey = false; steeringRate = 0; rollRate = 0;
        pitchRate = 0; previousDrive = 0; driveTicks = 0;
        entityData.set(NEXT_PORT, tag.getInt("BlizzardNextPort") & 1);
        entityData.set(MODE2, tag.getBoolean("BlizzardMode2")); beam.restorePhase(tag.getInt("BlizzardColdPhase"));
        entityData.set(DEPLOYED, false); entityData.set(HATCH, 0); this.clearLaser();
        previousHatch = 0; modeCooldown = 0; fluidSupported = false;
        latestPulse = null; recentPulses = null; recentLasers = null;
    }
}

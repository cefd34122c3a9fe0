/*
 * Runs a server-authoritative artillery turret with one weapon, "Main", and three ways to fire it.
 * A remote operator can be made to ride the turret while their body is pinned at a synced block. A
 * player holding a crowbar can fire it directly. An indicator request binds a block target, slews
 * the turret each tick and fires once the barrel lines up. Every path goes through canShoot and
 * guardNativeShot, which re-check their conditions when the queued shot actually runs.
 * admitNativeProjectile then checks the projectile against the live muzzle, spawns it, publishes
 * effects and records the result for nativeProjectileAccepted. A save-schema marker is checked on
 * load, and a bad marker sets nativeStateInvalid, which shuts off ticking, interaction, shooting,
 * container and energy storage.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.client.particle.CannonMuzzleFlareOption;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleVecUtils;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.init.ModTags;
import com.atsuishio.superbwarfare.item.IVehicleInteract;
import com.atsuishio.superbwarfare.network.message.receive.VehicleShootClientMessage;
import com.atsuishio.superbwarfare.tools.MinecraftUtil;
import com.atsuishio.superbwarfare.tools.ParticleTool;
import com.atsuishio.superbwarfare.tools.TrajectoryCalculator;
import com.atsuishio.superbwarfare.tools.VectorToolKt;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeCrewTarget;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeProjectilePercent;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotAdmission;
import com.telrelin.doggiesnewvehicle.api.combat.DnvPhysicalArmor;
import com.telrelin.doggiesnewvehicle.api.combat.DnvPlayerArtilleryTarget;
import com.telrelin.doggiesnewvehicle.api.lifecycle.DnvRemovalLifecycle;
import com.telrelin.doggiesnewvehicle.artillery.ArtilleryPercentDamage;
import com.telrelin.doggiesnewvehicle.artillery.energy.M1ServoEnergy;
import com.telrelin.doggiesnewvehicle.compat.DnvM1RemoteCrew;
import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;
import com.telrelin.doggiesnewvehicle.core.DnvNativeRemoteShotGuard;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteManualTarget;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponMechanism;
import com.telrelin.doggiesnewvehicle.core.DnvTurretDefinition;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.NameTagItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * mountedCrew() returns false in this class, so every branch keyed on it takes the remote, crowbar
 * or indicator path. A subclass that overrides mountedCrew and profile switches to seated-crew
 * behaviour instead.
 */
public class DnvM1YunlongEntity extends AutoAimableEntity implements DnvRemoteManualTarget,
        DnvNativeShotAdmission, DnvNativeProjectilePercent, DnvNativeCrewTarget,
        DnvNativeRemoteShotGuard, DnvPlayerArtilleryTarget, DnvPhysicalArmor, DnvRemovalLifecycle {
    public static final String TYPE_ID = "doggievehicle:m1_yunlong";
    public static final float MODEL_SCALE = 1.0F;
    public static final float MAX_HEALTH = 450.0F;
    public static final float DAMAGED_HEALTH = 270.0F;
    public float ordinaryArmorReduction() { return 0.2F; }
    /**
     * Only the "Main" weapon gets the percent-damage fraction looked up under "yunlong". Any other
     * name, including null, gives 0, because equals is called on the literal.
     */
    public float directPercent(String weapon) { return "Main".equals(weapon) ? ArtilleryPercentDamage.fraction("yunlong") : 0.0F; }
    /**
     * Divides the synced recoil countdown in getRecoilProgress, so a countdown of 42 or more maps
     * to full recoil.
     */
    private static final float RECOIL_TICKS = 42.0F;
    /**
     * Holds the remote operator's UUID, or empty when there is none. It is synced so that
     * client-side canShoot and positionRider can recognise the operator too.
     */
    private static final EntityDataAccessor<Optional<UUID>> REMOTE_ACTOR =
            SynchedEntityData.defineId(DnvM1YunlongEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Holds the block where the operator's body is pinned while riding; positionRider places the
     * rider at the bottom centre of this block.
     */
    private static final EntityDataAccessor<BlockPos> REMOTE_BODY =
            SynchedEntityData.defineId(DnvM1YunlongEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * The server writes turret yaw into x and pitch into y every tick, leaving z at 0; the client
     * interpolates towards this pose.
     */
    private static final EntityDataAccessor<Rotations> SYNCED_TURRET_POSE =
            SynchedEntityData.defineId(DnvM1YunlongEntity.class,
                    EntityDataSerializers.ROTATIONS);

    /**
     * Returned by remoteManualDefinition; it maps the "vehicle" seat to the single weapon set
     * {"Main"}.
     */
    private static final DnvTurretDefinition DEFINITION =
            new DnvTurretDefinition(TYPE_ID,
                    "doggiesnewvehicle:m1_yunlong_manual",
                    Map.of("vehicle", Set.of("Main")), true, Optional.empty());

    private UUID remoteStation;
    private BlockPos remoteStationPosition;
    private long remoteStationRevision;
    /**
     * Increments on every begin and every clear, so two reads differ whenever a crew session
     * started or ended in between. A failed mount increments it twice.
     */
    private long remoteCrewGeneration;
    private static final String NATIVE_SCHEMA = "DnvM1YunlongNativeSchema";
    /**
     * Set only by readAdditionalSaveData, and never cleared while the entity is loaded.
     */
    private boolean nativeStateInvalid;
    /**
     * Re-entry guard: a call into endRemoteCrew made while passengers are still dismounting
     * returns at once.
     */
    private boolean endingRemote;
    /**
     * indicatorAim is the currently bound target. indicatorPending is a request whose shot has
     * been queued but not yet run or rejected. indicatorSubmitting is non-null only during the
     * vehicleShoot call in tickIndicatorAim. indicatorRequested means fire was asked for and is
     * waiting for alignment.
     */
    private DnvM1IndicatorAim indicatorAim;
    private DnvM1IndicatorAim indicatorPending;
    private DnvM1IndicatorAim indicatorSubmitting;
    private boolean indicatorRequested;
    protected final M1ServoEnergy servoEnergy = new M1ServoEnergy();
    private final DnvTurretPoseInterpolation clientTurretPose = new DnvTurretPoseInterpolation();
    private final DnvBarrelRecoil visualRecoil = new DnvBarrelRecoil();
    /**
     * Admission result from admitNativeProjectile, held until nativeProjectileAccepted consumes
     * it. admittingProjectile is true only while addFreshEntity runs, so nested admissions are
     * rejected.
     */
    private ShootParameters admittedParameters;
    private boolean admittedProjectile;
    private boolean admittingProjectile;
    /**
     * Bumped on every passenger add and remove, so a guard that captured an older value can tell
     * the seating changed.
     */
    private long mountedEpoch;
    /**
     * Non-null only inside withCrowbarActor. lastCrowbarTick allows at most one crowbar shot per
     * game tick, and its starting value lets the first tick through.
     */
    private ServerPlayer crowbarActor;
    private long lastCrowbarTick = Long.MIN_VALUE;

    public DnvDragonTurretProfile profile() { return DnvDragonTurretProfile.M1; }

    protected boolean mountedCrew() { return false; }

    /**
     * Reports local control only on the server, so a client never treats itself as driving this
     * entity, even with its own player aboard.
     */
    @Override public boolean isControlledByLocalInstance() { return !level().isClientSide; }

    public DnvM1YunlongEntity(EntityType<? extends DnvM1YunlongEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.setCustomName(Component.translatable("entity.doggievehicle.m1_yunlong"));
        this.setCustomNameVisible(false);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(REMOTE_ACTOR, Optional.empty());
        builder.define(REMOTE_BODY, BlockPos.ZERO);
        builder.define(SYNCED_TURRET_POSE, new Rotations(0,0,0));
    }

    /**
     * Claims ownership once. It fails on the client, for a null owner, when an owner already
     * exists, or in invalid state, and the return value tells the caller whether the claim
     * happened.
     */
    public boolean initializeOwner(UUID owner) {
        if (!(this.level() instanceof ServerLevel) || owner == null
                || this.getOptionalOwnerUUID().isPresent() || nativeStateInvalid) return false;
        this.setOwnerUUID(owner);
        return true;
    }

    @Override public DnvTurretDefinition remoteManualDefinition() { return DEFINITION; }
    @Override public UUID remoteManualOwner() { return getOptionalOwnerUUID().orElse(null); }
    @Override public Entity remoteCrewEntity() { return this; }

    /**
     * Remote sessions lease the "vehicle" station, which is manual-only and never handed to AI.
     * The test mechanism belongs to one session at a time and runs on game time.
     */
    private final DnvControlAuthority remoteControl = new DnvControlAuthority(List.of(
            new DnvControlAuthority.StationDefinition("vehicle", false, DnvControlAuthority.WeaponMode.MANUAL_ONLY)));
    private final DnvRemoteWeaponMechanism remoteMechanism = new DnvRemoteWeaponMechanism();
    private UUID remoteMechanismSession;

    @Override public Optional<DnvControlAuthority> remoteManualControl() { return Optional.of(remoteControl); }
    @Override public String remoteManualStation() { return "vehicle"; }

    /**
     * True only on the server for the player holding the live remote lease at that revision, on
     * an intact, unlocked turret nobody rides.
     */
    private boolean remoteLeaseHeld(UUID player, long sessionRevision) {
        if (!(this.level() instanceof ServerLevel server) || player == null || nativeStateInvalid
                || this.isDestroyed() || this.getLocked() || !this.getPassengers().isEmpty()) return false;
        DnvControlAuthority.StationAuthority authority =
                remoteControl.weaponAuthority("vehicle", server.getServer().getTickCount());
        return authority.owner() == DnvControlAuthority.ControlOwner.REMOTE_MANUAL_FIRE
                && authority.playerId().filter(player::equals).isPresent()
                && authority.revision() == sessionRevision && authority.mayTrack();
    }

    /**
     * Turns the current barrel direction by the deltas (positive yaw turns right, positive
     * elevation raises it, elevation capped at ±89) and slews towards it through the servo, which
     * charges energy and applies the turret limits.
     */
    @Override public boolean applyRemoteManualAim(UUID player, long sessionRevision, float yawDelta,
                                                  float elevationDelta) {
        if (!Float.isFinite(yawDelta) || !Float.isFinite(elevationDelta)
                || !remoteLeaseHeld(player, sessionRevision)) return false;
        Vec3 barrel = this.getShootVec("Main", 1);
        if (barrel == null || barrel.lengthSqr() < 1.0E-8) return false;
        barrel = barrel.normalize();
        float yaw = (float) Math.toDegrees(Math.atan2(-barrel.x, barrel.z)) + yawDelta;
        float elevation = Mth.clamp((float) Math.toDegrees(Math.asin(Mth.clamp(barrel.y, -1, 1))) + elevationDelta, -89, 89);
        Vec3 direction = Vec3.directionFromRotation(-elevation, yaw);
        aimWithServo(() -> turretAutoAimFromVector(direction));
        return true;
    }

    /**
     * A session other than the mechanism's current one starts from a reset mechanism.
     */
    @Override public String applyRemoteManualMechanism(UUID player, UUID session, long sessionRevision,
                                                       DnvRemoteWeaponMechanism.Intent intent) {
        if (session == null || intent == null || !remoteLeaseHeld(player, sessionRevision)) return "CONTROL_CHANGED";
        if (!session.equals(remoteMechanismSession)) {
            remoteMechanism.reset();
            remoteMechanismSession = session;
        }
        return remoteMechanism.apply(player, intent, this.level().getGameTime());
    }

    @Override public void endRemoteManualMechanism(UUID session) {
        if (session != null && session.equals(remoteMechanismSession)) {
            remoteMechanism.interrupt();
            remoteMechanismSession = null;
        }
    }

    @Override public Optional<DnvRemoteWeaponMechanism.Snapshot> remoteManualMechanism() {
        remoteMechanism.advance(this.level().getGameTime());
        return Optional.of(remoteMechanism.snapshot());
    }
    public void autoAim() { }

    /**
     * An unowned turret can be bound by nobody, because filtering an empty optional stays empty.
     */
    @Override public boolean canBindIndicator(Player player) {
        return player != null && !nativeStateInvalid && !this.isDestroyed() && !this.getLocked()
                && this.getOptionalOwnerUUID().filter(player.getUUID()::equals).isPresent();
    }

    /**
     * Clears any previous aim first, so every rejection below leaves the turret with no target.
     * Radius must be in 0..256.
     */
    @Override public boolean setIndicatorTarget(ServerPlayer player, BlockPos target, int radius,
                                                boolean highTrajectory) {
        if (!canBindIndicator(player) || player.level() != this.level()) return false;
        indicatorAim = null;
        indicatorPending = null;
        indicatorRequested = false;
        if (target == null || radius < 0 || radius > 256 || this.level().isOutsideBuildHeight(target)
                || !this.level().getWorldBorder().isWithinBounds(target)
                || this.getGunData("Main") == null) return false;
        Vec3 origin = this.getShootPos("Main", 1);
        // Picks a random point within radius of the target centre, then lowers it by 0.5 plus
        // 0.0015 per block of range. For example, at 200 blocks it drops 0.5 + 0.3 = 0.8.
        Vec3 sampled = VectorToolKt.randomPos(target.getCenter(), radius);
        double distance = origin.distanceTo(target.getCenter());
        sampled = sampled.add(0, -0.5 - 0.0015 * distance, 0);
        // The last argument asks for the low arc unless highTrajectory is set.
        Vec3 launch = TrajectoryCalculator.calculateLaunchVector(origin, sampled,
                this.getProjectileVelocity("Main"), this.getProjectileGravity("Main"), !highTrajectory);
        // The muzzle swings round with the turret, so the launch is solved again from where it will stand.
        if (launch != null) launch = TrajectoryCalculator.calculateLaunchVector(muzzleTurnedTo(launch), sampled,
                this.getProjectileVelocity("Main"), this.getProjectileGravity("Main"), !highTrajectory);
        // Rejects a missing firing solution, a near-zero vector, or any non-finite component.
        if (launch == null || launch.lengthSqr() < 1.0E-8
                || !Double.isFinite(launch.x) || !Double.isFinite(launch.y)
                || !Double.isFinite(launch.z)) return false;
        float launchPitch = -(float) VehicleVecUtils.getXRotFromVector(launch);
        // The negated pitch is checked against the turret pitch limits with signs flipped, and the
        // yaw against the yaw limits. A launch the turret can't reach is refused at bind time
        // rather than left to hang.
        if (launchPitch < -this.getTurretMaxPitch() || launchPitch > -this.getTurretMinPitch()
                || !withinYawRange(launch)) return false;
        // Stores the normalized launch direction and an expiry 1200 ticks ahead; indicatorValid
        // rejects the aim after that.
        indicatorAim = new DnvM1IndicatorAim(player.getUUID(), target.immutable(), radius,
                highTrajectory, launch.normalize(), this.level().getGameTime() + 1200L);
        return true;
    }

    /**
     * The muzzle with the turret turned to the direction's heading and the barrel level, as the
     * lowering by range expects; the turret's pose is put back after.
     */
    private Vec3 muzzleTurnedTo(Vec3 direction) {
        float yaw = this.getTurretYRot(), pitch = this.getTurretXRot();
        this.setTurretYRot(Mth.wrapDegrees((float) VehicleVecUtils.getYRotFromVector(direction) + this.getYRot()));
        this.setTurretXRot(0);
        Vec3 muzzle = this.getShootPos("Main", 1);
        this.setTurretYRot(yaw);
        this.setTurretXRot(pitch);
        return muzzle;
    }

    /**
     * Only raises a flag. The shot is submitted later by tickIndicatorAim once the barrel is
     * aligned. The arguments must match the bound aim exactly, and the request is refused while a
     * shot is pending, while anyone rides the turret, or when the gun can't shoot now.
     */
    @Override public boolean requestIndicatorFire(ServerPlayer player, BlockPos target,
                                                  int radius, boolean highTrajectory) {
        DnvM1IndicatorAim request = indicatorAim;
        if (request == null || !request.matches(player.getUUID(), target, radius, highTrajectory)
                || indicatorPending != null || !indicatorValid(request, player)
                || !this.getPassengers().isEmpty()) return false;
        GunData data = this.getGunData("Main");
        if (data == null || !data.canShoot(this.getAmmoSupplier())) return false;
        indicatorRequested = true;
        return true;
    }

    /**
     * Only the player who set the aim can clear it.
     */
    @Override public void clearIndicatorTarget(ServerPlayer player) {
        if (player != null && indicatorAim != null && indicatorAim.actor().equals(player.getUUID())) {
            indicatorAim = null;
            indicatorPending = null;
            indicatorRequested = false;
        }
    }


    /**
     * The identity check request == indicatorAim makes any replaced or cleared aim invalid. It
     * also requires this entity to still be the one registered under its UUID, and the player list
     * to map the actor UUID to this exact player object.
     */
    private boolean indicatorValid(DnvM1IndicatorAim request, ServerPlayer player) {
        return request == indicatorAim && hasOperationalPower() && withinYawRange(request.launch())
                && canBindIndicator(player) && !this.isRemoved() && player.isAlive()
                && !player.isSpectator() && player.level() == this.level()
                && this.level() instanceof ServerLevel server
                && server.getEntity(this.getUUID()) == this
                && player.server.getPlayerList().getPlayer(request.actor()) == player
                && !request.expired(this.level().getGameTime())
                && !this.level().isOutsideBuildHeight(request.target())
                && this.level().getWorldBorder().isWithinBounds(request.target());
    }

    private boolean indicatorAligned(DnvM1IndicatorAim request) {
        return request.aligned(this.getShootVec("Main", 1));
    }

    /**
     * Converts the launch yaw into a yaw relative to the body and wraps it into -180..180. For
     * example, launch yaw -60 with body yaw 90 gives 30, which is then checked against the yaw
     * limits with a 0.001 tolerance.
     */
    private boolean withinYawRange(Vec3 launch) {
        float delta = Mth.wrapDegrees((float) VehicleVecUtils.getYRotFromVector(launch) + this.getYRot());
        return delta >= this.getTurretMinYaw() - 0.001F && delta <= this.getTurretMaxYaw() + 0.001F;
    }

    /**
     * With mountedCrew false, a locked turret, a sneaking player and the listed tool items all go
     * to the parent handling. Otherwise a destroyed turret or a non-owner fails. The owner, or
     * anyone on an unowned turret, opens the menu from the main hand only, though the off hand
     * still reports success.
     */
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (nativeStateInvalid) return InteractionResult.FAIL;
        ItemStack heldItem = player.getMainHandItem();
        if (mountedCrew()) {
            if (player.isShiftKeyDown() && !this.getLocked() && !this.isDestroyed()
                    && heldItem.isEmpty()) {
                this.openMenu(player);
                return InteractionResult.sidedSuccess(this.level().isClientSide);
            }
            return super.interact(player, hand);
        }
        if (this.getLocked() || player.isShiftKeyDown() || heldItem.is(ModTags.Items.TOOLS_CROWBAR)
                || heldItem.getItem() instanceof IVehicleInteract
                || heldItem.getItem() instanceof NameTagItem
                || heldItem.is(ModItems.C4_BOMB.get()) || heldItem.is(ModItems.DETONATOR.get()))
            return super.interact(player, hand);
        if (this.isDestroyed()) return InteractionResult.FAIL;
        if (this.getOptionalOwnerUUID().isPresent() && !this.getOptionalOwnerUUID().get().equals(player.getUUID()))
            return InteractionResult.FAIL;
        if (hand == InteractionHand.MAIN_HAND) this.openMenu(player);
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    /**
     * A crowbar used without sneaking on the m1_yunlong profile fires the gun; sneaking falls back
     * to the parent crowbar behaviour. The client answers SUCCESS with no checks, and only the
     * server validates and fires.
     */
    @Override public InteractionResult onCrowbarInteract(ItemStack stack, Player player, InteractionHand hand) {
        if (!this.getPassengers().isEmpty() || nativeStateInvalid) return InteractionResult.FAIL;
        if (!this.profile().entity.equals("m1_yunlong") || player.isShiftKeyDown())
            return super.onCrowbarInteract(stack, player, hand);
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.FAIL;
        if (this.level().isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer actor) || !crowbarReady(actor))
            return InteractionResult.FAIL;
        long tick = this.level().getGameTime();
        // A second crowbar use in the same game tick is refused.
        if (lastCrowbarTick == tick) return InteractionResult.FAIL;
        lastCrowbarTick = tick;
        // Calls the parent shoot, skipping this class's override, which crowbarReady has already
        // covered. crowbarActor stays set for the call so canShoot and guardNativeShot recognise
        // this player.
        withCrowbarActor(actor, () -> super.vehicleShoot(actor, "Main", null, null));
        return InteractionResult.SUCCESS;
    }

    /**
     * Requires the actor to be an authorised binder within 8 blocks (64 squared), holding a
     * crowbar, with the turret empty, powered, still registered, and able to shoot.
     */
    private boolean crowbarReady(ServerPlayer actor) {
        GunData data = this.getGunData("Main");
        return this.profile().entity.equals("m1_yunlong")
                && canBindIndicator(actor)
                && this.hasOperationalPower() && actor.isAlive() && !actor.isSpectator()
                && actor.level() == this.level() && actor.distanceToSqr(this) <= 64.0D
                && actor.getMainHandItem().is(ModTags.Items.TOOLS_CROWBAR)
                && this.getPassengers().isEmpty()
                && this.level() instanceof ServerLevel server
                && server.getEntity(this.getUUID()) == this && data != null
                && data.canShoot(this.getAmmoSupplier());
    }

    /**
     * Restores the previous actor in finally, so nested calls and exceptions never leave a stale
     * crowbar actor behind.
     */
    private void withCrowbarActor(ServerPlayer actor, Runnable work) {
        ServerPlayer old = crowbarActor;
        crowbarActor = actor;
        try { work.run(); } finally { crowbarActor = old; }
    }

    @Override public void openMenu(Player player) {
        if (!nativeStateInvalid && !this.isDestroyed() && !this.getLocked()
                && (this.getOptionalOwnerUUID().isEmpty()
                || this.getOptionalOwnerUUID().get().equals(player.getUUID())))
            super.openMenu(player);
    }

    /**
     * Publishes the operator and body position before startRiding, so positionRider can already
     * identify and place the rider. If the mount fails, clearRemoteCrew rolls the session back.
     */
    @Override public boolean beginRemoteCrew(ServerPlayer player, UUID station, BlockPos stationPos,
                                             long revision, BlockPos body) {
        if (mountedCrew()) return false;
        if (!hasOperationalPower() || this.getLocked() || player.isPassenger() || !this.getPassengers().isEmpty()
                || !player.getUUID().equals(remoteManualOwner()) || player.level() != this.level()) return false;
        remoteStation = station;
        remoteStationPosition = stationPos.immutable();
        remoteStationRevision = revision;
        remoteCrewGeneration++;
        entityData.set(REMOTE_BODY, body.immutable());
        entityData.set(REMOTE_ACTOR, Optional.of(player.getUUID()));
        if (!player.startRiding(this, true)) {
            clearRemoteCrew();
            return false;
        }
        // Places the operator at the body position right away instead of waiting for the next
        // tick.
        positionRider(player);
        return true;
    }

    @Override public UUID remoteStation() { return remoteStation; }
    @Override public BlockPos remoteStationPosition() { return remoteStationPosition; }
    @Override public long remoteStationRevision() { return remoteStationRevision; }
    @Override public long remoteCrewGeneration() { return remoteCrewGeneration; }
    @Override public BlockPos remoteBodyPosition() { return entityData.get(REMOTE_BODY); }
    @Override public boolean isRemoteOperator(Entity entity) {
        return entity != null && entityData.get(REMOTE_ACTOR).filter(entity.getUUID()::equals).isPresent();
    }
    public boolean hasRemoteCrew() { return entityData.get(REMOTE_ACTOR).isPresent(); }

    /**
     * Iterates over a copy because stopRiding changes the passenger list during the loop.
     */
    public void endRemoteCrew() {
        if (endingRemote) return;
        endingRemote = true;
        for (Entity passenger : List.copyOf(this.getPassengers())) passenger.stopRiding();
        clearRemoteCrew();
        endingRemote = false;
    }

    private void clearRemoteCrew() {
        remoteCrewGeneration++;
        entityData.set(REMOTE_ACTOR, Optional.empty());
        remoteStation = null;
        remoteStationPosition = null;
    }

    /**
     * Always false while mountedCrew is false, so only the forced mount in beginRemoteCrew can add
     * the operator.
     */
    @Override protected boolean canAddPassenger(Entity passenger) {
        return mountedCrew() && !nativeStateInvalid && !this.isDestroyed() && !this.getLocked()
                && passenger instanceof Player && this.getPassengers().size() < profile().seats
                && super.canAddPassenger(passenger);
    }
    @Override public boolean hasExactlyOnePlayerPassenger() {
        return mountedCrew() && super.hasExactlyOnePlayerPassenger();
    }

    /**
     * The remote operator is pinned at the bottom centre of the body block, and other passengers
     * are not moved.
     */
    @Override public void positionRider(Entity passenger, MoveFunction callback) {
        if (mountedCrew()) {
            super.positionRider(passenger, callback);
            return;
        }
        if (!this.hasPassenger(passenger) || !isRemoteOperator(passenger)) return;
        Vec3 body = Vec3.atBottomCenterOf(remoteBodyPosition());
        callback.accept(passenger, body.x, body.y, body.z);
    }

    /**
     * In remote mode the passenger dismounts in place, at their pinned body position.
     */
    @Override public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return mountedCrew() ? super.getDismountLocationForPassenger(passenger)
                : passenger.position();
    }

    /**
     * The crowbar branch applies only to the exact stored actor. In the remote branch the client
     * skips DnvM1RemoteCrew.valid and relies on the server to check it.
     */
    @Override public boolean canShoot(LivingEntity shooter) {
        if (!hasOperationalPower()) return false;
        if (this.getLocked()) return false;
        if (shooter == crowbarActor && crowbarActor != null) return crowbarReady(crowbarActor);
        if (mountedCrew())
            return shooter instanceof Player
                    && shooter.isAlive() && shooter.level() == this.level()
                    && this.hasPassenger(shooter) && this.getSeatIndex(shooter) == 0
                    && !nativeStateInvalid && !this.getLocked() && !this.isDestroyed()
                    && super.canShoot(shooter);
        return shooter != null && !nativeStateInvalid && isRemoteOperator(shooter)
                && this.hasPassenger(shooter) && (this.level().isClientSide || DnvM1RemoteCrew.valid(this))
                && super.canShoot(shooter);
    }

    @Override public void vehicleShoot(LivingEntity shooter, UUID uuid, Vec3 targetPos) {
        vehicleShoot(shooter, "Main", uuid, targetPos);
    }

    @Override public void vehicleShoot(LivingEntity shooter, String name, Vec3 targetPos) {
        vehicleShoot(shooter, name, null, targetPos);
    }

    /**
     * Server only, and only the "Main" weapon is ever fired.
     */
    @Override public void vehicleShoot(LivingEntity shooter, String name, UUID targetUuid, Vec3 targetPos) {
        if (!(this.level() instanceof ServerLevel)) return;
        if (!"Main".equals(name) || !canShoot(shooter)) return;
        super.vehicleShoot(shooter, name, targetUuid, targetPos);
    }

    /**
     * Captures who is firing now and returns a runnable that re-checks that context when the
     * queued shot runs. The branches are tried in order: crowbar, mounted seat 0, indicator, then
     * the remote-crew guard.
     */
    @Override public Runnable guardNativeShot(Runnable body) {
        Runnable guardedBody = () -> { if (hasOperationalPower()) runNativeShotScope(body); };
        if (crowbarActor != null) {
            ServerPlayer actor = crowbarActor;
            return () -> { if (crowbarReady(actor)) withCrowbarActor(actor, guardedBody); };
        }
        if (mountedCrew()) {
            // Captures the seat-0 rider and the passenger epoch; any mount or dismount in between
            // voids the shot.
            Entity mountedActor = this.getPassengers().stream().filter(p -> this.getSeatIndex(p) == 0).findFirst().orElse(null);
            long expectedEpoch = mountedEpoch;
            return () -> { if (expectedEpoch == mountedEpoch && mountedActor instanceof LivingEntity actor
                    && actor.isAlive() && actor.level() == this.level() && this.hasPassenger(actor)
                    && this.getSeatIndex(actor) == 0 && canShoot(actor)) guardedBody.run(); };
        }
        // indicatorSubmitting is non-null only while tickIndicatorAim submits, so shots queued at
        // any other time go to the remote-crew guard.
        DnvM1IndicatorAim expectedRequest = indicatorSubmitting;
        if (expectedRequest == null) return DnvM1RemoteCrew.guardQueuedShot(this, guardedBody);
        return () -> {
            try {
                if (indicatorPending != expectedRequest) return;
                if (!(this.level() instanceof ServerLevel server)) return;
                ServerPlayer actor = server.getServer().getPlayerList().getPlayer(expectedRequest.actor());
                if (actor == null || !indicatorValid(expectedRequest, actor)
                        || !this.getPassengers().isEmpty() || !indicatorAligned(expectedRequest)
                        || this.getGunData("Main") == null
                        || !this.getGunData("Main").canShoot(this.getAmmoSupplier())) return;
                guardedBody.run();
            } finally {
                // Releases the pending slot whether or not the shot fired, as long as no newer
                // request replaced it.
                if (indicatorPending == expectedRequest) indicatorPending = null;
            }
        };
    }
    /**
     * If the queue refused the shot, frees the pending slot so later indicator fire isn't blocked
     * forever.
     */
    @Override public void onNativeShotQueueResult(boolean scheduled) {
        if (!scheduled && indicatorSubmitting != null && indicatorPending == indicatorSubmitting)
            indicatorPending = null;
    }

    /**
     * Saves the admission state only when nested and restores it afterwards. After an outermost
     * shot the state resets to null and false, so nativeProjectileAccepted must be consulted
     * inside body.
     */
    private void runNativeShotScope(Runnable body) {
        boolean nested = admittingProjectile;
        ShootParameters savedParameters = nested ? admittedParameters : null;
        boolean savedResult = nested && admittedProjectile;
        try { body.run(); } finally {
            admittedParameters = savedParameters;
            admittedProjectile = savedResult;
            admittingProjectile = nested;
        }
    }

        /**
         * Left empty; the parent after-shot effects run only from publishAcceptedShot, and only
         * once a projectile has actually spawned.
         */
        @Override public void afterShoot(GunData data, Vec3 shootVec) { }

    @Override public boolean deferNativeShotEffects() { return true; }
    @Override public boolean deferNativeClientSound() { return true; }

    /**
     * Client-side fire is allowed only for the "Main" gun data and a shooter that passes canShoot.
     */
    @Override public boolean permitsNativeClientFire(Entity shooter, Entity target,
                                                     boolean locked, GunData data) {
        return shooter instanceof LivingEntity living && data == getGunData("Main")
                && canShoot(living);
    }

    /**
     * Accepts a projectile only for this turret's "Main" gun in its own level. The shooter must
     * pass canShoot or a still-valid, aligned indicator request with the turret empty, and the
     * shot position and direction must match the live muzzle within 1.0E-8 squared distance.
     */
    @Override public boolean admitNativeProjectile(ServerLevel sourceLevel, Entity projectile,
                                                   ShootParameters parameters) {
                if (admittingProjectile || sourceLevel != this.level() || this.isRemoved()
                || this.isDestroyed() || nativeStateInvalid || this.getLocked()
                || parameters.ammoSupplier != this || parameters.data != getGunData("Main")
                || parameters.level != sourceLevel || projectile.level() != sourceLevel) return false;
        boolean crewFire = parameters.shooter instanceof LivingEntity living && canShoot(living);
        boolean indicatorFire = indicatorPending != null && parameters.shooter instanceof ServerPlayer actor
                && indicatorValid(indicatorPending, actor) && indicatorAligned(indicatorPending)
                && getPassengers().isEmpty();
        if (!crewFire && !indicatorFire) return false;
        if (parameters.shootPosition.distanceToSqr(this.getShootPos("Main", 1)) > 1.0E-8
                || parameters.shootDirection.distanceToSqr(this.getShootVec("Main", 1)) > 1.0E-8)
            return false;
        // floorMod keeps the index in range even for negative counts. For example, with 2 barrels,
        // fireIndex 5 gives 1 and -1 also gives 1.
        int barrel = Math.floorMod(parameters.data.fireIndex.get(), profile().barrels);
        Vec3 direction = parameters.shootDirection.normalize();
        // Effects start 0.03 blocks back along the barrel from the shot position.
        Vec3 muzzle = parameters.shootPosition.subtract(direction.scale(0.03));
        admittedParameters = parameters;
        admittedProjectile = false;
        admittingProjectile = true;
        try {
            // On success the parameters are kept for nativeProjectileAccepted; on failure finally
            // drops them.
            admittedProjectile = sourceLevel.addFreshEntity(projectile);
            if (admittedProjectile) {
                publishAcceptedShot(sourceLevel, parameters, barrel, muzzle, direction);
            }
            return admittedProjectile;
        } finally {
            admittingProjectile = false;
            if (!admittedProjectile) admittedParameters = null;
        }
    }

    /**
     * Consumes the result once; a second call with the same parameters returns false.
     */
    @Override public boolean nativeProjectileAccepted(ShootParameters parameters) {
        if (parameters != admittedParameters) return false;
        boolean accepted = admittedProjectile;
        admittedParameters = null;
        admittedProjectile = false;
        return accepted;
    }

    private void publishAcceptedShot(ServerLevel level, ShootParameters parameters, int barrel,
                                     Vec3 muzzle, Vec3 direction) {
        super.afterShoot(parameters.data, direction);
        super.playShootSound3p(parameters.shooter instanceof LivingEntity living ? living : null,
                parameters.data, parameters.shootPosition);
        if (parameters.shooter != null) MinecraftUtil.sendPacketToAll(
                new VehicleShootClientMessage(parameters.shooter.getUUID(), getUUID(), barrel, "Main"));
        // Event 80 + barrel drives client recoil in handleEntityEvent. The byte cast needs 80 +
        // barrel ≤ 127, so no more than 48 barrels.
        level.broadcastEntityEvent(this, (byte) (80 + barrel));
        if (mountedCrew()) {
            ParticleTool.spawnDirectionalParticles(1, 0.02, level,
                    new CannonMuzzleFlareOption(1, 1, 1, 4, 0.35F, 1, 0.14F),
                    direction, muzzle, 0.1);
            ParticleTool.spawnBarrelSmoke(1, level, direction, muzzle);
        } else if (profile().entity.equals("dragon_flak88")) {
            ParticleTool.spawnMediumCannonMuzzleParticles(direction, muzzle, level, this);
        } else {
            ParticleTool.spawnBigCannonMuzzleParticles(direction, muzzle, level, this);
        }
    }

    /**
     * Event ids below 80, or at or beyond 80 plus the barrel count, go to the parent.
     */
    @Override public void handleEntityEvent(byte id) {
        // Events from 80 upward carry the index of the barrel that fired.
        int barrel = id - 80;
        if (barrel >= 0 && barrel < profile().barrels) visualRecoil.shot(barrel, this.tickCount);
        else super.handleEntityEvent(id);
    }
    public float barrelRecoil(int barrel, float partialTicks) {
        // A destroyed turret always shows zero recoil.
        return isDestroyed() ? 0.0F : visualRecoil.progress(barrel, this.tickCount, partialTicks, profile().recoilTicks);
    }
    public void clearVisualRecoil() { visualRecoil.reset(); }
    @Override protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        mountedEpoch++;
    }

    @Override protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        mountedEpoch++;
    }

    /**
     * Doubles both aim deltas before passing them on.
     */
    @Override public void turretTurnSound(float prevAimYRot, float prevAimXRot, float scale) {
        super.turretTurnSound(prevAimYRot * 2.0F, prevAimXRot * 2.0F, scale);
    }

    /**
     * Server only; the client gets the pose through SYNCED_TURRET_POSE instead.
     */
    @Override public void adjustTurretAngle() {
        if (this.level().isClientSide) return;
        aimWithServo(() -> super.adjustTurretAngle());
    }

    /**
     * In remote mode, aiming needs the turret active and servoEnergy.canAim. Energy is then
     * charged for the angle actually turned. Mounted crew aim for free.
     */
    private void aimWithServo(Runnable update) {
        if (this.isDestroyed() || nativeStateInvalid) return;
        if (mountedCrew()) { update.run(); return; }
        long now = this.level().getGameTime();
        if (!this.getActive() || !servoEnergy.canAim(now, this.getEnergy())) return;
        float previousYaw = this.getTurretYRot();
        float previousPitch = this.getTurretXRot();
        update.run();
        int spent = servoEnergy.charge(now, previousYaw, previousPitch,
                this.getTurretYRot(), this.getTurretXRot());
        if (spent > 0) this.consumeEnergy(spent);
    }

    /**
     * Ends a remote session the server no longer judges valid. This runs before the invalid-state
     * check, so even an invalid turret drops its operator.
     */
    @Override public void tick() {
        if (!this.level().isClientSide && !mountedCrew()
                && (hasRemoteCrew() || !this.getPassengers().isEmpty())
                && !DnvM1RemoteCrew.valid(this)) {
            endRemoteCrew();
        }
        if (nativeStateInvalid) return;
        super.tick();
        if (!this.level().isClientSide) tickIndicatorAim();
        synchronizeTurretPose();
    }

    private void synchronizeTurretPose() {
        if (this.level().isClientSide) {
            Rotations target = entityData.get(SYNCED_TURRET_POSE);
            DnvTurretPoseInterpolation.Motion motion = clientTurretPose.advance(target);
            this.setTurretYRot(clientTurretPose.currentYaw(target));
            this.setTurretXRot(clientTurretPose.currentPitch(target));
            // Sets the old rotation so that current minus old equals the wrapped step from the
            // interpolated pose at partial 0. For example, current 179 with pose -179 wraps to -2,
            // giving old 181 instead of a 358-degree jump.
            this.setTurretYRotO(this.getTurretYRot()
                    - Mth.wrapDegrees(this.getTurretYRot() - clientTurretPose.yaw(0, target)));
            this.setTurretXRotO(this.getTurretXRot()
                    - Mth.wrapDegrees(this.getTurretXRot() - clientTurretPose.pitch(0, target)));
            turretTurnSound(motion.pitchDelta(), motion.yawDelta(), 0.95F);
        } else entityData.set(SYNCED_TURRET_POSE,
                new Rotations(this.getTurretYRot(), this.getTurretXRot(), 0));
    }

    /**
     * The client reports the interpolated synced pose; the server reports the real turret angle.
     */
    @Override public float getTurretYaw(float partialTicks) {
        return this.level().isClientSide
                ? clientTurretPose.yaw(partialTicks, entityData.get(SYNCED_TURRET_POSE))
                : super.getTurretYaw(partialTicks);
    }

    @Override public float getTurretPitch(float partialTicks) {
        return this.level().isClientSide
                ? clientTurretPose.pitch(partialTicks, entityData.get(SYNCED_TURRET_POSE))
                : super.getTurretPitch(partialTicks);
    }

    /**
     * Drops the aim when it is no longer valid or someone rides the turret. Otherwise it slews
     * toward the stored launch every tick and fires at most once per request, after alignment,
     * while no shot is pending.
     */
    private void tickIndicatorAim() {
        if (!(this.level() instanceof ServerLevel server) || indicatorAim == null) return;
        DnvM1IndicatorAim request = indicatorAim;
        ServerPlayer player = server.getServer().getPlayerList().getPlayer(request.actor());
        if (player == null || !indicatorValid(request, player) || !this.getPassengers().isEmpty()) {
            indicatorAim = null;
            indicatorPending = null;
            indicatorRequested = false;
            return;
        }
        aimWithServo(() -> turretAutoAimFromVector(request.launch()));
        if (!indicatorRequested || indicatorPending != null || !indicatorAligned(request)) return;
        indicatorRequested = false;
        indicatorPending = request;
        indicatorSubmitting = request;
        try {
            // indicatorSubmitting is set only around this call, so guardNativeShot can capture
            // which request the queued shot belongs to.
            super.vehicleShoot(player, "Main", null, request.target().getCenter());
        } finally {
            indicatorSubmitting = null;
        }
    }

        @Override public boolean hasContainer() { return !nativeStateInvalid && super.hasContainer(); }
    @Override public boolean hasEnergyStorage() { return !nativeStateInvalid && super.hasEnergyStorage(); }
    /**
     * Releases the crew and indicator state before the parent removal runs.
     */
    @Override public void remove(RemovalReason reason) {
        releaseExternalState(reason);
        super.remove(reason);
    }

    @Override public void releaseExternalState(RemovalReason reason) {
        if (!this.level().isClientSide) endRemoteCrew();
        indicatorAim = null;
        indicatorPending = null;
        indicatorSubmitting = null;
        indicatorRequested = false;
    }
    public float getVisualBaseYaw(float partialTicks) {
        return Mth.rotLerp(partialTicks, yRotO, this.getYRot());
    }
    /**
     * Aim yaw is the interpolated body yaw minus the turret yaw.
     */
    public float getVisualAimYaw(float partialTicks) { return getVisualBaseYaw(partialTicks) - this.getTurretYaw(partialTicks); }
    public float getVisualAimElevation(float partialTicks) { return -this.getTurretPitch(partialTicks); }
    public Vec3 getAdsCameraPosition(float partialTicks) {
        return this.position().add(profile().posed(profile().ads, getVisualAimYaw(partialTicks),
                getVisualAimElevation(partialTicks)));
    }
    /**
     * Math.max(1, ...) avoids dividing by zero: with max health 0, the ratio is health / 1,
     * clamped to 0..1.
     */
    public float getHealthRatio() { return Mth.clamp(this.getHealth() / Math.max(1, this.getMaxHealth()), 0, 1); }
    /**
     * For a max health of 450 the threshold is 270.
     */
    public boolean isDamaged() { return this.getHealth() <= getMaxHealth() * 0.6F; }
    @Override public boolean isDestroyed() { return this.isWreck() || this.getHealth() <= 0.0F; }
    /**
     * Remote mode needs the turret active with positive stored energy; mounted crew need only an
     * intact, valid turret.
     */
    public boolean hasOperationalPower() {
        return !nativeStateInvalid && !isDestroyed()
                && (mountedCrew() || (this.getActive() && hasEnergyStorage()
                && getEnergy() > 0));
    }
    /**
     * Reasons are checked in priority order, so a locked and unpowered turret reports
     * "unavailable".
     */
    @Override public String remoteCrewReadiness() {
        if (nativeStateInvalid || isDestroyed() || this.getLocked()) return "unavailable";
        if (mountedCrew()) return "mounted";
        if (!this.getActive()) return "inactive";
        if (!hasOperationalPower()) return "unpowered";
        GunData data = this.getGunData("Main");
        // "no_ammo" only when there is no loaded or virtual ammo, no reload in progress, and no
        // backup ammo.
        if (data == null || (data.ammo.get() <= 0 && data.virtualAmmo.get() <= 0
                && !data.reloading() && !data.hasBackupAmmo(this)))
            return "no_ammo";
        return "ready";
    }
    @Override public AABB getBoundingBoxForCulling() {
        double radius = profile().renderRadius;
        return new AABB(-radius, -radius, -radius, radius, radius, radius).move(this.position());
    }
    public float getRecoilProgress(float partialTicks) {
        // Smoothstep over the countdown. For example, countdown 21 at partial 0 gives x = 0.5 and
        // a result of 0.5 × 0.5 × 2 = 0.5.
        float x = Mth.clamp((entityData.get(CANNON_RECOIL_TIME) - partialTicks) / RECOIL_TICKS, 0, 1);
        return x * x * (3 - 2 * x);
    }
    public String fireReadinessReason() {
        if (nativeStateInvalid) return "WEAPON_RESOURCE_STATE_INVALID";
        return "NATIVE_CREW";
    }

    public List<AABB> deploymentClearance() {
        // Clearance boxes are built for the current body yaw, then moved to the entity's position.
        return profile().clearance(this.getYRot()).stream().map(box -> box.move(this.position())).toList();
    }
    /**
     * Remote crew and indicator state never survive a reload. The turret is marked invalid unless
     * the schema int is exactly 1 and the invalid flag is absent.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        clearRemoteCrew();
        indicatorAim = null;
        indicatorPending = null;
        indicatorSubmitting = null;
        indicatorRequested = false;
        nativeStateInvalid = !tag.contains(NATIVE_SCHEMA, Tag.TAG_INT)
                || tag.getInt(NATIVE_SCHEMA) != 1 || tag.getBoolean("DnvM1YunlongNativeInvalid");
    }
    /**
     * Always writes schema 1, so the invalid flag written alongside it is what keeps an invalid
     * turret invalid after re-saving.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt(NATIVE_SCHEMA, 1);
        if (nativeStateInvalid) tag.putBoolean("DnvM1YunlongNativeInvalid", true);
    }
}

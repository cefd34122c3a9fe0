/*
 * Server-side, the ship owns a fire-control object that it ticks every tick and publishes as one
 * synced compound tag. Clients read that tag back to interpolate 24 mount poses, four AA zone
 * headings and pitches, and the battery displays. Seat 0 is the helm (the only seat that can fire
 * or steer through fire control), and seats 1 and 2 are side crew, with at most three players
 * aboard. Once wrecked, the server tick hands off to shipwreck handling and skips normal vehicle
 * ticking. Movement caps the turn rate per tick, cancels turns the hull cannot make, and freezes
 * the ship when any footprint chunk is not entity-ticking.
 */
package com.telrelin.libertad.ship;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.DestroyInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.naval.Shipwreck;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoDist;
import com.telrelin.libertad.client.HelmChaseCamera;
import com.telrelin.libertad.client.LibertadClient;
import com.telrelin.libertad.client.WatchCamera;
import com.telrelin.libertad.naval.CrewControl;
import com.telrelin.libertad.naval.MountGeometry;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForgeMod;

public final class LibertadEntity extends VehicleEntity {
    /**
     * The single channel that carries the fire-control snapshot. The server rewrites it every tick
     * and after loading, and the client reads it in tick and through fireSnapshot. It stays an
     * empty tag until the first server write, and the client treats empty as nothing received yet.
     */
    private static final EntityDataAccessor<CompoundTag> FIRE_STATE = SynchedEntityData
            .defineId(LibertadEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * In this class it is ticked only on the server, and server-side queries (pose, multicrew) go
     * to it directly. Client display goes through FIRE_STATE instead.
     */
    private final ShipFireControl fire = new ShipFireControl(this);
    private final ShipTickets tickets = new ShipTickets();
    /**
     * Client-side pose pairs for the 24 mounts: previous is last tick's displayed pose and shown
     * is this tick's, so angles() can blend them by partial tick.
     */
    private final MountGeometry.Angles[] shown = new MountGeometry.Angles[24];
    private final MountGeometry.Angles[] previous = new MountGeometry.Angles[24];
    /**
     * Four AA zones. Heading and pitch are copied straight from the snapshot each tick, with no
     * smoothing step like the mounts get.
     */
    private final float[] aaShown = new float[4];
    private final float[] aaPrevious = new float[4];
    private final float[] aaPitchShown = new float[4];
    private final float[] aaPitchPrevious = new float[4];
    /**
     * Game time until which tickets stay requested. It is pushed to now + 100 on every tick with
     * crew aboard, so tickets outlive the last crew member by 100 ticks.
     */
    private long leaseUntil;
    /**
     * Stays false until the first non-empty snapshot arrives, so that first snapshot sets both
     * previous and shown to the target instead of sweeping from HOME.
     */
    private boolean receivedFireState;
    /**
     * Cache key compared by identity: the battery list is rebuilt only when a different tag
     * instance is stored or the seat changes.
     */
    private CompoundTag displayedBatteryTag;
    private List<MainBatteryView> displayedBattery = List.of();
    /**
     * Starts at -1 so the first call, whatever its seat, never matches the cache.
     */
    private int displayedSeat = -1;
    /**
     * Degrees, kept within [-180, 180] by IEEEremainder; propellerStep is the per-tick advance in
     * degrees.
     */
    private double propellerAngle;
    private double propellerStep;

    public LibertadEntity(final EntityType<? extends LibertadEntity> type, final Level level) {
        super((EntityType<? extends VehicleEntity>) type, level);
        Arrays.fill(shown, ShipFireControl.HOME);
        Arrays.fill(previous, ShipFireControl.HOME);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FIRE_STATE, new CompoundTag());
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only turret poses are persisted beyond the base vehicle data.
        tag.put("LibertadTurrets", fire.savePoses());
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        fire.loadPoses(tag.getCompound("LibertadTurrets"));
        // Publishes the loaded poses immediately so clients see them before the first server tick.
        if (!level().isClientSide)
            entityData.set(FIRE_STATE, fire.snapshot());
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Registration happens on every add, but remove releases it only for destroying removal
        // reasons, so an unload keeps the UUID registered.
        if (level() instanceof ServerLevel server)
            ShipPresence.get(server).accept(getUUID());
    }

    @Override
    public void remove(final RemovalReason reason) {
        if (level() instanceof ServerLevel server) {
            // Tickets are dropped on every server removal, before super.remove runs.
            tickets.update(server, this, false);
            if (reason.shouldDestroy())
                ShipPresence.get(server).release(getUUID());
        }
        super.remove(reason);
    }

    public boolean canChangeDimensions(final Level from, final Level to) {
        return false;
    }

    @Override
    public void onPassengerTurned(final Entity rider) {
        super.onPassengerTurned(rider);
        if (level().isClientSide)
            DnvNeoDist.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LibertadClient.constrainHelmYaw(this, rider));
    }

    @Override
    protected boolean canAddPassenger(final Entity actor) {
        // Players only, at most three, never onto a wreck.
        return actor instanceof Player && getPassengers().size() < 3 && !isWreck()
                && super.canAddPassenger(actor);
    }

    @Override
    protected void removePassenger(final Entity actor) {
        super.removePassenger(actor);
        // fire is null until field initialisers run after the superclass constructor, so the check
        // covers any call made before construction finishes.
        if (fire != null && !level().isClientSide)
            fire.vacate();
    }

    @Override
    public boolean changeSeat(final Entity actor, final int seat) {
        final boolean changed = super.changeSeat(actor, seat);
        // Fire control is told via vacate after every successful seat change as well as every
        // departure, on the server only.
        if (changed && !level().isClientSide)
            fire.vacate();
        return changed;
    }

    /**
     * True only for a live, non-spectator player in seat 0 of this intact, unremoved ship. It
     * gates shooting, fire-control toggles, the helm optic and turn checks.
     */
    boolean master(final Entity player) {
        return player instanceof Player && player.getVehicle() == this && player.isAlive()
                && !player.isSpectator() && getSeatIndex(player) == 0 && !isWreck() && !isRemoved();
    }

    /**
     * Same conditions as master but for any of seats 0 to 2. It drives the ticket lease, and
     * sideInput additionally rejects seat 0.
     */
    boolean crewMember(final Entity actor) {
        return actor instanceof Player && actor.getVehicle() == this && actor.isAlive()
                && !actor.isSpectator() && !isWreck() && !isRemoved()
                && getSeatIndex(actor) >= 0 && getSeatIndex(actor) < 3;
    }

    public boolean multicrew() {
        // Clients can only know the mode from the synced flag; the server asks fire control
        // directly.
        return level().isClientSide ? fireSnapshot().getBoolean("multicrew") : fire.multicrew();
    }

    @Override
    public double getDefaultZoom(final Entity actor) {
        final int seat = getSeatIndex(actor);
        if (seat == 1 || seat == 2)
            return multicrew() ? 5 : 1;
        return super.getDefaultZoom(actor);
    }

    @Override
    public boolean canShoot(final LivingEntity actor) {
        return master(actor);
    }

    @Override
    public void vehicleShoot(final LivingEntity actor, final UUID target, final Vec3 point) {
        // Every shoot overload ignores the target, type and point and hands the actor to fire
        // control.
        fire.request(actor);
    }

    @Override
    public void vehicleShoot(final LivingEntity actor, final String type, final Vec3 point) {
        fire.request(actor);
    }

    @Override
    public void vehicleShoot(final LivingEntity actor, final String type, final UUID target,
            final Vec3 point) {
        fire.request(actor);
    }

    public void releaseDecoy() {
    }

    public void toggleSecondaries(final ServerPlayer player) {
        if (mayChangeFireControl(player))
            fire.toggle(player);
    }

    public void toggleCrewMode(final ServerPlayer player) {
        if (mayChangeFireControl(player))
            fire.toggleCrewMode(player);
    }

    /**
     * On refusal, sends an action-bar message: the wreck text when wrecked or removed, otherwise
     * the helm text.
     */
    private boolean mayChangeFireControl(final ServerPlayer player) {
        if (master(player))
            return true;
        player.displayClientMessage(Component.translatable(
                isWreck() || isRemoved() ? "message.libertad.control.wreck"
                        : "message.libertad.control.helm"), true);
        return false;
    }

    public void sideInput(final ServerPlayer player, final long generation, final boolean high,
            final boolean shoot) {
        if (!crewMember(player) || getSeatIndex(player) <= 0)
            return;
        fire.requestSide(player, generation, high, shoot);
    }

    public void helmOptic(final ServerPlayer player, final long generation, final boolean zoom) {
        if (master(player))
            fire.helmOptic(player, generation, zoom);
    }

    Vec3 sideCamera(final int seat, final float partial, final boolean high) {
        // Seat 1 sits on the +x side and seat 2 is mirrored. For instance, seat 1 high gives local
        // (3.8, 17.5, 19.4) and low gives (1.62, 12.35, 19.4), and the point is then moved into
        // world space with the partial-tick vehicle transform.
        final double offset = seat == 1 ? 1.0D : -1.0D;
        return ShipModel.point(getVehicleTransform(partial),
                new Vec3(offset * (high ? 3.8D : 1.62D), high ? 17.5D : 12.35D, 19.4D));
    }

    @Override
    public Vec3 getThirdPersonCameraPosition() {
        final Vec3 offset = super.getThirdPersonCameraPosition();
        return level().isClientSide ? HelmChaseCamera.limit(this, offset)
                : offset;
    }

    @Override
    public Vec3 getCameraPosition(final float partial, final Player player, final boolean synced,
            final boolean firstPerson) {
        final int seat = getSeatIndex(player);
        // On the client, crew seats first try the watch camera, and a null result falls through to
        // the normal choice. Side seats use the high position when not in first person.
        if (level().isClientSide && seat > 0) {
            final Vec3 exterior = WatchCamera
                    .position(this, player, partial);
            if (exterior != null)
                return exterior;
        }
        return seat == 1 || seat == 2
                ? sideCamera(seat, partial, !firstPerson)
                : super.getCameraPosition(partial, player, synced, firstPerson);
    }

    @Override
    public Vec2 getCameraRotation(final float partial, final Player player, final boolean synced,
            final boolean firstPerson) {
        final int seat = getSeatIndex(player);
        if (seat >= 1 && seat <= 2) {
            if (level().isClientSide) {
                final Vec2 exterior = WatchCamera
                        .rotation(this, player, partial);
                if (exterior != null)
                    return exterior;
            }
            // Yaw comes from CrewControl for the seat, and pitch is the player's own, clamped to
            // ±80 degrees.
            return new Vec2(CrewControl.viewYaw(player.getViewYRot(partial), getViewYRot(partial),
                    seat, firstPerson),
                    Mth.clamp(player.getViewXRot(partial), -80.0F, 80.0F));
        }
        return super.getCameraRotation(partial, player, synced, firstPerson);
    }

    public boolean deferAmmoChange(final GunData gun, final int ammo) {
        return fire != null && fire.deferAmmoChange(gun, ammo);
    }

    @Override
    public void destroy() {
        // Instead of the base behaviour, marks the ship as a wreck at zero health with the
        // sympathetic-detonation flag set, then ejects everyone.
        if (level().isClientSide || isRemoved())
            return;
        setWreck(true);
        setHealth(0.0F);
        setSympatheticDetonated(true);
        ejectPassengers();
    }

    @Override
    public void vehicleExplosion(final DestroyInfo info) {
    }

    @Override
    public void tick() {
        // Runs on every server tick while wrecked or at zero health. It re-applies destroy and
        // ticks the wreck, then returns before super.tick, so no normal vehicle ticking happens.
        if (level() instanceof ServerLevel wreckLevel && (isWreck() || getHealth() <= 0.0F)) {
            destroy();
            Shipwreck.tick(this, wreckLevel, true);
            return;
        }
        if (level() instanceof ServerLevel level) {
            if (getPassengers().stream().anyMatch(this::crewMember))
                leaseUntil = level.getGameTime() + 100L;
            // Tickets refresh every 4 ticks. For example, if crew leave at game time 1000, the
            // lease keeps passing true until 1100.
            if (tickCount % 4 == 0)
                tickets.update(level, this, level.getGameTime() < leaseUntil && !isWreck());
        }
        super.tick();
        // super.tick may have removed the entity, and nothing below should run on a removed ship.
        if (isRemoved())
            return;
        if (level() instanceof ServerLevel serverLevel) {
            fire.tick(serverLevel);
            // Published after fire control ticks, so the snapshot reflects this tick's state.
            entityData.set(FIRE_STATE, fire.snapshot());
        } else {
            final CompoundTag state = entityData.get(FIRE_STATE);
            if (!state.isEmpty()) {
                for (int i = 0; i < shown.length; i++) {
                    final MountGeometry.Angles next = new MountGeometry.Angles(
                            state.getFloat("y" + i), state.getFloat("p" + i));
                    // From the second snapshot on, the old shown pose becomes previous and
                    // ShipFireControl.advance moves shown toward the received target.
                    previous[i] = receivedFireState ? shown[i] : next;
                    shown[i] = receivedFireState ? ShipFireControl.advance(i, shown[i], next) : next;
                }
                for (int i = 0; i < aaShown.length; i++) {
                    final float next = state.getFloat("aa" + i);
                    aaPrevious[i] = receivedFireState ? aaShown[i] : next;
                    aaShown[i] = next;
                    final float pitch = state.getFloat("aap" + i);
                    aaPitchPrevious[i] = receivedFireState ? aaPitchShown[i] : pitch;
                    aaPitchShown[i] = pitch;
                }
                receivedFireState = true;
            }
            // The angle advances by last tick's step, then the step is recomputed for the next
            // tick.
            propellerAngle = Math.IEEEremainder(propellerAngle + propellerStep, 360.0D);
            final double radians = Math.toRadians(getYRot());
            // Speed is the motion component along the heading, since a yaw's forward vector is
            // (-sin, cos) in x and z.
            final double speed = getDeltaMovement().x * -Math.sin(radians)
                    + getDeltaMovement().z * Math.cos(radians);
            // For example, 0.2 blocks/tick gives 36 degrees/tick. The clamp at ±60 is reached at
            // about 0.333, and under 0.002, or when wrecked, the propeller winds down to 0.
            double wanted = isWreck() || Math.abs(speed) < 0.002D ? 0.0D
                    : Mth.clamp(speed * 180.0D, -60.0D, 60.0D);
            // Eases 25% toward the target per tick and snaps once within 0.1. For example, a step
            // of 0 with a target of 36 goes to 9, then 15.75, and so on.
            propellerStep = Math.abs(wanted - propellerStep) < 0.1D ? wanted
                    : Mth.lerp(0.25D, propellerStep, wanted);
            FunnelExhaust.tick(this);
        }
        // Runs on both sides each tick, so the entity box tracks the rotated OBBs.
        refreshBoundingBoxFromOBBs();
    }

    @Override
    public void travel() {
        final float yaw = getYRot();
        super.travel();
        // The yaw change made by super.travel is wrapped and capped at ±0.35 degrees per tick. A
        // requested 2 degrees becomes 0.35.
        float turn = Mth.clamp(
                Mth.wrapDegrees(getYRot() - yaw), -0.35F, 0.35F);
        if (Math.abs(turn) > 1.0E-4D && master(getNthEntity(0))) {
            // The yaw is reverted and the OBBs are refreshed so every hull box is tested from the
            // pre-turn pose. A single failing box cancels the whole turn. Without a helm, the
            // capped turn is applied untested.
            setYRot(yaw);
            updateOBB();
            final double radians = -Math.toRadians(turn);
            for (final OBB hull : getOBBs()) {
                if (!ShipHull.canTurn(level(), this, hull, radians)) {
                    turn = 0.0F;
                    break;
                }
            }
        }
        setYRot(yaw + turn);
        final Vec3 movement = getDeltaMovement();
        final Vec3 bounded = ShipTravelLimits.limit(movement, getYRot(),
                isInFluidType() && !onGround());
        // Compared by identity: the motion is rewritten only when the limiter returned a different
        // vector.
        if (bounded != movement)
            setDeltaMovement(bounded);
        if (level() instanceof ServerLevel level && master(getNthEntity(0))) {
            // Hold the ship in place if any chunk of its footprint is not entity-ticking.
            for (final long key : ShipTickets.footprint(this, 0)) {
                // A chunk key is turned into that chunk's corner block at the ship's height. On a
                // hold, the yaw reverts to its pre-travel value and horizontal motion is dropped
                // while vertical motion is kept.
                if (!level.isPositionEntityTicking(new BlockPos(
                        ChunkPos.getX(key) << 4, getBlockY(),
                        ChunkPos.getZ(key) << 4))) {
                    setYRot(yaw);
                    setDeltaMovement(0.0D, movement.y, 0.0D);
                    break;
                }
            }
        }
        // Final refresh so the OBBs match whatever yaw was settled on.
        updateOBB();
    }

    @Override
    public Vec3 vCollide(final Vec3 movement) {
        // Only COLLISION-part boxes count as the hull. With none, the vanilla collision is used.
        final List<OBB> hull = getOBBs().stream()
                .filter(box -> box.part == OBB.Part.COLLISION).toList();
        return hull.isEmpty() ? super.vCollide(movement)
                : ShipCollisionQuery.resolve(this, movement, hull);
    }

    @Override
    public void updateFluidHeightAndDoFluidPushing() {
        // The predicate accepts every fluid state. The vanilla update runs only when
        // ShipFluidAccess.update returns false.
        if (!ShipFluidAccess.update(this, state -> true))
            super.updateFluidHeightAndDoFluidPushing();
    }

    void waterHeight(final double height) {
        setFluidTypeHeight(NeoForgeMod.WATER_TYPE.value(), height);
    }

    public MountGeometry.Angles angles(final int index, final float partial) {
        // The server returns the authoritative pose. Clients blend previous and shown, and fall
        // back to HOME if either is null.
        if (!level().isClientSide)
            return fire.pose(index);
        if (shown[index] == null || previous[index] == null)
            return ShipFireControl.HOME;
        // Yaw takes the short way round. For example, previous 350 and shown 10 give a difference
        // of 20, so partial 0.5 yields 360, not 180. The result is not wrapped.
        return new MountGeometry.Angles(previous[index].yaw()
                + Math.IEEEremainder(shown[index].yaw() - previous[index].yaw(), 360.0D) * partial,
                Mth.lerp(partial, previous[index].pitch(), shown[index].pitch()));
    }

    public CompoundTag fireSnapshot() {
        return entityData.get(FIRE_STATE);
    }

    public float aaHeading(final int zone, final float partial) {
        // Same short-way blend as the mount yaw, using wrapDegrees.
        return aaPrevious[zone] + Mth.wrapDegrees(aaShown[zone] - aaPrevious[zone]) * partial;
    }

    public float aaPitch(final int zone, final float partial) {
        return Mth.lerp(partial, aaPitchPrevious[zone], aaPitchShown[zone]);
    }

    public boolean searchlightsOn() {
        return !isWreck() && ShipFireControl.searchlightsOn(fireSnapshot());
    }

    public List<MainBatteryView> mainBatteryDisplay() {
        return batteryDisplay(0);
    }

    public List<MainBatteryView> batteryDisplay(final int seat) {
        final CompoundTag state = fireSnapshot();
        if (displayedBatteryTag != state || displayedSeat != seat) {
            // Seat 0 reads the six main mounts. Seats 1 and 2 read nine entries under SideBattery1
            // or SideBattery2, and only in multicrew mode; otherwise they get an empty list.
            displayedBattery = seat == 0 ? MainBatteryView.read(state)
                    : multicrew()
                            ? MainBatteryView.read(state,
                                    "SideBattery" + seat, 9)
                            : List.of();
            displayedBatteryTag = state;
            displayedSeat = seat;
        }
        return displayedBattery;
    }

    public double propellerAngle(final float partial) {
        // The partial-tick angle is extrapolated by the current step and left unwrapped.
        return propellerAngle + propellerStep * partial;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is the entity box grown by 6 blocks on every side.
        return getBoundingBox().inflate(6.0D);
    }

    @Override
    public Vec3 getShootPos(final String turret, final float partial) {
        // The barrel pose comes from fire control. Its model-space muzzle is moved into world
        // space, and an unknown turret name falls back to the base vehicle.
        final MountGeometry.BarrelPose barrel = fire.barrel(turret, partial);
        return barrel == null ? super.getShootPos(turret, partial)
                : ShipModel.point(getVehicleTransform(partial), ShipModel.vec(barrel.muzzle()));
    }

    @Override
    public Vec3 getShootVec(final String turret, final float partial) {
        final MountGeometry.BarrelPose barrel = fire.barrel(turret, partial);
        return barrel == null ? super.getShootVec(turret, partial)
                : ShipModel.vector(getVehicleTransform(partial), ShipModel.vec(barrel.forward()))
                        .normalize();
    }

    @Override
    public Vec3 getShootPos(final Entity passenger, final float partial) {
        // Whoever the passenger is, position and direction come from the main_01_l barrel, and the
        // HUD variants reuse these.
        return getShootPos("main_01_l", partial);
    }

    @Override
    public Vec3 getShootVec(final Entity passenger, final float partial) {
        return getShootVec("main_01_l", partial);
    }

    @Override
    public Vec3 getShootPosForHud(final Entity passenger, final float partial) {
        return getShootPos(passenger,
                partial);
    }

    @Override
    public Vec3 getShootDirectionForHud(final Entity passenger, final float partial) {
        return getShootVec(passenger, partial);
    }
}

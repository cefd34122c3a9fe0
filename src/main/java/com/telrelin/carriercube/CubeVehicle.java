/*
 * Runs one entity class in two roles, chosen by carrier(): a carrier hull and the aircraft it
 * stores, launches and recovers. On the server the carrier walks a Phase state machine every tick:
 * it cruises or navigates, aligns to a deck anchor, raises an aircraft from the hangar lift,
 * counts down, pushes it along a 72-step rail, then recovers it by a CubeRecovery path, retracts
 * it and lowers it back into a crate. The aircraft side ticks hover flight, landing gear and its
 * home-carrier link. Carrier and aircraft refer to each other only by UUID and re-resolve through
 * lookup() each tick. Clients see their state through the synched BRIDGE compound, which is
 * rewritten copy-on-write by bridgeTag and mostly refreshed by reportDeck. While guided(), pose
 * changes must go through positionFixture, because setPos and setDeltaMovement ignore outside
 * writes.
 */
package com.telrelin.carriercube;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.DestroyInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.init.ModTags;
import com.atsuishio.superbwarfare.inventory.handler.VehicleContainerHandler;
import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.atsuishio.superbwarfare.item.weapon.CrowbarItem;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.naval.Shipwreck;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Every field and method below belongs to one of the two roles; carrier() is checked first
 * wherever they differ, and carrier-only state such as phase and hangar sits unused on an
 * aircraft.
 */
class CubeVehicle extends VehicleEntity {
    /**
     * Power given by beginJetFlight when no catapult boost is requested, as when leaving hover by
     * toggleFlightMode; a catapult release from launchTick asks for 16 boost ticks and gets full
     * power instead.
     */
    private static final float TAKEOFF_POWER = 0.9f;
    /**
     * The deck cycle these phases form: ALIGNING leads to READY; boarding goes READY, RAISING,
     * READY, COUNTDOWN, LAUNCH, READY; recovery goes CAPTURE, READY; an aborted launch goes
     * RETRACT, READY; stowing goes LOWERING, READY. CRUISE and STATION_KEEP are the free and held
     * travel states.
     */
    private enum Phase { CRUISE, STATION_KEEP, ALIGNING, READY, COUNTDOWN, LAUNCH, CAPTURE, RETRACT, LOWERING, RAISING }

    private Phase phase = Phase.CRUISE;
    /**
     * True only for the duration of a crowbar interact, so that remove() can tell a carrier being
     * packed away, which keeps its aircraft linked, from one being destroyed.
     */
    private boolean packingCarrier;
    /**
     * Set before an unpacked carrier or aircraft is loaded from a crate; readAdditionalSaveData
     * then keeps only part of the save, and setPos accepts writes. onAddedToLevel clears it again.
     */
    private boolean unpacking;

    void beginUnpacking() { unpacking = true; }

    /**
     * Player allowed to run the carrier's launch controls from the aircraft seat while the helm is
     * empty; operatorPresent and pilotLaunch check against it.
     */
    private UUID soloOperator;

    /**
     * Succeeds only for the helm pilot who is the sole passenger of a READY carrier, and only if
     * the move to seat 1 works; a failed changeSeat leaves soloOperator untouched.
     */
    boolean selectSoloStation(ServerPlayer p) {
        if (!pilot(p) || getPassengers().size() != 1 || phase != Phase.READY || !changeSeat(p, 1)) return false;
        soloOperator = p.getUUID();
        return true;
    }

    /**
     * Either the carrier's helm holds a pilot, or the aircraft's first passenger is the recorded
     * solo operator. plane may be null, in which case only the helm test can pass.
     */
    private boolean operatorPresent(CubeVehicle plane) {
        return getFirstPassenger() instanceof ServerPlayer helm && pilot(helm)
            || plane != null && plane.getFirstPassenger() instanceof ServerPlayer rider && rider.getUUID().equals(soloOperator);
    }

    CubeVehicle(EntityType<? extends CubeVehicle> type, Level level) { super(type, level); }

    /**
     * Synched so that clients can render hover mode, lift frame, chin-gun angles, roll and deck
     * attachment without server-only fields.
     */
    private static final EntityDataAccessor<Boolean> HOVER_MODE = SynchedEntityData.defineId(CubeVehicle.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LIFT_FRAME = SynchedEntityData.defineId(CubeVehicle.class, EntityDataSerializers.INT);
    /**
     * Network id of the aircraft the client should pin to the lift; -1 means none.
     */
    private static final EntityDataAccessor<Integer> LIFT_RIDER = SynchedEntityData.defineId(CubeVehicle.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> CHIN_YAW = SynchedEntityData.defineId(CubeVehicle.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> CHIN_PITCH = SynchedEntityData.defineId(CubeVehicle.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIRCRAFT_ROLL = SynchedEntityData.defineId(CubeVehicle.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> ON_DECK = SynchedEntityData.defineId(CubeVehicle.class, EntityDataSerializers.BOOLEAN);
    /**
     * Client-side lift frames from the previous and current tick, used by liftHeight to
     * interpolate between them.
     */
    private int previousLiftFrame, currentLiftFrame;

    /**
     * Defaults: an empty BRIDGE and MAP_MARKERS compound reads as "no key present" everywhere, and
     * LIFT_RIDER starts at -1 so no aircraft is pinned.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HOVER_MODE, false);
        builder.define(ON_DECK, false);
        builder.define(CHIN_YAW, 0f);
        builder.define(CHIN_PITCH, 0f);
        builder.define(AIRCRAFT_ROLL, 0f);
        builder.define(LIFT_FRAME, 0);
        builder.define(LIFT_RIDER, -1);
        builder.define(BRIDGE, new CompoundTag());
        builder.define(MAP_MARKERS, new CompoundTag());
    }
    boolean hoverMode() { return entityData.get(HOVER_MODE); }
    boolean onDeck() { return entityData.get(ON_DECK); }
    /**
     * Lift frame runs from 0 at deck level to 156 at the hangar floor; boardAircraft starts at 156
     * and raiseTick counts down, lowerTick counts up.
     */
    int deckFrame() { return entityData.get(LIFT_FRAME); }
    private int lastLiftRider = -1;

    /**
     * Blends the platform heights of the last two client frames with the render partial tick, so
     * the lift moves smoothly between 20-per-second updates.
     */
    double liftHeight(float partial) {
        return Mth.lerp(partial, CubeDeckStow.platformHeight(previousLiftFrame), CubeDeckStow.platformHeight(currentLiftFrame));
    }

    /**
     * Client side only. Snaps the aircraft named by LIFT_RIDER onto the lift pose for this frame
     * and back-fills its previous-tick pose from the carrier's old position, yaw and frame, so
     * render interpolation follows the lift exactly. Interpolation steps are zeroed so pending
     * server lerps do not drag it away. Its riders are shifted by the same step.
     */
    void placeClientLiftRider() {
        int id = entityData.get(LIFT_RIDER);
        if (id < 0 || !(level().getEntity(id) instanceof CubeVehicle plane && plane.onDeck())) return;
        // Rebuilds last tick's yaw from the wrapped difference so that crossing ±180 does not look
        // like a full turn: yaw 179 with yRotO -179 wraps 358 to -2, giving 181.
        float yaw = getYRot(), previousYaw = yaw - Mth.wrapDegrees(yaw - yRotO);
        Vec3 previous = CubeDeckStow.planePosition(new Vec3(xOld, yOld, zOld), CubeGeometry.forward(previousYaw), previousLiftFrame);
        Vec3 current = CubeDeckStow.planePosition(position(), CubeGeometry.forward(yaw), currentLiftFrame);
        plane.setInterpolationSteps(0);
        plane.positionFixture(current, yaw);
        setPreviousPosition(plane, previous);
        plane.yRotO = previousYaw;
        plane.xRotO = 0f;
        plane.setPrevRoll(0f);
        Vec3 step = current.subtract(previous);
        for (Entity rider : plane.getPassengers()) {
            plane.positionRider(rider);
            setPreviousPosition(rider, rider.position().subtract(step));
        }
    }

    /**
     * Writes both the old and the previous coordinate fields, which the engine keeps separately,
     * so no interpolation sees a stale point.
     */
    private static void setPreviousPosition(Entity entity, Vec3 point) {
        entity.xOld = entity.xo = point.x;
        entity.yOld = entity.yo = point.y;
        entity.zOld = entity.zo = point.z;
    }

    /**
     * Keeps the server-side attached flag and the synched ON_DECK flag in step; clients only ever
     * read ON_DECK.
     */
    private void setAttached(boolean value) { attached = value; entityData.set(ON_DECK, value); }

    /**
     * Any change of mode drops the sight lock. Leaving hover (null) also centres the chin gun,
     * both current and previous angles, so it does not swing back on the next render.
     */
    private void setHoverMode(CubeHoverFlight flight) {
        sightOwner = null;
        entityData.set(HOVER_MODE, (hoverFlight = flight) != null);
        if (flight == null) {
            setTurretYRot(0f);
            setTurretYRotO(0f);
            setTurretXRot(0f);
            setTurretXRotO(0f);
            entityData.set(CHIN_YAW, 0f);
            entityData.set(CHIN_PITCH, 0f);
        }
    }

    private float previousGear, currentGear;
    private boolean gearKeyDown, keepGearDown;

    /**
     * Smoothstep of the interpolated gear value: t = 0.5 stays 0.5, t = 0.25 gives 0.25² × 2.5 =
     * 0.156, so the fold eases in and out.
     */
    float gearFold(float partial) {
        float t = Mth.lerp(partial, previousGear, currentGear);
        return t * t * (3f - 2f * t);
    }

    /**
     * previous is the synched fold captured before super.tick. A landing or deck contact clears
     * the keep-down latch. The gear folds only when off deck, not latched down, airborne or
     * hovering, and with no block in a 3×3 box under the aircraft. Its depth depends on motion:
     * sinking faster than 0.015 per tick looks 6 blocks down, otherwise 1 block if the gear was
     * up, else 2. The fold moves 1/24 per tick, so a full cycle takes 24 ticks; the drawn angle is
     * 85 degrees times that progress.
     */
    private void updateLandingGear(float previous, boolean wasUp) {
        if (onGround() || onDeck()) keepGearDown = false;
        double dy = getY() - yo;
        double clearance = dy < -0.015 ? 6 : wasUp ? 1 : 2;
        AABB beneath = new AABB(getX() - 1.5, getY() - clearance, getZ() - 1.5, getX() + 1.5, getY() + 0.04, getZ() + 1.5);
        boolean fold = !onDeck() && !keepGearDown && (hoverMode() || !onGround()) && !level().getBlockCollisions(this, beneath).iterator().hasNext();
        setGearUp(fold);
        float progress = Mth.approach(previous, fold ? 1f : 0f, 1f / 24f);
        setSynchedGearRot(progress);
        setGearRot(85f * progress);
    }

    private float lastNozzle, nozzle;
    float nozzleAngle(float partial) { return Mth.lerp(partial, lastNozzle, nozzle); }
    /**
     * On deck the engine counts as running only while the carrier drives its power above 0.005; in
     * hover it always runs; wrecks never do.
     */
    @Override public boolean engineRunning() { return !isWreck() && (onDeck() ? getPower() > 0.005f : hoverMode() || super.engineRunning()); }
    @Override public float getEngineSoundVolume() { return hoverMode() ? 0.08f + 0.18f * Mth.clamp(getPower(), 0f, 1f) : super.getEngineSoundVolume(); }

    /**
     * Thrust level in the range 0 to 1. A carrier idles at 0.18 and adds the larger of its power
     * and twice its speed: speed 0.2 per tick with zero power gives 0.18 + 0.4 = 0.58. Hover uses
     * three times the speed, between 0.34 and 1. Other cases use clamped power.
     */
    double thrust() {
        if (isWreck()) return 0;
        if (onDeck()) return Mth.clamp(getPower(), 0f, 1f);
        double speed = Math.sqrt(distanceToSqr(xOld, yOld, zOld));
        if (carrier()) return Mth.clamp(0.18 + Math.max(Math.abs(getPower()), speed * 2), 0.18, 1);
        return hoverMode() ? Math.max(0.34, Math.min(1, speed * 3)) : Mth.clamp(getPower(), 0f, 1f);
    }

    /**
     * Moves toward 90 in hover and 0 otherwise at 6 degrees a tick, so a full swing takes 15
     * ticks; lastNozzle keeps the previous value for nozzleAngle.
     */
    private void updateNozzle() {
        lastNozzle = nozzle;
        nozzle = Mth.approach(nozzle, hoverMode() ? 90f : 0f, 6f);
    }

    /**
     * Used both as a box inflation and as a squared-distance check in joinCarrier, so link range
     * is a true sphere of 256 blocks.
     */
    static final int LINK_RANGE = 256;
    private CubeNavigation nav;
    private CubeRadar radar;
    /**
     * Game time before which scanRadar refuses a new scan; set 300 ticks after each scan starts.
     */
    private long radarAvailable;
    /**
     * Chunk this carrier currently keeps force-loaded, or null.
     */
    private ChunkPos ticket;

    /**
     * Adds the ticket for the new chunk before releasing the old one, so the hull is never without
     * a loaded chunk between the two calls. Staying in the same chunk does nothing.
     */
    private void maintainTicket() {
        ServerLevel world = (ServerLevel) level();
        ChunkPos next = chunkPosition();
        if (next.equals(ticket)) return;
        CarrierTickets.forceChunk(world, getUUID(), next.x, next.z, true, true);
        if (ticket != null) CarrierTickets.forceChunk(world, getUUID(), ticket.x, ticket.z, false, true);
        ticket = next;
    }

    private boolean commissioned;
    /**
     * unpacking is cleared here because loading is finished by the time the entity joins the
     * level.
     */
    @Override public void onAddedToLevel() {
        unpacking = false;
        super.onAddedToLevel();
        if (!level().isClientSide && !commissioned) {
            // Fill the tank once when first commissioned; saves retain their tank.
            if (getEnergy() == 0) setEnergy(getMaxEnergy());
            // Set even if the tank was not empty, so the fill never repeats for this entity.
            commissioned = true;
        }
        // Carriers register with the fleet, take their chunk ticket and publish the structure list
        // the radar filter offers.
        if (level() instanceof ServerLevel world && carrier()) {
            CubeFleet.in(world).register(getUUID());
            maintainTicket();
            bridgeTag(t -> t.put("structureTypes", CubeRadar.structureTypes(world)));
        }
    }

    /**
     * Chunk tickets are dropped both on destruction and on a dimension change. Only a destroyed
     * carrier that was in the level and not being packed releases its two bays' aircraft. Only a
     * killed aircraft reports itself lost. Navigation is closed on the server for every removal
     * reason.
     */
    @Override public void remove(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel server && (reason.shouldDestroy() || reason == Entity.RemovalReason.CHANGED_DIMENSION)) {
            if (ticket != null) {
                CarrierTickets.forceChunk(server, getUUID(), ticket.x, ticket.z, false, true);
                ticket = null;
            }
            if (carrier() && isAddedToLevel() && reason.shouldDestroy() && !packingCarrier) for (int i = 0; i < 2; i++) {
                UUID id = hangar().identity(hangar().bayAt(i));
                if (id != null) releaseHome(server, id);
            }
            if (!carrier() && reason == Entity.RemovalReason.KILLED) reportAircraftLoss(server);
        }
        if (nav != null && level() instanceof ServerLevel) nav.close(this);
        super.remove(reason);
    }

    /**
     * If the home carrier is loaded it is told directly; otherwise a loss notice is queued for it
     * to consume later in reportDeck. An aircraft still attached is then freed with gravity on and
     * no deck power before the link is cleared.
     */
    private void reportAircraftLoss(ServerLevel server) {
        if (homeCarrier == null) return;
        CubeVehicle ship = lookup(homeCarrier);
        if (ship == null) CubeFleet.notices(server).lost(getUUID(), homeCarrier);
        else ship.loseAircraft(getUUID());
        if (attached) {
            setAttached(false);
            setDeckPower(0f);
            setNoGravity(false);
        }
        setHome(null);
    }

    /**
     * Drops the aircraft from the hangar. If it was the one on deck, every deck-cycle counter, the
     * recovery plan and the lift frame are reset, and the carrier returns to READY if it still has
     * an anchor, or CRUISE if not.
     */
    private void loseAircraft(UUID id) {
        hangar().lost(id);
        if (!id.equals(deckAircraft)) return;
        deckAircraft = null;
        crewReturned = false;
        soloOperator = null;
        countdown = 0;
        railTick = 0;
        liftTick = 0;
        recovery = null;
        recoveryTick = 0;
        entityData.set(LIFT_FRAME, 0);
        bridgeTag(t -> {
            t.remove("trackBlocked");
            t.remove("requested");
        });
        phase = hover == null ? Phase.CRUISE : Phase.READY;
        message(Component.translatable("message.dnvcarriercube.aircraft_lost"));
    }

    /**
     * homeCarrier is an aircraft's link; deckAircraft is the carrier's aircraft currently on lift,
     * deck or approach.
     */
    private UUID homeCarrier, deckAircraft;
    private CubeHangar hangar;
    /**
     * Deck anchor position the carrier is held at; null while cruising freely.
     */
    private Vec3 hover;
    /**
     * Yaw held with the anchor; requestHover rounds it with CubeGeometry.cardinal, and the runway
     * direction is derived from it.
     */
    private float hoverYaw;
    /**
     * railTick runs 0 to 72 along the catapult, countdown 200 down to 0, takeoffTicks 16 down to 0
     * after a launch, liftTick 0 to 156 on the lift.
     */
    private int railTick, countdown, takeoffTicks, liftTick;
    private boolean autoLaunch, autoCancelled, crewReturned;
    private static final String PILOT_EXIT = "pilotExit";
    /**
     * Missile rounds from an older weapon layout that did not fit into the launcher magazine;
     * returnLegacyReserve feeds them into the inventory.
     */
    private int legacyMissileReserve;
    private CubeRecovery recovery;
    private int recoveryTick;
    /**
     * Server-side counterpart of ON_DECK; true while the carrier positions this aircraft.
     */
    private boolean attached;
    private CubeHoverFlight hoverFlight;

    /**
     * Clearing the link on an attached aircraft turns it loose in hover with zero velocity and no
     * gravity, so it stays put instead of falling. homePoint is always removed so updateHomeBeacon
     * republishes it; an unlink also clears the deck-related bridge flags.
     */
    private void setHome(UUID id) {
        homeCarrier = id;
        if (id == null && attached) {
            setAttached(false);
            setHoverMode(new CubeHoverFlight(Vec3.ZERO));
            setDeltaMovement(Vec3.ZERO);
            setNoGravity(true);
        }
        bridgeTag(t -> {
            t.putBoolean("linked", id != null);
            t.remove("homePoint");
            if (id == null) {
                t.remove("parked");
                t.remove("soloReady");
                t.remove("rolling");
                t.remove("countdown");
                t.remove(PILOT_EXIT);
            }
        });
    }

    /**
     * Searches every dimension for the aircraft. If found and still linked here it is unlinked and
     * its pilot told; if not found, a revoke notice is queued that the aircraft's reconcileHome
     * consumes when it next ticks.
     */
    private void releaseHome(ServerLevel world, UUID id) {
        for (ServerLevel dimension : world.getServer().getAllLevels()) {
            if (dimension.getEntity(id) instanceof CubeVehicle plane && getUUID().equals(plane.homeCarrier)) {
                plane.setHome(null);
                plane.message("母舰已解除编组，你可以继续驾驶或连接附近母舰");
                return;
            }
        }
        CubeFleet.notices(world).revoke(id, getUUID());
    }

    /**
     * Only the helm pilot may disband, and only an aircraft that the hangar records as in flight
     * and that is not the one on deck.
     */
    boolean disband(ServerPlayer helm, UUID id) {
        if (!carrier() || !pilot(helm) || id.equals(deckAircraft)
            || !hangar().inFlight(hangar().source(id), id)) return false;
        hangar().lost(id);
        releaseHome((ServerLevel) level(), id);
        reportDeck();
        return true;
    }

    /**
     * Applies a revoke notice queued by releaseHome while this aircraft was not loaded; consume
     * returns true once and removes it.
     */
    private void reconcileHome() {
        if (homeCarrier == null || !(level() instanceof ServerLevel world)) return;
        if (CubeFleet.notices(world).consume(getUUID(), homeCarrier)) setHome(null);
    }

    /**
     * Candidates are carriers within LINK_RANGE that are alive, have no aircraft on deck and have
     * a free return bay. They are sorted by distance, ties broken by UUID so the choice is
     * repeatable, and only the nearest is tried. If enrollment fails the aircraft stays unlinked.
     */
    boolean joinCarrier(ServerPlayer rider) {
        if (carrier() || attached || !pilot(rider)) return false;
        reconcileHome();
        if (homeCarrier != null) return false;
        List<CubeVehicle> candidates = level().getEntitiesOfClass(CubeVehicle.class, getBoundingBox().inflate(LINK_RANGE),
            v -> v.carrier() && v.isAlive() && v.deckAircraft == null
                && v.distanceToSqr(this) <= LINK_RANGE * LINK_RANGE && v.hangar().returnBay() != null);
        candidates.sort(Comparator.comparingDouble((CubeVehicle c) -> distanceToSqr(c)).thenComparing(Entity::getUUID));
        if (candidates.isEmpty()) return false;
        CubeVehicle ship = candidates.get(0);
        if (!ship.hangar().enroll(getUUID())) return false;
        setHome(ship.getUUID());
        ship.hangar().seen(ship.hangar().source(getUUID()), blockPosition().asLong());
        ship.reportDeck();
        return true;
    }

    /**
     * Runs every fourth tick, and publishes only while a player flies the aircraft. A carrier that
     * no longer lists this aircraft unlinks it; a carrier out of reach clears the marker. The yaw
     * is stored in 0 to 359: -90 rounds to -90 and floorMod gives 270. Tags are only rewritten
     * when the point or yaw changed, to avoid resending the bridge every four ticks.
     */
    private void updateHomeBeacon() {
        if (tickCount % 4 == 0) reconcileHome();
        if (homeCarrier == null || tickCount % 4 != 0 || !(getFirstPassenger() instanceof ServerPlayer)) return;
        CubeVehicle ship = lookup(homeCarrier);
        if (ship != null && ship.hangar().source(getUUID()) == null) { setHome(null); return; }
        if (ship == null) {
            if (bridgeView().contains("homePoint")) bridgeTag(t -> t.remove("homePoint"));
            return;
        }
        long next = BlockPos.containing(ship.getX(), ship.getY() + 16.91500047445297, ship.getZ()).asLong();
        int yaw = Math.floorMod(Math.round(ship.getYRot()), 360);
        if (bridgeView().contains("homePoint") && bridgeView().getLong("homePoint") == next
            && bridgeView().getInt("homeYaw") == yaw) return;
        bridgeTag(t -> { t.putLong("homePoint", next); t.putInt("homeYaw", yaw); });
    }

    private static final EntityDataAccessor<CompoundTag> BRIDGE = SynchedEntityData.defineId(
        CubeVehicle.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<CompoundTag> MAP_MARKERS = SynchedEntityData.defineId(
        CubeVehicle.class, EntityDataSerializers.COMPOUND_TAG);
    private CubeRadar latestRadar;
    private int mapX, mapZ, mapRadius;

    /**
     * Marker rows sent by publishMap; an empty MAP_MARKERS tag yields an empty list.
     */
    ListTag mapMarkers() { return entityData.get(MAP_MARKERS).getList("rows", Tag.TAG_COMPOUND); }

    /**
     * Returns the synched tag itself; changes must go through bridgeTag rather than editing this
     * tag in place.
     */
    CompoundTag bridgeView() { return entityData.get(BRIDGE); }

    /**
     * Runs on clients when the bridge changes. During warp calibration or charge the hull yaw is
     * snapped to the warp bearing, with yRotO set too so no turn is interpolated.
     */
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key == BRIDGE && level().isClientSide && carrier()) {
            // Keep the hull locked on the warp bearing while calibrating or charging.
            CompoundTag state = bridgeView();
            if ((state.getString("nav").equals("WARP_CALIBRATE") || state.getString("nav").equals("WARP_CHARGE"))
                && state.contains("warpBearing")) {
                float locked = getYRot() + Mth.wrapDegrees(state.getFloat("warpBearing") - getYRot());
                setYRot(locked);
                yRotO = locked;
            }
        }
    }

    /**
     * Edits a copy and stores it back; the stored value is compared with the new one when set, so
     * modifying the stored tag in place would leave nothing to compare and clients would not be
     * updated.
     */
    private void bridgeTag(Consumer<CompoundTag> edit) {
        CompoundTag tag = bridgeView().copy();
        edit.accept(tag);
        entityData.set(BRIDGE, tag);
    }

    /**
     * Called every carrier tick and after most deck actions. It first settles losses: a wrecked
     * deck aircraft, or a loss notice for one that is not loaded, ends the cycle through
     * loseAircraft. It then derives the bridge flags the client menu needs, per-bay status
     * strings, and the deck power and guidance flags pushed onto the aircraft itself.
     */
    private void reportDeck() {
        CubeHangar store = hangar();
        CubeVehicle plane = lookup(deckAircraft);
        if (deckAircraft != null && level() instanceof ServerLevel world) {
            if (plane != null && plane.isWreck()) {
                UUID destroyed = deckAircraft;
                plane.reportAircraftLoss(world);
                loseAircraft(destroyed);
                plane = null;
            }
            if (plane == null && CubeFleet.notices(world).consumeLoss(deckAircraft, getUUID())) loseAircraft(deckAircraft);
        }
        // aligned means parked at the rail start in READY; most boarding and launch actions depend
        // on it.
        boolean aligned = phase == Phase.READY && railTick == 0;
        boolean constrained = phase == Phase.RAISING || phase == Phase.LOWERING || aligned || phase == Phase.COUNTDOWN;
        // The client pins the aircraft to the lift only while it is raised, lowered, parked or
        // counting down; during launch and capture it follows its own synched motion.
        entityData.set(LIFT_RIDER, constrained && plane != null && plane.attached ? plane.getId() : -1);
        int mask = store.eligibleMask();
        // Boarding is open when parked and either the deck is empty with an eligible crate and a
        // free slot, or the deck aircraft has no riders.
        boolean open = aligned && (deckAircraft == null ? mask != 0 && store.freeSlot() >= 0
            : plane != null && plane.getPassengers().isEmpty());
        CompoundTag info = new CompoundTag();
        info.putInt("stock", store.stockMask());
        info.putInt("eligible", mask);
        info.putString("phase", phase.name());
        CubeHangar.Bay source = store.source(deckAircraft);
        // One bit per bay ordinal: with the deck aircraft from bay ordinal 1 only bit value 2 is
        // boardable; with an empty deck every eligible bay is.
        info.putInt("boardable", open && source != null ? 1 << source.ordinal() : open ? mask : 0);
        info.putBoolean("board", open);
        info.putBoolean("launch", aligned && !crewReturned && plane != null && plane.getFirstPassenger() instanceof ServerPlayer);
        info.putBoolean("lower", canStow());
        info.putBoolean("helmVacant", seatAvailable(0));
        info.putBoolean("unlock", aligned && deckAircraft == null);
        info.putBoolean("auto", autoLaunch);
        // Ceiling to whole seconds: countdown 200 shows 10, 1 shows 1, 0 shows 0.
        info.putInt("seconds", (countdown + 19) / 20);
        for (int i = 0; i < 2; i++) {
            CubeHangar.Bay bay = store.bayAt(i);
            UUID id = store.identity(bay);
            String status = "empty";
            if (id != null) {
                boolean active = id.equals(deckAircraft);
                CubeVehicle away = active ? null : lookup(id);
                // A loss notice for an aircraft away from the carrier frees its bay here and
                // reports the slot empty at once.
                if (!active && away == null && level() instanceof ServerLevel serverLevel
                    && CubeFleet.notices(serverLevel).consumeLoss(id, getUUID())) {
                    store.lost(id);
                    info.putString("slot" + i, "empty");
                    continue;
                }
                // Refreshes the last known position once a second, or at once if none has been
                // recorded.
                if ((active && plane != null || away != null) && (tickCount % 20 == 0 || store.lastPoint(bay) == null))
                    store.seen(bay, (active ? plane : away).blockPosition().asLong());
                if (!active) {
                    info.putUUID("flight" + i, id);
                    if (store.lastPoint(bay) != null) info.putLong("point" + i, store.lastPoint(bay));
                }
                String s;
                // Away aircraft are "flying" only while a player is aboard; on deck the status
                // follows the carrier phase.
                if (!active) s = away != null && away.getFirstPassenger() instanceof ServerPlayer ? "flying" : "lostContact";
                else switch (phase) { case READY -> s = crewReturned ? "awaitStow"
                    : plane != null && plane.bridgeView().getBoolean(PILOT_EXIT) ? "awaitCrew" : "ready"; case COUNTDOWN -> s = "countdown"; case LAUNCH -> s = "launching"; case CAPTURE, RETRACT, LOWERING -> s = "recovering"; case RAISING -> s = "loading"; default -> s = "loading"; }
                status = s;
                info.putInt("cell" + i, bay.ordinal() + 1);
            }
            info.putString("slot" + i, status);
        }
        // Only an attached aircraft is driven from here. Deck power f follows the phase, and is
        // written only when power or the engine flag disagrees with it.
        if (plane != null && plane.attached) {
            boolean solo = aligned && plane.getFirstPassenger() instanceof ServerPlayer p && p.getUUID().equals(soloOperator);
            boolean rolling = phase == Phase.LAUNCH;
            // Countdown ramps power by CubeDeckStow.ease from its value at 0 when the countdown is
            // full at 200 to its value at 1 when it reaches 0; halfway, at 100, it uses ease(0.5).
            float f = switch (phase) { case COUNTDOWN -> (float) CubeDeckStow.ease(1 - countdown / 200d);
                case LAUNCH -> 1;
                case CAPTURE -> recovery == null ? 0 : recovery.power(recoveryTick);
                default -> 0; };
            if (plane.attached && (plane.getPower() != f || plane.getEngineStartOver() != f > 0))
                plane.setDeckPower(f);
            // cabinFull tells the aircraft pilot that the seat returnSeat would give them is
            // taken.
            boolean cabinFull = plane.getFirstPassenger() instanceof ServerPlayer rider
                && !seatAvailable(returnSeat(rider));
            int seconds = phase == Phase.COUNTDOWN ? (countdown + 19) / 20 : 0;
            CompoundTag state = plane.bridgeView();
            // Guidance stage: 1 while approaching, 2 through rollout, 3 after, 0 outside capture.
            int guidance = phase == Phase.CAPTURE && recovery != null
                ? recoveryTick < recovery.approachTicks() ? 1
                    : recoveryTick <= recovery.rolloutEnd() ? 2 : 3 : 0;
            // All six aircraft flags are rewritten together only if any of them differs, keeping
            // bridge traffic down.
            if (state.getInt("guidance") != guidance || state.getBoolean("cabinFull") != cabinFull
                || state.getBoolean("parked") != aligned || state.getBoolean("soloReady") != solo
                || state.getBoolean("rolling") != rolling || state.getInt("countdown") != seconds)
                plane.bridgeTag(t -> { t.putInt("guidance", guidance); t.putBoolean("cabinFull", cabinFull); t.putBoolean("parked", aligned); t.putBoolean("soloReady", solo); t.putBoolean("rolling", rolling); t.putInt("countdown", seconds); });
        }
        // The deck info is stored both as one compound and flattened into top-level keys; the
        // write is skipped when the compound is unchanged.
        if (!info.equals(bridgeView().get("deck"))) bridgeTag(t -> { t.put("deck", info); for (String key : info.getAllKeys()) t.put(key, info.get(key)); });
    }

    /**
     * Asked from seat 1. With the helm empty the stow starts at once; otherwise a single request
     * flag is raised for the helm, and repeats are refused until it is cleared by boarding or
     * stowing.
     */
    boolean askForRecovery(ServerPlayer p) {
        if (!carrier() || !p.isAlive() || p.isSpectator() || getSeatIndex(p) != 1
            || p.getVehicle() != this || !canStow()) return false;
        if (seatAvailable(0)) return beginStow();
        if (bridgeView().getBoolean("requested")) return false;
        bridgeTag(t -> t.putBoolean("requested", true));
        message("航空席请求回收已停妥的舰载机");
        return true;
    }

    /**
     * Game time of the last accepted mapView, limiting it to one per tick.
     */
    private long lastViewRequest = -1;
    private Entity inputPilot;
    /**
     * Low four movement bits of the last input, replayed by resumeHeldMovement after a mode
     * change.
     */
    private short heldMovement;
    /**
     * Player asking for a runway departure this tick; runwayDeparture acts only while it is still
     * the first passenger.
     */
    private Player runwayPilot;
    private int runwayClimbTicks;
    /**
     * Sight point reported by the pilot's client and its owner and tick; aimHover uses it for 15
     * ticks after it arrives.
     */
    private Vec3 sightPoint;
    private UUID sightOwner;
    private int sightTick;
    /**
     * Reason for the last refused return, read once by returnProblem.
     */
    private String lastReturnProblem;

    /**
     * One scan at a time, helm pilot only, with a 300-tick cooldown counted from the start of the
     * scan.
     */
    boolean scanRadar(ServerPlayer p) {
        if (!carrier() || !pilot(p) || radar != null || level().getGameTime() < radarAvailable) return false;
        radar = new CubeRadar((ServerLevel) level(), blockPosition());
        radarAvailable = level().getGameTime() + 300;
        bridgeTag(t -> { t.putInt("scanProgress", 0); t.putInt("scanTotal", 0); t.putBoolean("scanning", true); t.putLong("radarAvailable", radarAvailable); });
        return true;
    }

    /**
     * The filter must be empty, one of the two built-in names, or a registered structure id;
     * anything else is refused without touching the bridge. Before the first completed scan the
     * page is empty. The map markers are rebuilt only when the filter changes.
     */
    boolean radarPage(ServerPlayer p, String filter, boolean grouped, int offset) {
        if (!carrier() || !pilot(p)) return false;
        ResourceLocation id = ResourceLocation.tryParse(filter);
        if (!filter.isEmpty() && !filter.equals("dnvcarriercube:slime_chunk") && !filter.equals("dnvcarriercube:portal_room")
            && (id == null || !level().registryAccess().registryOrThrow(Registries.STRUCTURE).containsKey(id))) return false;
        CompoundTag page = latestRadar == null ? new CompoundTag() : latestRadar.page(filter, grouped, offset);
        page.putString("filter", filter);
        page.putBoolean("group", grouped);
        boolean filterChanged = !bridgeView().getCompound("radarPage").getString("filter").equals(filter);
        bridgeTag(t -> t.put("radarPage", page));
        if (filterChanged) publishMap();
        return true;
    }

    /**
     * Radius must be 1 to 1024 and only one request per game tick is accepted; the view is
     * remembered so later scans can repopulate it.
     */
    boolean mapView(ServerPlayer p, int x, int z, int radius) {
        if (!carrier() || !pilot(p) || radius < 1 || radius > 1024 || lastViewRequest == level().getGameTime()) return false;
        lastViewRequest = level().getGameTime();
        mapX = x;
        mapZ = z;
        mapRadius = radius;
        publishMap();
        return true;
    }

    /**
     * Does nothing before a scan has finished or a view was requested, and sends markers only when
     * they changed.
     */
    private void publishMap() {
        if (latestRadar == null || mapRadius == 0) return;
        ListTag rows = latestRadar.markers(bridgeView().getCompound("radarPage").getString("filter"), mapX, mapZ, mapRadius);
        if (!rows.equals(mapMarkers())) {
            CompoundTag data = new CompoundTag();
            data.put("rows", rows);
            entityData.set(MAP_MARKERS, data);
        }
    }

    /**
     * Steps the running scan each tick and publishes progress once a second. When the scan
     * completes it becomes latestRadar, and the first page is rebuilt with the filter and grouping
     * already selected.
     */
    private void tickRadar(ServerLevel world) {
        if (radar == null) return;
        if (!radar.step(world)) {
            if (tickCount % 20 == 0) bridgeTag(t ->
                { t.putInt("scanProgress", radar.progress()); t.putInt("scanTotal", radar.total()); });
            return;
        }
        latestRadar = radar;
        radar = null;
        CompoundTag selected = bridgeView().getCompound("radarPage");
        CompoundTag page = latestRadar.page(selected.getString("filter"), selected.getBoolean("group"), 0);
        bridgeTag(t -> { t.putBoolean("scanning", false); t.putBoolean("scanned", true);
            t.putBoolean("partial", latestRadar.failed());
            t.put("radarPage", page); });
        publishMap();
    }

    /**
     * Returns true even when the waypoint is already set to the same point, without rewriting the
     * bridge.
     */
    boolean setWaypoint(ServerPlayer p, int x, int z) {
        if (!carrier() || !pilot(p)
            || !level().getWorldBorder().isWithinBounds(new BlockPos(x, 0, z))) return false;
        long point = new BlockPos(x, 0, z).asLong();
        if (bridgeView().contains("waypoint") && bridgeView().getLong("waypoint") == point) return true;
        bridgeTag(t -> t.putLong("waypoint", point));
        return true;
    }

    boolean setCruise(ServerPlayer p, int x, int z) { return startNavigation(p, x, z, false); }

    /**
     * Refused while navigating, with an aircraft on deck, in any deck phase other than READY, or
     * if the hull at the destination would fall outside the world border at its current height.
     * Starting drops the anchor and zeroes power and motion before CubeNavigation takes over.
     */
    boolean startNavigation(ServerPlayer p, int x, int z, boolean warp) {
        if (!carrier() || !pilot(p) || nav != null || deckAircraft != null
            || phase != Phase.CRUISE && phase != Phase.STATION_KEEP && phase != Phase.READY
            || !level().getWorldBorder().isWithinBounds(CubeGeometry.hullEnvelope(new Vec3(x + .5, getY(), z + .5)))) return false;
        phase = Phase.CRUISE;
        hover = null;
        setDeltaMovement(Vec3.ZERO);
        setPower(0);
        setTargetSpeed(0);
        setLiftSpeed(0);
        setWaypoint(p, x, z);
        nav = new CubeNavigation(x, z, warp);
        reportNavigation();
        return true;
    }

    /**
     * A warp ends immediately; a normal cruise is asked to stop and finishes through cruiseTick.
     */
    boolean cancelCruise(ServerPlayer p) {
        if (!pilot(p) || nav == null) return false;
        if (nav.warp()) endCruise();
        else { nav.stop(); reportNavigation(); }
        return true;
    }

    void missingSurface() { message("航行中止，目的地舰体下方没有有效地表"); }

    void navigationBlocked() { message("航行中止，舰体前方受到阻挡"); }

    /**
     * Sweeps the hull from its current heading at from to the new heading at to, widened
     * horizontally by 0.01.
     */
    boolean navigationClear(Vec3 from, Vec3 to, float yaw) {
        AABB swept = CubeGeometry.headingEnvelope(from, getYRot()).minmax(CubeGeometry.headingEnvelope(to, yaw))
            .inflate(0.01, 0, 0.01);
        return clear(swept, null);
    }

    /**
     * Publishes navigation stage and countdown only on change. The turn start is sent only during
     * the PREPARE stage of a warp, and -1 stands for absent. chargeEnd is an absolute game time so
     * clients can count it down themselves.
     */
    private void reportNavigation() {
        CubeNavigation n = nav;
        CompoundTag old = bridgeView();
        String state = n == null ? "" : n.stage();
        int seconds = n == null ? 0 : n.seconds(this);
        long turnStart = n != null && n.warp() && "PREPARE".equals(state) ? n.turnStarted : -1;
        if (old.getString("nav").equals(state) && old.getInt("navSeconds") == seconds
            && old.getBoolean("cruise") == (n != null)
            && (old.contains("turnStarted") ? old.getLong("turnStarted") : -1) == turnStart) return;
        bridgeTag(t -> { t.putString("nav", state);
            t.putInt("navSeconds", seconds);
            t.putBoolean("cruise", n != null);
            if (turnStart >= 0) { t.putLong("turnStarted", turnStart); t.putFloat("turnOrigin", n.turnOrigin); }
            else { t.remove("turnStarted"); t.remove("turnOrigin"); }
            if (n != null && n.warp()) t.putFloat("warpBearing", n.warpBearing(this));
            else t.remove("warpBearing");
            if ("WARP_CHARGE".equals(state)) t.putLong("chargeEnd", level().getGameTime() + n.ticksLeft());
            else t.remove("chargeEnd");
            if (n != null) { t.putInt("x", n.x()); t.putInt("z", n.z()); t.putBoolean("warp", n.warp()); } });
    }

    /**
     * Holds the carrier where the cruise stopped, in STATION_KEEP, until the pilot moves or locks
     * the deck.
     */
    private void endCruise() {
        if (nav != null) nav.close(this);
        nav = null;
        hover = position();
        hoverYaw = getYRot();
        phase = Phase.STATION_KEEP;
        reportNavigation();
    }

    private void cruiseTick() {
        if (nav == null) return;
        if (nav.tick(this)) endCruise();
        else reportNavigation();
    }

    /**
     * Writes a vector as three doubles; vector() reads missing keys as 0.
     */
    static CompoundTag vectorTag(Vec3 point) {
        CompoundTag t = new CompoundTag();
        t.putDouble("x", point.x);
        t.putDouble("y", point.y);
        t.putDouble("z", point.z);
        return t;
    }

    static Vec3 vector(CompoundTag tag) { return new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z")); }

    /**
     * Carriers save deck-cycle and navigation state, aircraft save link, hover velocity, boost and
     * bridge flags. railTicks records the rail length so a load can rescale rail progress.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("ShanyueCommissioned", commissioned);
        if (!carrier()) {
            tag.putFloat("ShanyueGearFold", getSynchedGearRot());
            tag.putBoolean("ShanyueKeepGearDown", keepGearDown);
            tag.putBoolean("ShanyueGearUp", getGearUp());
        }
        CompoundTag state = new CompoundTag();
        if (carrier()) {
            if (bridgeView().contains("waypoint")) state.putLong("waypoint", bridgeView().getLong("waypoint"));
            if (soloOperator != null) state.putUUID("solo", soloOperator);
            if (nav != null) state.put("navigation", nav.save());
            if (ticket != null) state.putLong("ticket", ticket.toLong());
            state.put("hangar", hangar().save(registryAccess()));
            state.putString("phase", phase.name());
            if (hover != null) state.put("anchor", vectorTag(hover));
            state.putFloat("yaw", hoverYaw);
            if (deckAircraft != null) state.putUUID("aircraft", deckAircraft);
            state.putInt("rail", railTick);
            state.putInt("railTicks", 72);
            state.putInt("countdown", countdown);
            state.putBoolean("autoLaunch", autoLaunch);
            state.putBoolean("autoCancelled", autoCancelled);
            state.putInt("lift", liftTick);
            state.putBoolean("crewReturned", crewReturned);
            if (recovery != null) { state.put("recovery", recovery.save()); state.putInt("recoveryTick", recoveryTick); }
        } else {
            if (homeCarrier != null) state.putUUID("home", homeCarrier);
            state.putBoolean("attached", attached);
            if (legacyMissileReserve > 0) state.putInt("legacyMissileReserve", legacyMissileReserve);
            if (hoverFlight != null) state.put("hoverVelocity", vectorTag(hoverFlight.velocity()));
            state.putInt("boost", takeoffTicks);
            state.putBoolean("soloReady", bridgeView().getBoolean("soloReady"));
            state.putBoolean(PILOT_EXIT, bridgeView().getBoolean(PILOT_EXIT));
        }
        tag.put("ShanyueDeck", state);
    }

    /**
     * Missile conversion runs first, on the raw save. Gear values are restored only if the gear
     * key is present.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!carrier()) restoreMissileMount(tag);
        commissioned = tag.getBoolean("ShanyueCommissioned");
        if (!carrier() && tag.contains("ShanyueGearFold", Tag.TAG_ANY_NUMERIC)) {
            keepGearDown = tag.getBoolean("ShanyueKeepGearDown");
            setSynchedGearRot(Mth.clamp(tag.getFloat("ShanyueGearFold"), 0, 1));
            setGearUp(tag.getBoolean("ShanyueGearUp"));
        }
        if (!tag.contains("ShanyueDeck", Tag.TAG_COMPOUND)) return;
        CompoundTag state = tag.getCompound("ShanyueDeck");
        if (carrier()) {
            if (state.contains("waypoint")) bridgeTag(t -> t.putLong("waypoint", state.getLong("waypoint")));
            if (state.contains("hangar", Tag.TAG_COMPOUND)) hangar().restore(state.getCompound("hangar"), registryAccess());
            // An unpacked carrier keeps only its hangar and waypoint.
            if (unpacking) { reportDeck(); return; }
            // A phase is restored only when an anchor was saved; otherwise the carrier starts in
            // CRUISE.
            soloOperator = state.hasUUID("solo") ? state.getUUID("solo") : null;
            if (state.contains("navigation")) nav = CubeNavigation.restore(state.getCompound("navigation"));
            ticket = state.contains("ticket") ? new ChunkPos(state.getLong("ticket")) : null;
            hover = state.contains("anchor") ? vector(state.getCompound("anchor")) : null;
            hoverYaw = state.getFloat("yaw");
            deckAircraft = state.hasUUID("aircraft") ? state.getUUID("aircraft") : null;
            phase = Phase.CRUISE;
            if (hover != null) try {
                phase = Phase.valueOf(state.getString("phase"));
            } catch (IllegalArgumentException ignored) {
                // An unknown saved phase name falls back to READY.
                phase = Phase.READY;
            }
            countdown = Mth.clamp(state.getInt("countdown"), 0, 200);
            autoLaunch = state.getBoolean("autoLaunch");
            autoCancelled = state.getBoolean("autoCancelled");
            // Rescale rail progress saved with a different rail length.
            int savedDuration = state.contains("railTicks") ? Math.max(1, state.getInt("railTicks")) : 132;
            // Example: rail 66 saved with railTicks 132 gives 66 × 72 / 132 = 36. Saves without
            // railTicks are read as 132.
            railTick = Mth.clamp(Math.round((float) (state.getInt("rail") * 72) / savedDuration), 0, 72);
            // An aircraft saved partway down the rail in READY is rolled back by RETRACT.
            if (phase == Phase.READY && railTick > 0 && deckAircraft != null) phase = Phase.RETRACT;
            liftTick = Mth.clamp(state.getInt("lift"), 0, 156);
            entityData.set(LIFT_FRAME, liftTick);
            crewReturned = state.getBoolean("crewReturned");
            if (phase == Phase.CAPTURE) {
                recovery = CubeRecovery.load(state.getCompound("recovery"), hover, hoverYaw);
                // Capture restarts within the loaded plan, at most one tick before its end.
                recoveryTick = Mth.clamp(state.getInt("recoveryTick"), 0, recovery.duration() - 1);
            }
            reportDeck();
        } else {
            homeCarrier = state.hasUUID("home") ? state.getUUID("home") : null;
            // setHoverMode after attach: a save with hover velocity resumes hover, otherwise hover
            // is cleared.
            setAttached(state.getBoolean("attached"));
            setHoverMode(state.contains("hoverVelocity")
                ? new CubeHoverFlight(vector(state.getCompound("hoverVelocity"))) : null);
            takeoffTicks = Mth.clamp(state.getInt("boost"), 0, 16);
            bridgeTag(t -> { t.putBoolean(PILOT_EXIT, state.getBoolean(PILOT_EXIT));
                t.putBoolean("soloReady", state.getBoolean("soloReady"));
                t.putBoolean("linked", homeCarrier != null); });
            // An unpacked aircraft that was attached is unlinked, which frees it in hover instead
            // of leaving it waiting for a carrier.
            if (unpacking && attached) setHome(null);
        }
    }

    boolean chargingWarp() { return bridgeView().contains("chargeEnd"); }

    /**
     * Charge runs 400 ticks: with 100 ticks left the fraction is 1 - 100/400 = 0.75. Outside a
     * charge it is 0.
     */
    double chargeFraction(float partial) {
        return chargingWarp() ? Mth.clamp(1
            - (bridgeView().getLong("chargeEnd") - level().getGameTime() - partial) / 400d, 0, 1) : 0;
    }

    double arrivalAge(float partial) {
        // Ticks since the last warp arrival; 100 when none is recorded.
        return bridgeView().contains("warpArrival") ? level().getGameTime() - bridgeView().getLong("warpArrival") + partial : 100;
    }

    boolean carrier() { return getType() == CubePrototype.CARRIER.get(); }

    /**
     * Picks along a ray against the body boxes of carriers only. The candidate scan is inflated
     * widely around the segment; the hit nearest the start wins. Starting the limit at the segment
     * length squared plus a small margin excludes hits beyond the end point.
     */
    static EntityHitResult pickHull(Player player, Vec3 start, Vec3 end) {
        AABB scan = new AABB(start, end).inflate(60.5930015873909, 30.0, 60.5930015873909);
        Vector3d from = OBB.vec3ToVector3d(start), to = OBB.vec3ToVector3d(end);
        double nearest = start.distanceToSqr(end) + 1e-8;
        EntityHitResult result = null;
        for (CubeVehicle ship : player.level().getEntitiesOfClass(CubeVehicle.class, scan,
            candidate -> candidate.carrier() && candidate.isPickable())) {
            if (!ship.getBoundingBox().inflate(0.1).intersects(new AABB(start, end).inflate(0.01))) continue;
            for (OBB box : ship.getOBBs()) {
                if (box.part != OBB.Part.BODY) continue;
                Optional<Vector3d> hit = box.clip(from, to);
                if (hit.isEmpty()) continue;
                Vec3 point = OBB.vector3dToVec3(hit.get());
                double distance = start.distanceToSqr(point);
                if (distance < nearest) { result = new EntityHitResult(ship, point); nearest = distance; }
            }
        }
        return result;
    }

    /**
     * Aircraft on deck ignore interaction. A sneaking crowbar use on an empty carrier sets
     * packingCarrier for the length of the base interaction, and finally clears it even if that
     * throws.
     */
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (onDeck() || player.isSpectator() || !player.isAlive()) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (carrier() && player.isShiftKeyDown() && getPassengers().isEmpty()
            && (stack.is(ModTags.Items.TOOLS_CROWBAR) || stack.getItem() instanceof CrowbarItem)) {
            packingCarrier = true;
            try { return super.interact(player, hand); } finally { packingCarrier = false; }
        }
        return super.interact(player, hand);
    }

    /**
     * The server always owns the motion of this entity; clients never simulate it.
     */
    @Override public boolean isControlledByLocalInstance() { return !level().isClientSide; }

    /**
     * Carriers are guided in every phase except free cruise without navigation; aircraft while
     * attached or hovering. Guided entities reject outside motion and position writes.
     */
    private boolean guided() { return carrier() ? phase != null && (phase != Phase.CRUISE || nav != null) : attached || hoverFlight != null; }
    private boolean simulatesMotion() { return isControlledByLocalInstance() && !guided(); }
    /**
     * The gear key acts only on its press edge. Pressing it while latched down releases the latch;
     * otherwise it latches only if the gear is currently up.
     */
    @Override public void processInput(short keys) {
        inputPilot = getFirstPassenger();
        heldMovement = (short) (keys & 15);
        boolean gearKey = (keys & 16) != 0;
        if (!level().isClientSide && inputPilot instanceof Player && !carrier() && !guided()
            && gearKey && !gearKeyDown && !wheelsOnRunway()) keepGearDown = !keepGearDown && getGearUp();
        gearKeyDown = gearKey;
        applyPilotInput(keys);
    }

    /**
     * Replays the held keys only if the same rider still holds the controls, so a changed pilot
     * starts with no input.
     */
    private void resumeHeldMovement() {
        applyPilotInput(inputPilot != null && inputPilot == getFirstPassenger() ? heldMovement : 0);
    }

    /**
     * A runway departure is asked for when both bits of 0x14 are held by a player in free flight.
     * Any key in STATION_KEEP releases the hold into CRUISE. Guided entities pass zero keys to the
     * base input.
     */
    private void applyPilotInput(short keys) {
        runwayPilot = !carrier() && !guided() && (keys & 0x14) == 0x14
            && getFirstPassenger() instanceof Player p ? p : null;
        if (phase == Phase.STATION_KEEP && keys != 0 && !level().isClientSide) {
            phase = Phase.CRUISE;
            hover = null;
        }
        if (hoverFlight != null) hoverFlight.input(keys);
        super.processInput(guided() ? 0 : keys);
    }

    /**
     * Guided entities get no mouse steering.
     */
    @Override public void mouseInput(double horizontal, double vertical) {
        if (guided()) super.mouseInput(0, 0); else super.mouseInput(horizontal, vertical);
    }
    /**
     * Only free-moving entities travel. Braking on wheels marks the aircraft grounded before base
     * travel runs.
     */
    @Override public void travel() {
        if (!simulatesMotion()) return;
        if (brakingOnWheels()) setOnGround(true);
        super.travel();
    }

    /**
     * Braking needs a player aboard, back or down held without forward, no boost or runway climb
     * running, no strong climb, and wheels touching ground.
     */
    private boolean brakingOnWheels() {
        return !carrier() && getFirstPassenger() instanceof Player
            && (backInputDown() || downInputDown()) && !forwardInputDown()
            && takeoffTicks == 0 && runwayClimbTicks == 0 && getDeltaMovement().y <= 0.12
            && wheelsOnRunway();
    }

    /**
     * Needs the requesting player at the controls and power of at least 0.42. A climb starts only
     * with wheels on the ground and then lasts up to 12 ticks, pushing at least 1.08 along the
     * heading and 0.27 upward. The clearance box is shrunk by 0.04 and starts above the feet so
     * the ground under the wheels does not count. A blocked path cancels the climb.
     */
    private Vec3 runwayDeparture(Vec3 motion) {
        if (runwayPilot == null || runwayPilot != getFirstPassenger() || getPower() < 0.42f) {
            runwayClimbTicks = 0;
            return motion;
        }
        if (runwayClimbTicks == 0) {
            if (!wheelsOnRunway()) return motion;
            runwayClimbTicks = 12;
        }
        Vec3 heading = CubeHoverFlight.heading(getYRot());
        Vec3 departure = heading.scale(Math.max(1.08, motion.dot(heading)))
            .add(0, Math.max(0.27, motion.y), 0);
        AABB body = getBoundingBox();
        AABB clearance = new AABB(
            body.minX + 0.04, Math.max(getY() + 0.04, body.minY + 0.04), body.minZ + 0.04,
            body.maxX - 0.04, body.maxY - 0.04, body.maxZ - 0.04).expandTowards(departure);
        if (!clear(clearance, this)) {
            runwayClimbTicks = 0;
            return motion;
        }
        runwayClimbTicks--;
        setOnGround(false);
        setXRot(-6f);
        super.setDeltaMovement(departure);
        return departure;
    }

    /**
     * Gear more than 0.15 folded never counts as on the ground. Each terrain contact point is
     * transformed into the world and tested with a small box just below it.
     */
    private boolean wheelsOnRunway() {
        if (getSynchedGearRot() > 0.15f) return false;
        Matrix4d transform = getVehicleTransform(1);
        for (Vec3 wheel : computed().getTerrainCompat()) {
            Vec3 foot = modelPoint(transform, wheel.x, wheel.y, wheel.z);
            AABB tread = new AABB(foot.x - 0.12, foot.y - 0.14, foot.z - 0.08,
                foot.x + 0.12, foot.y + 0.02, foot.z + 0.08);
            if (level().getBlockCollisions(this, tread).iterator().hasNext()) return true;
        }
        return false;
    }
    /**
     * Self-motion of a free aircraft is shaped in order: runway departure, wheel braking, catapult
     * boost, lateral drift damping, speed limit.
     */
    @Override public void move(MoverType type, Vec3 motion) {
        if (!simulatesMotion()) return;
        if (!carrier() && type == MoverType.SELF) {
            motion = runwayDeparture(motion);
            if (brakingOnWheels()) {
                // Braking keeps vertical motion at most minus gravity so the wheels stay pressed
                // down; down input keeps horizontal speed, back alone trims it 3% per tick.
                double friction = downInputDown() ? 1 : 0.97;
                motion = new Vec3(motion.x * friction, Math.min(motion.y, -computed().getGravity()), motion.z * friction);
                super.setDeltaMovement(motion);
            }
            if (takeoffTicks > 0) {
                Vec3 heading = CubeGeometry.forward(getYRot());
                Vec3 release = CubeGeometry.departureVelocity(heading);
                // Blend 1 at 16 boost ticks uses LAST_RAIL_STEP as forward speed, 0.5 at 8 ticks
                // lies halfway to 2.08. Only the shortfall along the heading and upward is added,
                // so faster motion is left as it is.
                double blend = takeoffTicks / 16.0;
                double forwardSpeed = Mth.lerp(blend, 2.0833333333333335, CubeGeometry.LAST_RAIL_STEP);
                motion = motion.add(heading.scale(Math.max(0, forwardSpeed - motion.dot(heading))))
                    .add(0, Math.max(0, release.y * blend - motion.y), 0);
                super.setDeltaMovement(motion);
            }
            // Airborne with power above 0.35, 14% of sideways horizontal motion is removed each
            // tick.
            if (!onGround() && takeoffTicks == 0 && runwayClimbTicks == 0 && getPower() > 0.35f) {
                Vec3 forward = CubeHoverFlight.heading(getYRot());
                Vec3 lateral = motion.subtract(forward.scale(motion.dot(forward))).multiply(1, 0, 1);
                motion = motion.subtract(lateral.scale(0.14));
                super.setDeltaMovement(motion);
            }
            // Speed over the limit for the current boost tick is scaled back to the limit, keeping
            // direction.
            double limit = CubeGeometry.flightLimit(takeoffTicks);
            if (motion.lengthSqr() > limit * limit) {
                motion = motion.scale(limit / motion.length());
                super.setDeltaMovement(motion);
            }
        }
        super.move(type, motion);
    }
    /**
     * Clients never write motion; guided entities always store zero so their pose comes only from
     * positionFixture.
     */
    @Override public void setDeltaMovement(Vec3 motion) {
        if (isControlledByLocalInstance()) super.setDeltaMovement(guided() ? Vec3.ZERO : motion);
    }
    /**
     * Clients take server motion as it is; the server keeps the base handling.
     */
    @Override public void lerpMotion(double x, double y, double z) {
        if (level().isClientSide) super.setDeltaMovement(new Vec3(x, y, z));
        else super.lerpMotion(x, y, z);
    }
    /**
     * Raised by positionFixture so its own setPos passes the guard below.
     */
    private boolean writingPose;
    /**
     * Server-side writes to a guided, intact entity are dropped unless they come from
     * positionFixture or arrive during unpacking.
     */
    @Override public void setPos(double x, double y, double z) {
        if (level().isClientSide || unpacking || !guided() || writingPose || isWreck()) super.setPos(x, y, z);
    }
    @Override public void supportEntities() { if (carrier() || !onDeck()) super.supportEntities(); }
    @Override public void preventStacking() { if (simulatesMotion()) super.preventStacking(); }
    @Override public void crushEntities() {}
    /**
     * On deck the aircraft follows server motion only during guidance or launch roll; otherwise
     * the client places it on the lift.
     */
    private boolean followsAircraftMotion() { return !onDeck() || bridgeView().getInt("guidance") > 0 || bridgeView().getBoolean("rolling"); }
    /**
     * Clients use the synched server yaw and pitch (carriers keep the given pitch). A carrier
     * moving more than 64 blocks, as after a warp, is snapped with its riders instead of
     * interpolated. Aircraft that follow motion interpolate in one step.
     */
    @Override public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        boolean client = level().isClientSide;
        super.lerpTo(x, y, z, client ? getServerYaw() : yaw, client && !carrier() ? getServerPitch() : pitch, steps);
        if (client && carrier() && distanceToSqr(x, y, z) > 64 * 64) {
            setInterpolationSteps(0);
            setPos(x, y, z);
            setPreviousPosition(this, position());
            for (Entity rider : getPassengers()) {
                positionRider(rider);
                setPreviousPosition(rider, rider.position());
            }
        }
        if (client && !carrier() && followsAircraftMotion()) setInterpolationSteps(1);
    }

    /**
     * An aircraft reports its loss, leaves hover and boost and regains gravity before the base
     * destruction. Health at or below minus its maximum is raised to 0. A carrier instead becomes
     * a wreck, ejects everyone, and is handled by tick on later ticks.
     */
    @Override public void destroy() {
        if (!carrier()) {
            if (level() instanceof ServerLevel server && !isRemoved()) {
                reportAircraftLoss(server);
                setHoverMode(null);
                setNoGravity(false);
                takeoffTicks = 0;
                runwayClimbTicks = 0;
                if (getHealth() <= -getMaxHealth()) setHealth(0);
                Shipwreck.playBreakup(server, position().add(0, 1.5, 0));
            }
            super.destroy();
            return;
        }
        if (level().isClientSide || isRemoved()) return;
        setWreck(true);
        setHealth(0);
        setSympatheticDetonated(true);
        ejectPassengers();
    }
    /**
     * Carriers skip the base explosion.
     */
    @Override public void vehicleExplosion(DestroyInfo info) { if (!carrier()) super.vehicleExplosion(info); }

    /**
     * A wrecked or dead carrier only runs destruction and wreck ticking. Yaw, pitch, roll, gear
     * and boost start point are captured before the base tick so the code after it can tell what
     * moved during this tick.
     */
    @Override public void tick() {
        if (carrier() && level() instanceof ServerLevel wreckLevel && (isWreck() || getHealth() <= 0)) {
            destroy();
            Shipwreck.tick(this, wreckLevel, false);
            return;
        }
        float previousYaw = getYRot(), previousPitch = getXRot(), previousBank = getRoll();
        float gearBeforeTravel = getSynchedGearRot();
        boolean wasGearUp = getGearUp();
        Vec3 takeoffStart = takeoffTicks > 0 && !level().isClientSide ? position() : null;
        if (!carrier() && !level().isClientSide) {
            if (legacyMissileReserve > 0) returnLegacyReserve();
            GunData launcher = getGunData("Missile");
            // Keeps the missile launcher reloading on the server every tick.
            if (launcher != null && launcher.shouldStartReloading(this)) launcher.startReload();
        }
        super.tick();
        if (level().isClientSide) {
            if (!carrier()) {
                float bank = entityData.get(AIRCRAFT_ROLL);
                // Previous roll is rebuilt with a wrapped difference so banking through ±180 does
                // not spin; on the first ticks both equal the current bank.
                setPrevRoll(tickCount <= 1 ? bank : bank - Mth.wrapDegrees(bank - previousBank));
                setZRot(bank);
                if (followsAircraftMotion()) {
                float yaw = getServerYaw(), pitch = getServerPitch();
                yRotO = yaw - Mth.wrapDegrees(yaw - previousYaw);
                xRotO = pitch - Mth.wrapDegrees(pitch - previousPitch);
                setYRot(yaw);
                setXRot(pitch);
                }
                updateNozzle();
                setTurretYRot(entityData.get(CHIN_YAW));
                setTurretXRot(entityData.get(CHIN_PITCH));
                // Gear interpolation starts equal to the current value on the first ticks so the
                // gear does not animate from 0.
                previousGear = tickCount <= 1 ? getSynchedGearRot() : currentGear;
                currentGear = getSynchedGearRot();
            } else {
                // Carrier client yaw: locked to the warp bearing, replayed along the scheduled
                // turn, or eased toward the server yaw.
                float target = getServerYaw();
                CompoundTag nav = bridgeView();
                boolean aligning = nav.getBoolean("warp") && nav.getString("nav").equals("PREPARE");
                boolean locked = nav.getString("nav").equals("WARP_CALIBRATE") || nav.getString("nav").equals("WARP_CHARGE");
                if (locked && nav.contains("warpBearing")) {
                    setYRot(previousYaw + Mth.wrapDegrees(nav.getFloat("warpBearing") - previousYaw));
                    yRotO = getYRot();
                } else if (aligning && nav.contains("turnStarted")) {
                    // Replay the scheduled warp turn from its start time.
                    long elapsed = level().getGameTime() - nav.getLong("turnStarted");
                    // Previous and current yaw come from the same turn curve one tick apart, so
                    // clients stay in step with the server regardless of packet timing.
                    float origin = nav.getFloat("turnOrigin"), bearing = nav.getFloat("warpBearing");
                    yRotO = CubeNavigation.turnYaw(origin, bearing, elapsed);
                    setYRot(CubeNavigation.turnYaw(origin, bearing, elapsed + 1));
                } else {
                    // Halves the remaining difference each tick, snapping when it is under 0.01:
                    // 10 degrees away moves 5, then 2.5. During warp PREPARE without a turn start
                    // it jumps straight to the target.
                    float delta = Mth.wrapDegrees(target - previousYaw);
                    yRotO = tickCount <= 1 ? target : previousYaw;
                    setYRot(tickCount <= 1 ? target : previousYaw
                        + (aligning || Math.abs(delta) < 0.01f ? delta : delta * 0.5f));
                }
                previousLiftFrame = currentLiftFrame;
                currentLiftFrame = deckFrame();
                int rider = entityData.get(LIFT_RIDER);
                // A new lift rider or the first tick starts interpolation from the current frame
                // rather than a stale one.
                if (tickCount <= 1 || rider != lastLiftRider && rider >= 0) previousLiftFrame = currentLiftFrame;
                lastLiftRider = rider;
            }
        }

        if (level().isClientSide || !isAlive() || isWreck()) return;

        if (!carrier()) {
            // Held input and the runway request are dropped once their player is no longer first
            // passenger.
            if (inputPilot != getFirstPassenger()) { inputPilot = null; heldMovement = 0; }
            if (runwayPilot != getFirstPassenger()) runwayPilot = null;
            updateHomeBeacon();
            if (hoverFlight != null) tickHoverFlight();
            updateLandingGear(gearBeforeTravel, wasGearUp);
            entityData.set(AIRCRAFT_ROLL, Mth.wrapDegrees(getRoll()));
            setServerPitch(getXRot());
            setServerYaw(getYRot());
            // While boosting, the stored motion is set to the displacement actually made this
            // tick.
            if (takeoffTicks > 0 && takeoffStart != null) {
                setDeltaMovement(position().subtract(takeoffStart));
                takeoffTicks--;
            }
            return;
        }
        // The chunk ticket and deck report run before the phase step, so the bridge shows the
        // state left by the previous tick's step.
        maintainTicket();
        tickRadar((ServerLevel) level());
        reportDeck();
        switch (phase) {
            case CRUISE -> cruiseTick();
            case STATION_KEEP, READY -> hold();
            case ALIGNING -> align();
            case COUNTDOWN -> countdownTick();
            case LAUNCH -> launchTick();
            case CAPTURE -> captureTick();
            case RETRACT -> retractTick();
            case LOWERING -> lowerTick();
            case RAISING -> raiseTick();
        }
        setServerYaw(getYRot());
    }

    /**
     * Used for a warp arrival. The hull and its riders are placed at the point, and each player
     * gets a teleport packet for the hull and a position teleport, so their clients jump instead
     * of interpolating. The arrival time feeds arrivalAge.
     */
    void jumpTo(Vec3 point) {
        positionFixture(point, getYRot());
        maintainTicket();
        bridgeTag(t -> t.putLong("warpArrival", level().getGameTime()));
        for (Entity rider : getPassengers()) {
            positionRider(rider);
            if (rider instanceof ServerPlayer player) {
                player.connection.send(new ClientboundTeleportEntityPacket(this));
                player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            }
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.NEUTRAL, 4, 0.72f);
    }

    /**
     * Sets rotation first, then position, and rebuilds the boxes so collision checks later in the
     * same tick see the new pose. writingPose is reset in finally so an exception cannot leave
     * setPos unlocked.
     */
    void positionFixture(Vec3 point, float yaw) { positionFixture(point, yaw, 0, 0); }
    private void positionFixture(Vec3 point, float yaw, float pitch, float roll) {
        writingPose = true;
        try {
            setYRot(yaw);
            setXRot(pitch);
            setZRot(roll);
            setRoll(roll);
            setPos(point.x, point.y, point.z);
            setDeltaMovement(Vec3.ZERO);
            updateOBB();
            refreshBoundingBoxFromOBBs();
        } finally {
            writingPose = false;
        }
    }

    /**
     * Runway direction comes from the held anchor yaw, not the current yaw.
     */
    private Vec3 runway() { return CubeGeometry.forward(hoverYaw); }

    /**
     * Server only, same level only, and only live entities; everything else resolves to null.
     */
    private CubeVehicle lookup(UUID identity) {
        return identity != null && level() instanceof ServerLevel world
            && world.getEntity(identity) instanceof CubeVehicle cube && cube.isAlive() ? cube : null;
    }

    /**
     * Created on first use; restore and save both go through this.
     */
    CubeHangar hangar() { return hangar == null ? hangar = new CubeHangar() : hangar; }

    /**
     * Moves seat 0 off weapon index 2 to 1, and converts an older AirMissile weapon state into
     * rounds for the Missile launcher, up to free magazine room; the rest joins the reserve.
     * Example: 6 rounds with a 4-round magazine holding 1 loads 3 and keeps 3 in reserve.
     */
    private void restoreMissileMount(CompoundTag save) {
        if (getWeaponIndex(0) == 2) setWeaponIndex(0, 1);
        legacyMissileReserve = save.getCompound("ShanyueDeck").getInt("legacyMissileReserve");
        CompoundTag weapons = save.getCompound("WeaponState");
        if (!weapons.contains("AirMissile", Tag.TAG_COMPOUND)) return;
        CompoundTag oldStack = weapons.getCompound("AirMissile").copy();
        oldStack.putString("id", "superbwarfare:vehicle_gun");
        oldStack.putInt("count", 1);
        GunData oldGun = GunData.from(ItemStack.parseOptional(registryAccess(), oldStack));
        int rounds = oldGun.ammo.get() + oldGun.virtualAmmo.get();
        if (rounds <= 0) return;
        modifyGunData("Missile", launcher -> {
            int transfer = Math.min(rounds, Math.max(0, launcher.compute().getMagazine() - launcher.ammo.get()));
            if (transfer > 0) {
                launcher.resetStatus();
                launcher.ammo.set(launcher.ammo.get() + transfer);
            }
            legacyMissileReserve += rounds - transfer;
        });
    }

    /**
     * Fills inventory slots in order, each up to the smaller of its limit and the missile stack
     * size; insertItem returns what did not fit, so the reserve drops only by what was accepted.
     */
    private void returnLegacyReserve() {
        VehicleContainerHandler hold = getInventory();
        Item item = ModItems.LARGE_ANTI_GROUND_MISSILE.get();
        int stackLimit = item.getDefaultInstance().getMaxStackSize();
        for (int slot = 0; slot < hold.getSlots() && legacyMissileReserve > 0; slot++) {
            int room = Math.min(hold.getSlotLimit(slot), stackLimit) - hold.getStackInSlot(slot).getCount();
            int offer = Math.min(legacyMissileReserve, room);
            if (offer > 0) legacyMissileReserve -= offer - hold.insertItem(slot, new ItemStack(item, offer), false).getCount();
        }
    }

    /**
     * Inventory changes reset the launcher's cached backup-ammo count so it is recounted.
     */
    @Override public void setChanged() {
        super.setChanged();
        if (!level().isClientSide && !carrier() && isAddedToLevel()) {
            GunData mounted = getGunData("Missile");
            if (mounted != null) mounted.cachedBackupAmmo = -1;
        }
    }

    /**
     * Only the aircraft's first passenger may fire, and never while on deck.
     */
    @Override public boolean canShoot(LivingEntity actor) { return !carrier() && !onDeck() && actor == getFirstPassenger() && super.canShoot(actor); }
    /**
     * Guided weapons need a target and go through the overload with a target id instead.
     */
    @Override public void vehicleShoot(LivingEntity actor, String weapon, Vec3 position) { if (canShoot(actor) && !CubePrototype.guidedWeapon(weapon)) super.vehicleShoot(actor, weapon, position); }

    /**
     * Only the seat-0 weapon may fire. A guided weapon also needs a target that
     * CubePrototype.missileTarget accepts in this server level.
     */
    private boolean validShot(LivingEntity actor, String weapon, UUID target) {
        return canShoot(actor) && weapon != null && weapon.equals(getGunName(0))
            && (!CubePrototype.guidedWeapon(weapon) || target != null && level() instanceof ServerLevel level
                && CubePrototype.missileTarget(weapon, actor, level.getEntity(target)));
    }

    @Override public void vehicleShoot(LivingEntity actor, String weapon, UUID target, Vec3 position) {
        if (validShot(actor, weapon, target)) super.vehicleShoot(actor, weapon, target, position);
    }

    @Override public void vehicleShoot(LivingEntity actor, UUID target, Vec3 position) {
        if (actor == getFirstPassenger() && validShot(actor, getGunName(0), target)) super.vehicleShoot(actor, target, position);
    }

    /**
     * Both chin angles read zero outside hover, so the gun renders forward.
     */
    float chinYaw(float partial) { return hoverMode() ? Mth.rotLerp(partial, getTurretYRotO(), getTurretYRot()) : 0f; }
    float chinPitch(float partial) { return hoverMode() ? Mth.lerp(partial, getTurretXRotO(), getTurretXRot()) : 0f; }

    /**
     * Turns the gun about its traverse axis by the chin yaw, then about the pivot by the chin
     * pitch, in model space on top of the vehicle transform; outside hover the gun follows the
     * airframe.
     */
    private Matrix4d chinTransform(float partial) {
        if (!hoverMode()) return getVehicleTransform(partial);
        Vec3 pivot = CubeGunRig.PIVOT, axle = CubeGunRig.TRAVERSE_AXIS;
        return getVehicleTransform(partial)
            .translate(axle.x, axle.y, axle.z).rotateY(Math.toRadians(-chinYaw(partial)))
            .translate(pivot.x - axle.x, pivot.y - axle.y, pivot.z - axle.z).rotateX(Math.toRadians(chinPitch(partial)))
            .translate(-pivot.x, -pivot.y, -pivot.z);
    }

    /**
     * "ShanyueLift" lifts the model by the platform height, interpolated on clients; "ShanyueGun"
     * uses the chin transform.
     */
    @Override public Matrix4d getTransformFromString(String key, float partial) {
        if ("ShanyueLift".equals(key)) {
            double height = level().isClientSide ? liftHeight(partial) : CubeDeckStow.platformHeight(deckFrame());
            return getVehicleTransform(partial).translate(0, height, 0);
        }
        return "ShanyueGun".equals(key) ? chinTransform(partial) : super.getTransformFromString(key, partial);
    }

    @Override public Quaterniond getRotationFromString(String key, float partial) {
        return "ShanyueGun".equals(key) ? chinTransform(partial).getNormalizedRotation(new Quaterniond()) : super.getRotationFromString(key, partial);
    }

    @Override public Quaterniond getRotationFromString(String key) { return "ShanyueGun".equals(key) ? getRotationFromString(key, 1) : super.getRotationFromString(key); }
    static Vec3 modelPoint(Matrix4d matrix, double x, double y, double z) { Vector3d v = matrix.transformPosition(new Vector3d(x, y, z)); return new Vec3(v.x, v.y, v.z); }

    /**
     * Cannon shots start at the muzzle carried by the chin transform.
     */
    @Override public Vec3 getShootPos(String weapon, float partial) {
        if ("Cannon".equals(weapon)) {
            Vec3 muzzle = CubeGunRig.MUZZLE;
            return modelPoint(chinTransform(partial), muzzle.x, muzzle.y, muzzle.z);
        }
        return super.getShootPos(weapon, partial);
    }

    @Override public Vec3 getShootVec(String weapon, float partial) {
        if (!"Cannon".equals(weapon)) return super.getShootVec(weapon, partial);
        // The model's +Z axis through the chin transform gives the cannon's aim direction.
        Vector3d dir = chinTransform(partial).transformDirection(new Vector3d(0, 0, 1)).normalize();
        return new Vec3(dir.x, dir.y, dir.z);
    }

    private boolean usingChinGun(Entity rider) { return !carrier() && rider == getFirstPassenger() && "Cannon".equals(getGunName(0)); }
    /**
     * Aim and HUD for the first passenger follow the chin gun whenever the cannon is the seat-0
     * weapon.
     */
    @Override public Vec3 getShootPos(Entity rider, float partial) { return usingChinGun(rider) ? getShootPos("Cannon", partial) : super.getShootPos(rider, partial); }
    @Override public Vec3 getShootVec(Entity rider, float partial) { return usingChinGun(rider) ? getShootVec("Cannon", partial) : super.getShootVec(rider, partial); }
    @Override public Vec3 getShootPosForHud(Entity rider, float partial) { return usingChinGun(rider) ? getShootPos("Cannon", partial) : super.getShootPosForHud(rider, partial); }
    @Override public Vec3 getShootDirectionForHud(Entity rider, float partial) { return usingChinGun(rider) ? getShootVec("Cannon", partial) : super.getShootDirectionForHud(rider, partial); }

    @Override public Vec3 getCameraPosition(float partial, Player player, boolean zoom, boolean firstPerson) {
        if (!firstPerson || getFirstPassenger() != player) return super.getCameraPosition(partial, player, zoom, firstPerson);
        if (carrier()) return modelPoint(getVehicleTransform(partial), 12.877500361204147, 23.732000665664675, -35.82750100493431);
        // In hover the first-person camera sits at a fixed offset from the muzzle in the gun's
        // frame, so the view turns with the gun.
        if (hoverMode()) {
            Vec3 muzzle = CubeGunRig.MUZZLE;
            return modelPoint(chinTransform(partial), muzzle.x, muzzle.y + 0.18, muzzle.z - 0.63);
        }
        return modelPoint(getVehicleTransform(partial), 0, 2.48, 4.82);
    }

    @Override public Vec2 getCameraRotation(float partial, Player player, boolean zoom, boolean firstPerson) {
        // In hover the pilot's own look sets the camera, independent of the airframe.
        if (!firstPerson || !hoverMode() || player != getFirstPassenger()) return super.getCameraRotation(partial, player, zoom, firstPerson);
        return new Vec2(player.getViewYRot(partial), player.getViewXRot(partial));
    }

    @Override public double getSensitivity(double original, boolean zoom, int seat, boolean onGround) {
        // Returns zero sensitivity for the aircraft pilot outside hover.
        if (!carrier() && !hoverMode() && seat == 0) return 0;
        return super.getSensitivity(original, zoom, seat, onGround);
    }

    @Override public boolean useAircraftCamera(int seat) { return !hoverMode() && super.useAircraftCamera(seat); }
    /**
     * Outside hover the turret is held centred; in hover aimHover sets it.
     */
    @Override public void adjustTurretAngle() { if (!hoverMode()) { setTurretXRot(0); setTurretYRot(0); } }

    // Turns the hull toward the sight when the chin gun runs out of traverse, then slews the gun.
    private float aimHover(float yaw, ServerPlayer operator) {
        // Without an operator the yaw passes through unchanged and the gun is not touched.
        if (operator == null) return yaw;
        float manualTurn = hoverFlight.turn();
        yaw += manualTurn;
        float sightYaw = operator.getYRot(), sightPitch = operator.getXRot();
        // A sight point sent within the last 15 ticks by the same pilot overrides their look
        // angles with the direction from the gun pivot to that point.
        if (operator.getUUID().equals(sightOwner) && tickCount - sightTick <= 15) {
            Vec3 socket = CubeGunRig.PIVOT, delta = sightPoint.subtract(modelPoint(getVehicleTransform(1), socket.x, socket.y, socket.z));
            sightYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
            sightPitch = (float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance()));
        }
        float error = Mth.wrapDegrees(sightYaw - yaw);
        // Hull turning uses only the part of the error beyond the ±60 traverse, at most 2.1
        // degrees a tick, and only with no manual turn: 75 degrees off turns the hull by 2.1.
        float excess = error - Mth.clamp(error, -60f, 60f);
        if (Math.abs(manualTurn) < 0.01f) yaw += Mth.clamp(excess, -2.1f, 2.1f);
        float relative = Mth.clamp(Mth.wrapDegrees(sightYaw - yaw), -60f, 60f);
        // Gun yaw slews 2.8 degrees and pitch 1.6 degrees a tick. Pitch is held above the floor of
        // both the current and the new yaw, and the yaw moves only once pitch clears the new
        // floor, so the barrel rises before swinging into a side sector.
        float newYaw = Mth.approachDegrees(getTurretYRot(), relative, 2.8f);
        float floor = gunPitchFloor(newYaw);
        float desired = Mth.clamp(sightPitch, Math.max(floor, gunPitchFloor(getTurretYRot())), 90f);
        float pitch = Mth.approach(getTurretXRot(), desired, 1.6f);
        if (pitch >= floor) setTurretYRot(newYaw);
        setTurretXRot(pitch);
        entityData.set(CHIN_YAW, getTurretYRot());
        entityData.set(CHIN_PITCH, pitch);
        return yaw;
    }

    /**
     * Accepted only in hover with the chin gun, from the pilot, and within 560 blocks (313600 is
     * 560²).
     */
    void acceptSight(ServerPlayer pilot, Vec3 point) {
        if (!hoverMode() || !usingChinGun(pilot) || !pilot(pilot)
            || distanceToSqr(point) > 313600.0) return;
        sightPoint = point;
        sightOwner = pilot.getUUID();
        sightTick = tickCount;
    }

    /**
     * Minimum pitch by gun yaw: 0 up to 30 degrees, then 9, 32, 33 and 38 in the bands up to 40,
     * 50, 55 and the 60-degree traverse limit.
     */
    private static float gunPitchFloor(float yaw) {
        float side = Math.abs(yaw);
        if (side <= 30) return 0;
        if (side <= 40) return 9;
        return side <= 50 ? 32 : side <= 55 ? 33 : 38;
    }

    /**
     * Into hover, the current velocity seeds the hover flight and any boost is cancelled. Out of
     * hover, the exit velocity is the departure velocity rescaled to 2.08 and must have eight
     * ticks of clear path.
     */
    boolean toggleFlightMode(ServerPlayer player) {
        if (carrier() || !pilot(player) || attached) return false;
        if (hoverFlight == null) {
            setHoverMode(new CubeHoverFlight(getDeltaMovement()));
            takeoffTicks = 0;
            resumeHeldMovement();
            mouseInput(0, 0);
            setNoGravity(true);
            setDeltaMovement(Vec3.ZERO);
            player.displayClientMessage(Component.translatable("message.dnvcarriercube.hover_mode"), true);
            return true;
        }
        Vec3 heading = CubeHoverFlight.heading(getYRot());
        Vec3 exit = CubeGeometry.departureVelocity(heading).scale(2.0833333333333335 / CubeGeometry.TAKEOFF_SPEED);
        if (!clearSweep(this, position(), position().add(exit.scale(8)))) {
            player.displayClientMessage(Component.translatable("message.dnvcarriercube.jet_blocked"), true);
            return false;
        }
        beginJetFlight(exit, 0);
        player.displayClientMessage(Component.translatable("message.dnvcarriercube.jet_mode"), true);
        return true;
    }

    /**
     * Power settles toward 0.25. Without a pilot the hover gets zero input. A step that would hit
     * something stops the hover velocity and keeps the aircraft in place; pitch and roll level out
     * by 5 degrees a tick.
     */
    private void tickHoverFlight() {
        setPower(Mth.approach(getPower(), 0.25f, 0.1f));
        if (!(getFirstPassenger() instanceof ServerPlayer pilot) || !pilot(pilot)) hoverFlight.input((short) 0);
        float yaw = aimHover(getYRot(), getFirstPassenger() instanceof ServerPlayer p && pilot(p) ? p : null);
        Vec3 next = position().add(hoverFlight.step(yaw)), step = next.subtract(position());
        AABB swept = getBoundingBox().expandTowards(step).inflate(0.02);
        // Only obstacles the airframe boxes actually touch count; the broad box alone does not
        // stop hover.
        if (!next.equals(position()) && !clear(swept, this, obstacle -> touchesAircraft(obstacle, step))) {
            hoverFlight.stop();
            next = position();
        }
        positionFixture(next, yaw, Mth.approachDegrees(getXRot(), 0, 5f), Mth.approachDegrees(getRoll(), 0, 5f));
    }

    /**
     * Refines vertical collision of a free aircraft against its oriented boxes. The refinement is
     * skipped above build height or when all sections around are pure air; any adjustment ends the
     * catapult boost.
     */
    @Override public Vec3 vCollide(Vec3 motion) {
        Vec3 belly = super.vCollide(motion);
        if (carrier() || !simulatesMotion() || belly.lengthSqr() == 0) return belly;
        AABB area = getCombinedAABB().expandTowards(belly);
        if (area.minY >= level().getMaxBuildHeight()
            || level() instanceof ServerLevel world && airSections(world, area)) return belly;
        ArrayList<AABB> obstacles = new ArrayList<>();
        for (VoxelShape shape : level().getBlockCollisions(this, area)) obstacles.addAll(shape.toAabbs());
        if (obstacles.isEmpty()) return belly;
        Vec3 resolved = CubeAirframeCollision.resolve(getOBBs(), obstacles, belly);
        if (!resolved.equals(belly)) takeoffTicks = 0;
        return resolved;
    }

    /**
     * A contact fraction under 1 means a box hits the obstacle before completing the step.
     */
    boolean touchesAircraft(AABB obstacle, Vec3 step) {
        for (OBB box : getOBBs()) if (CubeAirframeCollision.contact(box, step, obstacle) < 1) return true;
        return false;
    }

    /**
     * Takes the aircraft off the deck or out of hover into normal flight. With boost ticks it
     * leaves the ground with its pitch set to the climb angle of the exit velocity and full power;
     * otherwise it uses TAKEOFF_POWER.
     */
    private void beginJetFlight(Vec3 exit, int boostTicks) {
        positionFixture(position(), getYRot());
        setHoverMode(null);
        setAttached(false);
        if (bridgeView().getBoolean(PILOT_EXIT)) bridgeTag(t -> t.remove(PILOT_EXIT));
        resumeHeldMovement();
        mouseInput(0, 0);
        setDeltaRot(0);
        setTargetSpeed(0);
        setLiftSpeed(0);
        setEngineStartOver(true);
        setPower(boostTicks > 0 ? 1 : TAKEOFF_POWER);
        setNoGravity(false);
        takeoffTicks = boostTicks;
        if (boostTicks > 0) {
            setOnGround(false);
            setXRot((float) -Math.toDegrees(Math.atan2(exit.y, exit.horizontalDistance())));
        }
        setDeltaMovement(exit);
    }

    boolean toggleHover(ServerPlayer player) {
        // In free travel the key asks for a deck lock; in any deck phase it asks to resume.
        return phase == Phase.CRUISE || phase == Phase.STATION_KEEP ? requestHover(player) : resume(player);
    }

    /**
     * Checks the helm, the hull's state and the phase in that order, each with its own message.
     * The hull must be able to move straight up or down to the aligned height; the yaw is rounded
     * by CubeGeometry.cardinal. All pilot input and motion are cleared before ALIGNING starts.
     */
    boolean requestHover(ServerPlayer player) {
        if (!pilot(player)) return deckRejected(player, "helm");
        if (isWreck() || getHealth() <= 0) return deckRejected(player, "wreck");
        if (nav != null) return deckRejected(player, "navigation");
        if (phase == Phase.ALIGNING) return deckRejected(player, "aligning");
        if (phase != Phase.CRUISE && phase != Phase.STATION_KEEP) return deckRejected(player, "operation");
        Vec3 anchor = new Vec3(getX(), CubeGeometry.alignedHullY(getY()), getZ());
        AABB sweep = CubeGeometry.hullEnvelope(position()).minmax(CubeGeometry.hullEnvelope(anchor));
        Component obstruction = clearanceProblem(sweep, null, sweep::intersects);
        if (obstruction != null) {
            player.sendSystemMessage(Component.translatable("message.dnvcarriercube.deck.blocked", obstruction));
            return false;
        }
        hover = anchor;
        hoverYaw = CubeGeometry.cardinal(getYRot());
        phase = Phase.ALIGNING;
        applyPilotInput((short) 0);
        setPower(0);
        setTargetSpeed(0);
        setLiftSpeed(0);
        setDeltaRot(0);
        setDeltaMovement(Vec3.ZERO);
        return true;
    }

    /**
     * Moves at most 0.12 vertically and 1.35 degrees of yaw per tick, so a 90-degree turn takes
     * about 67 ticks. An obstruction on the way drops back to CRUISE without an anchor.
     */
    private void align() {
        Vec3 next = position().add(0, Mth.clamp(hover.y - getY(), -0.12, 0.12), 0);
        AABB sweep = CubeGeometry.hullEnvelope(position()).minmax(CubeGeometry.hullEnvelope(next));
        Component obstruction = clearanceProblem(sweep, null, sweep::intersects);
        if (obstruction != null) {
            phase = Phase.CRUISE;
            hover = null;
            message(Component.translatable("message.dnvcarriercube.deck.interrupted", obstruction));
            return;
        }
        float yaw = Mth.approachDegrees(getYRot(), hoverYaw, 1.35f);
        // READY is entered only when both the height and the yaw have been reached exactly.
        if (next.equals(hover) && Math.abs(Mth.wrapDegrees(yaw - hoverYaw)) < 0.001) {
            hold();
            phase = Phase.READY;
            message(Component.translatable("message.dnvcarriercube.deck.locked", Mth.floor(hover.y + 16.91500047445297)));
        } else positionFixture(next, yaw);
    }

    /**
     * Re-pins the carrier to its anchor every tick of a held phase.
     */
    private void hold() { positionFixture(hover, hoverYaw); }

    private boolean deckRejected(ServerPlayer player, String reason) {
        player.sendSystemMessage(Component.translatable("message.dnvcarriercube.deck." + reason));
        return false;
    }

    /**
     * Only an empty READY deck can be released back to CRUISE.
     */
    boolean resume(ServerPlayer player) {
        if (!pilot(player)) return deckRejected(player, "helm");
        if (isWreck() || getHealth() <= 0) return deckRejected(player, "wreck");
        if (phase == Phase.ALIGNING) return deckRejected(player, "aligning");
        if (phase != Phase.READY) return deckRejected(player, "operation");
        if (deckAircraft != null) return deckRejected(player, "occupied");
        phase = Phase.CRUISE;
        hover = null;
        applyPilotInput((short) 0);
        return true;
    }

    /**
     * Re-boards the aircraft on deck if there is one; otherwise takes the first eligible bay in
     * ordinal order.
     */
    boolean boardAircraft(ServerPlayer player) {
        if (deckAircraft != null) return boardAircraft(player, hangar().source(deckAircraft));
        for (CubeHangar.Bay bay : CubeHangar.Bay.values())
            if ((hangar().eligibleMask() & 1 << bay.ordinal()) != 0) return boardAircraft(player, bay);
        return false;
    }

    /**
     * The player must be in seat 1 of a READY carrier.
     */
    boolean boardAircraft(ServerPlayer player, CubeHangar.Bay bay) {
        if (phase != Phase.READY || player.getVehicle() != this || getSeatIndex(player) != 1
            || !player.isAlive() || player.isSpectator() || !(level() instanceof ServerLevel world)) return false;
        // An aircraft already on deck: board it again.
        if (deckAircraft != null) {
            // Re-boarding needs the same bay, the aircraft parked at rail start and empty, and a
            // successful seat transfer.
            CubeVehicle plane = lookup(deckAircraft);
            if (bay != hangar().source(deckAircraft) || railTick != 0 || plane == null || !plane.attached
                || !plane.getPassengers().isEmpty() || !transfer(player, plane, 0)) return false;
            if (seatAvailable(0)) soloOperator = player.getUUID();
            crewReturned = false;
            bridgeTag(t -> t.remove("requested"));
            plane.bridgeTag(t -> t.remove(PILOT_EXIT));
            reportDeck();
            return true;
        }
        // A new aircraft needs a free slot, an allowed crate and a clear lift-bottom spot at frame
        // 156.
        if (hangar().freeSlot() < 0 || !CubeHangar.allowed(hangar().box(bay))) return false;
        CompoundTag box = CubeHangar.crateData(hangar().box(bay));
        Vec3 parked = CubeDeckStow.planePosition(hover, runway(), 156);
        if (box == null || !clear(CubeGeometry.aircraftEnvelope(parked), null)) return false;
        CubeVehicle plane = CubePrototype.AIRCRAFT.get().create(world);
        if (plane == null) return false;
        plane.setAttached(true);
        plane.setHome(getUUID());
        plane.prepareFixture(parked, hoverYaw);
        if (box.contains("Entity", 10)) {
            // Loading the crated entity overwrites link, attachment and pose, so they are applied
            // again afterwards.
            plane.load(box.getCompound("Entity"));
            plane.setHome(getUUID());
            plane.setAttached(true);
            plane.setHoverMode(null);
            plane.bridgeTag(t -> t.remove(PILOT_EXIT));
            plane.positionFixture(parked, hoverYaw);
        }
        UUID identity = plane.getUUID();
        // The bay is reserved before the entity is added; if adding or the seat transfer fails,
        // the aircraft is discarded and the reservation cancelled, and only success checks the bay
        // out.
        if (!hangar.reserve(bay, identity)) return false;
        if (!world.addFreshEntity(plane) || !transfer(player, plane, 0)) {
            plane.discard();
            hangar.cancel(bay, identity);
            return false;
        }
        if (seatAvailable(0)) soloOperator = player.getUUID();
        hangar.checkout(bay, identity);
        deckAircraft = identity;
        railTick = 0;
        liftTick = 156;
        entityData.set(LIFT_RIDER, plane.getId());
        entityData.set(LIFT_FRAME, liftTick);
        autoCancelled = false;
        phase = Phase.RAISING;
        return true;
    }

    /**
     * Pins a newly created aircraft with no gravity, a full tank and the engine start flag set.
     */
    void prepareFixture(Vec3 point, float yaw) {
        setNoGravity(true);
        positionFixture(point, yaw);
        setEnergy(getMaxEnergy());
        setEngineStartOver(true);
    }

    boolean launch(ServerPlayer player) { return pilot(player) && beginLaunch(); }
    /**
     * From the aircraft seat only the recorded solo operator may launch.
     */
    boolean pilotLaunch(ServerPlayer pilot) {
        CubeVehicle ship = lookup(homeCarrier);
        return pilot(pilot) && ship != null && getUUID().equals(ship.deckAircraft)
            && pilot.getUUID().equals(ship.soloOperator) && ship.beginLaunch();
    }

    /**
     * Needs a READY deck, an attached aircraft with a live player aboard, an operator present, and
     * a clear path from the aircraft to one departure step past the rail end. The 200-tick
     * countdown shows as 10 seconds.
     */
    private boolean beginLaunch() {
        CubeVehicle plane = lookup(deckAircraft);
        if (phase != Phase.READY || plane == null || !plane.attached || !operatorPresent(plane)
            || !(plane.getFirstPassenger() instanceof ServerPlayer rider) || !rider.isAlive() || rider.isSpectator())
            return false;
        Vec3 bow = CubeGeometry.rail(hover, runway(), 72);
        Vec3 exit = bow.add(CubeGeometry.departureVelocity(runway()));
        if (!clearSweep(plane, plane.position(), exit)) {
            message("弹射通道受阻，请清空跑道");
            plane.message("弹射通道受阻，请清空跑道");
            return false;
        }
        countdown = 200;
        plane.setDeckPower(0);
        plane.bridgeTag(t -> t.putInt("countdown", 10));
        phase = Phase.COUNTDOWN;
        return true;
    }

    /**
     * Enabling while an aircraft is parked and crewed launches at once; either change clears the
     * auto-cancel latch.
     */
    boolean setAutoLaunch(ServerPlayer p, boolean enabled) {
        if (!carrier() || !pilot(p)) return false;
        autoLaunch = enabled;
        autoCancelled = false;
        if (enabled && phase == Phase.READY && deckAircraft != null && !crewReturned) launch(p);
        reportDeck();
        return true;
    }

    /**
     * One key, in priority order: cancel a launch in progress, cancel a countdown, leave an
     * approach not yet at the deck, then return to the carrier if attached or else ask for
     * capture.
     */
    boolean returnKey(ServerPlayer p) {
        CubeVehicle ship = lookup(homeCarrier);
        if (pilot(p) && ship != null && getUUID().equals(ship.deckAircraft)
            && ship.phase == Phase.LAUNCH) {
            ship.stopLaunch("飞行员已取消弹射，正在退轨");
            return true;
        }
        if (pilot(p) && ship != null && getUUID().equals(ship.deckAircraft)
            && ship.phase == Phase.COUNTDOWN) {
            ship.phase = Phase.READY;
            ship.countdown = 0;
            ship.autoCancelled = true;
            bridgeTag(t -> t.remove("countdown"));
            ship.reportDeck();
            return true;
        }
        if (pilot(p) && ship != null && getUUID().equals(ship.deckAircraft)
            && ship.phase == Phase.CAPTURE && ship.recoveryTick < ship.recovery.approachTicks()) {
            ship.abortApproach(this, "已退出接引，战机保持悬停");
            return true;
        }
        return attached ? returnToCarrier(p) : requestCapture(p);
    }

    /**
     * Losing the operator or the player aboard cancels back to READY and latches auto-launch off.
     * At zero the path is checked once more before LAUNCH.
     */
    private void countdownTick() {
        hold();
        CubeVehicle plane = lookup(deckAircraft);
        if (plane == null) return;
        if (!operatorPresent(plane) || !(plane.getFirstPassenger() instanceof ServerPlayer)) {
            phase = Phase.READY;
            autoCancelled = true;
            countdown = 0;
        } else if (--countdown == 0) {
            Vec3 bow = CubeGeometry.rail(hover, runway(), 72);
            if (clearSweep(plane, plane.position(), bow.add(CubeGeometry.departureVelocity(runway())))) {
                phase = Phase.LAUNCH;
                entityData.set(LIFT_RIDER, -1);
                plane.setDeckPower(1);
                plane.bridgeTag(t -> t.putBoolean("rolling", true));
            } else {
                phase = Phase.READY;
                autoCancelled = true;
                message("弹射通道受阻，倒计时已取消");
            }
        }
        // Power follows the countdown ramp, or drops to zero once back in READY.
        if (phase == Phase.COUNTDOWN) plane.setDeckPower((float) CubeDeckStow.ease(1 - countdown / 200d));
        else if (phase == Phase.READY) plane.setDeckPower(0);
        int seconds = (countdown + 19) / 20;
        if (plane.bridgeView().getInt("countdown") != seconds) plane.bridgeTag(t -> t.putInt("countdown", seconds));
    }

    /**
     * Deck power never uses the normal engine start sequence; the start-over flag marks whether
     * power is above zero.
     */
    private void setDeckPower(float power) {
        setEngineStart(false);
        setEngineStartOver(power > 0);
        setPower(power);
    }

    /**
     * Sends the aircraft back along the rail through RETRACT and latches auto-launch off.
     */
    private void stopLaunch(String reason) {
        autoCancelled = true;
        phase = Phase.RETRACT;
        message(reason);
        CubeVehicle plane = lookup(deckAircraft);
        if (plane != null) {
            plane.setDeckPower(0);
            plane.message(reason);
        }
        reportDeck();
    }

    /**
     * Advances one rail step per tick, checking each step, and the last one together with a
     * departure step beyond it. At step 72 the aircraft is released into jet flight with 16 boost
     * ticks and the deck is free again.
     */
    private void launchTick() {
        hold();
        CubeVehicle plane = lookup(deckAircraft);
        if (!operatorPresent(plane) || plane == null
            || !(plane.getFirstPassenger() instanceof ServerPlayer rider) || !rider.isAlive() || rider.isSpectator()) {
            stopLaunch("弹射中断，驾驶席无人，正在退轨");
            return;
        }
        int step = railTick + 1;
        Vec3 next = CubeGeometry.rail(hover, runway(), step);
        Vec3 end = step == 72 ? next.add(CubeGeometry.departureVelocity(runway())) : next;
        if (!clearSweep(plane, plane.position(), end)) {
            stopLaunch("弹射通道受阻，正在退轨");
            return;
        }
        railTick = step;
        plane.positionFixture(next, hoverYaw);
        if (step == 72) {
            plane.bridgeTag(t -> { t.remove("rolling"); t.remove("soloReady"); });
            plane.beginJetFlight(CubeGeometry.departureVelocity(runway()), 16);
            deckAircraft = null;
            railTick = 0;
            phase = Phase.READY;
            message("Aircraft released to SBW flight");
        }
    }

    /**
     * Returns and clears the last stored reason, falling back to a default based on attachment.
     */
    String returnProblem() {
        String reason = lastReturnProblem;
        lastReturnProblem = null;
        return reason != null ? reason
            : attached ? "战机停稳后才能回舱，请确认母舰座位空闲"
            : "需要在舰载机驾驶席申请接引";
    }

    private boolean declineReturn(String reason) {
        lastReturnProblem = reason;
        return false;
    }

    /**
     * Clears the previous reason; an unlinked aircraft and a carrier not found here get different
     * reasons.
     */
    boolean requestCapture(ServerPlayer player) {
        lastReturnProblem = null;
        if (!pilot(player) || attached) return false;
        CubeVehicle ship = lookup(homeCarrier);
        return ship == null ? declineReturn(homeCarrier == null
                ? "战机尚未编组，请先连接母舰" : "本维度暂时无法定位已编组母舰") : ship.capture(this);
    }

    /**
     * The aircraft must be in flight for this hangar and the deck free. An empty, idle carrier
     * without navigation captures from where it is (soloHold) instead of needing a locked deck.
     */
    private boolean capture(CubeVehicle plane) {
        if (!hangar().inFlight(hangar().source(plane.getUUID()), plane.getUUID()))
            return plane.declineReturn("该战机已解除编组，请重新连接母舰");
        if (deckAircraft != null) return plane.declineReturn("甲板正在处理另一架战机，请等待跑道空闲");
        boolean soloHold = getPassengers().isEmpty() && nav == null
            && (phase == Phase.STATION_KEEP || phase == Phase.CRUISE);
        if (phase != Phase.READY && !soloHold)
            return plane.declineReturn(nav != null ? "母舰正在航行，请结束航行后申请接引" : "请舰桥锁定甲板后再申请接引");
        Vec3 anchor = soloHold ? position() : hover;
        float yaw = soloHold ? getYRot() : hoverYaw;
        Vec3 forward = CubeGeometry.forward(yaw);
        double distance = CubeGeometry.bowDistance(anchor, forward, plane.position());
        // The bow distance is computed first so the refusal can show it rounded.
        if (!CubeGeometry.canCapture(anchor, forward, plane.position()))
            return plane.declineReturn("距舰首 " + Math.round(distance) + " 格，进入 256 格内即可接引");
        if (plane.onGround()) return plane.declineReturn("战机仍在地面，请离地后申请接引");
        Vec3 velocity = plane.hoverFlight == null ? plane.getDeltaMovement() : plane.hoverFlight.velocity();
        CubeRecovery.Pose start = new CubeRecovery.Pose(plane.position(), plane.getYRot(), plane.getXRot(), plane.getRoll());
        CubeRecovery plan = new CubeRecovery(start, anchor, yaw, velocity);
        plan.enterAtPower(plane.getPower());
        Vec3 bow = CubeGeometry.rail(anchor, forward, 72), parked = CubeGeometry.rail(anchor, forward, 0);
        // Both the runway from rail end to parking spot and the first step of the path must be
        // clear.
        if (!clearSweep(plane, bow, parked)) return plane.declineReturn("舰首至停机位的跑道受阻，请清空甲板");
        if (!clearSweep(plane, start.position(), plan.pose(1).position()))
            return plane.declineReturn("战机周围有障碍或区块尚未就绪，请移到开阔处再试");
        hover = anchor;
        hoverYaw = yaw;
        // With both carrier seats empty the returning pilot operates alone.
        if (seatAvailable(0) && seatAvailable(1))
            soloOperator = plane.getFirstPassenger().getUUID();
        // Past this point the aircraft is handed to the carrier: boost and hover end, it is
        // attached with no gravity, no input and no motion.
        recovery = plan;
        recoveryTick = 0;
        deckAircraft = plane.getUUID();
        plane.takeoffTicks = 0;
        plane.setHoverMode(null);
        plane.setAttached(true);
        plane.setDeckPower(plan.power(0));
        plane.applyPilotInput((short) 0);
        plane.mouseInput(0, 0);
        plane.setNoGravity(true);
        plane.setDeltaMovement(Vec3.ZERO);
        phase = Phase.CAPTURE;
        plane.message("母舰已接管，正在飞往舰首进场区并自动减速降高；着舰前再次按回航可退出");
        return true;
    }

    /**
     * Each tick moves to the next pose of the plan. During approach a blocked path, a crossing of
     * the hull or a missing player aborts into hover; on the deck part a blocked step only waits.
     */
    private void captureTick() {
        hold();
        CubeVehicle plane = lookup(deckAircraft);
        if (plane == null) return;
        CubeRecovery.Pose pose = recovery.pose(recoveryTick + 1);
        if (recoveryTick < recovery.approachTicks()
            && (!clearSweep(plane, plane.position(), pose.position()) || crossesHullOnApproach(plane, pose.position())
                || !(plane.getFirstPassenger() instanceof ServerPlayer))) {
            abortApproach(plane, "接引中断，战机已悬停，跑道已释放；请确认航线净空后重试");
            return;
        }
        if (recoveryTick >= recovery.approachTicks() && !clearDeckStep(plane, pose.position())) return;
        recoveryTick++;
        plane.setDeckPower(recovery.power(recoveryTick));
        plane.positionFixture(pose.position(), pose.yaw(), pose.pitch(), pose.roll());
        // The last pose ends the capture and parks the aircraft.
        if (recoveryTick == recovery.duration()) {
            recovery = null;
            finishParking(plane);
        }
    }

    /**
     * Only checks while the next point is aft of the bow end; a broad box test comes before the
     * exact box-pair test.
     */
    private boolean crossesHullOnApproach(CubeVehicle plane, Vec3 next) {
        Vec3 forward = runway(), bow = CubeGeometry.rail(hover, forward, 72);
        if (next.subtract(bow).dot(forward) >= -1e-7) return false;
        Vec3 step = next.subtract(plane.position());
        if (!getBoundingBox().intersects(plane.getBoundingBox().expandTowards(step))) return false;
        for (OBB aircraftBox : plane.getOBBs()) {
            OBB moved = aircraftBox.move(step);
            for (OBB hullBox : getOBBs()) if (OBB.isColliding(moved, hullBox)) return true;
        }
        return false;
    }

    /**
     * Frees the deck and leaves the aircraft hovering in place with no gravity and no guidance.
     */
    private void abortApproach(CubeVehicle plane, String reason) {
        recovery = null;
        recoveryTick = 0;
        deckAircraft = null;
        phase = Phase.READY;
        plane.setAttached(false);
        plane.setHoverMode(new CubeHoverFlight(Vec3.ZERO));
        plane.setNoGravity(true);
        plane.setDeltaMovement(Vec3.ZERO);
        plane.bridgeTag(t -> t.remove("guidance"));
        plane.message(reason);
        reportDeck();
    }

    /**
     * Moves 0.12 per tick toward the parking spot and snaps once within 0.12 (0.0144 is 0.12²).
     */
    private void retractTick() {
        hold();
        CubeVehicle plane = lookup(deckAircraft);
        if (plane == null) return;
        Vec3 parked = CubeGeometry.rail(hover, runway(), 0), displacement = parked.subtract(plane.position());
        Vec3 next = displacement.lengthSqr() <= 0.0144 ? parked : plane.position().add(displacement.normalize().scale(0.12));
        if (!clearDeckStep(plane, next)) return;
        plane.positionFixture(next, hoverYaw);
        if (next.equals(parked)) finishParking(plane);
    }

    /**
     * The blocked flag is written only when it changes, so each blockage is announced once to both
     * pilots.
     */
    private boolean clearDeckStep(CubeVehicle plane, Vec3 next) {
        boolean clear = clearSweep(plane, plane.position(), next);
        if (bridgeView().getBoolean("trackBlocked") == clear) {
            bridgeTag(t -> t.putBoolean("trackBlocked", !clear));
            if (!clear) {
                message("甲板通道受阻，清空后自动继续");
                plane.message("甲板通道受阻，清空后自动继续");
            }
        }
        return clear;
    }

    /**
     * Parks at rail start and tells the aircraft its pilot may leave for the carrier.
     */
    private void finishParking(CubeVehicle plane) {
        railTick = 0;
        phase = Phase.READY;
        plane.bridgeTag(t -> { t.remove("soloReady"); t.remove("rolling"); t.putBoolean(PILOT_EXIT, true); });
        message("Aircraft secured; pilot can return to carrier");
        plane.message("Aircraft secured; pilot can return to carrier");
    }

    /**
     * Cancels a countdown, or stops a launch in progress or a parked aircraft still off the rail
     * start.
     */
    boolean abort(ServerPlayer player) {
        if (!pilot(player)) return false;
        CubeVehicle plane = lookup(deckAircraft);
        if (plane != null && phase == Phase.COUNTDOWN) {
            autoCancelled = true;
            phase = Phase.READY;
            countdown = 0;
            reportDeck();
            return true;
        }
        if ((phase != Phase.LAUNCH && (phase != Phase.READY || railTick <= 0)) || plane == null || !plane.attached) return false;
        stopLaunch("舰桥已取消弹射，正在退轨");
        return true;
    }

    /**
     * Allowed only from an attached aircraft parked at rail start on a READY carrier and still
     * recorded as in flight; the pilot moves to the seat returnSeat picks.
     */
    boolean returnToCarrier(ServerPlayer player) {
        CubeVehicle ship = lookup(homeCarrier);
        UUID identity = getUUID();
        CubeHangar.Bay bay = ship == null ? null : ship.hangar().source(identity);
        if (!pilot(player) || !attached || ship == null || ship.phase != Phase.READY || ship.railTick != 0
            || !identity.equals(ship.deckAircraft) || !ship.hangar().inFlight(bay, identity)
            || !transfer(player, ship, ship.returnSeat(player))) return false;
        bridgeTag(t -> t.remove(PILOT_EXIT));
        ship.crewReturned = true;
        ship.reportDeck();
        return true;
    }

    /**
     * Stowing needs an empty, attached aircraft parked at rail start and still listed as in
     * flight.
     */
    private boolean canStow() {
        CubeVehicle plane = lookup(deckAircraft);
        return phase == Phase.READY && railTick == 0 && plane != null && plane.attached
            && plane.getPassengers().isEmpty()
            && hangar().inFlight(hangar().source(deckAircraft), deckAircraft);
    }

    boolean lowerAircraft(ServerPlayer commander) {
        return pilot(commander) && canStow() && beginStow();
    }

    /**
     * Does no checks of its own; callers confirm canStow first.
     */
    private boolean beginStow() {
        liftTick = 0;
        phase = Phase.LOWERING;
        bridgeTag(t -> t.remove("requested"));
        return true;
    }

    /**
     * Raises one frame per tick from 156 to 0, waiting on a blocked step. At 0 the deck is READY
     * and auto-launch starts unless it was cancelled.
     */
    private void raiseTick() {
        hold();
        CubeVehicle plane = lookup(deckAircraft);
        if (plane == null) return;
        int next = liftTick - 1;
        Vec3 point = CubeDeckStow.planePosition(hover, runway(), next);
        if (!clearDeckStep(plane, point)) return;
        plane.positionFixture(point, hoverYaw);
        entityData.set(LIFT_FRAME, next);
        liftTick = next;
        if (next == 0) {
            phase = Phase.READY;
            plane.bridgeTag(t -> { Entity passenger = plane.getFirstPassenger(); t.putBoolean("soloReady", passenger instanceof ServerPlayer p && p.getUUID().equals(soloOperator)); });
            if (autoLaunch && !autoCancelled) beginLaunch();
        }
    }

    /**
     * Waits while anyone is aboard. At frame 156 the aircraft is packed into a crate item, stored
     * in its bay and removed.
     */
    private void lowerTick() {
        hold();
        CubeVehicle plane = lookup(deckAircraft);
        if (plane == null || !plane.getPassengers().isEmpty()) return;
        Vec3 next = CubeDeckStow.planePosition(hover, runway(), liftTick + 1);
        if (!clearDeckStep(plane, next)) return;
        plane.positionFixture(next, hoverYaw);
        entityData.set(LIFT_FRAME, ++liftTick);
        if (liftTick != 156) return;
        ItemStack box = ContainerBlockItem.createInstance(plane);
        hangar().stow(hangar().source(plane.getUUID()), plane.getUUID(), box);
        plane.discard();
        deckAircraft = null;
        crewReturned = false;
        phase = Phase.READY;
        liftTick = 0;
        entityData.set(LIFT_FRAME, 0);
    }

    /**
     * The helm when it is free and the carrier is empty or the player is the solo operator;
     * otherwise seat 1.
     */
    private int returnSeat(ServerPlayer player) {
        return seatAvailable(0) && (getPassengers().isEmpty() || player.getUUID().equals(soloOperator))
            ? 0 : 1;
    }

    /**
     * Out-of-range seats count as unavailable.
     */
    private boolean seatAvailable(int seat) {
        return seat >= 0 && seat < getMaxPassengers() && getOrderedPassengers().get(seat) == null;
    }

    /**
     * Moves a player from one cube vehicle to a seat on another in the same level. On failure the
     * player is put back in their old seat, or teleported to where they stood.
     */
    private static boolean transfer(ServerPlayer player, CubeVehicle target, int seat) {
        if (!(player.getVehicle() instanceof CubeVehicle previous)
            || previous == target || previous.level() != target.level()
            || !target.isAlive() || !target.seatAvailable(seat)) return false;
        int originalSeat = previous.getSeatIndex(player);
        Vec3 originalPosition = player.position();
        player.stopRiding();
        if (player.isPassenger()) return false;
        if (player.startRiding(target, true)) {
            if (target.getSeatIndex(player) == seat || target.changeSeat(player, seat))
                return player.getVehicle() == target && target.getSeatIndex(player) == seat;
            player.stopRiding();
        }
        // Put the player back where they were if the move failed.
        if (!player.isPassenger() && player.startRiding(previous, true)) previous.changeSeat(player, originalSeat);
        else if (!player.isPassenger()) player.teleportTo(originalPosition.x, originalPosition.y, originalPosition.z);
        // Only reached when the move failed.
        return false;
    }

    /**
     * Alive, not spectating, riding this entity and in its first seat.
     */
    private boolean pilot(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && player.getVehicle() == this && getFirstPassenger() == player;
    }

    private void message(String message) { message(Component.literal(message)); }

    /**
     * Messages go only to a player in the first seat.
     */
    private void message(Component message) {
        if (getFirstPassenger() instanceof ServerPlayer driver) driver.sendSystemMessage(message);
    }

    /**
     * Checks the box swept by the aircraft from one point to another, ignoring the aircraft
     * itself.
     */
    private boolean clearSweep(CubeVehicle aircraft, Vec3 from, Vec3 to) {
        return clear(CubeGeometry.aircraftSweep(from, to), aircraft);
    }

    /**
     * Default route test: anything intersecting the box counts.
     */
    boolean clear(AABB bounds, CubeVehicle aircraft) { return clear(bounds, aircraft, bounds::intersects); }

    /**
     * Section coordinates are block coordinates shifted by 4. An unloaded chunk or any non-air
     * section returns false, so only confirmed air skips the block scan.
     */
    private static boolean airSections(ServerLevel world, AABB bounds) {
        AABB scan = bounds.inflate(1);
        int minY = Math.max(world.getMinSection(), Mth.floor(scan.minY) >> 4);
        int maxY = Math.min(world.getMaxSection() - 1, Mth.floor(scan.maxY) >> 4);
        for (int x = Mth.floor(scan.minX) >> 4; x <= Mth.floor(scan.maxX) >> 4; x++)
            for (int z = Mth.floor(scan.minZ) >> 4; z <= Mth.floor(scan.maxZ) >> 4; z++) {
                LevelChunk chunk = world.getChunkSource().getChunkNow(x, z);
                if (chunk == null) return false;
                for (int y = minY; y <= maxY; y++)
                    if (!chunk.getSection(world.getSectionIndexFromSectionY(y)).hasOnlyAir()) return false;
            }
        return true;
    }

    private boolean clear(AABB bounds, CubeVehicle aircraft, Predicate<AABB> inRoute) {
        return clearanceProblem(bounds, aircraft, inRoute) == null;
    }

    /**
     * Checks in order: server level, build floor, world border, loaded chunks, block shapes the
     * route test accepts, then entities. Entities riding the carrier or the aircraft, the aircraft
     * itself and spectators are ignored. The first problem found is returned as a message naming
     * the position.
     */
    private Component clearanceProblem(AABB bounds, CubeVehicle aircraft, Predicate<AABB> inRoute) {
        if (!(level() instanceof ServerLevel world)) return Component.translatable("message.dnvcarriercube.deck.operation");
        if (bounds.minY < world.getMinBuildHeight()) return Component.translatable("message.dnvcarriercube.deck.height", world.getMinBuildHeight());
        if (!world.getWorldBorder().isWithinBounds(bounds)) return Component.translatable("message.dnvcarriercube.deck.border");
        if (bounds.minY < world.getMaxBuildHeight()) {
            AABB terrain = new AABB(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX,
                Math.min(bounds.maxY, world.getMaxBuildHeight()), bounds.maxZ);
            if (!world.hasChunksAt(BlockPos.containing(terrain.minX, terrain.minY, terrain.minZ),
                BlockPos.containing(terrain.maxX, terrain.maxY, terrain.maxZ))) {
                LogUtils.getLogger().debug("Yue clearance awaiting chunks in {}", terrain);
                return Component.translatable("message.dnvcarriercube.deck.chunks");
            }
            // Wide spans of pure air skip the per-block scan.
            if (terrain.getXsize() < 32 || !airSections(world, terrain)) {
                // Spans narrower than 32 blocks always get the block scan.
                for (VoxelShape shape : world.getBlockCollisions(this, terrain)) {
                    if (shape.toAabbs().stream().anyMatch(inRoute)) {
                        BlockPos block = BlockPos.containing(shape.bounds().getCenter());
                        return Component.translatable("message.dnvcarriercube.deck.terrain", block.getX(), block.getY(), block.getZ());
                    }
                }
            }
        }
        List<Entity> obstacles = world.getEntities(this, bounds, candidate -> candidate != aircraft
            && candidate.isAlive() && candidate.getVehicle() != this && (aircraft == null || candidate.getVehicle() != aircraft)
            && !candidate.isSpectator() && inRoute.test(candidate.getBoundingBox()));
        if (obstacles.isEmpty()) return null;
        Entity first = obstacles.get(0);
        BlockPos block = first.blockPosition();
        return Component.translatable("message.dnvcarriercube.deck.entity", first.getDisplayName(), block.getX(), block.getY(), block.getZ());
    }
}

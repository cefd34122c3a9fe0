/*
 * A stationary, owner-bound launch facility that steps a SiloCycle through reloading, ready,
 * opening, returning, departing and closing phases. It keeps a rack missile entity posed along the
 * animation and fires it at a block target the owner has confirmed. Each server tick re-claims the
 * facility slot in NuclearSiloStore, pins the entity to its anchor, advances the cycle,
 * repositions the rack and plays cues. It then publishes a synced tag that clients read for
 * collision frames and status. A launch runs a two-pass clearance check, reserves a flight, then
 * debits one missile item and shotFE energy in a transaction. Unreadable saved state freezes the
 * silo in invalidData.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.init.ModTags;
import com.atsuishio.superbwarfare.item.IVehicleInteract;
import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCompoundCollider;
import com.telrelin.doggiesnewvehicle.api.combat.DnvPhysicalArmor;
import com.telrelin.doggiesnewvehicle.api.combat.DnvPlayerArtilleryTarget;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryEntities;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryItems;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtillerySounds;
import com.telrelin.doggiesnewvehicle.core.DnvArmorRules;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.NameTagItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class NuclearSiloEntity extends AutoAimableEntity
        implements DnvPlayerArtilleryTarget, DnvCompoundCollider, DnvPhysicalArmor {

    private static final Logger LOGGER =
            LogUtils.getLogger();
    /**
     * Cached collision geometry for the current animation frame, yaw and position. collisionObbs
     * is the parallel OBB list and is rebuilt in the same step as collisionBoxes.
     */
    private List<AABB> collisionBoxes;
    private List<OBB> collisionObbs;


    @Override
    public float ordinaryArmorReduction() {
        return DnvArmorRules.Profile.SPECIAL.reduction();
    }

    /**
     * Starts as NaN, and NaN never equals any frame, so the first comparison in dnv$collisionBoxes
     * always forces a rebuild.
     */
    private double collisionFrame = Double.NaN;
    private float collisionYaw;
    private Vec3 collisionOrigin;
    /**
     * The only silo state clients receive. publish() writes it on the server, and visualSnapshot()
     * returns a copy of it.
     */
    private static final EntityDataAccessor<CompoundTag> VIEW =
            SynchedEntityData.defineId(NuclearSiloEntity.class,
                    EntityDataSerializers.COMPOUND_TAG);
    /**
     * Authoritative server-side phase machine; every launch, reload and packing decision reads its
     * snapshot.
     */
    private final SiloCycle cycle = new SiloCycle(NuclearRules.DEFAULT);
    /**
     * Block the silo is pinned to; once set, setPos always snaps to its centre. Server ticks
     * require it, because ensureClaim discards an unanchored silo.
     */
    private BlockPos anchor;
    /**
     * Target confirmed through setIndicatorTarget; requestIndicatorFire accepts only a request for
     * this same block.
     */
    private BlockPos indicatorTarget;
    /**
     * Launch operation already charged for, so a committed launch seen again is never charged a
     * second time.
     */
    private UUID lastDebit;
    /**
     * UUID of the rack missile entity. When the cycle has a launch operation it reuses that UUID,
     * so rack, operation and store flight share one ID.
     */
    private UUID rackId;
    /**
     * Ticks spent waiting for a saved rack entity to load; after 20 ticks a replacement may be
     * spawned.
     */
    private int rackLoadTicks;
    /**
     * Non-null when saved state could not be read or a committed launch could not be charged. tick
     * stops, interaction fails, and this tag is saved back unchanged.
     */
    private CompoundTag invalidData;
    /**
     * Game time at which mechanics stopped, or -1 while they are running; published so clients can
     * show the halt.
     */
    private long haltedAt = -1L;
    /**
     * Re-entry guard for ensureClaim; a nested call made while a claim is in progress returns
     * false.
     */
    private boolean claiming;
    /**
     * Clearance check that persists across ticks while a launch waits. clearanceFinal marks the
     * second, confirming pass.
     */
    private NuclearClearance clearance;
    private boolean clearanceFinal;
    /**
     * tick proceeds on the server only when this gate claims the current game time.
     */
    private final NuclearTickGate clock = new NuclearTickGate();
    /**
     * Tracks cycle transitions to decide when the ready sound and ready announcement fire.
     */
    private final NuclearReadyCue readyCue = new NuclearReadyCue();

    /**
     * Gravity is off here, and setDeltaMovement and move discard all motion, so physics never
     * displaces the silo.
     */
    public NuclearSiloEntity(EntityType<? extends NuclearSiloEntity> type,
                             Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /**
     * isBound is checked first so get() is never called on an unbound registration; any other
     * entity type is the nuclear variant.
     */
    public boolean dogEgg() {
        return DnvArtilleryEntities.DOGEGG_SILO.isBound()
                && getType() == DnvArtilleryEntities.DOGEGG_SILO.get();
    }

    /**
     * Selects the missile entity type, the launch sounds and the payload recorded in store
     * flights.
     */
    public SiloPayloadKind payloadKind() {
        return dogEgg() ? SiloPayloadKind.DOGEGG : SiloPayloadKind.NUCLEAR;
    }

    /**
     * The item ammoSlot searches for and a launch consumes, one per shot.
     */
    private Item ammunition() {
        return dogEgg()
                ? DnvArtilleryItems.DOGEGG_MISSILE.get()
                : DnvArtilleryItems.NUCLEAR_MISSILE.get();
    }

    /**
     * VIEW starts as an empty tag. Until the first publish, a client parsing it finds no valid
     * Phase and falls back to EMPTY.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder); builder.define(VIEW, new CompoundTag()); }
    /**
     * Intentionally empty; the silo never aims itself.
     */
    public void autoAim() {}

    /**
     * Builds boxes for the current frame of the mechanical timeline. The server uses the live
     * cycle; the client uses the published phase and remaining ticks, extrapolated from the
     * Observed game time. Boxes are cached and rebuilt only when frame, yaw or position change.
     */
    @Override
    public List<AABB> dnv$collisionBoxes() {
        // cycle is null only while the superclass constructor runs, before field initializers, so
        // an EMPTY snapshot with zero remaining is used then.
        var snapshot = cycle == null
                ? new SiloCycle.Snapshot(SiloCycle.Phase.EMPTY, 0, null, null)
                : cycle.snapshot();
        double remaining = snapshot.remaining();
        var phase = snapshot.phase();
        if (level().isClientSide) {
            CompoundTag view = visualSnapshot();
            // An absent or unknown Phase name makes valueOf throw; the catch treats it as EMPTY
            // instead of failing collision.
            try { phase = SiloCycle.Phase.valueOf(view.getString("Phase")); }
            catch (IllegalArgumentException absent) { phase = SiloCycle.Phase.EMPTY; }
            // Recomputes remaining ticks from the published count and the game time elapsed since
            // publish, so clients animate smoothly between the publishes that happen every 10
            // ticks.
            remaining = NuclearMechanicalTimeline.remaining(
                    view.getInt("Remaining"), view.getLong("Observed"),
                    level().getGameTime(), mechanicsRunning());
        }
        double frame = NuclearMechanicalTimeline.frame(
                phase, remaining, NuclearRules.DEFAULT);
        // Any of the four keys changing invalidates both caches together, so boxes and OBBs always
        // describe the same frame.
        if (collisionBoxes == null || collisionFrame != frame
                || collisionYaw != getYRot()
                || !position().equals(collisionOrigin)) {
            collisionBoxes = NuclearCollision.silo(frame, getYRot(), position());
            collisionFrame = frame;
            collisionYaw = getYRot();
            collisionOrigin = position();
            // Each OBB copies an AABB with an identity rotation: its centre is the box centre and
            // its half extents are half the box sizes. A 2×4×2 box gives half extents 1, 2, 1.
            collisionObbs = collisionBoxes.stream()
                    .map(b -> new OBB(
                            new Vector3d(b.getCenter().x, b.getCenter().y, b.getCenter().z),
                            new Vector3d(b.getXsize() / 2.0, b.getYsize() / 2.0, b.getZsize() / 2.0),
                            new Quaterniond(),
                            OBB.Part.EMPTY))
                    .toList();
        }
        return collisionBoxes;
    }
    /**
     * Refreshes the cache first, so the returned OBBs match the current frame and are never null.
     */
    @Override public List<OBB> getOBBs() { dnv$collisionBoxes(); return collisionObbs; }
    @Override public void updateOBB() { dnv$collisionBoxes(); }
    /**
     * Once anchored, any requested position is replaced by the anchor's block centre: anchor (10,
     * 64, -3) always yields (10.5, 64, -2.5).
     */
    @Override public void setPos(double x, double y, double z) {
        if (anchor != null) { x = anchor.getX() + 0.5; y = anchor.getY(); z = anchor.getZ() + 0.5; }
        super.setPos(x, y, z);
    }
    /**
     * Motion is always zero, whatever is requested.
     */
    @Override public void setDeltaMovement(Vec3 motion) {
        super.setDeltaMovement(Vec3.ZERO); }
    /**
     * Movement requests only zero the motion; the position never changes through move.
     */
    @Override public void move(MoverType type, Vec3 motion) {
        setDeltaMovement(Vec3.ZERO); }
    /**
     * Returning null refuses every dimension transition, so the silo stays in its level and store.
     */
    @Override public Entity changeDimension(DimensionTransition destination) {
        return null; }

    /**
     * Works only on the server with a non-null owner, and only while no owner is set, so ownership
     * cannot be replaced here. Anchors at the current block.
     */
    public boolean initializeOwner(UUID owner) {
        if (!(level() instanceof ServerLevel) || owner == null
                || getOptionalOwnerUUID().isPresent())
            return false;
        setOwnerUUID(owner);
        anchor = blockPosition().immutable();
        return true;
    }
    @Override
    public void onAddedToLevel() {
        // Snap to the anchor before super registers the entity, so it enters the level at its
        // pinned position.
        if (anchor != null) setPos(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
        super.onAddedToLevel();
        // A successful claim completes the unfold record in the store. A silo that arrives already
        // stopped gets a halt time, unless one was loaded. Then the view is published.
        if (ensureClaim() && level() instanceof ServerLevel server) {
            NuclearSiloStore.get(server).finishUnfold(getUUID());
            if (!mechanicsRunning() && haltedAt < 0) haltedAt = server.getGameTime();
            publish();
        }
    }
    /**
     * Accepts an unowned silo or one already owned by this owner, refusing frozen data. It resets
     * the cycle, target, debit record and energy to zero before returning true.
     */
    public boolean prepareContainerOwner(UUID owner, BlockPos centre) {
        if (!(level() instanceof ServerLevel) || owner == null || centre == null
                || invalidData != null
                || getOptionalOwnerUUID().filter(id -> !id.equals(owner)).isPresent())
            return false;
        setOwnerUUID(owner);
        anchor = centre.immutable();
        cycle.reset();
        indicatorTarget = null;
        lastDebit = null;
        setEnergy(0);
        return true;
    }
    /**
     * Returns true on the client without checking. On the server it fails quietly while the store
     * is not writable, and discards the silo when it lacks an anchor or owner or the store refuses
     * the claim. On success it holds a chunk ticket for the anchor chunk only.
     */
    private boolean ensureClaim() {
        if (!(level() instanceof ServerLevel server))
            return true;
        if (claiming)
            return false;
        claiming = true;
        try {
            if (invalidData != null)
                return false;
            NuclearSiloStore store = NuclearSiloStore.get(server);
            // No discard on this path, so the silo waits and retries on a later tick.
            if (!store.writable())
                return false;
            if (anchor == null || getOptionalOwnerUUID().isEmpty()
                    || !store.claim(getUUID(), anchor)) {
                // An unclaimable silo is removed rather than left running without a store record.
                discard();
                return false;
            }
            SiloChunkTickets.update(server, getUUID(),
                    Set.of(new ChunkPos(anchor).toLong()));
            return true;
        } finally {
            // Clears the guard even if the store or ticket calls throw.
            claiming = false;
        }
    }

    /**
     * Gate shared by the indicator, menu, crowbar and creative preparation: same level, not
     * removed, mechanics running, unlocked, and the player is the owner.
     */
    @Override public boolean canBindIndicator(Player player) {
        return player != null && player.level() == level() && !isRemoved()
                && mechanicsRunning() && !getLocked()
                && getOptionalOwnerUUID().filter(player.getUUID()::equals).isPresent(); }
    /**
     * A target must be inside build height and the world border, and within NuclearFlight range
     * measured from the silo's current position.
     */
    private boolean validTarget(BlockPos target) {
        return target != null
                && !level().isOutsideBuildHeight(target)
                && level().getWorldBorder().isWithinBounds(target)
                && NuclearFlight.withinRange(point(position()), point(target.getCenter()),
                NuclearRules.DEFAULT);
    }
    /**
     * Radius must lie in 0..256 but is not stored. Targets can change only while the cycle can
     * pack. The confirmation message also carries the full status line.
     */
    @Override public boolean setIndicatorTarget(ServerPlayer player, BlockPos target,
                                                int radius, boolean depressed) {
        if (!canBindIndicator(player) || !player.isAlive()
                || player.isSpectator() || radius < 0 || radius > 256
                || !cycle.canPack() || !validTarget(target))
            return false;
        indicatorTarget = target.immutable();
        publish();
        player.displayClientMessage(Component.translatable(
                        "message.doggiesnewvehicle.nuclear.target_set",
                        target.getX(), target.getY(), target.getZ())
                .append("\n").append(statusMessage()), false);
        return true;
    }
    /**
     * Fires only at the block already confirmed as indicatorTarget and only with a live rack. The
     * rack UUID is handed to cycle.request as the launch operation, together with ammo presence
     * and current energy. On acceptance every player in the level hears the launch sound for this
     * payload.
     */
    @Override public boolean requestIndicatorFire(ServerPlayer player, BlockPos target,
                                                  int radius, boolean depressed) {
        if (!canBindIndicator(player) || !player.isAlive()
                || player.isSpectator() || radius < 0 || radius > 256
                || target == null || !target.equals(indicatorTarget) || !validTarget(target))
            return false;
        NuclearMissileEntity rack = rack();
        boolean accepted = rack != null && cycle.request(rack.getUUID(),
                new SiloCycle.Target(target.getX(), target.getY(), target.getZ()),
                ammoSlot() >= 0, getEnergy());
        if (accepted) {
            publish();
            announceLaunch(player.serverLevel(), payloadKind());
            player.displayClientMessage(Component.translatable(
                            "message.doggiesnewvehicle.nuclear.fire_accepted",
                            target.getX(), target.getY(), target.getZ()),
                    false);
        }
        return accepted;
    }
    @Override public void clearIndicatorTarget(ServerPlayer player) {
        // Non-owners and stopped silos are ignored silently, with no message.
        if (!canBindIndicator(player)) return;
        indicatorTarget = null;
        publish();
        player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.nuclear.target_cleared"), false);
    }
    /**
     * Checks run from most basic to most specific, so the first applicable reason is reported. An
     * owner of a running silo ends at locked or unavailable.
     */
    @Override public Component indicatorAccessProblem(Player player) {
        if (isRemoved() || player.level() != level()
                || !player.isAlive() || player.isSpectator())
            return indicatorMessage("unavailable");
        if (invalidData != null)
            return indicatorMessage("data");
        if (!mechanicsRunning())
            return indicatorMessage("damaged");
        if (getOptionalOwnerUUID().filter(player.getUUID()::equals).isEmpty())
            return indicatorMessage("owner");
        return indicatorMessage(getLocked() ? "locked" : "unavailable");
    }

    /**
     * Repeats the checks of setIndicatorTarget and requestIndicatorFire in order and names the
     * first that fails. Waiting time is given in seconds rounded up, (ticks + 19) / 20: 41 ticks
     * give 3. An EMPTY cycle reports a full reloadTicks wait.
     */
    @Override public Component indicatorProblem(ServerPlayer player, BlockPos target,
                                                int radius, boolean firing) {
        if (!canBindIndicator(player) || !player.isAlive() || player.isSpectator())
            return indicatorAccessProblem(player);
        if (!cycle.canPack())
            return indicatorMessage("busy");
        if (radius < 0 || radius > 256)
            return indicatorMessage("radius");
        if (target == null)
            return indicatorMessage("no_target");
        if (level().isOutsideBuildHeight(target)
                || !level().getWorldBorder().isWithinBounds(target))
            return indicatorMessage("world_bounds",
                    target.getX(), target.getY(), target.getZ());
        // Bounds were checked just above, so a failure here can only be the flight range.
        if (!validTarget(target))
            return indicatorMessage("range", (int) NuclearRules.DEFAULT.coordinateRange());
        // A non-firing request that passed every check gets the plain target message.
        if (!firing)
            return indicatorMessage("target");
        if (!target.equals(indicatorTarget))
            return indicatorMessage("unconfirmed", target.getX(), target.getY(), target.getZ());
        if (ammoSlot() < 0)
            return indicatorMessage("ammo");
        SiloCycle.Snapshot state = cycle.snapshot();
        if (state.phase() != SiloCycle.Phase.READY) {
            int ticks = state.phase() == SiloCycle.Phase.EMPTY
                    ? NuclearRules.DEFAULT.reloadTicks() : state.remaining();
            return indicatorMessage("loading", (ticks + 19) / 20);
        }
        if (getEnergy() < NuclearRules.DEFAULT.shotFE())
            return indicatorMessage("energy_status", getEnergy(), NuclearRules.DEFAULT.shotFE());
        // Reached when ammo, phase and energy all pass; the rack message is reported then.
        return indicatorMessage("rack");
    }
    private static Component indicatorMessage(String reason, Object... arguments) {
        return Component.translatable(
                "message.doggiesnewvehicle.nuclear.indicator_" + reason, arguments);
    }

    /**
     * Any moving phase reports busy, even for firing. Otherwise, for firing, the first missing
     * requirement is chosen in the order ammo, reload, energy, falling back to target.
     */
    @Override public String indicatorRejectionKey(boolean firing) {
        String reason = "target";
        SiloCycle.Phase phase = cycle.snapshot().phase();
        if (phase == SiloCycle.Phase.OPENING
                || phase == SiloCycle.Phase.RETURNING
                || phase == SiloCycle.Phase.DEPARTING
                || phase == SiloCycle.Phase.CLOSING)
            reason = "busy";
        else if (firing)
            reason = ammoSlot() < 0 ? "ammo"
                    : phase != SiloCycle.Phase.READY ? "reload"
                    : getEnergy() < NuclearRules.DEFAULT.shotFE() ? "energy" : "target";
        return "message.doggiesnewvehicle.nuclear.indicator_" + reason;
    }
    /**
     * Index of the first slot holding a non-empty ammunition stack, or -1. Most callers use only
     * the sign, as a has-ammo flag.
     */
    private int ammoSlot() {
        for (int i = 0; i < getContainerSize(); i++)
            if (getItem(i).is(ammunition()) && getItem(i).getCount() > 0) return i;
        return -1;
    }

    /**
     * A cycle already READY only gets a message and counts as success. Otherwise the cycle is
     * completed at once and the rack is spawned or moved. The dogEgg variant plays its ready sound
     * here because this path skips the transition check in tick.
     */
    public boolean completeCreativePreparation(ServerPlayer player) {
        if (!creativePreparationAllowed(player)
                || !(level() instanceof ServerLevel server))
            return false;
        if (cycle.snapshot().phase() == SiloCycle.Phase.READY) {
            player.displayClientMessage(Component.translatable(
                    "message.doggiesnewvehicle.nuclear.creative_already_ready"),
                    false);
            return true;
        }
        if (!cycle.completePreparation(true))
            return false;
        updateRack(server);
        publish();
        if (dogEgg())
            nuclearSound(DnvArtillerySounds.DOGEGG_READY.get());
        player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.nuclear.creative_ready"), false);
        return true;
    }

    /**
     * A READY cycle, or a RELOADING one with 1,720 ticks or fewer left, is reported as already
     * done or preparing without restarting. Otherwise preparation starts and the rack is updated.
     */
    public boolean startCreativePreparation(ServerPlayer player) {
        if (!creativePreparationAllowed(player)
                || !(level() instanceof ServerLevel server))
            return false;
        SiloCycle.Snapshot state = cycle.snapshot();
        if (state.phase() == SiloCycle.Phase.READY) {
            player.displayClientMessage(Component.translatable(
                    "message.doggiesnewvehicle.nuclear.creative_already_ready"),
                    false);
            return true;
        }
        if (state.phase() == SiloCycle.Phase.RELOADING
                && state.remaining() <= 1_720) {
            player.displayClientMessage(Component.translatable(
                    "message.doggiesnewvehicle.nuclear.creative_preparing"),
                    false);
            return true;
        }
        if (!cycle.startPreparation(true))
            return false;
        updateRack(server);
        publish();
        player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.nuclear.creative_started"), false);
        return true;
    }
    /**
     * Creative mode alone is not enough: the player must also pass canBindIndicator and the silo
     * must hold ammunition.
     */
    private boolean creativePreparationAllowed(ServerPlayer player) {
        return player != null && player.isCreative()
                && !player.isSpectator() && player.isAlive()
                && canBindIndicator(player) && ammoSlot() >= 0;
    }

    /**
     * Stops on unreadable data, zero health or wreck state; tick, indicators and the rack all
     * depend on this.
     */
    public boolean mechanicsRunning() {
        return invalidData == null && getHealth() > 0 && !isWreck();
    }

    /**
     * Clearance is released on every call, but haltedAt is written only once, so it keeps the time
     * mechanics first stopped.
     */
    private void halt(long time) {
        releaseClearance();
        if (haltedAt < 0) {
            haltedAt = time;
            publish();
        }
    }

    /**
     * Runs its own handling only on the server for a stopped, unremoved silo with readable data.
     * When ammo is present and this silo is the store's facility, and the store accepts a
     * detonation or the launch is already committed, all ammunition stacks are removed. The rack
     * missile is always discarded.
     */
    @Override public void destroy() {
        if (level() instanceof ServerLevel server && !isRemoved()
                && invalidData == null && !mechanicsRunning()) {
            halt(server.getGameTime());
            Optional<UUID> owner = getOptionalOwnerUUID();
            NuclearSiloStore store = NuclearSiloStore.get(server);
            if (ammoSlot() >= 0 && anchor != null && owner.isPresent()
                    && getUUID().equals(store.facility())
                    && (store.detonateFacility(getUUID(), owner.get(), anchor, payloadKind())
                    || store.committed(getUUID())))
                for (int slot = 0; slot < getContainerSize(); slot++)
                    if (getItem(slot).is(ammunition()))
                        removeItem(slot,
                                getItem(slot).getCount());
            NuclearMissileEntity missile = rack();
            if (missile != null) missile.discard();
            rackId = null;
            publish();
        }
        super.destroy();
    }

    /**
     * Frozen data stops ticking on both sides. The tick gate runs before super.tick, so a tick the
     * gate refuses skips the base entity work too.
     */
    @Override public void tick() {
        if (invalidData != null) return;
        if (level() instanceof ServerLevel serverLevel
                && !clock.claim(serverLevel.getGameTime()))
            return;
        super.tick();
        if (!(level() instanceof ServerLevel server) || isRemoved()) return;
        // A failed claim can also discard the silo, so nothing below runs for it.
        if (!ensureClaim()) return;
        setDeltaMovement(Vec3.ZERO);
        // anchor is non-null here because ensureClaim returns true on the server only after
        // checking it.
        setPos(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
        if (!mechanicsRunning()) {
            halt(server.getGameTime());
            return;
        }
        // Running again after a halt clears haltedAt and republishes at once so clients resume
        // animating.
        if (haltedAt >= 0) {
            haltedAt = -1L;
            publish();
        }
        SiloCycle.Snapshot before = cycle.snapshot();
        // cycle.tick receives only ammo presence, and a true result starts a launch attempt this
        // tick. The rack is updated afterwards so it follows the new phase.
        if (cycle.tick(ammoSlot() >= 0)) launch(server);
        updateRack(server);
        // The extend sound plays once, on the tick remaining crosses from above 600 to 600 or less
        // within RELOADING: 601 then 600 triggers it, 600 then 599 does not.
        if (dogEgg() && before.phase() == SiloCycle.Phase.RELOADING
                && cycle.snapshot().phase() == SiloCycle.Phase.RELOADING
                && before.remaining() > 600 && cycle.snapshot().remaining() <= 600)
            nuclearSound(DnvArtillerySounds.DOGEGG_EXTEND.get());
        // Ready cues differ by variant: nuclear uses readyCue, while dogEgg reacts to any entry
        // into READY.
        if (readyCue.observe(before, cycle.snapshot()) && !dogEgg())
            nuclearSound(DnvArtillerySounds.NUCLEAR_READY.get());
        if (dogEgg() && before.phase() != SiloCycle.Phase.READY
                && cycle.snapshot().phase() == SiloCycle.Phase.READY)
            nuclearSound(DnvArtillerySounds.DOGEGG_READY.get());
        // The level-wide voice announcement is nuclear only and is passed whether ammo and shotFE
        // energy are both present.
        if (!dogEgg() && readyCue.announce(before, cycle.snapshot(),
                ammoSlot() >= 0 && getEnergy()
                        >= NuclearRules.DEFAULT.shotFE()))
            announceReady(server);
        // Publishes on every phase change and every 10 game ticks, which keeps client
        // extrapolation close.
        if (before.phase() != cycle.snapshot().phase()
                || server.getGameTime() % 10 == 0) publish();
    }

    /**
     * The rack is owned while the cycle can pack, while OPENING, or while RETURNING with
     * preparation kept. && binds tighter than ||, so preparationRetained qualifies RETURNING only.
     */
    public boolean ownsRack(UUID id) {
        return mechanicsRunning() && id != null && id.equals(rackId)
                && (cycle.canPack()
                || cycle.snapshot().phase()
                == SiloCycle.Phase.OPENING
                || cycle.snapshot().phase()
                == SiloCycle.Phase.RETURNING
                && cycle.snapshot().preparationRetained());
    }

    /**
     * Re-targets a committed missile that still has a store flight and matches this silo, the
     * cycle's launch operation and the payload. It is aimed at the cycle's stored target from its
     * current position, then armed.
     */
    public boolean recoverCommittedRack(NuclearMissileEntity missile) {
        SiloCycle.Snapshot state = cycle.snapshot();
        if (!(level() instanceof ServerLevel server)
                || !missile.belongsToRack(getUUID())
                || !missile.getUUID().equals(state.launch())
                || state.target() == null
                || NuclearSiloStore.get(server).flight(missile.getUUID()) == null
                || !NuclearSiloStore.get(server).committed(missile.getUUID())
                || missile.payloadKind() != payloadKind())
            return false;
        SiloCycle.Target target = state.target();
        missile.initialize(missile.getUUID(), getOptionalOwnerUUID().orElseThrow(),
                getUUID(), new BlockPos(target.x(), target.y(), target.z()),
                missile.position());
        missile.arm();
        return true;
    }

    /**
     * Resolves rackId to a live entity. Returns null on the client, when the entity is not loaded
     * or removed, or when it belongs to another silo or payload.
     */
    private NuclearMissileEntity rack() {
        if (!(level() instanceof ServerLevel server) || rackId == null)
            return null;
        return server.getEntity(rackId)
                instanceof NuclearMissileEntity missile
                && !missile.isRemoved()
                && missile.belongsToRack(getUUID())
                && missile.payloadKind() == payloadKind() ? missile : null;
    }
    /**
     * A rack is needed only with ammo and in RELOADING, READY, OPENING, or RETURNING with
     * preparation kept; otherwise any rack is discarded and the ID forgotten. The pose comes from
     * the timeline frame, capped at 1903.
     */
    private void updateRack(ServerLevel server) {
        SiloCycle.Snapshot state = cycle.snapshot();
        boolean needed = ammoSlot() >= 0 && (state.phase() == SiloCycle.Phase.RELOADING
                || state.phase() == SiloCycle.Phase.READY
                || state.phase() == SiloCycle.Phase.OPENING
                || state.phase() == SiloCycle.Phase.RETURNING
                && state.preparationRetained());
        NuclearMissileEntity missile = rack();
        if (!needed) {
            if (missile != null) missile.discard();
            rackId = null;
            return;
        }
        float frame = Math.min(1903.0F, NuclearMechanicalTimeline.frame(
                state.phase(), state.remaining(), NuclearRules.DEFAULT));
        var offset = NuclearRackMotion.tail(frame, getYRot());
        Vec3 origin = position().add(offset.x, offset.y, offset.z);
        if (missile == null) {
            // Give a saved rack entity some ticks to load before spawning a replacement.
            if (rackId != null && ++rackLoadTicks <= 20) return;
            // A new rack reuses the cycle's launch operation ID when one exists, so the spawned
            // entity can later be matched by that UUID.
            if (rackId == null) rackId = state.launch() != null
                    ? state.launch() : UUID.randomUUID();
            // A committed operation is never respawned as a rack.
            if (NuclearSiloStore.get(server).committed(rackId)) return;
            missile = (dogEgg()
                    ? DnvArtilleryEntities.DOGEGG_MISSILE.get()
                    : DnvArtilleryEntities.NUCLEAR_MISSILE.get())
                    .create(server);
            if (missile == null) return;
            missile.initializeRack(rackId,
                    getOptionalOwnerUUID().orElseThrow(), getUUID(), origin, getYRot());
            // If the level refuses the entity it is discarded, and the next tick tries again with
            // the same rackId.
            if (!server.addFreshEntity(missile)) {
                missile.discard();
                return;
            }
            publish();
        }
        // The rack is reposed every tick, pointing straight up with pitch -90.
        missile.setPos(origin);
        missile.setYRot(getYRot());
        missile.setXRot(-90.0F);
        // A rack is present, so the load wait restarts for any future loss.
        rackLoadTicks = 0;
    }

    /**
     * Two paths. A committed operation is charged once, recorded in lastDebit, and then settled as
     * launched. A fresh launch is validated, waits on clearance, reserves a store flight and runs
     * SiloLaunchTransaction. Every failure settles the cycle as not launched and tells the owner.
     */
    private void launch(ServerLevel server) {
        SiloCycle.Snapshot state = cycle.snapshot();
        UUID operation = state.launch();
        NuclearSiloStore store = NuclearSiloStore.get(server);
        if (store.committed(operation)) {
            if (!operation.equals(lastDebit)) {
                int slot = ammoSlot();
                // Without ammo or energy for a committed launch, the snapshot is frozen into
                // invalidData, which stops all further ticks.
                if (slot < 0 || getEnergy() < NuclearRules.DEFAULT.shotFE()) {
                    invalidData = SiloCycleCodec.write(state);
                    return;
                }
                removeItem(slot, 1);
                consumeEnergy(NuclearRules.DEFAULT.shotFE());
                lastDebit = operation;
            }
            cycle.launched(true);
            return;
        }
        SiloCycle.Target t = state.target();
        BlockPos target = new BlockPos(t.x(), t.y(), t.z());
        NuclearMissileEntity missile = rack();
        Vec3 origin = missile == null ? position() : missile.position();
        // Checks run in order target, ammo, energy, rack, and the first failing one becomes the
        // cancellation reason.
        Component failure = !validTarget(target) ? indicatorMessage("target")
                : ammoSlot() < 0 ? indicatorMessage("ammo")
                : getEnergy() < NuclearRules.DEFAULT.shotFE()
                ? indicatorMessage("energy_status", getEnergy(), NuclearRules.DEFAULT.shotFE())
                : missile == null ? indicatorMessage("rack") : null;
        if (failure != null) {
            releaseClearance();
            cycle.launched(false, ammoSlot() >= 0);
            launchFailure(server, failure);
            return;
        }
        // While clearance is still checking, the method returns without reporting any result to
        // the cycle.
        if (!checkLaunchClearance(server, target, origin)) return;
        // The flight record carries operation, owner, silo, expiry lifeTicks after now, origin
        // block and payload. A refused reservation cancels the launch.
        if (!store.reserve(new NuclearSiloStore.Flight(operation,
                getOptionalOwnerUUID().orElseThrow(), getUUID(),
                server.getGameTime() + NuclearRules.DEFAULT.lifeTicks(),
                BlockPos.containing(origin), false, payloadKind()))) {
            cycle.launched(false, ammoSlot() >= 0);
            launchFailure(server, indicatorMessage("reservation"));
            return;
        }
        missile.initialize(operation, getOptionalOwnerUUID().orElseThrow(),
                getUUID(), target, origin);
        missile.setYRot(getYRot());
        // The port lets the transaction re-check resources, confirm the spawned missile, undo a
        // candidate, or debit and arm.
        boolean success = SiloLaunchTransaction.execute(
                new SiloLaunchTransaction.Port() {
                    @Override public boolean resourcesAvailable() {
                        // Re-verifies every launch condition at commit time, including that this
                        // silo is the facility and the cycle is OPENING with zero remaining under
                        // this operation.
                        return !isRemoved()
                                && !missile.isRemoved()
                                && getHealth() > 0
                                && invalidData == null
                                && validTarget(target)
                                && hasEnergyStorage()
                                && getEnergy() >= NuclearRules.DEFAULT.shotFE()
                                && ammoSlot() >= 0
                                && getUUID().equals(store.facility())
                                && missile.payloadKind() == payloadKind()
                                && store.flight(operation) != null
                                && !store.committed(operation)
                                && cycle.snapshot().phase() == SiloCycle.Phase.OPENING
                                && cycle.snapshot().remaining() == 0
                                && operation.equals(cycle.snapshot().launch());
                    }
                    @Override public boolean spawnUnarmed() {
                        // Confirms the rack is the server entity registered under the operation
                        // UUID and still belongs to this silo.
                        return server.getEntity(operation) == missile
                                && missile.belongsToRack(getUUID());
                    }
                    @Override public void discardCandidate() {
                        missile.discard();
                        // Undoing a candidate removes both the missile and its store flight.
                        store.forgetFlight(operation);
                    }
                    // Charges one missile and shotFE energy, records the debit, then commits in
                    // the store before arming.
                    @Override public void debitAndArm() {
                        removeItem(ammoSlot(), 1);
                        consumeEnergy(NuclearRules.DEFAULT.shotFE());
                        lastDebit = operation;
                        store.commit(operation);
                        missile.arm();
                    }
                });
        // The cycle learns the outcome and whether ammo remains. Success plays the launch sound;
        // failure tells the owner the commit failed.
        cycle.launched(success, ammoSlot() >= 0);
        if (success) nuclearSound(DnvArtillerySounds.NUCLEAR_LAUNCH.get());
        else launchFailure(server, indicatorMessage("commit"));
    }

    /**
     * Looks the owner up in the server-wide player list, so the message reaches them in any level;
     * offline owners get nothing.
     */
    private void launchFailure(ServerLevel server, Component reason) {
        ServerPlayer owner = getOptionalOwnerUUID()
                .map(server.getServer().getPlayerList()::getPlayer)
                .orElse(null);
        if (owner != null)
            owner.displayClientMessage(Component.translatable(
                    "message.doggiesnewvehicle.nuclear.launch_cancelled", reason),
                    false);
    }
    /**
     * Returns true only after two consecutive CLEAR results: a first pass, then a fresh final
     * pass. CHECKING returns false and continues next tick. An exception or a blocked result
     * cancels the launch. A blocked result reports the block, its description, the target and the
     * height difference block.y − target.y; block y 80 and target y 64 give 16.
     */
    private boolean checkLaunchClearance(ServerLevel server, BlockPos target,
                                         Vec3 origin) {
        if (clearance == null) {
            clearance = new NuclearClearance(new NuclearClearanceWorld(server),
                    origin, target, getYRot(), server.getGameTime(), false,
                    payloadKind());
            clearanceMessage(server, "checking");
        }
        NuclearClearance.State result;
        try {
            result = clearance.tick(server.getGameTime());
        } catch (RuntimeException failure) {
            logClearanceFailure(target, failure);
            releaseClearance();
            cycle.launched(false, ammoSlot() >= 0);
            clearanceMessage(server, "failed");
            return false;
        }
        if (result == NuclearClearance.State.CHECKING) return false;
        if (result == NuclearClearance.State.CLEAR) {
            if (clearanceFinal) {
                releaseClearance();
                return true;
            }
            // A clear first pass is confirmed by a final pass before launching.
            releaseClearance();
            clearanceFinal = true;
            clearance = new NuclearClearance(new NuclearClearanceWorld(server), origin,
                    target, getYRot(), server.getGameTime(), true,
                    payloadKind());
            return false;
        }
        BlockPos block = clearance.blocked();
        if (block != null) {
            NuclearClearance.Description detail = clearance.description();
            NuclearClearance.Rejection reason = clearance.rejection();
            clearanceMessage(server, clearance.launchSide()
                            ? "launch_blocked" : "target_blocked",
                    block.getX(), block.getY(), block.getZ(),
                    Component.translatable(detail.translationKey()),
                    detail.id(), target.getX(), target.getY(), target.getZ(),
                    block.getY() - target.getY(),
                    Component.translatable(
                            "message.doggiesnewvehicle.nuclear.clearance_reason_"
                                    + reason.name().toLowerCase(Locale.ROOT)));
            logClearanceBlocked(target, block, detail, reason);
        } else clearanceMessage(server, "timeout");
        releaseClearance();
        cycle.launched(false, ammoSlot() >= 0);
        return false;
    }

    /**
     * Logged at warn with the exception so its stack trace is kept.
     */
    private void logClearanceFailure(BlockPos target,
                                     RuntimeException failure) {
        LOGGER.warn("Nuclear clearance failed: silo={}, operation={}, target={}",
                getUUID(), cycle.snapshot().launch(), target, failure);
    }

    /**
     * Rejections are expected outcomes and are logged at info.
     */
    private void logClearanceBlocked(BlockPos target, BlockPos block,
                                     NuclearClearance.Description detail,
                                     NuclearClearance.Rejection reason) {
        LOGGER.info("Nuclear clearance rejected: silo={}, operation={}, target={}, block={} at {}, reason={}",
                getUUID(), cycle.snapshot().launch(), target,
                detail.id(), block, reason);
    }
    /**
     * Unlike launchFailure, the owner is searched only in this level, so owners elsewhere get no
     * clearance messages.
     */
    private void clearanceMessage(ServerLevel server, String reason,
                                  Object... args) {
        Player owner = getOptionalOwnerUUID()
                .map(server::getPlayerByUUID).orElse(null);
        if (owner != null) owner.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.nuclear.clearance_" + reason, args), false);
    }
    /**
     * Closes any running check and always resets the final-pass flag, so the next launch starts
     * with a first pass.
     */
    private void releaseClearance() {
        if (clearance != null) { clearance.close(); clearance = null; }
        clearanceFinal = false;
    }
    /**
     * Played in the level at the silo as a block sound, volume 1.6, audible to everyone nearby.
     */
    private void nuclearSound(SoundEvent sound) {
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.BLOCKS, 1.6F, 1.0F); }
    /**
     * Each player in this level hears the voice line privately through playNotifySound.
     */
    private static void announceReady(ServerLevel server) {
        var voice = DnvArtillerySounds.NUCLEAR_READY_VOICE.get();
        for (var player : server.players()) player.playNotifySound(voice, SoundSource.VOICE, 1.0F, 1.0F); }
    private static void announceLaunch(ServerLevel server) {
        var siren = DnvArtillerySounds.NUCLEAR_SIREN.get(); for (var player : server.players()) player.playNotifySound(siren, SoundSource.BLOCKS, 1.6F, 1.0F); }
    /**
     * Nuclear launches use the siren; any other payload uses the dogEgg launch sound.
     */
    private static void announceLaunch(ServerLevel server, SiloPayloadKind kind) {
        if (kind == SiloPayloadKind.NUCLEAR) { announceLaunch(server); return; }
        var sound = DnvArtillerySounds.DOGEGG_LAUNCH.get();
        for (var player : server.players()) player.playNotifySound(sound, SoundSource.BLOCKS, 1.6F, 1.0F);
    }
    /**
     * Returns a copy so callers cannot mutate the synced tag.
     */
    public CompoundTag visualSnapshot() { return entityData.get(VIEW).copy(); }
    /**
     * Serializes the cycle, then adds Observed for client extrapolation, optional HaltedAt and
     * packed IndicatorTarget, an Ammo flag and the rack's network entity ID. Setting the accessor
     * sends the tag to clients.
     */
    private void publish() {
        CompoundTag tag = SiloCycleCodec.write(cycle.snapshot());
        tag.putLong("Observed", level().getGameTime());
        if (haltedAt >= 0) tag.putLong("HaltedAt", haltedAt);
        if (indicatorTarget != null) tag.putLong("IndicatorTarget", indicatorTarget.asLong());
        tag.putBoolean("Ammo", ammoSlot() >= 0); NuclearMissileEntity rack = rack();
        if (rack != null) tag.putInt("RackEntity", rack.getId()); entityData.set(VIEW, tag);
    }
    /**
     * While a clearance check exists only the checking message is shown. Otherwise ammo is summed
     * across all slots, and remaining time is given in seconds rounded up.
     */
    private Component statusMessage() {
        if (clearance != null) return Component.translatable("message.doggiesnewvehicle.nuclear.clearance_checking");
        int ammo = 0; for (int i = 0; i < getContainerSize(); i++) if (getItem(i).is(ammunition())) ammo += getItem(i).getCount();
        Component target = indicatorTarget == null ? Component.translatable("message.doggiesnewvehicle.nuclear.target_unset")
                : Component.literal(indicatorTarget.getX() + ", " + indicatorTarget.getY() + ", " + indicatorTarget.getZ());
        SiloCycle.Snapshot state = cycle.snapshot();
        return Component.translatable("message.doggiesnewvehicle.nuclear.status_full",
                Component.translatable("phase.doggiesnewvehicle.nuclear." + state.phase().name().toLowerCase(Locale.ROOT)),
                (state.remaining() + 19) / 20, getEnergy(), NuclearRules.DEFAULT.shotFE(), ammo, target);
    }
    /**
     * The preparation remote is handled before the frozen-data check. Locked silos, sneaking,
     * tools, name tags, C4 and detonators go to the base interaction. Otherwise only the owner
     * gets the status line, and the menu opens for the main hand only.
     */
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.getItemInHand(hand).is(DnvArtilleryItems.NUCLEAR_PREPARATION_REMOTE.get()))
            return NuclearPreparationRemoteItem.useOnSilo(this, player);
        if (invalidData != null) return InteractionResult.FAIL;
        ItemStack held = player.getMainHandItem();
        if (getLocked() || player.isShiftKeyDown() || held.is(ModTags.Items.TOOLS_CROWBAR) || held.getItem() instanceof IVehicleInteract
                || held.getItem() instanceof NameTagItem || held.is(ModItems.C4_BOMB.get()) || held.is(ModItems.DETONATOR.get())) return super.interact(player, hand);
        if (!canBindIndicator(player)) return InteractionResult.FAIL;
        if (!level().isClientSide) {
            Component message = statusMessage();
            if (player.isCreative()) message = message.copy().append("\n")
                    .append(Component.translatable("message.doggiesnewvehicle.nuclear.creative_hint"));
            player.displayClientMessage(message, false);
        }
        if (hand == InteractionHand.MAIN_HAND) openMenu(player);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
    /**
     * The inventory menu opens only for a player who passes canBindIndicator.
     */
    @Override public void openMenu(Player player) { if (canBindIndicator(player)) super.openMenu(player); }
    /**
     * Packs only an idle silo. Cycle and energy are reset before the container item is created, so
     * the item captures the reset state. The drop must exist and be registered in the server
     * level. On success, finally discards the rack and the silo; on any failure, including an
     * exception, it restores the prior snapshot and energy.
     */
    @Override public InteractionResult onCrowbarInteract(ItemStack stack, Player player, InteractionHand hand) {
        if (!canBindIndicator(player) || !cycle.canPack()) return InteractionResult.FAIL;
        if (level().isClientSide) return InteractionResult.sidedSuccess(level().isClientSide);
        SiloCycle.Snapshot before = cycle.snapshot();
        int energy = getEnergy();
        boolean packed = false; InteractionResult result;
        // The silo is packed in a reset state; if the drop fails, the previous state is restored.
        try {
            cycle.reset(); setEnergy(0);
            ItemEntity drop = spawnAtLocation(ContainerBlockItem.createInstance(this));
            packed = drop != null && !drop.isRemoved()
                    && level() instanceof ServerLevel server && server.getEntity(drop.getUUID()) == drop;
            if (!packed) { if (drop != null) drop.discard(); return InteractionResult.FAIL; }
            player.displayClientMessage(Component.translatable("message.doggiesnewvehicle.nuclear.packed_reset"), true);
            result = InteractionResult.sidedSuccess(level().isClientSide);
        } finally {
            if (packed) { NuclearMissileEntity rack = rack(); if (rack != null) rack.discard(); rackId = null; discard(); }
            else { cycle.restore(before); setEnergy(energy); publish(); }
        }
        return result;
    }
    /**
     * The silo never accepts riders.
     */
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    /**
     * Both removal paths release registration, so whichever runs first cleans up.
     */
    @Override public void remove(Entity.RemovalReason reason) {
        releaseRegistration(reason);
        super.remove(reason);
    }
    @Override public void onRemovedFromLevel() {
        releaseRegistration(getRemovalReason());
        super.onRemovedFromLevel();
    }

    /**
     * Clearance is always closed. The rack, chunk tickets and facility record are released only
     * for removal reasons that destroy the entity, so an unload keeps them. Tickets and facility
     * are released only while the store is writable.
     */
    private void releaseRegistration(Entity.RemovalReason reason) {
        releaseClearance();
        if (reason == null || !reason.shouldDestroy()
                || !(level() instanceof ServerLevel server)) return;
        NuclearMissileEntity rack = rack();
        if (rack != null) rack.discard();
        NuclearSiloStore store = NuclearSiloStore.get(server);
        if (store.writable()) { SiloChunkTickets.release(server, getUUID());
            store.releaseFacility(getUUID()); }
    }

    /**
     * Frozen data is written back unchanged so it is not overwritten; anchor, debit, rack, halt
     * time and target are added to that tag.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag);
        CompoundTag state = invalidData != null ? invalidData.copy() : SiloCycleCodec.write(cycle.snapshot());
        if (anchor != null) state.putLong("Anchor", anchor.asLong()); if (lastDebit != null) state.putUUID("LastDebit", lastDebit);
        if (rackId != null) state.putUUID("Rack", rackId); if (haltedAt >= 0) state.putLong("HaltedAt", haltedAt);
        if (indicatorTarget != null) state.putLong("IndicatorTarget", indicatorTarget.asLong());
        tag.put("NuclearSilo", state); }
    /**
     * A missing NuclearSilo tag anchors at the current block with the default cycle. Anchor must
     * be a long tag (type 4), and HaltedAt, when present, must be a non-negative long. A stored
     * target that fails validTarget is dropped. Any runtime failure keeps a copy of the tag in
     * invalidData, freezing the silo.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag);
        if (!tag.contains("NuclearSilo")) { anchor = blockPosition().immutable(); return; }
        CompoundTag state = tag.getCompound("NuclearSilo");
        try { cycle.restore(SiloCycleCodec.read(state)); if (!state.contains("Anchor", 4)) throw new IllegalArgumentException("Anchor missing");
            anchor = BlockPos.of(state.getLong("Anchor")); lastDebit = state.hasUUID("LastDebit") ? state.getUUID("LastDebit") : null;
            if (state.contains("HaltedAt") && (!state.contains("HaltedAt", 4) || state.getLong("HaltedAt") < 0L))
                throw new IllegalArgumentException("Invalid halted clock");
            haltedAt = state.contains("HaltedAt") ? state.getLong("HaltedAt") : -1L;
            rackId = state.hasUUID("Rack") ? state.getUUID("Rack") : null;
            indicatorTarget = state.contains("IndicatorTarget", 4) ? BlockPos.of(state.getLong("IndicatorTarget")) : null;
            if (indicatorTarget != null && !validTarget(indicatorTarget)) indicatorTarget = null;
        } catch (RuntimeException bad) { invalidData = state.copy(); } }

    /**
     * Converts a position into the point type NuclearFlight uses for range checks.
     */
    private static NuclearFlight.Point point(Vec3 p) { return new NuclearFlight.Point(p.x, p.y, p.z); }
}

/*
 * Runs a boss airship as a server-driven vehicle. On the server, each tick goes through arrival,
 * target choice, the doomsday beam, hull movement, six weapon stations and vehicle drops, in that
 * order. Once health reaches zero, a crash sequence replaces all of that. Base vehicle motion,
 * pushing and shooting are turned off, and position is set directly, after which the hull boxes
 * are rebuilt from the current station angles. Clients get the state through synced data (station
 * angles, an FX compound, throttle, entry age and beacon anchor), which the render accessors read
 * back. Damage passes through layered reductions and a per-tick annihilator budget, and saves use
 * a schema-numbered compound.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.data.vehicle.subdata.DestroyInfo;
import com.atsuishio.superbwarfare.entity.vehicle.AnnihilatorEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.api.combat.DnvColdArmor;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCombatPolicy;
import com.telrelin.doggiesnewvehicle.api.combat.DnvHullTarget;
import com.telrelin.doggiesnewvehicle.api.combat.DnvWreckLifecycle;
import com.telrelin.doggiesnewvehicle.api.lifecycle.DnvRemovalLifecycle;
import com.telrelin.doggiesnewvehicle.boss.DnvBossInteraction;
import com.telrelin.doggiesnewvehicle.boss.MothershipAim;
import com.telrelin.doggiesnewvehicle.boss.MothershipAnnihilatorDefense;
import com.telrelin.doggiesnewvehicle.boss.MothershipArmament;
import com.telrelin.doggiesnewvehicle.boss.MothershipArrival;
import com.telrelin.doggiesnewvehicle.boss.MothershipCrash;
import com.telrelin.doggiesnewvehicle.boss.MothershipDefense;
import com.telrelin.doggiesnewvehicle.boss.MothershipDoomsday;
import com.telrelin.doggiesnewvehicle.boss.MothershipDrops;
import com.telrelin.doggiesnewvehicle.boss.MothershipFlight;
import com.telrelin.doggiesnewvehicle.boss.MothershipGlow;
import com.telrelin.doggiesnewvehicle.boss.MothershipHull;
import com.telrelin.doggiesnewvehicle.boss.MothershipNavigation;
import com.telrelin.doggiesnewvehicle.boss.MothershipPatrol;
import com.telrelin.doggiesnewvehicle.boss.MothershipPresence;
import com.telrelin.doggiesnewvehicle.boss.MothershipSounds;
import com.telrelin.doggiesnewvehicle.boss.MothershipStationTracking;
import com.telrelin.doggiesnewvehicle.boss.MothershipTactics;
import com.telrelin.doggiesnewvehicle.boss.MothershipTerrainBlast;
import com.telrelin.doggiesnewvehicle.boss.MothershipWeapons;
import com.telrelin.doggiesnewvehicle.boss.MothershipWorld;
import com.telrelin.doggiesnewvehicle.boss.mesh.MothershipRig;
import com.telrelin.doggiesnewvehicle.combat.DnvDamageTypes;
import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;
import com.telrelin.doggiesnewvehicle.compat.DnvBossTeamMembership;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatPolicyRuntime;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetCandidateCache;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetExclusions;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetSight;
import com.telrelin.doggiesnewvehicle.compat.DnvWreckLifetime;
import com.telrelin.doggiesnewvehicle.core.DnvArmorRules;
import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;
import com.telrelin.doggiesnewvehicle.core.DnvStarProjectileHits;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;
import com.telrelin.doggiesnewvehicle.world.DnvControlledFire;
import com.telrelin.noise.entity.NoiseDropTimeline;
import com.telrelin.noise.entity.NoiseVehicleEntity;
import com.telrelin.noise.init.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public final class DnvMothershipEntity extends VehicleEntity implements DnvCombatPolicy.BossAutonomy, DnvHullTarget, DnvWreckLifecycle, DnvColdArmor, DnvRemovalLifecycle {
    /**
     * Also the divisor for boss bar progress and the cap applied to health when a save is loaded.
     */
    public static final float MAX_HEALTH = 8000.0F;

    @Override
    public Tier coldArmorTier() {
        return Tier.HEAVY;
    }

    /**
     * One shared default-constructed modifier is handed out by getDamageModifier; the mothership's
     * own reductions are applied in hurt instead.
     */
    private static final DamageModifier IDENTITY_DAMAGE_MODIFIER = new DamageModifier();
    /**
     * Key of the compound that addAdditionalSaveData writes and readAdditionalSaveData reads.
     */
    private static final String SAVE = "DnvMothership";
    /**
     * Persistent-data key stamped on each spawned drop with this ship's UUID; stationTargetAllowed
     * checks it so the ship never targets its own drops.
     */
    private static final String PARENT = "DnvMothershipParent";
    /**
     * Six synced yaw angles and six synced elevation angles, indexed by station ordinal; the
     * server writes them in syncMount and clients smooth toward them in tick.
     */
    private static final List<EntityDataAccessor<Float>> YAW = floats(6);
    private static final List<EntityDataAccessor<Float>> ELEVATION = floats(6);
    /**
     * Rebuilt whole by syncFx; the render accessors read beam, abort and drop-charge data from it.
     */
    private static final EntityDataAccessor<CompoundTag> FX = SynchedEntityData.defineId(DnvMothershipEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Float> THROTTLE = SynchedEntityData.defineId(DnvMothershipEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Client-side mirror of entryAge, used by entryActive and renderEntryAge on the client.
     */
    private static final EntityDataAccessor<Integer> ENTRY_AGE = SynchedEntityData.defineId(DnvMothershipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<CompoundTag> ENTRY_ANCHOR = SynchedEntityData.defineId(DnvMothershipEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Column offsets tried around a target when the ship has sight from overhead: four at 10
     * blocks on the axes, four at 8 on the diagonals. prepareDrop starts bay 1 four entries later,
     * at {8, 8}.
     */
    private static final int[][] DROP_OFFSETS = {{10, 0}, {0, 10}, {-10, 0}, {0, -10}, {8, 8}, {-8, 8}, {8, -8}, {-8, -8}};
    /**
     * Offsets around the launch point, rotated by hull yaw before use; bay 1 starts at index 4,
     * which is {-4, 0}.
     */
    private static final int[][] BELOW_OFFSETS = {{0, 0}, {0, 6}, {0, -6}, {4, 0}, {-4, 0}};
    private final MothershipRig rig = MothershipRig.get();
    private final MothershipArmament armament = new MothershipArmament();
    private final MothershipDoomsday doomsday = new MothershipDoomsday();
    private final MothershipDrops drops = new MothershipDrops();
    private final MothershipTactics tactics = new MothershipTactics();
    private final MothershipFlight flight = new MothershipFlight();
    private final MothershipCrash crashSequence = new MothershipCrash();
    /**
     * Indexed by hit ordinal minus one in blast. Each server tick, only the first active entry is
     * ticked.
     */
    private final MothershipTerrainBlast[] terrainBlasts = {
            new MothershipTerrainBlast(4),
            new MothershipTerrainBlast(8),
            new MothershipTerrainBlast(12),
            new MothershipTerrainBlast(16)
    };
    private final MothershipNavigation navigation = new MothershipNavigation();
    /**
     * stationSights[i] is built with i + 1, so the eight sight trackers take the distinct
     * arguments 0 to 7.
     */
    private final DnvTargetCandidateCache candidates = new DnvTargetCandidateCache(20);
    private final DnvTargetSight pursuitSight = new DnvTargetSight(0);
    private final DnvTargetSight dropSight = new DnvTargetSight(7);
    private final DnvTargetSight[] stationSights = IntStream.range(1, 7).mapToObj(DnvTargetSight::new).toArray(DnvTargetSight[]::new);
    private final MothershipStationTracking stationTracking = new MothershipStationTracking();
    /**
     * Per-station tube index for HE rocket mounts. It flips between 0 and 1 after each accepted
     * rocket shot and is masked to one bit on load.
     */
    private final int[] rocketTube = new int[6];
    /**
     * poses holds the server's authoritative station angles. previousDisplay and display are the
     * client's last two smoothed angles, interpolated by renderPose.
     */
    private final MothershipRig.Angles[] poses = new MothershipRig.Angles[6];
    private final MothershipRig.Angles[] previousDisplay = new MothershipRig.Angles[6];
    private final MothershipRig.Angles[] display = new MothershipRig.Angles[6];
    /**
     * Built lazily by getOBBs and replaced by every updateOBB call.
     */
    private List<OBB> hullBoxes;
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.translatable("entity.doggievehicle.ses_executor_of_truth"),
            BossEvent.BossBarColor.BLUE,
            BossEvent.BossBarOverlay.PROGRESS
    );
    /**
     * Idle hover point 35 blocks above the ground found on the first active tick; null until a
     * finite ground reading exists.
     */
    private Vec3 home;
    /**
     * Where the ship stood when a pursuit began; returnPoint prefers it over home.
     */
    private Vec3 pursuitOrigin;
    /**
     * Unit direction of travel, or zero. moveShip scales it by the flight speed each tick.
     */
    private Vec3 course = Vec3.ZERO;
    private Vec3 idleDestination;
    /**
     * Game ticks: when the next idle leg may start, and when the current leg is abandoned. A
     * nextIdle of 0 means not yet scheduled.
     */
    private long nextIdle;
    private long idleDeadline;
    private double idleClearance = 35.0;
    /**
     * Ground height under home, used to bound the flight ceiling and the fallback hover height.
     */
    private double encounterGround;
    /**
     * Hysteresis flags fed back into MothershipTactics so that approach and retreat do not flicker
     * near their thresholds.
     */
    private boolean approaching;
    private boolean retreating;
    private boolean returning;
    /**
     * Return watchdog: the tick of the last real progress toward the return point and the distance
     * reached then. -1 and infinity mean not tracking.
     */
    private long returnProgressAt = -1;
    private double returnDistance = Double.POSITIVE_INFINITY;
    private boolean arrivalStarted;
    /**
     * Counts active ticks up to 1800; it gates drop bays and drives renderDropCharge.
     */
    private int arrivalTicks;
    /**
     * Server-side arrival progress; the ship only fights once MothershipArrival reports ACTIVE for
     * it.
     */
    private int entryAge;
    private Vec3 beaconAnchor;
    /**
     * Game tick the annihilator damage map belongs to; a different tick clears the map in hurt.
     */
    private long annihilatorBudgetTick = Long.MIN_VALUE;
    private final Map<UUID, Float> annihilatorDamageBySource = new HashMap<>();
    /**
     * Navigation is recomputed only when the game time reaches this value; 0 forces a recompute on
     * the next tick.
     */
    private long nextNavigation;
    private long nextDrop;
    /**
     * Tick the current doomsday lock began, or -1 when there is none.
     */
    private long shotStarted = -1;
    /**
     * combatTarget is the general target, doomTarget the one the beam is committed to, and
     * glowingTarget the entity currently given the glow.
     */
    private UUID combatTarget;
    private UUID doomTarget;
    private UUID glowingTarget;
    /**
     * Beam end frozen 512 blocks along the aim once firing locks movement, so the beam stops
     * following the target.
     */
    private Vec3 fixedBeamEnd;
    private Vec3 beamEnd = Vec3.ZERO;
    /**
     * The target's feet position, where ground blasts land; beamEnd is the traced beam endpoint.
     */
    private Vec3 doomGround = Vec3.ZERO;
    private boolean beamImpact;
    /**
     * Last result of doomsday.advance. moveShip reads its movement lock, and syncFx reads its
     * elapsed time.
     */
    private MothershipDoomsday.Update weapon = new MothershipDoomsday.Update(
            MothershipDoomsday.Phase.READY,
            -1,
            0,
            null,
            0,
            0
    );

    /**
     * Seeds all three angle arrays with the rest pose. Hull boxes are built before the bounding
     * box because refreshBoundingBoxFromOBBs reads them.
     */
    public DnvMothershipEntity(EntityType<? extends DnvMothershipEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        setHealth(MAX_HEALTH);
        for (int index = 0; index < 6; index++) {
            display[index] = previousDisplay[index] = poses[index] = rig.rest(index);
        }
        updateOBB();
        refreshBoundingBoxFromOBBs();
    }

    /**
     * Registers count float accessors in order and returns them as an unmodifiable list. Both
     * calls run in static initialisation, so the ids are fixed for the class.
     */
    private static List<EntityDataAccessor<Float>> floats(int count) {
        List<EntityDataAccessor<Float>> values = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            values.add(SynchedEntityData.defineId(DnvMothershipEntity.class, EntityDataSerializers.FLOAT));
        }
        return List.copyOf(values);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        for (int index = 0; index < 6; index++) {
            MothershipRig.Angles rest = MothershipRig.get().rest(index);
            builder.define(YAW.get(index), (float) rest.yaw());
            builder.define(ELEVATION.get(index), (float) rest.elevation());
        }
        builder.define(FX, new CompoundTag());
        builder.define(THROTTLE, 0.0F);
        builder.define(ENTRY_AGE, 0);
        builder.define(ENTRY_ANCHOR, new CompoundTag());
    }

    @Override
    public float getMaxHealth() {
        return MAX_HEALTH;
    }

    @Override
    public void travel() {
    }

    @Override
    public void updateOBB() {
        hullBoxes = collisionPose(position(), getYRot());
    }

    @Override
    public List<OBB> getOBBs() {
        if (hullBoxes == null) {
            updateOBB();
        }
        return hullBoxes;
    }

    @Override
    public void refreshBoundingBoxFromOBBs() {
        setBoundingBox(MothershipHull.bounds(getOBBs()));
    }

    /**
     * Uses the current pitch and roll, so only position and yaw are hypothetical.
     */
    public List<OBB> collisionPose(Vec3 position, double yaw) {
        return collisionPose(position, yaw, getXRot(), getRoll());
    }

    /**
     * Clients use the smoothed display angles, so collision matches the rendered turrets; the
     * server uses poses.
     */
    public List<OBB> collisionPose(Vec3 position, double yaw, double pitch, double roll) {
        MothershipRig.Angles[] current = poses;
        if (level().isClientSide && display != null) {
            current = display;
        }
        return MothershipHull.pose(position, yaw, pitch, roll, current);
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
    }

    @Override
    public void setPos(double x, double y, double z) {
        // While crashing, the server moves the hull only through tickCrash.
        if (crashSequence != null && crashSequence.state() != 0 && !level().isClientSide) {
            return;
        }
        super.setPos(x, y, z);
    }

    /**
     * Empty, like the other stubs below it, so none of these vehicle behaviours act on the ship.
     */
    public void moveOnDragonTeeth() {
    }

    public void collideBlocks() {
    }

    /**
     * Left empty so the base tick does nothing here; supportAfterMovement calls the base version
     * itself after each hull move.
     */
    @Override
    public void supportEntities() {
    }

    @Override
    public void crushEntities() {
    }

    /**
     * Carries and crushes entities only after arrival, and only right after the hull boxes were
     * rebuilt for the new position.
     */
    private void supportAfterMovement() {
        if (!entryActive()) return;
        super.supportEntities();
        super.crushEntities();
    }

    public void bounceHorizontal(Direction direction) {
    }

    public void bounceVertical(Direction direction) {
    }

    public void keepChunkLoaded(Vec3 position) {
    }

    public void towedTick() {
    }

    public void towingTick() {
    }

    public void preventStacking() {
    }

    /**
     * Both push variants do nothing and isPushable is false, so knockback and entity pushes never
     * move the hull.
     */
    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public void pushNew(double x, double y, double z) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return entryActive() && super.isPickable();
    }

    @Override
    public boolean canBeCollidedWith() {
        return entryActive() && super.canBeCollidedWith();
    }

    @Override
    public boolean isAttackable() {
        return entryActive() && super.isAttackable();
    }

    @Override
    public boolean engineRunning() {
        return false;
    }

    /**
     * Empty; destruction goes through the crash sequence instead.
     */
    public void vehicleExplosion(DestroyInfo destroyInfo) {
    }

    @Override
    public boolean dnvWreckReadyForCleanup() {
        return crashSequence.state() == 3;
    }

    @Override
    public int dnvWreckLifetimeTicks() {
        return 1;
    }

    @Override
    public boolean dnvShowWreckHealth() {
        return false;
    }

    @Override
    public boolean dnvShowVehicleMarker() {
        return entryActive();
    }

    public void openCustomInventoryScreen(Player player) {
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!entryActive()) return InteractionResult.FAIL;
        if (DnvBossInteraction.isRetrievalTool(player.getItemInHand(hand))) {
            return DnvBossInteraction.rejectRetrieval(player);
        }
        return super.interact(player, hand);
    }

    /**
     * Crowbars are always refused.
     */
    public InteractionResult onCrowbarInteract(ItemStack crowbar, Player player, InteractionHand hand) {
        return DnvBossInteraction.rejectRetrieval(player);
    }

    /**
     * All three shooting entry points are empty, so nothing outside the tick logic can fire the
     * ship's weapons.
     */
    public void vehicleShoot(LivingEntity shooter, UUID target, Vec3 direction) {
    }

    @Override
    public void vehicleShoot(LivingEntity shooter, String type, UUID target, Vec3 direction) {
    }

    public void vehicleShoot(LivingEntity shooter, String type, Vec3 direction) {
    }

    @Override
    public void tick() {
        setNoGravity(true);
        if (!level().isClientSide) {
            setDeltaMovement(Vec3.ZERO);
        }
        super.tick();
        if (level().isClientSide) {
            // Each station moves halfway toward its synced angles every tick; elevation from 10
            // toward 20 gives 15, 17.5, then 18.75. Yaw goes through MothershipRig.wrap before
            // halving.
            for (int index = 0; index < 6; index++) {
                previousDisplay[index] = display[index];
                display[index] = new MothershipRig.Angles(
                        display[index].yaw()
                                + MothershipRig.wrap(entityData.get(YAW.get(index)) - display[index].yaw()) * 0.5,
                        Mth.lerp(0.5, display[index].elevation(), entityData.get(ELEVATION.get(index)))
                );
            }
            updateOBB();
            refreshBoundingBoxFromOBBs();
            supportAfterMovement();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        setDeltaMovement(Vec3.ZERO);
        if (isRemoved()) return;
        // When MothershipPresence does not report this ship active at its block, the boss bar is
        // hidden and the whole tick is skipped.
        if (!MothershipPresence.get(level).active(getUUID(), blockPosition())) {
            bossEvent.setVisible(false);
            bossEvent.removeAllPlayers();
            return;
        }
        Vec3 pendingBlast = null;
        // Only the first active blast advances this tick; a point it returns is then set on fire
        // within 16 blocks.
        for (MothershipTerrainBlast blast : terrainBlasts) {
            if (blast.active()) {
                pendingBlast = blast.tick(this);
                break;
            }
        }
        if (pendingBlast != null) igniteGround(level, pendingBlast, 16.0);
        // Any sign of death (zero health, wreck flag or a crash under way) sends the tick into the
        // crash path only.
        if (getHealth() <= 0.0F || isWreck() || crashSequence.state() != 0) {
            tickCrash();
            return;
        }
        long tick = level.getGameTime();
        // Nothing below runs until arrival completes.
        if (!tickEntry(level)) return;
        tickDropCharge(tick);
        updateBossBar(level);

        // Home is fixed only once the ground below reads finite. Until then the tick stops here,
        // after the boss bar update.
        if (home == null) {
            double ground = MothershipWorld.groundBelow(level, position(), getYRot());
            if (!Double.isFinite(ground)) return;
            encounterGround = ground;
            home = new Vec3(getX(), ground + 35.0, getZ());
            DnvBossTeamMembership.assignIfUnassigned(this);
        }

        // Order matters. Targets feed the doomsday, whose movement lock moveShip reads. Stations
        // then aim from the moved position, and drops are placed last, after the hull is rebuilt.
        refreshCandidates();
        Entity target = resolveTarget(level, tick);
        tickDoomsday(level, target, tick);
        moveShip(level, target, tick);
        tickStations(level, tick);
        updateOBB();
        refreshBoundingBoxFromOBBs();
        supportAfterMovement();
        tickDrops(level, tick);
    }

    /**
     * Runs its body only when crashSequence.begin accepts the call, so the repeated calls from
     * tickCrash and hurt have no effect after the first.
     */
    private void beginCrash() {
        if (!crashSequence.begin()) return;
        setHealth(0.0F);
        setWreck(true);
        clearCombat();
        entityData.set(THROTTLE, 0.0F);
        syncFx();
    }

    /**
     * State 3 finishes the wreck. State 2 holds the landed hull and, when the sequence finishes,
     * runs the crash impact; finish still runs if that impact throws. Other states keep falling.
     */
    private void tickCrash() {
        beginCrash();
        if (crashSequence.state() == 3) {
            DnvWreckLifetime.finish(this);
            return;
        }
        if (crashSequence.state() == 2) {
            setDeltaMovement(Vec3.ZERO);
            setOnGround(true);
            updateOBB();
            refreshBoundingBoxFromOBBs();
            supportAfterMovement();
            crashSequence.advance();
            if (crashSequence.finish()) {
                try {
                    MothershipWeapons.crashImpact(this);
                } finally {
                    DnvWreckLifetime.finish(this);
                }
            }
            return;
        }
        crashSequence.advance();
        if (crashSequence.timedOut()) {
            DnvWreckLifetime.finish(this);
            return;
        }
        // The descent is planned once, from the current height to the landing height
        // MothershipWorld reports; without a plan the ship waits.
        if (!crashSequence.planned()) crashSequence.plan(getY(), MothershipWorld.wreckLandingY(this));
        if (!crashSequence.planned()) return;

        Vec3 previous = position();
        // The new height is never above the current one and never more than 0.1 lower: at Y 100
        // with a planned 95 it goes to 99.9.
        Vec3 endPosition = new Vec3(getX(), Math.max(getY() - 0.1, Math.min(getY(), crashSequence.nextY())), getZ());
        // Pitch and roll approach the planned tilt by at most 0.12 and 0.08 degrees per tick.
        double endPitch = Mth.approach(getXRot(), (float) crashSequence.pitch(), 0.12F);
        double endRoll = Mth.approach(getRoll(), (float) crashSequence.roll(), 0.08F);
        // Sub-steps scale with distance plus the angle change in radians times 90, times 4,
        // clamped to 1..16. A 0.1 drop with a 0.12 degree pitch change gives (0.1 + 0.188) × 4 =
        // 1.15, so 2 steps.
        int steps = Math.min(16, Math.max(1, (int) Math.ceil((previous.distanceTo(endPosition) + Math.toRadians(Math.abs(endPitch - getXRot()) + Math.abs(endRoll - getRoll())) * 90.0) * 4.0)));
        int broadResult = 1;
        double resting = 0.0;
        double obstructed = 1.0;
        // wreckPose below zero holds the sequence, 0 marks the first blocked step, and any other
        // value counts as clear.
        for (int step = 1; step <= steps; step++) {
            double progress = step / (double) steps;
            broadResult = MothershipWorld.wreckPose(this, previous.lerp(endPosition, progress), Mth.lerp(progress, getXRot(), endPitch), Mth.lerp(progress, getRoll(), endRoll));
            if (broadResult < 0) {
                crashSequence.hold();
                return;
            }
            if (broadResult == 0) {
                obstructed = progress;
                break;
            }
            resting = progress;
        }
        if (broadResult == 0) {
            // Narrow down the last clear fraction between the resting and obstructed steps.
            for (int search = 0; search < 8; search++) {
                double midpoint = (resting + obstructed) * 0.5;
                Vec3 candidate = previous.lerp(endPosition, midpoint);
                int clearance = MothershipWorld.wreckPose(this, candidate, Mth.lerp(midpoint, getXRot(), endPitch), Mth.lerp(midpoint, getRoll(), endRoll));
                if (clearance == 1) resting = midpoint;
                else obstructed = midpoint;
            }
            endPosition = previous.lerp(endPosition, resting);
            endPitch = Mth.lerp(resting, getXRot(), endPitch);
            endRoll = Mth.lerp(resting, getRoll(), endRoll);
        }

        // Calls the base setPos directly, because the override refuses moves while crashing.
        super.setPos(endPosition.x, endPosition.y, endPosition.z);
        setXRot((float) endPitch);
        setRoll((float) endRoll);
        // Velocity becomes the actual displacement this tick.
        setDeltaMovement(endPosition.subtract(previous));
        updateOBB();
        refreshBoundingBoxFromOBBs();
        supportAfterMovement();
        // Falling explosions only fire on ticks where the whole path was clear.
        if (broadResult > 0 && crashSequence.localExplosionDue()) {
            MothershipWeapons.fallingExplosion(this, crashSequence.age());
        }
        if (broadResult == 0 && crashSequence.impact()) {
            setDeltaMovement(Vec3.ZERO);
            setOnGround(true);
        }
    }

    /**
     * Returns true once arrival is active. Until then it waits for loaded chunks, fixes the beacon
     * anchor on the ground once, plays the beacon sound at age 0, advances and syncs the age, and
     * adds a portal sound at age 120.
     */
    private boolean tickEntry(ServerLevel level) {
        if (entryActive()) return true;
        if (!MothershipWorld.loaded(level, getBoundingBox())) return false;
        if (beaconAnchor == null) {
            double ground = MothershipWorld.groundBelow(level, position(), getYRot());
            if (!Double.isFinite(ground)) return false;
            setBeaconAnchor(new Vec3(getX(), ground, getZ()));
        }
        if (entryAge == 0) {
            level.playSound(null, beaconAnchor.x, beaconAnchor.y, beaconAnchor.z,
                    SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0F, 0.75F);
        }
        entryAge = MothershipArrival.advance(entryAge);
        entityData.set(ENTRY_AGE, entryAge);
        if (entryAge == 120) {
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 4.0F, 0.72F);
        }
        return entryActive();
    }

    private void tickDropCharge(long tick) {
        // Counts toward 1800, where it stops. renderDropCharge fills bay 0 over 1200 of these
        // ticks and bay 1 over all 1800.
        if (!arrivalStarted) {
            arrivalStarted = true;
        }
        arrivalTicks = Math.min(1800, arrivalTicks + 1);
    }

    /**
     * An ongoing pursuit wins. When it ends, the ship returns to returnPoint and fights nothing
     * until it gets there or the watchdog gives up. Otherwise the current target is kept or a new
     * one picked within 160 blocks.
     */
    private Entity resolveTarget(ServerLevel level, long tick) {
        UUID previous = tactics.target();
        Entity combatant = previous == null ? null : level.getEntity(previous);
        Boolean pursuitVisible = legalTarget(combatant, 224.0)
                ? pursuitSight.visible(this, world(rig.doomsday), combatant) : Boolean.FALSE;
        // A null sight result counts as undecided; the ship has no target this tick and the
        // pursuit state is left alone.
        if (pursuitVisible == null) return null;
        UUID pursuitTarget = tactics.pursuitTarget(tick,
                combatant == null ? Double.POSITIVE_INFINITY : horizontal(combatant.position()),
                pursuitOrigin == null ? 0.0 : horizontal(pursuitOrigin),
                Boolean.TRUE.equals(pursuitVisible));
        // A pursuit that just ended starts the return trip and forces navigation to run on the
        // next move.
        if (previous != null && pursuitTarget == null) {
            returning = true;
            combatTarget = null;
            nextNavigation = 0;
            returnProgressAt = tick;
            returnDistance = horizontal(returnPoint());
        }
        if (returning) {
            double remaining = horizontal(returnPoint());
            if (remaining < 1.0) {
                returning = false;
                pursuitOrigin = null;
            } else {
                // The watchdog only resets on a real gain of over 0.5 blocks. From 40 blocks at
                // tick 1000, still 39.5 or more at tick 1200 abandons the return.
                if (returnProgressAt < 0 || remaining < returnDistance - 0.5) {
                    returnProgressAt = tick;
                    returnDistance = remaining;
                }
                if (tick - returnProgressAt < 200) return null;
                returning = false;
                pursuitOrigin = null;
                nextNavigation = 0;
            }
            returnProgressAt = -1;
            returnDistance = Double.POSITIVE_INFINITY;
        }
        if (pursuitTarget != null) {
            combatTarget = pursuitTarget;
            return combatant;
        }
        Entity current = combatTarget == null ? null : level.getEntity(combatTarget);
        // An undecided sight on a still-legal current target skips this tick instead of switching
        // to another one.
        if (legalTarget(current, 160.0)
                && pursuitSight.visible(this, world(rig.doomsday), current) == null) {
            return null;
        }
        // The current target goes into the selection as well, and every candidate must pass
        // legalTarget at 160 blocks.
        Entity selected = pursuitSight.select(this, world(rig.doomsday), candidates.candidates(this), current,
                entity -> legalTarget(entity, 160.0));
        combatTarget = selected == null ? null : selected.getUUID();
        return selected;
    }

    private void refreshCandidates() {
        // The refreshed list feeds pursuit, drop and station selection alike.
        candidates.refreshIfDue(this, 160.0, this::candidateForWeapons);
    }

    /**
     * Keeps targets inside the 160-block combat band, plus any within 8 blocks of grace of some
     * station's range measured from that station's muzzle.
     */
    private boolean candidateForWeapons(Entity target) {
        if (!stationTargetAllowed(target)) return false;
        if (legalTarget(target, 160.0)) return true;
        for (MothershipArmament.Station station : MothershipArmament.Station.values()) {
            if (MothershipWeapons.inStationRange(station, stationMuzzle(station.ordinal()),
                    target.getBoundingBox().getCenter(), 8.0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Range is measured horizontally from the ship, and the target must also be within 64 blocks
     * vertically.
     */
    private boolean legalTarget(Entity entity, double range) {
        return stationTargetAllowed(entity)
                && horizontal(entity.position()) <= range
                && Math.abs(entity.getY() - getY()) <= 64.0;
    }

    /**
     * Rejects null, the ship itself, other dimensions, dead entities, entities that are neither
     * living nor vehicles, excluded targets, the ship's own drops, and anything the combat policy
     * refuses.
     */
    private boolean stationTargetAllowed(Entity entity) {
        return entity != null
                && entity != this
                && entity.level() == level()
                && entity.isAlive()
                && (entity instanceof LivingEntity || entity instanceof VehicleEntity)
                && !DnvTargetExclusions.isUnavailableCombatTarget(entity)
                && (!entity.getPersistentData().hasUUID(DnvMothershipEntity.PARENT)
                        || !getUUID().equals(entity.getPersistentData().getUUID(DnvMothershipEntity.PARENT)))
                && DnvCombatPolicyRuntime.allowsBossNativeTarget(this, entity, true);
    }

    private double horizontal(Vec3 position) {
        return Math.hypot(position.x - getX(), position.z - getZ());
    }

    private Vec3 returnPoint() {
        return pursuitOrigin == null ? home : pursuitOrigin;
    }

    /**
     * A target or a return trip cancels idling and delays the next leg by 100 ticks. A leg ends on
     * its 1200-tick deadline or on arrival (within 0.5 blocks horizontally and 0.3 of the chosen
     * clearance), followed by a 100 to 200 tick pause.
     */
    private void updateIdle(Entity target, long tick, double ground) {
        if (target != null || returning) {
            idleDestination = null;
            nextIdle = tick + 100L;
            idleClearance = 35.0;
            return;
        }
        if (home == null || !Double.isFinite(ground)) return;
        if (idleDestination != null
                && (tick >= idleDeadline
                || horizontal(idleDestination) < 0.5
                && Math.abs(getY() - ground - idleClearance) < 0.3)) {
            idleDestination = null;
            nextIdle = tick + 100L + random.nextInt(101);
        }
        if (nextIdle == 0) {
            nextIdle = tick + 100L + random.nextInt(101);
        }
        if (idleDestination == null && tick >= nextIdle) {
            // MothershipPatrol picks the leg from the ship's position, home, current height above
            // ground and three random draws.
            MothershipPatrol.Leg leg = MothershipPatrol.choose(v(position()), v(home),
                    getY() - ground, random.nextDouble(), random.nextDouble(), random.nextDouble());
            idleDestination = mc(leg.destination());
            idleClearance = leg.clearance();
            idleDeadline = tick + 1200L;
        }
    }

    /**
     * A movement-locked doomsday pins the hull to its firing pose. Otherwise ground is sampled
     * every 10 ticks to set height and course, and the ship moves along course at the flight speed
     * if the step is safe.
     */
    private void moveShip(ServerLevel level, Entity target, long tick) {
        if (weapon.movementLocked()) {
            idleDestination = null;
            nextIdle = tick + 100L;
            nextNavigation = 0;
            MothershipDoomsday.Pose fixed = weapon.firingPose();
            setPos(fixed.x(), fixed.y(), fixed.z());
            setYRot(fixed.yaw());
            setXRot(0.0F);
            flight.advance(tick, false, weapon);
            course = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
            entityData.set(THROTTLE, 0.0F);
            return;
        }
        // Navigation is forced at once when combat or a return takes over from an idle leg.
        if ((target != null || returning) && idleDestination != null) nextNavigation = 0;
        // Ground is only sampled on navigation ticks; NaN marks other ticks.
        double ground = tick >= nextNavigation ? MothershipWorld.groundBelow(level, position(), getYRot()) : Double.NaN;
        if (tick >= nextNavigation) updateIdle(target, tick, ground);

        Vec3 destination = target == null
                ? returning ? returnPoint() : (idleDestination == null ? home : idleDestination)
                : target.position();
        // Yaw is held while hovering at home; otherwise the ship faces the destination in the
        // Minecraft convention, where a point due +Z gives 0 and one due -X gives 90.
        double desiredYaw = target == null && idleDestination == null && !returning
                ? getYRot() : Math.toDegrees(Math.atan2(getX() - destination.x, destination.z - getZ()));
        float yaw = (float) MothershipAim.turnHull(getYRot(), desiredYaw);
        // A turn the hull cannot safely make at the current spot is dropped for this tick.
        if (Math.abs(MothershipRig.wrap(yaw - getYRot())) > 1.0E-5 && !MothershipWorld.safeStep(this, position(), yaw, false)) {
            yaw = getYRot();
        }
        if (tick >= nextNavigation) {
            nextNavigation = tick + 10L;
            // The ceiling comes from the encounter ground, the build limit and the rig height plus
            // 0.25, and is also capped at 128 above local ground.
            double ceiling = MothershipTactics.maximumBottomY(encounterGround, level.getMaxBuildHeight(),
                    rig.dimensions.y() + 0.25);
            if (Double.isFinite(ground)) ceiling = Math.min(ceiling, ground + 128.0);
            double clearance = target == null && !returning ? idleClearance : 35.0;
            double desiredY = Math.min(ceiling, ground + clearance);
            approaching = returning
                    ? horizontal(destination) > 1.0
                    : target == null
                    ? idleDestination != null && horizontal(destination) > 0.5
                    : MothershipTactics.shouldApproach(horizontal(destination), approaching);
            retreating = !returning && target != null
                    && MothershipTactics.shouldRetreat(horizontal(destination), retreating);
            Vec3 horizontal = approaching || retreating
                    ? new Vec3(destination.x - getX(), 0.0, destination.z - getZ()).normalize().scale(retreating ? -1.0 : 1.0)
                    : Vec3.ZERO;
            // Terrain 2 blocks ahead may raise the target height early, but only if the result
            // still fits under the ceiling.
            Vec3 sampled = position().add(horizontal.scale(2.0));
            double surface = MothershipWorld.groundBelow(level, sampled, yaw);
            if (Double.isFinite(surface) && surface + clearance <= ceiling) {
                desiredY = Math.max(desiredY, surface + clearance);
            }
            // With unknown ground or ground too high for the clearance, the ship holds at least
            // encounter ground plus clearance, or its current height, under the ceiling.
            if (!Double.isFinite(ground) || ground + clearance > ceiling) {
                desiredY = Math.min(ceiling, Math.max(encounterGround + clearance, getY()));
            }
            // Height is fixed first: more than 0.25 off moves the ship straight up or down, if a
            // half-block probe is safe. Horizontal travel waits until the ship is at height.
            if (Math.abs(desiredY - getY()) > 0.25) {
                Vec3 vertical = new Vec3(0.0, Math.signum(desiredY - getY()), 0.0);
                course = MothershipWorld.safePose(this, position().add(vertical.scale(0.5)), yaw) ? vertical : Vec3.ZERO;
            } else {
                if (horizontal.lengthSqr() > 0) {
                    float maneuverYaw = yaw;
                    double maneuverCeiling = ceiling;
                    // Each candidate direction is probed 2 blocks out. It must fit under the
                    // ceiling, must not need more than 0.5 blocks of climb, and must give a safe
                    // pose. The copies exist because the lambda needs effectively final values.
                    course = mc(navigation.choose(tick, v(horizontal),
                            candidate -> {
                                Vec3 probe = position().add(mc(candidate).scale(2.0));
                                double clearedGround = MothershipWorld.groundBelow(level, probe, maneuverYaw);
                                double clearedTop = clearedGround + clearance;
                                return clearedTop <= maneuverCeiling
                                        && clearedTop <= getY() + 0.5
                                        && MothershipWorld.safePose(this, probe, maneuverYaw);
                            }));
                } else {
                    course = Vec3.ZERO;
                }
            }
        }
        MothershipFlight.Motion motion = flight.advance(tick, course.lengthSqr() > 0, weapon);
        Vec3 next = position().add(course.scale(motion.blocksPerTick()));
        // A ship that neither moves nor turns skips the rest, except on every 20th tick, which
        // still runs safeStep with its flag set.
        if (next.equals(position()) && Math.abs(MothershipRig.wrap(yaw - getYRot())) < 1.0E-5
                && tickCount % 20 != 0) {
            setDeltaMovement(Vec3.ZERO);
            entityData.set(THROTTLE, 0.0F);
            return;
        }
        // A blocked step drops the course and waits 10 ticks before navigating again.
        if (!MothershipWorld.safeStep(this, next, yaw, tickCount % 20 == 0)) {
            course = Vec3.ZERO;
            nextNavigation = tick + 10L;
            flight.advance(tick, false, weapon);
            setDeltaMovement(Vec3.ZERO);
            entityData.set(THROTTLE, 0.0F);
            return;
        }
        Vec3 previous = position();
        Vec3 actual = next.subtract(previous);
        setPos(next.x, next.y, next.z);
        setYRot(yaw);
        setXRot(0.0F);
        setDeltaMovement(actual);
        // Throttle is speed relative to 0.05 blocks per tick, so 0.1 blocks per tick syncs as 2.0.
        if (tickCount % 2 == 0) entityData.set(THROTTLE, (float) (actual.length() / 0.05));
    }

    /**
     * Each station gets a per-tick aim-point cache, so eligibility checks and firing share one aim
     * computation. Station targets come from stationTracking, whose refresh supplier also runs
     * each station's sight selection.
     */
    private void tickStations(ServerLevel level, long tick) {
        MothershipArmament.Station[] stations = MothershipArmament.Station.values();
        List<Map<UUID, Vec3>> aimPoints = new ArrayList<>(stations.length);
        for (MothershipArmament.Station ignored : stations) aimPoints.add(new HashMap<>());
        List<Entity> selected = stationTracking.select(
                tick,
                level::getEntity,
                () -> {
                List<Entity> updatedCandidates = candidates.candidates(this);
                for (MothershipArmament.Station station : stations) {
                    int index = station.ordinal();
                    UUID previous = stationTracking.targetId(index);
                    stationSights[index].select(this, stationMuzzle(index), updatedCandidates,
                            previous == null ? null : level.getEntity(previous), this::stationTargetAllowed);
                }
                return updatedCandidates;
                },
                Entity::getUUID,
                this::distanceToSqr,
                (index, target, grace) -> stationEligible(index, target, aimPoints.get(index), grace));
        for (MothershipArmament.Station station : stations) {
            int index = station.ordinal();
            Entity target = selected.get(index);
            // A station only aims at a target whose sight reports visible; false or undecided
            // skips it.
            if (!stationTargetAllowed(target)
                    || !Boolean.TRUE.equals(stationSights[index].visible(this, stationMuzzle(index), target))) continue;
            Vec3 aimPoint = stationAimPoint(index, target, aimPoints.get(index));
            MothershipRig.Angles desired = rig.aim(index, model(aimPoint));
            MothershipRig.Angles limited = rig.clamp(index, desired);
            MothershipRig.Angles previous = poses[index];
            // Slew is limited to 3 degrees of yaw and 2 of elevation per tick: yaw 10 toward a
            // clamped 25 becomes 13.
            poses[index] = new MothershipRig.Angles(
                    previous.yaw() + Mth.clamp(MothershipRig.wrap(limited.yaw() - previous.yaw()), -3.0, 3.0),
                    previous.elevation() + Mth.clamp(limited.elevation() - previous.elevation(), -2.0, 2.0)
            );
            if (tickCount % 2 == 0) syncMount(index);
            // Firing needs a tracking slot, a ready mount and zero-grace range. The unclamped aim
            // must be permitted and within 1 degree of the current pose on both axes; otherwise
            // the station counts as stalled.
            if (stationTracking.mayAttempt(index, tick) && armament.ready(station, tick)
                    && MothershipWeapons.inStationRange(station, stationMuzzle(index), aimPoint, 0.0)) {
                if (rig.permits(index, desired) && !(Math.abs(MothershipRig.wrap(desired.yaw() - poses[index].yaw())) > 1.0)
                        && !(Math.abs(desired.elevation() - poses[index].elevation()) > 1.0)) {
                    Entity fireTarget = target;
                    int shots = armament.tryFire(station, tick, (mount, barrel) -> {
                        // HE rocket mounts fire from the saved tube and flip it after an accepted
                        // shot; other mounts use the barrel index given.
                        int selectedTube = mount.kind == MothershipArmament.Kind.HE_ROCKET
                                ? rocketTube[index] : barrel;
                        Vec3 muzzle = world(rig.muzzle(index, selectedTube, poses[index]));
                        Vec3 fireAimPoint = aimPoint;
                        Vec3 fireDirection = fireAimPoint.subtract(muzzle).normalize();
                        // A shot is refused when the ship's own rig blocks the line, checked from
                        // 0.05 blocks past the muzzle to the aim point.
                        if (rig.obstructed(model(muzzle.add(fireDirection.scale(0.05))),
                                model(fireAimPoint), poses)) return false;
                        boolean accepted = MothershipWeapons.fireSecondary(mount, barrel, this, fireTarget, muzzle, fireAimPoint);
                        if (accepted && mount.kind == MothershipArmament.Kind.HE_ROCKET) rocketTube[index] ^= 1;
                        return accepted;
                    });
                    stationTracking.recordShot(index, tick, shots > 0);
                    if (shots > 0) MothershipWeapons.playStationSound(station, this, world(rig.muzzle(index, 0, poses[index])));
                } else {
                    stationTracking.stalled(index);
                }
            }
        }
    }

    /**
     * Uses the current rocket tube for HE rocket stations and barrel 0 otherwise.
     */
    private Vec3 stationMuzzle(int index) {
        MothershipArmament.Station station = MothershipArmament.Station.values()[index];
        return world(rig.muzzle(index, station.kind == MothershipArmament.Kind.HE_ROCKET ? rocketTube[index] : 0, poses[index]));
    }

    private Vec3 stationAimPoint(int index, Entity target, Map<UUID, Vec3> cache) {
        // Computed once per target per tick through the cache map.
        return cache.computeIfAbsent(target.getUUID(), ignored -> MothershipWeapons.aimPoint(
                MothershipArmament.Station.values()[index], target, stationMuzzle(index)));
    }

    /**
     * A visible target passes. An undecided sight passes only for the target the station already
     * tracks, and a target judged not visible fails. The target must also be within range plus
     * grace and at an angle the rig permits.
     */
    private boolean stationEligible(int index, Entity target, Map<UUID, Vec3> aimPoints, double grace) {
        if (!stationTargetAllowed(target)) return false;
        Boolean visible = stationSights[index].visible(this, stationMuzzle(index), target);
        if (!Boolean.TRUE.equals(visible) && (visible != null || !target.getUUID().equals(stationTracking.targetId(index)))) {
            return false;
        }
        Vec3 aimPoint = stationAimPoint(index, target, aimPoints);
        return MothershipWeapons.inStationRange(MothershipArmament.Station.values()[index],
                stationMuzzle(index), aimPoint, grace) && rig.permits(index, rig.aim(index, model(aimPoint)));
    }

    private void syncMount(int index) {
        entityData.set(YAW.get(index), (float) poses[index].yaw());
        entityData.set(ELEVATION.get(index), (float) poses[index].elevation());
    }

    /**
     * Keeps or aborts the beam lock, starts a new one on the resolved target when ready, then
     * advances the weapon. While movement is locked it applies hits and blasts; it also plays
     * phase sounds, manages the glow and syncs FX.
     */
    private void tickDoomsday(ServerLevel level, Entity fallbackTarget, long tick) {
        Entity target = doomTarget == null ? null : level.getEntity(doomTarget);
        boolean committedFireSolution = weapon.phase() == MothershipDoomsday.Phase.FIRING;
        // Before firing, a target that stops qualifying aborts the lock; the abort is flagged as a
        // lost target when the target is gone or dead. Once FIRING, the shot is committed.
        if (!committedFireSolution && doomTarget != null && !doomEligible(target, false)) {
            abortDoom(tick, target == null || !target.isAlive());
            target = null;
        }
        if (doomTarget == null && !committedFireSolution && doomsday.ready(tick)
                && doomEligible(fallbackTarget, true) && doomsday.begin(tick)) {
            doomTarget = fallbackTarget.getUUID();
            target = fallbackTarget;
            shotStarted = tick;
            fixedBeamEnd = null;
            doomGround = fallbackTarget.position();
            // Living targets get Slowness with amplifier 2 for 400 ticks when the lock begins.
            if (fallbackTarget instanceof LivingEntity living) {
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 400, 2, false, true, true), this);
            }
        }
        Vec3 muzzle = world(rig.doomsday);
        // Until firing, the beam end follows the target's box centre and the ground point follows
        // its feet.
        if (target != null && !committedFireSolution) {
            beamEnd = target.getBoundingBox().getCenter();
            doomGround = target.position();
        }
        Vec3 muzzleVector = beamEnd.subtract(muzzle);
        float elevation = (float) Math.toDegrees(Math.atan2(muzzleVector.y, muzzleVector.horizontalDistance()));
        weapon = doomsday.advance(tick,
                new MothershipDoomsday.Pose(getX(), getY(), getZ(), getYRot(), elevation));
        if (weapon.movementLocked()) {
            // The aim direction freezes on the first locked tick; the beam is then traced toward
            // that fixed point each tick.
            if (fixedBeamEnd == null) {
                fixedBeamEnd = muzzle.add(beamEnd.subtract(muzzle).normalize().scale(512.0));
            }
            MothershipWorld.Trace beamTrace = MothershipWorld.trace(this, muzzle, fixedBeamEnd);
            beamEnd = beamTrace.end();
            beamImpact = beamTrace.impact();
            // Hit-mask bits 0 to 3 select hit profiles 1 to 4. Each profile damages everything the
            // beam intersects, then blasts the ground point when it is loaded and the profile has
            // blast damage.
            for (int hit = 1; hit <= 4; hit++) {
                if ((weapon.hitMask() & 1 << (hit - 1)) != 0) {
                    MothershipDoomsday.Hit profile = doomsday.hit(hit);
                    for (Entity directHit : MothershipWorld.intersected(this, muzzle, beamTrace.end())) {
                        MothershipWeapons.doomsdayDamage(this, directHit, profile, false);
                    }
                    if (profile.blastDamage() > 0
                            && MothershipWorld.loaded(level, new AABB(doomGround, doomGround))) {
                        blast(level, doomGround, profile);
                        MothershipWeapons.playDoomsdayImpact(this, doomGround, profile);
                    }
                }
            }
        } else {
            // While locking or charging, a beam whose trace ends more than 0.1 blocks short of its
            // target aborts. The weapon is advanced again so the abort shows in this tick's state.
            if (weapon.phase() == MothershipDoomsday.Phase.LOCKING
                    || weapon.phase() == MothershipDoomsday.Phase.CHARGING) {
                MothershipWorld.Trace trace = MothershipWorld.trace(this, muzzle, beamEnd);
                beamImpact = trace.impact();
                if (trace.end().distanceToSqr(beamEnd) > 0.01) {
                    abortDoom(tick, false);
                    weapon = doomsday.advance(tick, new MothershipDoomsday.Pose(getX(), getY(), getZ(), getYRot(), 0));
                }
            }
        }
        // Sound-mask bits 1, 2, 4 and 8 play the lock, charge, fire and cool sounds at the muzzle.
        if ((weapon.soundMask() & 1) != 0) {
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z, MothershipSounds.LOCK.get(),
                    SoundSource.HOSTILE, 1.6F, 0.82F);
        }
        if ((weapon.soundMask() & 2) != 0) {
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z, MothershipSounds.CHARGE.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
        }
        if ((weapon.soundMask() & 4) != 0) {
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z, MothershipSounds.FIRE.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
        }
        if ((weapon.soundMask() & 8) != 0) {
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z, MothershipSounds.COOL.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
        }
        // The glow follows the doomsday target while the weapon asks for it and the target stays
        // legal within 224 blocks; switching targets releases the old glow first.
        if (weapon.targetGlowing() && target != null && legalTarget(target, 224.0)) {
            if (glowingTarget == null || !glowingTarget.equals(target.getUUID())) {
                releaseGlow();
                glowingTarget = target.getUUID();
                MothershipGlow.acquire(target, getUUID(), tick);
            }
        } else {
            releaseGlow();
        }
        if (weapon.phase() == MothershipDoomsday.Phase.COOLDOWN || weapon.phase() == MothershipDoomsday.Phase.READY) {
            doomTarget = null;
        }
        // FX syncs every other tick, plus on hit ticks and at elapsed 100 and 360, so those ticks
        // are never skipped.
        if (tickCount % 2 == 0 || weapon.hitMask() != 0 || weapon.elapsed() == 100L
                || weapon.elapsed() == 360L) {
            syncFx();
        }
    }

    /**
     * The target must be legal within 128 blocks and at a bearing from the doomsday mount that
     * passes the lock-start check or, once locked, the arc check. It must also be clear of the rig
     * and reachable by a world trace to within 0.1 blocks.
     */
    private boolean doomEligible(Entity target, boolean startingLock) {
        if (!legalTarget(target, 128.0)) return false;
        Vec3 modelTarget = mc(model(target.getBoundingBox().getCenter())).subtract(mc(rig.doomsday));
        double relativeYaw = Math.toDegrees(Math.atan2(-modelTarget.x, modelTarget.z));
        if (startingLock ? !MothershipAim.mayBeginDoomsdayLock(relativeYaw)
                : !MothershipAim.doomsdayArc(relativeYaw)) return false;
        Vec3 muzzle = world(rig.doomsday);
        Vec3 direction = target.getBoundingBox().getCenter().subtract(muzzle).normalize();
        if (rig.obstructed(model(muzzle.add(direction.scale(0.05))), model(target.getBoundingBox().getCenter()), poses)) {
            return false;
        }
        return MothershipWorld.trace(this, muzzle, target.getBoundingBox().getCenter()).end()
                .distanceToSqr(target.getBoundingBox().getCenter()) < 0.01;
    }

    /**
     * Does nothing unless the whole blast box is loaded. It starts the terrain blast for this
     * profile, then damages entities whose box centres lie within the spherical radius.
     */
    private void blast(ServerLevel level, Vec3 center, MothershipDoomsday.Hit hit) {
        double radius = hit.blastRadius();
        AABB bounds = new AABB(center, center).inflate(radius);
        if (!MothershipWorld.loaded(level, bounds)) return;
        terrainBlasts[hit.ordinal() - 1].begin(this, center, hit.igniteGround());
        for (Entity entity : level.getEntities(this, bounds, candidate -> candidate.isAlive() && !candidate.isSpectator())) {
            if (entity.getBoundingBox().getCenter().distanceToSqr(center) <= radius * radius) {
                MothershipWeapons.doomsdayDamage(this, entity, hit, true);
            }
        }
    }

    /**
     * Places controlled fire at the doomsday fire sites around the centre, once per column. Only
     * empty surface blocks on a sturdy top face qualify, within the radius, the world border and
     * the build height, and block damage policy must allow it.
     */
    private void igniteGround(ServerLevel level, Vec3 center, double radius) {
        if (!DnvBlockDamagePolicy.allowed(level, this)) return;
        Set<BlockPos> unique = new HashSet<>();
        for (MothershipDoomsday.FireSite site : doomsday.fireSites()) {
            int x = Mth.floor(center.x + site.x());
            int z = Mth.floor(center.z + site.z());
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (unique.add(pos) && !(pos.getCenter().distanceToSqr(center) > radius * radius)
                    && level.getWorldBorder().isWithinBounds(pos)
                    && y > level.getMinBuildHeight() && y < level.getMaxBuildHeight()
                    && level.isEmptyBlock(pos)
                    && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                DnvControlledFire.place(level, pos, this, DnvControlledFire.FIRE.get());
            }
        }
    }

    /**
     * Drops need spare drops, 40 ticks since the last one, and a PlayerTeam on the ship. Each
     * charged bay picks a target within 128 blocks, prepares a vehicle, and at most one is
     * deployed per call.
     */
    private void tickDrops(ServerLevel level, long tick) {
        if (drops.remaining() == 0 || tick < nextDrop || !(getTeam() instanceof PlayerTeam)) return;
        for (int slot = 0; slot < 2; slot++) {
            if (!drops.ready(slot, arrivalTicks)) continue;
            int bay = slot;
            Vec3 launch = world(rig.drops.get(slot));
            Entity target = dropSight.select(this, launch, candidates.candidates(this), null,
                    entity -> legalTarget(entity, 128.0));
            if (target == null) continue;
            nextDrop = tick + 40L;
            Vec3 releasePosition = target.position();
            // With a clear view from 56 blocks above the target, the drop lands beside the target;
            // otherwise it is placed around the ship's launch point.
            boolean carrierSight = MothershipWorld.overhead(this,
                    target.getBoundingBox().getCenter(), releasePosition.y + 56.0);
            if (!carrierSight) releasePosition = launch;
            NoiseVehicleEntity drop = prepareDrop(level, releasePosition, bay, carrierSight);
            if (drop == null) continue;
            NoiseVehicleEntity committed = drop;
            // Deploy re-checks the target and the line of sight from the bay. A drop already
            // present under its stable id counts as deployed, and a newly added drop inherits the
            // ship's team.
            boolean deployed = drops.deploy(slot, () -> {
                if (!legalTarget(target, 128.0)) return false;
                if (MothershipWorld.trace(this, launch, target.getBoundingBox().getCenter()).end()
                        .distanceToSqr(target.getBoundingBox().getCenter()) >= 0.01) return false;
                if (level.getEntity(committed.getUUID()) != null) return true;
                if (!level.addFreshEntity(committed)) return false;
                PlayerTeam currentTeam = getTeam();
                if (currentTeam instanceof PlayerTeam team) {
                    DnvBossTeamMembership.inheritIfUnassigned(committed, team);
                }
                return true;
            });
            if (deployed) return;
        }
    }

    /**
     * Tries each offset from the bay's starting index. A column needs a loaded chunk, a solid
     * floor, 8 blocks of headroom and a non-negative start offset. The drop's padded box must be
     * free, and the column must be clear up to the rig top across the ship's rotated footprint.
     */
    private NoiseVehicleEntity prepareDrop(ServerLevel level, Vec3 anchor, int slot, boolean carrierSight) {
        int[][] candidates = carrierSight ? DROP_OFFSETS : BELOW_OFFSETS;
        for (int index = 0; index < candidates.length; index++) {
            int[] offset = candidates[(index + slot * 4) % candidates.length];
            MothershipRig.V localOffset = carrierSight
                    ? new MothershipRig.V(offset[0], 0.0, offset[1])
                    : MothershipRig.yaw(new MothershipRig.V(offset[0], 0.0, offset[1]), getYRot());
            int x = Mth.floor(anchor.x + localOffset.x());
            int z = Mth.floor(anchor.z + localOffset.z());
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos ground = new BlockPos(x, y, z);
            if (y <= level.getMinBuildHeight() || y + 8 >= level.getMaxBuildHeight()
                    || !level.getBlockState(ground.below()).isSolid()) continue;
            // The start offset depends on the ship's height above that ground; a negative value
            // rejects the column.
            float progress = NoiseDropTimeline.mothershipStartOffset(getY() - y);
            if (progress < 0.0F) continue;
            NoiseVehicleEntity drop = ModEntities.NOISE.get().create(level);
            if (drop == null) return null;
            drop.setPos(x + 0.5, y, z + 0.5);
            drop.setYRot(getYRot());
            drop.alignCoreToHull();
            drop.setHealth(4000.0F);
            drop.updateOBB();
            drop.refreshBoundingBoxFromOBBs();
            AABB releaseBox = drop.getBoundingBox().inflate(0.25, 0.0, 0.25);
            if (!MothershipWorld.withinWorld(level, releaseBox) || !level.noCollision(drop, releaseBox)) continue;
            double rigTop = y + NoiseDropTimeline.rigVerticalOffset(0.0, progress)
                    + 3.454667 + 0.25;
            // The release box is widened to the ship's rotated half-extents, so the drop column
            // must clear the whole hull footprint.
            double[] hull = MothershipNavigation.halfExtents(9.425362, 12.164438, getYRot());
            releaseBox = releaseBox.minmax(new AABB(
                    x + 0.5 - hull[0], releaseBox.minY, z + 0.5 - hull[1],
                    x + 0.5 + hull[0], releaseBox.maxY, z + 0.5 + hull[1]));
            if (!MothershipWorld.clearDropColumn(this, releaseBox, rigTop)) continue;
            drop.setMothershipDropStart(progress);
            // Stable id per bay, so a repeated deploy finds the already spawned drop.
            drop.setUUID(UUID.nameUUIDFromBytes((getUUID() + ":mothership_noise:" + slot)
                    .getBytes(StandardCharsets.UTF_8)));
            drop.getPersistentData().putUUID(PARENT, getUUID());
            return drop;
        }
        return null;
    }

    /**
     * Rejects client calls, arrival, removal, death, bad amounts and self-damage, and skips repeat
     * star-projectile hits. The amount then passes laser, physical, annihilator and percent-hit
     * rules before the base hurt. Death starts the crash, and other hits from legal attackers can
     * start a pursuit.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        float incoming = amount;
        if (level().isClientSide || !entryActive() || isRemoved() || getHealth() <= 0.0F
                || !Float.isFinite(amount) || amount <= 0.0F || source.getEntity() == this) {
            return false;
        }
        if (DnvStarProjectileHits.starAlreadyHit(source, getUUID())) {
            return false;
        }
        long tick = level().getGameTime();
        boolean laserDamage = source.is(ModDamageTypes.LASER)
                || source.is(DnvDamageTypes.BOSS_PIERCING_LASER);
        if (laserDamage) {
            amount = MothershipAnnihilatorDefense.laser(amount);
        }
        // Ordinary physical damage is reduced by MothershipDefense first; tagged-projectile armor
        // then decides between the raw and defended amounts.
        if (DnvArmorRules.ordinaryPhysical(source)) {
            float defended = MothershipDefense.apply(source, amount);
            amount = DnvTaggedProjectileArmor.apply(source, amount, defended);
        }
        Entity pulseEntity = source.getDirectEntity();
        boolean pulseExplosion = source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(ModDamageTypes.CUSTOM_EXPLOSION);
        boolean limitPulse = pulseEntity instanceof AnnihilatorEntity
                && (laserDamage || pulseExplosion);
        UUID pulseId = limitPulse ? pulseEntity.getUUID() : null;
        if (limitPulse) {
            // Annihilator damage is budgeted per source within a single game tick.
            if (annihilatorBudgetTick != tick) {
                annihilatorBudgetTick = tick;
                annihilatorDamageBySource.clear();
            }
            // withinTick receives what this annihilator already took this tick together with the
            // new amount.
            amount = MothershipAnnihilatorDefense.withinTick(
                    annihilatorDamageBySource.getOrDefault(pulseId, 0.0F), amount);
        }
        if (amount <= 0.0F) return false;
        // Percent-based hits see both the original amount and the reduced one.
        amount = DnvPercentHits.apply(this, source, incoming, amount);
        float before = getHealth();
        boolean hurt = super.hurt(source, amount);
        if (getHealth() < before) {
            DnvStarProjectileHits.recordStarHit(source, getUUID());
        }
        if (limitPulse) {
            // The budget counts health actually lost, not the amount requested: 100 asked but 60
            // lost adds 60.
            annihilatorDamageBySource.merge(pulseId, Math.max(0.0F, before - getHealth()), Float::sum);
        }
        if (getHealth() <= 0.0F) {
            beginCrash();
            return true;
        }
        Entity attacker = source.getEntity();
        if (hurt && !returning && attacker != null
                && legalTarget(attacker, 224.0)) {
            // A pursuit with no time left ignores new hits; only a pursuit that starts here
            // records its origin.
            if (tactics.target() != null && tactics.remaining(level().getGameTime()) == 0) return true;
            boolean startingPursuit = tactics.target() == null;
            if (tactics.onAttacked(attacker.getUUID(), level().getGameTime(),
                    horizontal(attacker.position()), true) && startingPursuit) {
                pursuitOrigin = position();
                nextNavigation = 0;
            }
        }
        return hurt;
    }

    public DamageModifier getDamageModifier() {
        return IDENTITY_DAMAGE_MODIFIER;
    }

    /**
     * Progress and name update every tick. The viewer list refreshes on the first two ticks and
     * every 20th: offline players are removed, and players in this level within 192 blocks (36864
     * squared) are added.
     */
    private void updateBossBar(ServerLevel level) {
        bossEvent.setProgress(Mth.clamp(getHealth() / MAX_HEALTH, 0.0F, 1.0F));
        bossEvent.setName(getDisplayName());
        bossEvent.setVisible(true);
        if (tickCount > 1 && tickCount % 20 != 0) return;
        List<ServerPlayer> online = level.getServer().getPlayerList().getPlayers();
        for (ServerPlayer player : List.copyOf(bossEvent.getPlayers())) {
            if (!online.contains(player)) bossEvent.removePlayer(player);
        }
        for (ServerPlayer player : online) {
            if (player.level() == level && !player.isSpectator()
                    && distanceToSqr(player) <= 36864.0) {
                bossEvent.addPlayer(player);
            } else {
                bossEvent.removePlayer(player);
            }
        }
    }

    /**
     * Acts only when the doomsday accepts the abort. It clears the lock, plays the abort sound and
     * syncs FX so clients see the abort start.
     */
    private void abortDoom(long tick, boolean lostTarget) {
        if (!doomsday.abort(tick, lostTarget)) return;
        MothershipSounds.stopDoomsday(this);
        doomTarget = null;
        fixedBeamEnd = null;
        shotStarted = -1;
        releaseGlow();
        if (level() instanceof ServerLevel level) {
            Vec3 muzzle = world(rig.doomsday);
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                    MothershipSounds.ABORT.get(), SoundSource.HOSTILE, 1.6F, 1.0F);
        }
        syncFx();
    }

    /**
     * A silent, unconditional reset; looping sounds are stopped only if a shot or abort had
     * started.
     */
    private void cancelDoom() {
        if (shotStarted >= 0 || doomsday.abortStarted() >= 0) MothershipSounds.stopDoomsday(this);
        doomsday.cancel();
        doomTarget = null;
        fixedBeamEnd = null;
        shotStarted = -1;
        releaseGlow();
    }

    private void releaseGlow() {
        if (glowingTarget != null && level() instanceof ServerLevel level) {
            MothershipGlow.release(level, glowingTarget, getUUID());
        }
        glowingTarget = null;
    }

    /**
     * Resets weapons, sights, budgets, station tracking, idle and return watchdog state and the
     * boss bar. Used on crash, removal and load; home, pursuit origin and the returning flag are
     * kept.
     */
    private void clearCombat() {
        cancelDoom();
        candidates.clear();
        pursuitSight.clear();
        dropSight.clear();
        for (DnvTargetSight sight : stationSights) sight.clear();
        annihilatorDamageBySource.clear();
        annihilatorBudgetTick = Long.MIN_VALUE;
        stationTracking.clear();
        course = Vec3.ZERO;
        idleDestination = null;
        nextIdle = 0;
        idleDeadline = 0;
        returnProgressAt = -1;
        returnDistance = Double.POSITIVE_INFINITY;
        idleClearance = 35.0;
        nextNavigation = 0;
        setDeltaMovement(Vec3.ZERO);
        bossEvent.setVisible(false);
        bossEvent.removeAllPlayers();
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level() instanceof ServerLevel level) {
            MothershipPresence.get(level).active(getUUID(), blockPosition());
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        releaseExternalState(reason);
        super.remove(reason);
    }

    /**
     * Destroying removals and dimension changes free the presence entry; other reasons keep it
     * registered at the current block. A null reason still clears combat and team state.
     */
    @Override
    public void releaseExternalState(RemovalReason reason) {
        clearCombat();
        DnvBossTeamMembership.releaseOnTerminalRemoval(this, reason);
        if (reason == null || !(level() instanceof ServerLevel level)) {
            return;
        }
        MothershipPresence presence = MothershipPresence.get(level);
        if (reason.shouldDestroy() || reason == RemovalReason.CHANGED_DIMENSION) {
            presence.release(getUUID());
        } else {
            presence.active(getUUID(), blockPosition());
        }
    }

    @Override
    public void onRemovedFromLevel() {
        releaseExternalState(getRemovalReason());
        super.onRemovedFromLevel();
    }

    /**
     * The beam start is sent only while elapsed is at most 460, and beam coordinates only while a
     * beam or abort is live; the render getters then fall back to -1 or zero.
     */
    private void syncFx() {
        CompoundTag fx = new CompoundTag();
        fx.putInt("Arrival", arrivalTicks);
        fx.putInt("Spent", drops.spentMask());
        boolean activeBeam = shotStarted >= 0 && weapon.elapsed() <= 460L;
        fx.putLong("Start", activeBeam ? shotStarted : -1);
        fx.putLong("Abort", doomsday.abortStarted());
        fx.putLong("AbortElapsed", doomsday.abortElapsed());
        if (activeBeam || doomsday.abortStarted() >= 0) {
            fx.putDouble("X", beamEnd.x);
            fx.putDouble("Y", beamEnd.y);
            fx.putDouble("Z", beamEnd.z);
            fx.putBoolean("Impact", beamImpact);
            fx.putDouble("GroundX", doomGround.x);
            fx.putDouble("GroundY", doomGround.y);
            fx.putDouble("GroundZ", doomGround.z);
        }
        entityData.set(FX, fx);
    }

    /**
     * Interpolates between the last two smoothed client angles by the partial tick.
     */
    public MothershipRig.Angles renderPose(int station, float partialTick) {
        MothershipRig.Angles old = previousDisplay[station];
        MothershipRig.Angles current = display[station];
        return new MothershipRig.Angles(
                old.yaw() + MothershipRig.wrap(current.yaw() - old.yaw()) * partialTick,
                Mth.lerp(partialTick, old.elevation(), current.elevation())
        );
    }

    public long renderShotStarted() {
        CompoundTag fx = entityData.get(FX);
        // A missing key reads as -1, meaning no beam.
        return fx.contains("Start") ? fx.getLong("Start") : -1;
    }

    public long renderAbortStarted() {
        CompoundTag fx = entityData.get(FX);
        return fx.contains("Abort") ? fx.getLong("Abort") : -1;
    }

    public long renderAbortElapsed() {
        return entityData.get(FX).getLong("AbortElapsed");
    }

    public Vec3 renderBeamEnd() {
        CompoundTag fx = entityData.get(FX);
        return new Vec3(fx.getDouble("X"), fx.getDouble("Y"), fx.getDouble("Z"));
    }

    public Vec3 renderGroundPoint() {
        CompoundTag fx = entityData.get(FX);
        return new Vec3(fx.getDouble("GroundX"), fx.getDouble("GroundY"), fx.getDouble("GroundZ"));
    }

    /**
     * Zero when no beam is active; otherwise the beam end relative to the ship's position.
     */
    public Vec3 renderBeamOffset() {
        return renderShotStarted() < 0 ? Vec3.ZERO : renderBeamEnd().subtract(position());
    }

    public boolean renderImpact() {
        return entityData.get(FX).getBoolean("Impact");
    }

    public float renderThrottle() {
        return entityData.get(THROTTLE);
    }

    /**
     * Clients read the synced age; the server reads its own field.
     */
    public boolean entryActive() {
        return MothershipArrival.phase(level().isClientSide ? entityData.get(ENTRY_AGE) : entryAge)
                == MothershipArrival.Phase.ACTIVE;
    }

    public int renderEntryAge() {
        return entityData.get(ENTRY_AGE);
    }

    /**
     * Rejects null or non-finite points, then stores the anchor and syncs it under "Point".
     */
    public void setBeaconAnchor(Vec3 anchor) {
        if (anchor == null || !Double.isFinite(anchor.x)
                || !Double.isFinite(anchor.y) || !Double.isFinite(anchor.z)) {
            throw new IllegalArgumentException("beacon anchor");
        }
        beaconAnchor = anchor;
        CompoundTag tag = new CompoundTag();
        putVector(tag, "Point", anchor);
        entityData.set(ENTRY_ANCHOR, tag);
    }

    public Vec3 renderBeaconAnchor() {
        Vec3 anchor = readVector(entityData.get(ENTRY_ANCHOR), "Point");
        // Before an anchor is synced, clients draw the beacon 35 blocks below the ship.
        return anchor == null ? position().add(0.0, -35.0, 0.0) : anchor;
    }

    /**
     * Empty for wrecks and spent bays. Otherwise 600 arrival ticks give 0.5 for bay 0 and 0.333
     * for bay 1.
     */
    public double renderDropCharge(int slot) {
        if (isWreck() || getHealth() <= 0.0F) return 0.0;
        CompoundTag fx = entityData.get(FX);
        if ((fx.getInt("Spent") & 1 << slot) != 0) return 0.0;
        return Math.min(1.0, fx.getInt("Arrival") / (double)
                (slot == 0 ? 1200 : 1800));
    }

    /**
     * world and model convert between world and rig coordinates around the current position and
     * yaw.
     */
    private Vec3 world(MothershipRig.V local) {
        return mc(rig.modelToWorld(local, v(position()), getYRot()));
    }

    private MothershipRig.V model(Vec3 world) {
        return rig.worldToModel(v(world), v(position()), getYRot());
    }

    public static MothershipRig.V v(Vec3 value) {
        return new MothershipRig.V(value.x, value.y, value.z);
    }

    public static Vec3 mc(MothershipRig.V value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Cooldowns and pursuit time are saved as ticks remaining from now, so they resume correctly
     * at a different game time. Blasts 0 to 2 use numbered keys, and blast 3 uses the plain
     * "TerrainBlast" key.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        long tick = level().getGameTime();
        data.putInt("Schema", 5);
        data.putInt("CrashState", crashSequence.state());
        data.putInt("CrashAge", crashSequence.age());
        data.putInt("CrashLandedAge", crashSequence.landedAge());
        for (int index = 0; index < 3; index++) {
            data.put("TerrainBlast" + index, terrainBlasts[index].save());
        }
        data.put("TerrainBlast", terrainBlasts[3].save());
        if (crashSequence.planned()) {
            data.putDouble("CrashStartY", crashSequence.startY());
            data.putDouble("CrashEndY", crashSequence.endY());
            data.putInt("CrashPlanAge", crashSequence.planAge());
        }
        data.putBoolean("ArrivalStarted", arrivalStarted);
        data.putInt("ArrivalTicks", arrivalTicks);
        data.putInt("EntryAge", entryAge);
        if (beaconAnchor != null) putVector(data, "BeaconAnchor", beaconAnchor);
        data.putInt("Drops", drops.spentMask());
        data.putLongArray("Stations", armament.remaining(tick));
        data.putLong("DoomCooldown", doomsday.cooldownToSave(tick));
        data.putIntArray("RocketTubes", rocketTube);
        if (home != null) {
            putVector(data, "Home", home);
            data.putDouble("Ground", encounterGround);
        }
        if (pursuitOrigin != null) putVector(data, "PursuitOrigin", pursuitOrigin);
        if (tactics.target() != null) {
            data.putUUID("Pursuit", tactics.target());
            data.putLong("PursuitRemaining", tactics.remaining(tick));
        }
        data.putBoolean("Returning", returning);
        for (int index = 0; index < 6; index++) {
            data.putDouble("Yaw" + index, poses[index].yaw());
            data.putDouble("Elevation" + index, poses[index].elevation());
        }
        tag.put(SAVE, data);
    }

    /**
     * Clears combat and clamps health first. Without a saved compound the ship restarts arrival at
     * age 0. Unknown schemas restore blasts, drops, stations and cooldown from empty data.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        clearCombat();
        setNoGravity(true);
        if (!Float.isFinite(getHealth())) setHealth(MAX_HEALTH);
        else setHealth(Math.min(MAX_HEALTH, getHealth()));
        if (!tag.contains(SAVE, Tag.TAG_COMPOUND)) {
            entryAge = 0;
            entityData.set(ENTRY_AGE, entryAge);
            return;
        }
        CompoundTag data = tag.getCompound(SAVE);
        long tick = level().getGameTime();
        int schema = data.getInt("Schema");
        boolean supportedSchema = schema >= 1 && schema <= 5;
        for (int index = 0; index < 3; index++) {
            terrainBlasts[index].restore(supportedSchema
                    ? data.getCompound("TerrainBlast" + index) : new CompoundTag());
        }
        terrainBlasts[3].restore(supportedSchema
                ? data.getCompound("TerrainBlast") : new CompoundTag());

        if (schema >= 3 && schema <= 5) {
            int persistedState = data.getInt("CrashState");
            // A schema 3 save in crash state 2 loads as state 3.
            if (schema == 3 && persistedState == 2) persistedState = 3;
            crashSequence.restore(
                    persistedState,
                    data.getInt("CrashAge"),
                    data.getInt("CrashLandedAge")
            );
            if (crashSequence.state() != 0) {
                setHealth(0.0F);
                setWreck(true);
            }
        }
        if (schema >= 3 && schema <= 5 && data.contains("CrashStartY")) {
            crashSequence.restorePlan(data.getDouble("CrashStartY"),
                    data.getDouble("CrashEndY"), data.getInt("CrashPlanAge"));
        }
        // Only schema 5 keeps the entry age and anchor; older saves load with age 160.
        entryAge = schema == 5 ? MothershipArrival.restore(data.getInt("EntryAge")) : 160;
        entityData.set(ENTRY_AGE, entryAge);
        Vec3 persistedAnchor = schema == 5 ? readVector(data, "BeaconAnchor") : null;
        if (persistedAnchor != null) setBeaconAnchor(persistedAnchor);
        arrivalStarted = schema >= 2 && data.getBoolean("ArrivalStarted");
        arrivalTicks = schema >= 2 ? Mth.clamp(data.getInt("ArrivalTicks"), 0, 1800) : 0;
        drops.restore(supportedSchema && data.contains("Drops", Tag.TAG_INT) ? data.getInt("Drops") : -1);
        armament.restore(tick, supportedSchema ? data.getLongArray("Stations") : null);
        doomsday.restoreCooldown(tick, supportedSchema && data.contains("DoomCooldown", Tag.TAG_LONG) ? data.getLong("DoomCooldown") : -1);
        home = readVector(data, "Home");
        encounterGround = data.getDouble("Ground");
        if (!Double.isFinite(encounterGround)) home = null;
        pursuitOrigin = readVector(data, "PursuitOrigin");
        returning = data.getBoolean("Returning");
        // A pursuit is only restored together with its saved origin.
        if (supportedSchema && pursuitOrigin != null && data.hasUUID("Pursuit")) {
            tactics.restore(data.getUUID("Pursuit"), tick, data.getLong("PursuitRemaining"));
        }
        int[] tubes = data.getIntArray("RocketTubes");
        for (int index = 0; index < 6; index++) {
            rocketTube[index] = index < tubes.length ? tubes[index] & 1 : 0;
            double yaw = data.getDouble("Yaw" + index);
            double elevation = data.getDouble("Elevation" + index);
            // The contains check matters because a missing key reads as 0. Display angles are
            // reset to the loaded pose so clients do not smooth in from the rest pose.
            poses[index] = Double.isFinite(yaw) && Double.isFinite(elevation) && data.contains("Yaw" + index)
                    ? rig.savedPose(index, new MothershipRig.Angles(yaw, elevation))
                    : rig.rest(index);
            display[index] = previousDisplay[index] = poses[index];
            syncMount(index);
        }
        syncFx();
    }

    private static void putVector(CompoundTag tag, String key, Vec3 vector) {
        CompoundTag value = new CompoundTag();
        value.putDouble("X", vector.x);
        value.putDouble("Y", vector.y);
        value.putDouble("Z", vector.z);
        tag.put(key, value);
    }

    /**
     * Returns null for a missing key, non-finite parts, |x| or |z| over 30,000,000, or |y| of 4096
     * or more; a null home is rebuilt on the next active tick.
     */
    private static Vec3 readVector(CompoundTag tag, String key) {
        if (!tag.contains(key, Tag.TAG_COMPOUND)) return null;
        CompoundTag value = tag.getCompound(key);
        double x = value.getDouble("X");
        double y = value.getDouble("Y");
        double z = value.getDouble("Z");
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Math.abs(x) <= 30_000_000.0 && Math.abs(z) <= 30_000_000.0 && Math.abs(y) < 4096.0
                ? new Vec3(x, y, z) : null;
    }
}

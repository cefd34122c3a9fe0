/*
 * Runs an unmanned, energy-powered turret that unfolds through a timed sequence of deploy phases
 * and then drops lightning strikes, from five orbiting modules, on nearby entities that pass its
 * target filters. On the server, tick advances the deploy phase machine, refills empty modules by
 * spending energy, and steps each module through reload, lock, windup and release. A released
 * strike damages its target at once and queues a delayed secondary blast that leaves a short-lived
 * ring of fire. Phase, phase tick, orbit angle and one packed word per module are written to
 * synced entity data, which the client smooths between ticks for the renderer's progress getters.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.data.vehicle.subdata.SeekInfo;
import com.atsuishio.superbwarfare.entity.living.TargetEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.telrelin.doggiesnewvehicle.init.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class JingzheTurretEntity extends AutoAimableEntity {
    public static final int MODULE_COUNT = 5;
    public static final float ATTACK_DAMAGE = 260.0F;
    /**
     * Height in blocks above the target's top that must be free of colliding blocks; the strike's
     * particle column and the secondary strike's descent also start from this height.
     */
    public static final double DROP_SPAWN_HEIGHT = 3.0;
    /**
     * Energy paid up front for each reload; a module only leaves EMPTY when the stored energy is
     * at least this much.
     */
    public static final int RELOAD_ENERGY_COST = 100000;
    /**
     * Durations in ticks of each deploy step; retraction reuses them in reverse order, with DOWN
     * using UPWARD_TICKS and INWARD using OUTWARD_TICKS.
     */
    private static final int KEY_TICKS = 12;
    private static final int CORE_HOLD_TICKS = 12;
    private static final int OUTWARD_TICKS = 30;
    private static final int UPWARD_TICKS = 30;
    private static final int ACCEL_TICKS = 36;
    private static final int DECEL_TICKS = 36;
    private static final int LOCK_TICKS = 60;
    private static final int WINDUP_TICKS = 12;
    /**
     * Shared gap across all five modules, used both between lock starts and between releases.
     */
    private static final int RELEASE_INTERVAL_TICKS = 40;
    private static final int FADE_TICKS = 20;
    private static final int RELOAD_TICKS = 100;
    private static final int TARGET_SCAN_INTERVAL = 10;
    private static final int SECONDARY_PROJECTILE_TICKS = 12;
    private static final int GROUND_FLAME_TICKS = 60;
    private static final int GROUND_FLAME_EXPAND_TICKS = 24;
    /**
     * Degrees added to the orbit angle per tick at full speed, so one revolution takes 360 / 3 =
     * 120 ticks.
     */
    private static final float FULL_ORBIT_SPEED_DEGREES = 3.0F;
    private static final float IMPACT_AOE_DAMAGE = 60.0F;
    private static final double IMPACT_AOE_RADIUS = 3.0;
    private static final double TARGET_ORIGIN_HEIGHT = 2.413222;
    private static final double MODULE_ORBIT_HEIGHT = 2.639705;
    private static final double MODULE_FX_UP_HEIGHT = 3.987857;
    private static final double WRECK_SMOKE_HEIGHT = 1.586075;
    private static final double MODULE_BASE_RADIUS = 1.274673;
    private static final double MODULE_OUTWARD_DISTANCE = 1.256428;
    private static final double MODULE_UPWARD_DISTANCE = 1.256428;
    /**
     * Sentinel kept in moduleTarget when a module has no target; resolveModuleTarget turns it into
     * null.
     */
    private static final String NO_TARGET = "none";
    /**
     * Deploy phases in order; 7 to 10 are the retraction phases tested by isRetracting, and
     * loading clamps phases to 0..10.
     */
    private static final int PHASE_INACTIVE = 0;
    private static final int PHASE_KEY_DOWN = 1;
    private static final int PHASE_CORE_HOLD = 2;
    private static final int PHASE_OUTWARD = 3;
    private static final int PHASE_UPWARD = 4;
    private static final int PHASE_ACCEL = 5;
    private static final int PHASE_ACTIVE = 6;
    private static final int PHASE_DECEL = 7;
    private static final int PHASE_DOWN = 8;
    private static final int PHASE_INWARD = 9;
    private static final int PHASE_KEY_UP = 10;
    /**
     * Module states; values must fit the four bits that packModule gives them, and loading clamps
     * them to 0..5.
     */
    private static final int MODULE_EMPTY = 0;
    private static final int MODULE_RELOADING = 1;
    private static final int MODULE_READY = 2;
    private static final int MODULE_LOCKING = 3;
    private static final int MODULE_WINDUP = 4;
    private static final int MODULE_FADING = 5;
    private static final EntityDataAccessor<Integer> DEPLOY_PHASE =
            SynchedEntityData.defineId(JingzheTurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE_TICK =
            SynchedEntityData.defineId(JingzheTurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ORBIT_ANGLE =
            SynchedEntityData.defineId(JingzheTurretEntity.class, EntityDataSerializers.FLOAT);
    /**
     * One packed int per module (state, timer, charge) built by packModule; MODULE_DATA maps
     * module index to accessor.
     */
    private static final EntityDataAccessor<Integer> MODULE_0 =
            SynchedEntityData.defineId(JingzheTurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODULE_1 =
            SynchedEntityData.defineId(JingzheTurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODULE_2 =
            SynchedEntityData.defineId(JingzheTurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODULE_3 =
            SynchedEntityData.defineId(JingzheTurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODULE_4 =
            SynchedEntityData.defineId(JingzheTurretEntity.class, EntityDataSerializers.INT);
    private static final List<EntityDataAccessor<Integer>> MODULE_DATA =
            List.of(MODULE_0, MODULE_1, MODULE_2, MODULE_3, MODULE_4);
    /**
     * Server-side module state machine indexed 0..4; moduleCharge is in thousandths (0..1000) and
     * reaches clients only through publishModule.
     */
    private final int[] moduleState = new int[MODULE_COUNT];
    private final int[] moduleTimer = new int[MODULE_COUNT];
    private final int[] moduleCharge = new int[MODULE_COUNT];
    /**
     * True while a RELOADING module has already paid RELOAD_ENERGY_COST; loading turns a reload
     * without this flag back into EMPTY.
     */
    private final boolean[] moduleEnergyReserved = new boolean[MODULE_COUNT];
    private final String[] moduleTarget = {NO_TARGET, NO_TARGET, NO_TARGET, NO_TARGET, NO_TARGET};
    /**
     * Distance-sorted targets from the last scan, shared by all modules and replaced as a whole by
     * an immutable copy.
     */
    private List<Entity> sharedCandidates = List.of();
    private final List<SecondaryStrike> pendingSecondaryStrikes = new ArrayList<>();
    private final List<GroundFlameEffect> groundFlameEffects = new ArrayList<>();
    // Far in the past, but small enough that tick differences do not overflow
    private int lastCandidateScanTick = -1073741824;
    private int lastLockStartTick = -1073741824;
    private int lastReleaseTick = -1073741824;
    /**
     * Index where the next round-robin reload search starts.
     */
    private int nextReloadIndex;
    /**
     * Client-only samples of synced values from the previous and current tick, used to interpolate
     * by partial tick.
     */
    private boolean clientOrbitInitialized;
    private float clientPreviousOrbitAngle;
    private float clientCurrentOrbitAngle;
    private boolean clientAnimationInitialized;
    private int clientVisualPhase;
    private float clientPreviousPhaseTick;
    private float clientCurrentPhaseTick;
    private final float[] clientPreviousModuleCharge = new float[MODULE_COUNT];
    private final float[] clientCurrentModuleCharge = new float[MODULE_COUNT];

    public JingzheTurretEntity(EntityType<? extends JingzheTurretEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DEPLOY_PHASE, PHASE_INACTIVE);
        builder.define(PHASE_TICK, 0);
        builder.define(ORBIT_ANGLE, 0.0F);
        // Every module word starts as EMPTY with zero timer and zero charge.
        for (var moduleData : MODULE_DATA) {
            builder.define(moduleData, packModule(MODULE_EMPTY, 0, 0));
        }
    }

    /**
     * On the server, strike and flame effects run first so they keep ticking while deployment or
     * combat return early, for example when the turret is wrecked or unpowered; the client only
     * refreshes its interpolation samples.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            updateClientVisualInterpolation();
            return;
        }
        tickPendingSecondaryStrikes();
        tickGroundFlameEffects();
        tickWreckEffects();
        tickDeployment();
        tickCombatSystems();
    }

    public void autoAim() {
    }

    /**
     * Works only when unmanned, activated, fully deployed in PHASE_ACTIVE and holding some energy.
     * Reloads start before modules tick, so a module set to RELOADING here already advances its
     * timer in the same tick.
     */
    private void tickCombatSystems() {
        if (this.level().isClientSide() || this.isWreck() || this.getFirstPassenger() != null
                || !isTurretActivated() || getDeployPhase() != PHASE_ACTIVE || !hasOperationalPower()) {
            return;
        }
        SeekInfo seek = this.data().compute().getSeekInfo();
        if (seek == null) {
            return;
        }
        // A scan is attempted only when some module is READY and the shared lock gap has passed;
        // refreshSharedCandidates then rate-limits itself further.
        if (needsTargetScan()) {
            refreshSharedCandidates(seek);
        }
        startAffordableReloads();
        for (int index = 0; index < MODULE_COUNT; index++) {
            tickModule(index, seek);
        }
    }

    /**
     * On deactivation, retraction starts from the mirrored point of the running phase and keeps
     * going even with no energy. While activated, a powered INACTIVE turret plays its activation
     * sound and moves to KEY_DOWN. Without energy, forward phases hold their tick and the orbit
     * stops turning.
     */
    private void tickDeployment() {
        if (isWreck()) {
            return;
        }
        int phase = getDeployPhase();
        if (!isTurretActivated()) {
            if (phase != PHASE_INACTIVE && !isRetracting(phase)) {
                beginRetractionFromCurrentPhase(phase);
            }
            if (isRetracting(getDeployPhase())) {
                tickRetraction();
            }
            return;
        }
        if (phase == PHASE_INACTIVE) {
            if (hasOperationalPower()) {
                this.level().playSound(null, this.blockPosition(), ModSounds.JINGZHE_ACTIVATE.get(),
                        SoundSource.HOSTILE, 1.0F, 1.0F);
                setPhase(PHASE_KEY_DOWN);
            }
            return;
        }
        // A retraction already under way runs all the way to INACTIVE even if the turret is
        // reactivated; only after that can KEY_DOWN start again.
        if (isRetracting(phase)) {
            tickRetraction();
            return;
        }
        if (!hasOperationalPower()) {
            return;
        }
        switch (phase) {
            case PHASE_KEY_DOWN -> {
                if (advancePhaseTick(KEY_TICKS)) {
                    setPhase(PHASE_CORE_HOLD);
                }
            }
            case PHASE_CORE_HOLD -> {
                if (advancePhaseTick(CORE_HOLD_TICKS)) {
                    setPhase(PHASE_OUTWARD);
                }
            }
            case PHASE_OUTWARD -> {
                if (advancePhaseTick(OUTWARD_TICKS)) {
                    setPhase(PHASE_UPWARD);
                }
            }
            case PHASE_UPWARD -> {
                if (advancePhaseTick(UPWARD_TICKS)) {
                    setPhase(PHASE_ACCEL);
                }
            }
            case PHASE_ACCEL -> {
                // Speed uses the progress from before this tick's increment: tick 0 turns 0
                // degrees, tick 18 turns 1.5, and the last tick (35) turns about 2.92.
                float speed = FULL_ORBIT_SPEED_DEGREES * phaseProgress(ACCEL_TICKS);
                addOrbitAngle(speed);
                if (advancePhaseTick(ACCEL_TICKS)) {
                    setPhase(PHASE_ACTIVE);
                }
            }
            case PHASE_ACTIVE -> addOrbitAngle(FULL_ORBIT_SPEED_DEGREES);
            default -> {
            }
        }
    }

    /**
     * Steps the reverse sequence DECEL, DOWN, INWARD, KEY_UP, INACTIVE; reaching INACTIVE also
     * drops every lock and the candidate list.
     */
    private void tickRetraction() {
        switch (getDeployPhase()) {
            case PHASE_DECEL -> {
                // Mirror of ACCEL: tick 0 turns 3 degrees and tick 18 turns 1.5.
                float speed = FULL_ORBIT_SPEED_DEGREES * (1.0F - phaseProgress(DECEL_TICKS));
                addOrbitAngle(speed);
                if (advancePhaseTick(DECEL_TICKS)) {
                    setPhase(PHASE_DOWN);
                }
            }
            case PHASE_DOWN -> {
                if (advancePhaseTick(UPWARD_TICKS)) {
                    setPhase(PHASE_INWARD);
                }
            }
            case PHASE_INWARD -> {
                if (advancePhaseTick(OUTWARD_TICKS)) {
                    setPhase(PHASE_KEY_UP);
                }
            }
            case PHASE_KEY_UP -> {
                if (advancePhaseTick(KEY_TICKS)) {
                    setPhase(PHASE_INACTIVE);
                    clearTransientTargets();
                }
            }
            default -> setPhase(PHASE_DECEL);
        }
    }

    /**
     * Maps a forward phase to its reverse step and starts it at the mirrored tick so the pose
     * carries on without a jump. For example, OUTWARD at tick 10 of 30 becomes INWARD at tick 20,
     * and 1 minus the smoothed 20/30 equals the smoothed 10/30. CORE_HOLD goes to the start of
     * KEY_UP, while ACCEL and ACTIVE start DECEL at tick 0.
     */
    private void beginRetractionFromCurrentPhase(int phase) {
        int tick = getEntityData().get(PHASE_TICK);
        switch (phase) {
            case PHASE_KEY_DOWN -> setPhaseAndTick(PHASE_KEY_UP, Mth.clamp(KEY_TICKS - tick, 0, KEY_TICKS));
            case PHASE_CORE_HOLD -> setPhase(PHASE_KEY_UP);
            case PHASE_OUTWARD -> setPhaseAndTick(PHASE_INWARD, Mth.clamp(OUTWARD_TICKS - tick, 0, OUTWARD_TICKS));
            case PHASE_UPWARD -> setPhaseAndTick(PHASE_DOWN, Mth.clamp(UPWARD_TICKS - tick, 0, UPWARD_TICKS));
            default -> setPhase(PHASE_DECEL);
        }
    }

    /**
     * Advances one module per server tick. RELOADING fills the charge, READY looks for a target,
     * LOCKING and WINDUP keep checking it, release moves the module to FADING, and FADING drains
     * back to EMPTY. EMPTY does nothing here and waits for startAffordableReloads.
     */
    private void tickModule(int index, SeekInfo seek) {
        switch (moduleState[index]) {
            case MODULE_RELOADING -> {
                moduleTimer[index]++;
                // Charge follows reload progress in thousandths: timer 25 of 100 gives 250.
                moduleCharge[index] = Mth.clamp(Math.round(moduleTimer[index] * 1000.0F / RELOAD_TICKS), 0, 1000);
                if (moduleTimer[index] >= RELOAD_TICKS) {
                    moduleState[index] = MODULE_READY;
                    moduleTimer[index] = 0;
                    moduleCharge[index] = 1000;
                    moduleEnergyReserved[index] = false;
                }
                publishModule(index);
            }
            case MODULE_READY -> {
                // READY modules wait while any module started a lock within the last 40 ticks, so
                // locks begin at most once per interval across all modules.
                if (tickCount - lastLockStartTick < RELEASE_INTERVAL_TICKS) {
                    return;
                }
                Entity target = acquireTarget(index, seek);
                if (target != null) {
                    moduleTarget[index] = target.getStringUUID();
                    moduleState[index] = MODULE_LOCKING;
                    moduleTimer[index] = 0;
                    lastLockStartTick = tickCount;
                    playModuleLockSound(index);
                    publishModule(index);
                }
            }
            case MODULE_LOCKING -> {
                Entity target = resolveModuleTarget(index);
                // The target is checked again every tick. Losing it, or losing its clear drop
                // path, returns the module to READY with full charge, so no new energy is spent.
                if (!isAttackTargetValid(target, seek) || !hasVerticalDropPath(target)) {
                    resetModuleToReady(index);
                    return;
                }
                moduleTimer[index]++;
                if (moduleTimer[index] >= LOCK_TICKS) {
                    moduleState[index] = MODULE_WINDUP;
                    moduleTimer[index] = 0;
                }
                publishModule(index);
            }
            case MODULE_WINDUP -> {
                Entity target = resolveModuleTarget(index);
                if (!isAttackTargetValid(target, seek) || !hasVerticalDropPath(target)) {
                    resetModuleToReady(index);
                    return;
                }
                if (moduleTimer[index] < WINDUP_TICKS) {
                    moduleTimer[index]++;
                    // Particles appear on even timer values only: 2, 4, and so on up to 12.
                    if ((moduleTimer[index] & 1) == 0) {
                        spawnModuleWindupParticle(index, moduleTimer[index]);
                    }
                }
                // A finished windup holds until 40 ticks have passed since any module's last
                // release; until then the module only republishes its state.
                if (moduleTimer[index] >= WINDUP_TICKS && tickCount - lastReleaseTick >= RELEASE_INTERVAL_TICKS) {
                    releaseAttack(index, target);
                } else {
                    publishModule(index);
                }
            }
            case MODULE_FADING -> {
                moduleTimer[index]++;
                // Charge drains linearly: timer 5 of 20 gives round(1000 * 0.75) = 750, and timer
                // 20 empties the module.
                moduleCharge[index] = Mth.clamp(Math.round(1000.0F * (1.0F - moduleTimer[index] / (float) FADE_TICKS)), 0, 1000);
                if (moduleTimer[index] >= FADE_TICKS) {
                    moduleState[index] = MODULE_EMPTY;
                    moduleTimer[index] = 0;
                    moduleCharge[index] = 0;
                }
                publishModule(index);
            }
            default -> {
            }
        }
    }

    /**
     * Walks all modules once in round-robin order from nextReloadIndex, so start 3 gives the order
     * 3, 4, 0, 1, 2. Energy is checked again per module, so several reloads can start in one tick
     * if enough is stored. The next search begins after the last module that started a reload.
     */
    private void startAffordableReloads() {
        int start = nextReloadIndex;
        for (int offset = 0; offset < MODULE_COUNT; offset++) {
            int index = (start + offset) % MODULE_COUNT;
            if (moduleState[index] != MODULE_EMPTY || getEnergy() < RELOAD_ENERGY_COST) {
                continue;
            }
            consumeEnergy(RELOAD_ENERGY_COST);
            moduleState[index] = MODULE_RELOADING;
            moduleTimer[index] = 0;
            moduleCharge[index] = 0;
            moduleEnergyReserved[index] = true;
            nextReloadIndex = (index + 1) % MODULE_COUNT;
            publishModule(index);
        }
    }

    /**
     * The first scan is staggered by entity id: with id 37 it only runs on ticks where tickCount
     * mod 10 is 7, which spreads turrets across ticks. Later scans run at most once every 10
     * ticks.
     */
    private void refreshSharedCandidates(SeekInfo seek) {
        if (lastCandidateScanTick == -1073741824) {
            int phase = Math.floorMod(getId(), TARGET_SCAN_INTERVAL);
            if (Math.floorMod(tickCount, TARGET_SCAN_INTERVAL) != phase) {
                return;
            }
        } else if (tickCount - lastCandidateScanTick < TARGET_SCAN_INTERVAL) {
            return;
        }
        lastCandidateScanTick = tickCount;
        Vec3 origin = this.position().add(0.0, TARGET_ORIGIN_HEIGHT, 0.0);
        // The cube reaches maxSeekRange from the origin on each axis; isCandidate then applies the
        // spherical range check.
        AABB box = new AABB(origin, origin).inflate(seek.getMaxSeekRange());
        List<Entity> result = new ArrayList<>();
        for (Entity entity : this.level().getEntitiesOfClass(Entity.class, box, candidate -> true)) {
            if (isCandidate(entity, origin, seek)) {
                result.add(entity);
            }
        }
        // Nearest first, with entity id as a stable tie-break; acquireTarget relies on this order.
        result.sort(Comparator.comparingDouble((Entity entity) -> entity.distanceToSqr(this))
                .thenComparingInt(Entity::getId));
        sharedCandidates = List.copyOf(result);
    }

    private boolean needsTargetScan() {
        if (tickCount - lastLockStartTick < RELEASE_INTERVAL_TICKS) {
            return false;
        }
        for (int index = 0; index < MODULE_COUNT; index++) {
            if (moduleState[index] == MODULE_READY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the nearest valid candidate that no other LOCKING or WINDUP module holds. If every
     * valid candidate is taken, the nearest valid one is shared anyway, and null comes back when
     * none passes validation. The parameter keeps this module's own old target out of the taken
     * set.
     */
    private Entity acquireTarget(int ignoredModule, SeekInfo seek) {
        Set<String> projectedTargets = new HashSet<>();
        for (int index = 0; index < MODULE_COUNT; index++) {
            if (index != ignoredModule && (moduleState[index] == MODULE_LOCKING || moduleState[index] == MODULE_WINDUP)) {
                projectedTargets.add(moduleTarget[index]);
            }
        }
        Entity firstValid = null;
        for (Entity entity : sharedCandidates) {
            if (!isAttackTargetValid(entity, seek) || !hasVerticalDropPath(entity)) {
                continue;
            }
            if (firstValid == null) {
                firstValid = entity;
            }
            if (!projectedTargets.contains(entity.getStringUUID())) {
                return entity;
            }
        }
        return firstValid;
    }

    /**
     * Excludes itself, dead entities, projectiles, target dummies, invulnerable or blacklisted
     * entities, spectator or creative players, the owner, and anything allied to this turret or
     * its owner. The range test uses the squared distance to this entity's position, not to
     * origin; origin is only passed on to isThreateningEntity.
     */
    private boolean isCandidate(Entity entity, Vec3 origin, SeekInfo seek) {
        if (entity == this || !entity.isAlive() || entity instanceof Projectile || entity instanceof TargetEntity
                || SeekTool.IS_INVULNERABLE.test(entity) || SeekTool.IN_BLACKLIST.test(entity)) {
            return false;
        }
        if (entity instanceof Player player && (player.isSpectator() || player.isCreative())) {
            return false;
        }
        Entity owner = this.getOwner();
        if (entity == owner || this.isAlliedTo(entity) || (owner != null && owner.isAlliedTo(entity))) {
            return false;
        }
        double distance = entity.distanceToSqr(this);
        if (distance < seek.getMinSeekRange() * seek.getMinSeekRange()
                || distance > seek.getMaxSeekRange() * seek.getMaxSeekRange()) {
            return false;
        }
        // A living Enemy with health above zero qualifies directly; otherwise the inherited threat
        // and enemy filters decide.
        boolean shared = entity instanceof LivingEntity living && living instanceof Enemy && living.getHealth() > 0.0F;
        return shared || isThreateningEntity(entity, seek.getMinTargetSize(), origin) || basicEnemyFilter(entity);
    }

    /**
     * Applies the scan rules again at acquisition, lock and windup time, because the shared list
     * can be several ticks old.
     */
    private boolean isAttackTargetValid(Entity entity, SeekInfo seek) {
        Vec3 origin = this.position().add(0.0, TARGET_ORIGIN_HEIGHT, 0.0);
        return entity != null && isCandidate(entity, origin, seek);
    }

    /**
     * Casts a ray straight up from 0.04 above the top of the entity's box for DROP_SPAWN_HEIGHT
     * blocks, capped just under the build limit. The path counts as clear only if no colliding
     * block is hit, and fluids are ignored. If the cap leaves 0.01 blocks or less of room, the
     * path counts as blocked.
     */
    public boolean hasVerticalDropPath(Entity entity) {
        if (entity == null || !entity.isAlive()) {
            return false;
        }
        AABB box = entity.getBoundingBox();
        Vec3 origin = new Vec3(box.getCenter().x, box.maxY + 0.04, box.getCenter().z);
        double top = Math.min(this.level().getMaxBuildHeight() - 0.01, origin.y + DROP_SPAWN_HEIGHT);
        if (top <= origin.y + 0.01) {
            return false;
        }
        Vec3 skyPoint = new Vec3(origin.x, top, origin.z);
        HitResult hit = this.level().clip(new ClipContext(origin, skyPoint, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Damage goes straight to the target; the lightning bolt is made visual-only, so it adds no
     * damage or fire of its own. Afterwards the module fades and a secondary strike is queued at
     * the target's feet.
     */
    private void releaseAttack(int module, Entity target) {
        if (!(this.level() instanceof ServerLevel serverLevel) || !hasVerticalDropPath(target)) {
            resetModuleToReady(module);
            return;
        }
        // The discharge starts from the module's raised effect point, which follows the current
        // orbit angle.
        Vec3 morsePoint = moduleFxUpWorldPosition(module, MODULE_OUTWARD_DISTANCE, MODULE_UPWARD_DISTANCE);
        spawnModuleSkyDischarge(serverLevel, morsePoint);
        serverLevel.playSound(null, morsePoint.x, morsePoint.y, morsePoint.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 0.75F, 1.15F);
        AABB box = target.getBoundingBox();
        double x = box.getCenter().x;
        double z = box.getCenter().z;
        double impactY = box.maxY + 0.05;
        double topY = impactY + DROP_SPAWN_HEIGHT;
        // Seventeen particle points run from topY down to impactY inclusive, with index 0 at the
        // top.
        for (int index = 0; index <= 16; index++) {
            double y = Mth.lerp(index / 16.0, topY, impactY);
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 3, 0.06, 0.08, 0.06, 0.015);
        }
        serverLevel.sendParticles(ParticleTypes.END_ROD, x, impactY, z, 10, 0.18, 0.18, 0.18, 0.025);
        serverLevel.sendParticles(ParticleTypes.FLASH, x, impactY + 0.2, z, 3, 0.08, 0.12, 0.08, 0.0);
        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(serverLevel);
        if (lightning != null) {
            lightning.moveTo(x, box.minY, z);
            lightning.setVisualOnly(true);
            serverLevel.addFreshEntity(lightning);
        }
        target.hurt(this.damageSources().lightningBolt(), ATTACK_DAMAGE);
        Vec3 impact = new Vec3(x, box.minY + 0.06, z);
        pendingSecondaryStrikes.add(new SecondaryStrike(target.getStringUUID(), impact, SECONDARY_PROJECTILE_TICKS));
        // Recording this tick is what holds other wound-up modules back for
        // RELEASE_INTERVAL_TICKS.
        lastReleaseTick = tickCount;
        moduleTarget[module] = NO_TARGET;
        moduleState[module] = MODULE_FADING;
        moduleTimer[module] = 0;
        moduleCharge[module] = 1000;
        publishModule(module);
    }

    /**
     * A column of 25 points spaced 0.65 blocks apart, so its top is 24 * 0.65 = 15.6 above start,
     * where the flash appears; the spread widens slightly with height.
     */
    private void spawnModuleSkyDischarge(ServerLevel serverLevel, Vec3 start) {
        for (int index = 0; index <= 24; index++) {
            double y = start.y + index * 0.65;
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, start.x, y, start.z,
                    3, 0.07 + index * 0.002, 0.10, 0.07 + index * 0.002, 0.018);
            if ((index & 1) == 0) {
                serverLevel.sendParticles(ParticleTypes.END_ROD, start.x, y, start.z,
                        1, 0.045, 0.08, 0.045, 0.012);
            }
        }
        serverLevel.sendParticles(ParticleTypes.FLASH, start.x, start.y + 15.6, start.z,
                2, 0.10, 0.10, 0.10, 0.0);
    }

    /**
     * Each strike descends over 12 ticks from DROP_SPAWN_HEIGHT above its impact point down to the
     * impact, then detonates. Iteration runs backwards so removing by index skips no entries.
     */
    private void tickPendingSecondaryStrikes() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            pendingSecondaryStrikes.clear();
            return;
        }
        for (int index = pendingSecondaryStrikes.size() - 1; index >= 0; index--) {
            SecondaryStrike strike = pendingSecondaryStrikes.get(index);
            // While the target is alive, the impact point follows its feet; otherwise the last
            // known point is kept and the strike still lands.
            Entity target = EntityFindUtil.findEntity(this.level(), strike.targetId);
            if (target != null && target.isAlive()) {
                AABB box = target.getBoundingBox();
                strike.impact = new Vec3(box.getCenter().x, box.minY + 0.06, box.getCenter().z);
            }
            // With ticks at 12 the particle sits 3 blocks up, at 6 it sits 1.5 up, and at 1 it
            // sits 0.25 up; the decrement to 0 then detonates it.
            double progress = 1.0 - strike.ticks / (double) SECONDARY_PROJECTILE_TICKS;
            double height = strike.impact.y + DROP_SPAWN_HEIGHT * (1.0 - Mth.clamp(progress, 0.0, 1.0));
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, strike.impact.x, height, strike.impact.z,
                    4, 0.05, 0.08, 0.05, 0.018);
            serverLevel.sendParticles(ParticleTypes.END_ROD, strike.impact.x, height, strike.impact.z,
                    1, 0.025, 0.04, 0.025, 0.010);
            strike.ticks--;
            if (strike.ticks <= 0) {
                detonateSecondaryStrike(serverLevel, strike.impact);
                pendingSecondaryStrikes.remove(index);
            }
        }
    }

    private void detonateSecondaryStrike(ServerLevel serverLevel, Vec3 impact) {
        serverLevel.playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 0.80F, 1.15F);
        serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, impact.x, impact.y + 0.12, impact.z,
                1, 0.0, 0.0, 0.0, 0.0);
        serverLevel.sendParticles(ParticleTypes.FLAME, impact.x, impact.y + 0.16, impact.z,
                18, 0.52, 0.18, 0.52, 0.035);
        serverLevel.sendParticles(ParticleTypes.CLOUD, impact.x, impact.y + 0.10, impact.z,
                18, 0.5, 0.12, 0.5, 0.040);
        applyImpactAreaDamage(serverLevel, impact);
        groundFlameEffects.add(new GroundFlameEffect(impact, GROUND_FLAME_TICKS));
    }

    /**
     * Damages living entities whose box lies within 3 blocks of the impact, scaled linearly by the
     * distance to the nearest point of the box. A point inside the box gives the full 60, 1.5
     * blocks gives 30, and 3 or more gives none. The owner and allies of this turret or its owner
     * are skipped.
     */
    private void applyImpactAreaDamage(ServerLevel serverLevel, Vec3 impact) {
        AABB damageBox = new AABB(impact, impact).inflate(IMPACT_AOE_RADIUS);
        Entity owner = this.getOwner();
        for (LivingEntity living : serverLevel.getEntitiesOfClass(LivingEntity.class, damageBox)) {
            if (living == owner || !living.isAlive() || this.isAlliedTo(living) || (owner != null && owner.isAlliedTo(living))) {
                continue;
            }
            double distance = distanceToAabb(impact, living.getBoundingBox());
            if (distance >= IMPACT_AOE_RADIUS) {
                continue;
            }
            float scale = (float) (1.0 - distance / IMPACT_AOE_RADIUS);
            living.hurt(this.damageSources().explosion(this, owner), IMPACT_AOE_DAMAGE * scale);
        }
    }

    /**
     * Uses the per-axis gap, which is zero on any axis where the point lies inside the box's span;
     * a point 2 above and 1 beside the box gives sqrt(5).
     */
    private static double distanceToAabb(Vec3 point, AABB box) {
        double dx = Math.max(Math.max(box.minX - point.x, 0.0), point.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - point.y, 0.0), point.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - point.z, 0.0), point.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * On even ages a particle ring grows from 0 to the AoE radius over 24 ticks. Every 4 ticks up
     * to age 24, the fire blocks are removed and a new ring is placed at the larger radius, so
     * only the latest ring stays. After 60 ticks the effect's remaining fire is removed.
     */
    private void tickGroundFlameEffects() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            groundFlameEffects.clear();
            return;
        }
        for (int index = groundFlameEffects.size() - 1; index >= 0; index--) {
            GroundFlameEffect effect = groundFlameEffects.get(index);
            effect.age++;
            if ((effect.age & 1) == 0) {
                double expand = Mth.clamp(effect.age / (double) GROUND_FLAME_EXPAND_TICKS, 0.0, 1.0);
                double radius = IMPACT_AOE_RADIUS * expand;
                // Points 0, 4, 8 and so on use soul fire, which is 6 of the 24 points.
                int points = 24;
                for (int point = 0; point < points; point++) {
                    double angle = Math.PI * 2.0 * point / points;
                    double x = effect.center.x + Math.cos(angle) * radius;
                    double z = effect.center.z + Math.sin(angle) * radius;
                    serverLevel.sendParticles(point % 4 == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                            x, effect.center.y + 0.08, z, 1, 0.025, 0.04, 0.025, 0.003);
                }
            }
            // Age 4 gives a radius of 0.5 and age 24 gives the full 3.0.
            if (effect.age % 4 == 0 && effect.age <= GROUND_FLAME_EXPAND_TICKS) {
                clearGeneratedFire(serverLevel, effect);
                double expand = Mth.clamp(effect.age / (double) GROUND_FLAME_EXPAND_TICKS, 0.0, 1.0);
                placeFireRing(serverLevel, effect, IMPACT_AOE_RADIUS * expand);
            }
            effect.ticks--;
            if (effect.ticks <= 0) {
                clearGeneratedFire(serverLevel, effect);
                groundFlameEffects.remove(index);
            }
        }
    }

    /**
     * Rings smaller than 0.35 blocks are skipped. Each of the 24 points lands on the first air
     * block above a sturdy top face, and only blocks placed here are recorded, so
     * clearGeneratedFire removes nothing else.
     */
    private void placeFireRing(ServerLevel serverLevel, GroundFlameEffect effect, double radius) {
        if (radius < 0.35) {
            return;
        }
        int points = 24;
        for (int point = 0; point < points; point++) {
            double angle = Math.PI * 2.0 * point / points;
            double x = effect.center.x + Math.cos(angle) * radius;
            double z = effect.center.z + Math.sin(angle) * radius;
            BlockPos pos = findFirePlacement(serverLevel, x, effect.center.y, z);
            if (pos == null || !serverLevel.getBlockState(pos).isAir()) {
                continue;
            }
            BlockPos below = pos.below();
            if (!serverLevel.getBlockState(below).isFaceSturdy(serverLevel, below, Direction.UP)) {
                continue;
            }
            // Flag 11 combines neighbour updates, client sync and immediate re-render.
            serverLevel.setBlock(pos, Blocks.FIRE.defaultBlockState(), 11);
            effect.fireBlocks.add(pos.immutable());
        }
    }

    /**
     * Searches from one block above to three below the block that holds the point raised by 0.2.
     * Returns null if none of those five positions is air above a sturdy upward face.
     */
    private static BlockPos findFirePlacement(ServerLevel serverLevel, double x, double y, double z) {
        BlockPos origin = BlockPos.containing(x, y + 0.2, z);
        for (int yOffset = 1; yOffset >= -3; yOffset--) {
            BlockPos pos = origin.offset(0, yOffset, 0);
            if (!serverLevel.getBlockState(pos).isAir()) {
                continue;
            }
            BlockPos below = pos.below();
            if (serverLevel.getBlockState(below).isFaceSturdy(serverLevel, below, Direction.UP)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Removes only recorded positions that are still fire, leaving alone anything that replaced
     * the fire; the record is emptied either way.
     */
    private static void clearGeneratedFire(ServerLevel serverLevel, GroundFlameEffect effect) {
        for (BlockPos pos : effect.fireBlocks) {
            if (serverLevel.getBlockState(pos).is(Blocks.FIRE)) {
                serverLevel.removeBlock(pos, false);
            }
        }
        effect.fireBlocks.clear();
    }

    /**
     * Wrecked turrets smoke every 4 ticks at a jittered point above the body. Ticks divisible by
     * 12 use cosy campfire smoke, and ticks divisible by 20 add sparks.
     */
    private void tickWreckEffects() {
        if (!isWreck() || tickCount % 4 != 0 || !(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        double x = this.getX() + (this.random.nextDouble() - 0.5) * 0.42;
        double y = this.getY() + WRECK_SMOKE_HEIGHT + this.random.nextDouble() * 0.16;
        double z = this.getZ() + (this.random.nextDouble() - 0.5) * 0.42;
        serverLevel.sendParticles(tickCount % 12 == 0 ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.LARGE_SMOKE,
                x, y, z, 2, 0.10, 0.08, 0.10, 0.018);
        if (tickCount % 20 == 0) {
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 5, 0.24, 0.20, 0.24, 0.025);
        }
    }

    /**
     * The spark rises from 0.48 below to 0.48 above the module point as the windup timer goes from
     * 0 to 12; timer 6 puts it exactly at the module point.
     */
    private void spawnModuleWindupParticle(int module, int tick) {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        double progress = Mth.clamp(tick / (double) WINDUP_TICKS, 0.0, 1.0);
        Vec3 pos = moduleWorldPosition(module, MODULE_OUTWARD_DISTANCE, MODULE_UPWARD_DISTANCE)
                .add(0.0, -0.48 + progress * 0.96, 0.0);
        serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y, pos.z, 3, 0.08, 0.06, 0.08, 0.010);
    }

    /**
     * Module base angles are 72 degrees apart. Subtracting the orbit angle turns them all
     * together, and the offset is then rotated by the entity's yaw about the vertical axis. The
     * index must be 0..4.
     */
    private Vec3 moduleWorldPosition(int module, double outwardDistance, double upwardDistance) {
        double[] baseAngles = {92.0, 20.0, 308.0, 236.0, 164.0};
        double angle = Math.toRadians(baseAngles[module] - this.getEntityData().get(ORBIT_ANGLE));
        double radius = MODULE_BASE_RADIUS + outwardDistance;
        Vec3 local = new Vec3(Math.cos(angle) * radius, MODULE_ORBIT_HEIGHT + upwardDistance, Math.sin(angle) * radius);
        return this.position().add(local.yRot((float) Math.toRadians(-this.getYRot())));
    }

    /**
     * Uses the same layout as moduleWorldPosition but at the higher effect height.
     */
    private Vec3 moduleFxUpWorldPosition(int module, double outwardDistance, double upwardDistance) {
        double[] baseAngles = {92.0, 20.0, 308.0, 236.0, 164.0};
        double angle = Math.toRadians(baseAngles[module] - this.getEntityData().get(ORBIT_ANGLE));
        double radius = MODULE_BASE_RADIUS + outwardDistance;
        Vec3 local = new Vec3(Math.cos(angle) * radius, MODULE_FX_UP_HEIGHT + upwardDistance, Math.sin(angle) * radius);
        return this.position().add(local.yRot((float) Math.toRadians(-this.getYRot())));
    }

    private void playModuleLockSound(int module) {
        Vec3 pos = moduleWorldPosition(module, MODULE_OUTWARD_DISTANCE, MODULE_UPWARD_DISTANCE);
        this.level().playSound(null, pos.x, pos.y, pos.z, ModSounds.JINGZHE_ATTACK.get(),
                SoundSource.HOSTILE, 1.0F, 0.98F + this.random.nextFloat() * 0.04F);
    }

    /**
     * Looks the target up by UUID string on each call; returns null for the sentinel, a blank
     * string, or an entity that can't be found.
     */
    private Entity resolveModuleTarget(int index) {
        String uuid = moduleTarget[index];
        if (uuid == null || uuid.isBlank() || NO_TARGET.equals(uuid)) {
            return null;
        }
        return EntityFindUtil.findEntity(this.level(), uuid);
    }

    /**
     * Keeps full charge, since a module that lost its target has not fired.
     */
    private void resetModuleToReady(int index) {
        moduleTarget[index] = NO_TARGET;
        moduleState[index] = MODULE_READY;
        moduleTimer[index] = 0;
        moduleCharge[index] = 1000;
        publishModule(index);
    }

    /**
     * LOCKING and WINDUP modules go back to READY; modules in other states keep their progress but
     * lose their target.
     */
    private void clearTransientTargets() {
        for (int index = 0; index < MODULE_COUNT; index++) {
            if (moduleState[index] == MODULE_LOCKING || moduleState[index] == MODULE_WINDUP) {
                resetModuleToReady(index);
            }
            moduleTarget[index] = NO_TARGET;
        }
        sharedCandidates = List.of();
    }

    /**
     * The synced value is the only way clients learn module state, so every change to the three
     * arrays needs this call to become visible.
     */
    private void publishModule(int index) {
        getEntityData().set(MODULE_DATA.get(index), packModule(moduleState[index], moduleTimer[index], moduleCharge[index]));
    }

    /**
     * Bits 20 and up hold the state, bits 10 to 19 the timer, and bits 0 to 9 the charge. For
     * example, state 4, timer 7 and charge 1000 pack to 4194304 + 7168 + 1000 = 4202472, and the
     * charge reads back as 4202472 & 1023 = 1000. Clamping keeps each field from spilling into its
     * neighbour.
     */
    private static int packModule(int state, int timer, int charge) {
        return (Mth.clamp(state, 0, 15) << 20)
                | (Mth.clamp(timer, 0, 1023) << 10)
                | Mth.clamp(charge, 0, 1000);
    }

    /**
     * The first update sets both samples to the same value, so there is no jump from zero.
     */
    private void updateClientOrbitInterpolation() {
        float current = this.getEntityData().get(ORBIT_ANGLE);
        if (!clientOrbitInitialized) {
            clientPreviousOrbitAngle = current;
            clientCurrentOrbitAngle = current;
            clientOrbitInitialized = true;
            return;
        }
        clientPreviousOrbitAngle = clientCurrentOrbitAngle;
        clientCurrentOrbitAngle = current;
    }

    /**
     * On the first call, or when the synced phase changes, both samples of phase tick and module
     * charge snap to the new values, so interpolation never runs across a phase boundary.
     */
    private void updateClientVisualInterpolation() {
        updateClientOrbitInterpolation();
        int phase = this.getEntityData().get(DEPLOY_PHASE);
        float phaseTick = this.getEntityData().get(PHASE_TICK);
        if (!clientAnimationInitialized || clientVisualPhase != phase) {
            clientVisualPhase = phase;
            clientPreviousPhaseTick = phaseTick;
            clientCurrentPhaseTick = phaseTick;
            for (int index = 0; index < MODULE_COUNT; index++) {
                float charge = unpackModuleCharge(index);
                clientPreviousModuleCharge[index] = charge;
                clientCurrentModuleCharge[index] = charge;
            }
            clientAnimationInitialized = true;
            return;
        }

        clientPreviousPhaseTick = clientCurrentPhaseTick;
        clientCurrentPhaseTick = phaseTick;
        for (int index = 0; index < MODULE_COUNT; index++) {
            clientPreviousModuleCharge[index] = clientCurrentModuleCharge[index];
            clientCurrentModuleCharge[index] = unpackModuleCharge(index);
        }
    }

    /**
     * Increments PHASE_TICK and reports whether it reached the duration; with 12 ticks, the 12th
     * call returns true.
     */
    private boolean advancePhaseTick(int durationTicks) {
        int next = this.getEntityData().get(PHASE_TICK) + 1;
        this.getEntityData().set(PHASE_TICK, next);
        return next >= durationTicks;
    }

    private float phaseProgress(int durationTicks) {
        return Mth.clamp(this.getEntityData().get(PHASE_TICK) / (float) durationTicks, 0.0F, 1.0F);
    }

    private void setPhase(int phase) {
        setPhaseAndTick(phase, 0);
    }

    private void setPhaseAndTick(int phase, int tick) {
        this.getEntityData().set(DEPLOY_PHASE, phase);
        this.getEntityData().set(PHASE_TICK, Math.max(0, tick));
    }

    /**
     * Wrapping keeps the angle within -180..180, so the synced float never grows without bound.
     */
    private void addOrbitAngle(float degrees) {
        float angle = Mth.wrapDegrees(this.getEntityData().get(ORBIT_ANGLE) + degrees);
        this.getEntityData().set(ORBIT_ANGLE, angle);
    }

    private static boolean isRetracting(int phase) {
        return phase >= PHASE_DECEL && phase <= PHASE_KEY_UP;
    }

    public boolean isTurretActivated() {
        return this.getEntityData().get(ACTIVE);
    }

    public boolean hasOperationalPower() {
        return this.getEnergy() > 0;
    }

    public int getDeployPhase() {
        return this.getEntityData().get(DEPLOY_PHASE);
    }

    /**
     * rotLerp interpolates the short way round, so the wrap from 180 to -180 does not spin the
     * modules backwards.
     */
    public float getVisualOrbitAngle(float partialTicks) {
        if (!clientOrbitInitialized) {
            return this.getEntityData().get(ORBIT_ANGLE);
        }
        return Mth.rotLerp(partialTicks, clientPreviousOrbitAngle, clientCurrentOrbitAngle);
    }

    /**
     * Each progress getter returns 0 before its step, a smoothed 0-to-1 during it, 1 while later
     * phases keep the part out, and the reversed curve during the matching retraction step.
     */
    public float getKeyDropProgress(float partialTicks) {
        var phase = getVisualDeployPhase();
        if (phase == PHASE_KEY_DOWN) {
            return smoothMotion(interpolatedPhaseProgress(KEY_TICKS, partialTicks));
        }
        if (phase >= PHASE_CORE_HOLD && phase <= PHASE_INWARD) {
            return 1.0F;
        }
        if (phase == PHASE_KEY_UP) {
            return 1.0F - smoothMotion(interpolatedPhaseProgress(KEY_TICKS, partialTicks));
        }
        return 0.0F;
    }

    public float getScrollOutwardProgress(float partialTicks) {
        var phase = getVisualDeployPhase();
        if (phase == PHASE_OUTWARD) {
            return smoothMotion(interpolatedPhaseProgress(OUTWARD_TICKS, partialTicks));
        }
        if (phase >= PHASE_UPWARD && phase <= PHASE_DOWN) {
            return 1.0F;
        }
        if (phase == PHASE_INWARD) {
            return 1.0F - smoothMotion(interpolatedPhaseProgress(OUTWARD_TICKS, partialTicks));
        }
        return 0.0F;
    }

    public float getScrollUpwardProgress(float partialTicks) {
        var phase = getVisualDeployPhase();
        if (phase == PHASE_UPWARD) {
            return smoothMotion(interpolatedPhaseProgress(UPWARD_TICKS, partialTicks));
        }
        if (phase >= PHASE_ACCEL && phase <= PHASE_DECEL) {
            return 1.0F;
        }
        if (phase == PHASE_DOWN) {
            return 1.0F - smoothMotion(interpolatedPhaseProgress(UPWARD_TICKS, partialTicks));
        }
        return 0.0F;
    }

    public boolean isCombatDeployed() {
        return getDeployPhase() == PHASE_ACTIVE;
    }

    public float getModuleChargeRatio(int module) {
        return getModuleChargeRatio(module, 1.0F);
    }

    /**
     * On an initialised client this lerps the last two charge samples by partial tick; otherwise
     * it reads the packed synced charge. Out-of-range indices give 0.
     */
    public float getModuleChargeRatio(int module, float partialTicks) {
        if (module < 0 || module >= MODULE_COUNT) {
            return 0.0F;
        }
        if (this.level().isClientSide && clientAnimationInitialized) {
            return Mth.clamp(Mth.lerp(partialTicks,
                    clientPreviousModuleCharge[module], clientCurrentModuleCharge[module]), 0.0F, 1.0F);
        }
        return unpackModuleCharge(module);
    }

    public float getCoreEnergyRatio() {
        int max = getMaxEnergy();
        if (max <= 0) {
            return 0.0F;
        }
        return Mth.clamp(getEnergy() / (float) max, 0.0F, 1.0F);
    }

    /**
     * On the client, phase ticks 10 and 11 with partial 0.5 over 30 ticks give 10.5 / 30 = 0.35.
     */
    private float interpolatedPhaseProgress(int durationTicks, float partialTicks) {
        if (this.level().isClientSide && clientAnimationInitialized) {
            return Mth.clamp(Mth.lerp(partialTicks, clientPreviousPhaseTick, clientCurrentPhaseTick)
                    / durationTicks, 0.0F, 1.0F);
        }
        return Mth.clamp(this.getEntityData().get(PHASE_TICK) / (float) durationTicks, 0.0F, 1.0F);
    }

    private int getVisualDeployPhase() {
        return this.level().isClientSide && clientAnimationInitialized ? clientVisualPhase : getDeployPhase();
    }

    /**
     * The low 10 bits hold the charge in thousandths, so 1000 reads as 1.0.
     */
    private float unpackModuleCharge(int module) {
        return (this.getEntityData().get(MODULE_DATA.get(module)) & 1023) / 1000.0F;
    }

    /**
     * Smoothstep: 0.25 maps to 0.15625 and 0.5 to 0.5, with zero slope at both ends.
     */
    private static float smoothMotion(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Targets, cooldown ticks, pending strikes and fire rings are not written.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("JingzheDeployPhase", getDeployPhase());
        tag.putInt("JingzhePhaseTick", this.getEntityData().get(PHASE_TICK));
        tag.putFloat("JingzheOrbitAngle", this.getEntityData().get(ORBIT_ANGLE));
        tag.putInt("JingzheNextReload", nextReloadIndex);
        for (int index = 0; index < MODULE_COUNT; index++) {
            CompoundTag moduleTag = new CompoundTag();
            moduleTag.putInt("State", moduleState[index]);
            moduleTag.putInt("Timer", moduleTimer[index]);
            moduleTag.putInt("Charge", moduleCharge[index]);
            moduleTag.putBoolean("EnergyReserved", moduleEnergyReserved[index]);
            tag.put("JingzheModule" + index, moduleTag);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loaded values are clamped to valid ranges; the lock and release gaps start over as
        // already elapsed, and in-flight strikes and flame rings are dropped.
        this.getEntityData().set(DEPLOY_PHASE, Mth.clamp(tag.getInt("JingzheDeployPhase"), 0, 10));
        this.getEntityData().set(PHASE_TICK, Math.max(0, tag.getInt("JingzhePhaseTick")));
        this.getEntityData().set(ORBIT_ANGLE, Mth.wrapDegrees(tag.getFloat("JingzheOrbitAngle")));
        nextReloadIndex = Math.floorMod(tag.getInt("JingzheNextReload"), MODULE_COUNT);
        lastLockStartTick = -1073741824;
        lastReleaseTick = -1073741824;
        pendingSecondaryStrikes.clear();
        groundFlameEffects.clear();
        for (int index = 0; index < MODULE_COUNT; index++) {
            CompoundTag moduleTag = tag.getCompound("JingzheModule" + index);
            int state = Mth.clamp(moduleTag.getInt("State"), 0, 5);
            int timer = Math.max(0, moduleTag.getInt("Timer"));
            int charge = Mth.clamp(moduleTag.getInt("Charge"), 0, 1000);
            boolean reserved = moduleTag.getBoolean("EnergyReserved");
            // Targets aren't saved, so a lock falls back to READY with full charge. A reload with
            // no paid energy falls back to EMPTY and must be paid for again.
            if (state == MODULE_LOCKING || state == MODULE_WINDUP) {
                state = MODULE_READY;
                timer = 0;
                charge = 1000;
            }
            if (state == MODULE_RELOADING && !reserved) {
                state = MODULE_EMPTY;
                timer = 0;
                charge = 0;
            }
            moduleState[index] = state;
            moduleTimer[index] = timer;
            moduleCharge[index] = charge;
            moduleEnergyReserved[index] = state == MODULE_RELOADING && reserved;
            moduleTarget[index] = NO_TARGET;
            publishModule(index);
        }
    }

    /**
     * A queued drop whose impact point is updated while the target lives; ticks counts down to
     * detonation.
     */
    private static final class SecondaryStrike {
        private final String targetId;
        private Vec3 impact;
        private int ticks;

        private SecondaryStrike(String targetId, Vec3 impact, int ticks) {
            this.targetId = targetId;
            this.impact = impact;
            this.ticks = ticks;
        }
    }

    /**
     * fireBlocks records only fire placed by this effect; age counts up from 0 while ticks counts
     * down from GROUND_FLAME_TICKS.
     */
    private static final class GroundFlameEffect {
        private final Vec3 center;
        private final Set<BlockPos> fireBlocks = new HashSet<>();
        private int age;
        private int ticks;

        private GroundFlameEffect(Vec3 center, int ticks) {
            this.center = center;
            this.ticks = ticks;
        }
    }
}

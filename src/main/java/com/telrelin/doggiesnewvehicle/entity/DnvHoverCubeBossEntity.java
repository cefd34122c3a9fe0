/*
 * A server-side hovering boss mob that orbits its spawn anchor, or a visible locked target, and
 * drops Noise vehicles near that target after a warning countdown. Each server tick runs the
 * summon logic first, because it sets targetVisible and lockedTargetId, and the flight step then
 * reads them to pick its orbit center. The fields targetVisible, lockedTargetId, markedLandingSite
 * and warningTicks form one warning state that clearWarning resets together. Only the anchor, the
 * count of spawned Noise entities and the summon cooldown are saved; targeting state is rebuilt
 * after loading.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCombatPolicy;
import com.telrelin.doggiesnewvehicle.api.lifecycle.DnvRemovalLifecycle;
import com.telrelin.doggiesnewvehicle.compat.DnvBossTeamMembership;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatPolicyRuntime;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetCandidateCache;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetExclusions;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetSight;
import com.telrelin.doggiesnewvehicle.core.DnvHoverFlightPolicy;
import com.telrelin.doggiesnewvehicle.core.DnvHoverFlightPolicy.Point;
import com.telrelin.doggiesnewvehicle.core.DnvHoverSummonPolicy;
import com.telrelin.noise.entity.NoiseVehicleEntity;
import com.telrelin.noise.init.ModEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public final class DnvHoverCubeBossEntity extends Mob implements DnvCombatPolicy.BossAutonomy, DnvRemovalLifecycle {
    /**
     * Serves both as the radius for the candidate search and, squared, as the distance limit in
     * isLegalTarget.
     */
    private static final double TARGET_RANGE = 64.0D;
    /**
     * Persistent-data key that spawnNoiseAt writes onto each Noise it spawns, holding this boss's
     * UUID; isLegalTarget reads it so the boss never targets its own summons.
     */
    private static final String NOISE_PARENT_KEY = "DnvHoverCubeParent";
    /**
     * Horizontal (x, z) offsets from the target's block column, tried in order: four at 12 blocks
     * along the axes, then four diagonals at (±10, ±10), about 14.1 blocks away.
     */
    private static final int[][] DROP_OFFSETS = {
        {12, 0}, {0, 12}, {-12, 0}, {0, -12}, {10, 10}, {-10, 10}, {-10, -10}, {10, -10}
    };

    private final DnvTargetCandidateCache targetCandidates = new DnvTargetCandidateCache(20);
    /**
     * Its visible() may return null for an undecided check, which ends that summon tick early.
     */
    private final DnvTargetSight targetSight = new DnvTargetSight(0);
    /**
     * Reset to false at the start of every summon tick and set true only once a target is locked,
     * so flight follows a target only in ticks where it was confirmed.
     */
    private boolean targetVisible;
    /**
     * False until the first server tick records the position, unless a save restored the anchor.
     */
    private boolean anchorReady;
    private double anchorX;
    private double anchorZ;
    /**
     * Displacement carried from tick to tick into nextMotion; stopFlight zeroes it.
     */
    private Point flightVelocity = new Point(0.0D, 0.0D, 0.0D);
    @Nullable private UUID lockedTargetId;
    @Nullable private BlockPos markedLandingSite;
    /**
     * Counts ticks since the warning began; a spawn is attempted once it reaches 60.
     */
    private int warningTicks;
    private int spawnedNoiseCount;
    /**
     * Game time before which mayLock refuses to start a new lock.
     */
    private long nextSummonGameTime;

    public DnvHoverCubeBossEntity(EntityType<? extends DnvHoverCubeBossEntity> type, Level level) {
        super(type, level);
        // All behavior is driven from tick(), with empty goals and travel; readAdditionalSaveData
        // sets these flags again after loading.
        this.setNoAi(true);
        this.setNoGravity(true);
        this.setPersistenceRequired();
    }

    @Override
    protected void registerGoals() {
        // This boss intentionally has no vanilla goal set.
    }

    @Override
    public void travel(Vec3 input) {
        // Vanilla travel physics are disabled; movement is driven from tick().
    }


    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Gravity is forced off every tick, not only at construction.
        setNoGravity(true);
        // The anchor and team assignment happen once, on the first server tick, so the anchor is
        // the position where the boss first ticked.
        if (!this.anchorReady) {
            DnvBossTeamMembership.assignIfUnassigned(this);
            this.anchorX = this.getX();
            this.anchorZ = this.getZ();
            this.anchorReady = true;
        }
        if (!this.isAlive() || this.isRemoved()) {
            clearWarning();
            stopFlight();
            return;
        }

        // Must run before visibleFlightTarget, which reads the targetVisible flag set here.
        tickNoiseSummon(serverLevel);
        Entity flightTarget = visibleFlightTarget(serverLevel);
        boolean followingTarget = flightTarget != null;
        double centerX = followingTarget ? flightTarget.getX() : this.anchorX;
        double centerZ = followingTarget ? flightTarget.getZ() : this.anchorZ;
        // This first goal uses a surface height of 0 only to find the goal column; the real goal
        // is computed below with that column's surface height.
        Point rawGoal = DnvHoverFlightPolicy.orbitGoal(centerX, centerZ, this.tickCount, 0,
            serverLevel.getMinBuildHeight(), serverLevel.getMaxBuildHeight());
        int goalColumnX = (int) Math.floor(rawGoal.x());
        int goalColumnZ = (int) Math.floor(rawGoal.z());
        AABB goalEnvelope = this.getBoundingBox().move(rawGoal.x() - this.getX(), 0.0D, rawGoal.z() - this.getZ());
        // The chunk is checked before the heightmap lookup, so the surface height is only read
        // from a loaded column; the shifted box must also fit the world border.
        if (!serverLevel.hasChunk(goalColumnX >> 4, goalColumnZ >> 4)
            || !serverLevel.getWorldBorder().isWithinBounds(goalEnvelope)) {
            stopFlight();
            return;
        }
        int surfaceY = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, goalColumnX, goalColumnZ);
        Point goal = DnvHoverFlightPolicy.orbitGoal(centerX, centerZ, this.tickCount, surfaceY,
            serverLevel.getMinBuildHeight(), serverLevel.getMaxBuildHeight());
        Point current = new Point(this.getX(), this.getY(), this.getZ());
        // The result is a displacement rather than a position: it offsets the bounding box and is
        // passed to move().
        Point proposed = DnvHoverFlightPolicy.nextMotion(current, this.flightVelocity, goal);
        AABB proposedEnvelope = this.getBoundingBox().move(proposed.x(), proposed.y(), proposed.z());
        if (!safeEnvelope(serverLevel, proposedEnvelope)) {
            stopFlight();
            return;
        }
        // canTraverse is the predicate chooseUnobstructed uses to accept a displacement derived
        // from proposed.
        Point accepted = DnvHoverFlightPolicy.chooseUnobstructed(proposed,
            point -> canTraverse(serverLevel, point));
        Vec3 motion = new Vec3(accepted.x(), accepted.y(), accepted.z());
        // A near-zero step counts as standing still, so the stored velocity is zeroed instead of
        // kept.
        if (motion.lengthSqr() < 1.0E-9D) {
            stopFlight();
            return;
        }

        this.move(MoverType.SELF, motion);
        // The accepted displacement is stored as velocity even if move() clipped the actual
        // travel.
        this.flightVelocity = accepted;
        this.setDeltaMovement(motion);
        if (motion.horizontalDistanceSqr() > 1.0E-6D) {
            // atan2(-x, z) turns motion into yaw: motion (0, 0, 1) gives 0°, and (-1, 0, 0) gives
            // 90°. Steps that are almost vertical keep the old yaw.
            this.setYRot((float) Math.toDegrees(Math.atan2(-motion.x, motion.z)));
        }
    }

    @Nullable
    private Entity visibleFlightTarget(ServerLevel level) {
        Entity target = this.lockedTargetId == null ? null : level.getEntity(this.lockedTargetId);
        return this.targetVisible && isLegalTarget(target) ? target : null;
    }

    /**
     * Reports whether every chunk the box overlaps is loaded, without loading any.
     */
    private static boolean hasLoadedChunks(ServerLevel level, AABB bounds) {
        int minChunkX = (int) Math.floor(bounds.minX) >> 4;
        // The 1.0E-6 keeps a box that ends on a chunk edge in one chunk: maxX 16.0 becomes
        // floor(15.999999) = 15, so chunk 0 and not chunk 1.
        int maxChunkX = (int) Math.floor(bounds.maxX - 1.0E-6D) >> 4;
        int minChunkZ = (int) Math.floor(bounds.minZ) >> 4;
        int maxChunkZ = (int) Math.floor(bounds.maxZ - 1.0E-6D) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A step is traversable only if the shifted box is within loaded chunks, build height and
     * world border, and collides with nothing.
     */
    private boolean canTraverse(ServerLevel level, Point point) {
        AABB candidate = this.getBoundingBox().move(point.x(), point.y(), point.z());
        return safeEnvelope(level, candidate) && level.noCollision(this, candidate);
    }

    private static boolean safeEnvelope(ServerLevel level, AABB candidate) {
        return hasLoadedChunks(level, candidate)
            && candidate.minY >= level.getMinBuildHeight()
            && candidate.maxY <= level.getMaxBuildHeight()
            && level.getWorldBorder().isWithinBounds(candidate);
    }

    /**
     * Runs the lock, warn and spawn cycle. It needs a PlayerTeam and mayLock permission, keeps or
     * replaces a locked target, needs a landing site, then counts 60 warning ticks before
     * spawning. Each failure either clears the warning or also sets a cooldown through
     * nextAllowedTime.
     */
    private void tickNoiseSummon(ServerLevel level) {
        this.targetVisible = false;
        long gameTime = level.getGameTime();
        if (!(getTeam() instanceof PlayerTeam)
            || !DnvHoverSummonPolicy.mayLock(this.spawnedNoiseCount, this.nextSummonGameTime, gameTime)) {
            clearWarning();
            this.targetSight.clear();
            return;
        }

        Entity target = this.lockedTargetId == null ? null : level.getEntity(this.lockedTargetId);
        if (isLegalTarget(target)) {
            Boolean visible = this.targetSight.visible(this, this.getEyePosition(), target);
            // An undecided sight check returns here with the lock and warning kept but
            // targetVisible false, so flight falls back to the anchor this tick.
            if (visible == null) return;
            if (!visible) {
                clearWarning();
                target = null;
            }
        }
        // Runs both when nothing was locked and when the locked target just went out of sight.
        if (!isLegalTarget(target)) {
            clearWarning();
            this.targetCandidates.refreshIfDue(this, TARGET_RANGE, this::isLegalTarget);
            target = this.targetSight.select(
                this, this.getEyePosition(), this.targetCandidates.candidates(this), null,
                this::isLegalTarget);
            if (target == null) {
                return;
            }
            this.markedLandingSite = findLandingSite(level, target);
            // A target with no usable landing site is never locked; the cooldown is set and the
            // caches are dropped.
            if (this.markedLandingSite == null) {
                this.nextSummonGameTime = DnvHoverSummonPolicy.nextAllowedTime(gameTime, false);
                this.targetCandidates.clear();
                this.targetSight.clear();
                return;
            }
            this.lockedTargetId = target.getUUID();
        }
        this.targetVisible = true;
        if (this.markedLandingSite == null) {
            clearWarning();
            return;
        }
        // The target must stay near the site marked at lock time; if it moves away, the warning
        // ends and a cooldown starts.
        if (!DnvHoverSummonPolicy.targetNearMarkedSite(target.getX(), target.getZ(),
            this.markedLandingSite.getX() + 0.5D, this.markedLandingSite.getZ() + 0.5D)) {
            this.nextSummonGameTime = DnvHoverSummonPolicy.nextAllowedTime(gameTime, false);
            clearWarning();
            return;
        }

        this.warningTicks = DnvHoverSummonPolicy.advanceWarning(this.warningTicks, true);
        // Every 10 warning ticks the site is checked again, since blocks may have changed, and
        // particles mark it.
        if (this.warningTicks % 10 == 0) {
            if (prepareNoiseAt(level, this.markedLandingSite) == null) {
                this.nextSummonGameTime = DnvHoverSummonPolicy.nextAllowedTime(gameTime, false);
                clearWarning();
                return;
            }
            level.sendParticles(ParticleTypes.END_ROD,
                this.markedLandingSite.getX() + 0.5D, this.markedLandingSite.getY() + 1.5D,
                this.markedLandingSite.getZ() + 0.5D, 10, 0.8D, 0.8D, 0.8D, 0.01D);
        }
        // Holds for warningTicks 1, 21, 41, and so on; the message goes to each ServerPlayer in
        // the target's stack of itself and its passengers.
        if (this.warningTicks % 20 == 1) {
            target.getSelfAndPassengers()
                .filter(ServerPlayer.class::isInstance)
                .map(ServerPlayer.class::cast)
                .forEach(player -> player.displayClientMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_cube_boss.warning"), true));
        }
        if (this.warningTicks < 60) {
            return;
        }

        // Legality, loaded line of sight and placement are checked once more at spawn time; the
        // result chooses which cooldown nextAllowedTime returns.
        boolean spawned = isLegalTarget(target)
            && visibleLoadedTarget(level, target)
            && spawnNoiseAt(level, this.markedLandingSite);
        if (spawned) {
            this.spawnedNoiseCount++;
        }
        this.nextSummonGameTime = DnvHoverSummonPolicy.nextAllowedTime(gameTime, spawned);
        clearWarning();
        // After each finished attempt the candidates and sight data are dropped, so the next lock
        // starts fresh.
        this.targetCandidates.clear();
        this.targetSight.clear();
    }

    /**
     * A target must be alive, in this level, within 64 blocks, a LivingEntity or VehicleEntity,
     * not excluded, not a Noise spawned by this boss, and allowed by the combat policy.
     */
    private boolean isLegalTarget(@Nullable Entity entity) {
        return entity != null
            && entity != this
            && entity.level() == this.level()
            && entity.isAlive()
            && this.distanceToSqr(entity) <= TARGET_RANGE * TARGET_RANGE
            && (entity instanceof LivingEntity || entity instanceof VehicleEntity)
            && !DnvTargetExclusions.isUnavailableCombatTarget(entity)
            && (!entity.getPersistentData().hasUUID(NOISE_PARENT_KEY)
                || !this.getUUID().equals(entity.getPersistentData().getUUID(NOISE_PARENT_KEY)))
            && DnvCombatPolicyRuntime.allowsBossNativeTarget(this, entity, true);
    }

    private boolean visibleLoadedTarget(ServerLevel level, Entity target) {
        // The box spans both eye positions, widened by one block, so every chunk along the ray
        // must be loaded before hasLineOfSight runs.
        AABB sightBounds = new AABB(this.getEyePosition(), target.getEyePosition()).inflate(1.0D);
        return hasLoadedChunks(level, sightBounds) && this.hasLineOfSight(target);
    }

    @Nullable
    private BlockPos findLandingSite(ServerLevel level, Entity target) {
        // Returns the first offset whose surface block passes prepareNoiseAt, or null if none
        // does; columns in unloaded chunks are skipped.
        for (int[] offset : DROP_OFFSETS) {
            int x = (int) Math.floor(target.getX()) + offset[0];
            int z = (int) Math.floor(target.getZ()) + offset[1];
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos candidate = new BlockPos(x, y, z);
            if (prepareNoiseAt(level, candidate) != null) return candidate;
        }
        return null;
    }

    @Nullable
    private NoiseVehicleEntity prepareNoiseAt(ServerLevel level, BlockPos pos) {
        // Needs a loaded chunk, a solid block below, a y more than one block above the minimum
        // build height, and at least 6 blocks of room below the maximum.
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
            || pos.getY() <= level.getMinBuildHeight() + 1
            || pos.getY() + 6 > level.getMaxBuildHeight()
            || !level.getBlockState(pos.below()).isSolid()) {
            return null;
        }

        // The entity is created but never added here; the caller either discards it or spawns it.
        NoiseVehicleEntity noise = ModEntities.NOISE.get().create(level);
        if (noise == null) {
            return null;
        }
        noise.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        AABB envelope = noise.getBoundingBox();
        // The Noise's own bounding box at the column center must be loaded, inside the border and
        // free of collisions.
        return hasLoadedChunks(level, envelope)
            && level.getWorldBorder().isWithinBounds(envelope)
            && level.noCollision(noise, envelope)
            ? noise : null;
    }

    private boolean spawnNoiseAt(ServerLevel level, BlockPos pos) {
        NoiseVehicleEntity noise = prepareNoiseAt(level, pos);
        if (noise == null) {
            return false;
        }
        noise.alignCoreToHull();
        noise.setHealth(4000.0F);
        noise.getPersistentData().putUUID(NOISE_PARENT_KEY, this.getUUID());
        // The Noise joins the boss's team only after addFreshEntity accepts it.
        if (!level.addFreshEntity(noise)) return false;
        if (getTeam() instanceof PlayerTeam playerTeam) {
            DnvBossTeamMembership.inheritIfUnassigned(noise, playerTeam);
        }
        return true;
    }

    /**
     * Resets the lock and warning together; a later tick must find a new target and landing site.
     */
    private void clearWarning() {
        this.targetVisible = false;
        this.lockedTargetId = null;
        this.markedLandingSite = null;
        this.warningTicks = 0;
    }

    @Override public void remove(RemovalReason reason) {
        // External state is released before the base removal runs.
        releaseExternalState(reason);
        super.remove(reason);
    }
    @Override public void releaseExternalState(RemovalReason reason) {
        DnvBossTeamMembership.releaseOnTerminalRemoval(this, reason);
        clearWarning();
        this.targetCandidates.clear();
        this.targetSight.clear();
    }

    private void stopFlight() {
        this.flightVelocity = new Point(0.0D, 0.0D, 0.0D);
        this.setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
        // Collision pushing is disabled.
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // An anchor is written only once captured; without one, the first tick after loading
        // captures it again.
        if (this.anchorReady) {
            tag.putDouble("DnvHoverAnchorX", this.anchorX);
            tag.putDouble("DnvHoverAnchorZ", this.anchorZ);
        }
        tag.putInt("DnvHoverNoiseSpawned", this.spawnedNoiseCount);
        tag.putLong("DnvHoverNextSummon", this.nextSummonGameTime);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Type 6 is the NBT double tag; both coordinates must be present for the anchor to count
        // as restored.
        this.anchorReady = tag.contains("DnvHoverAnchorX", 6) && tag.contains("DnvHoverAnchorZ", 6);
        if (this.anchorReady) {
            this.anchorX = tag.getDouble("DnvHoverAnchorX");
            this.anchorZ = tag.getDouble("DnvHoverAnchorZ");
        }
        this.flightVelocity = new Point(0.0D, 0.0D, 0.0D);
        // The loaded count is clamped to 0..2, so a stored 5 reads as 2 and a stored -1 reads as
        // 0.
        this.spawnedNoiseCount = Math.max(0, Math.min(
            2, tag.getInt("DnvHoverNoiseSpawned")));
        this.nextSummonGameTime = Math.max(0L, tag.getLong("DnvHoverNextSummon"));
        // Targeting is never saved, so any warning in progress restarts from nothing after
        // loading.
        clearWarning();
        this.targetCandidates.clear();
        this.targetSight.clear();
        this.setNoAi(true);
        this.setNoGravity(true);
    }

}

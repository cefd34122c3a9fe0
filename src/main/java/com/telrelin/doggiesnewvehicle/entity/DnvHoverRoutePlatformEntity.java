/*
 * Acts as a stationary, AI-less mob that seats one player and keeps aim and cooldown state for two
 * gun stations, which are picked by the strings "AI" and "PLAYER". On the server, only the bound
 * owner may board, and rebinding to another player clears the stations. Gun yaw and pitch travel
 * through synched entity data so clients can read them. Cooldown deadlines are compared against a
 * game tick that callers pass in. Removal first hands cleanup to the crew, weapon and runtime
 * helpers, then tells the route services when the platform is destroyed. Saving keeps the owner
 * and boarding anchor, and loading resets stations and cooldowns.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.telrelin.doggiesnewvehicle.api.lifecycle.DnvRemovalLifecycle;
import com.telrelin.doggiesnewvehicle.compat.DnvHoverPlatformCrew;
import com.telrelin.doggiesnewvehicle.compat.DnvHoverPlatformWeapons;
import com.telrelin.doggiesnewvehicle.compat.DnvHoverRoutePlatformRuntime;
import com.telrelin.doggiesnewvehicle.compat.DnvHoverRoutePlatformServices;
import com.telrelin.doggiesnewvehicle.platform.DnvHoverPlatformStations;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Non-moving, AI-less platform that carries a single owner-bound rider and two gun stations. */
public final class DnvHoverRoutePlatformEntity extends Mob implements DnvRemovalLifecycle {
    private static final String OWNER_KEY = "DnvHoverRouteOwner";
    private static final String BOARD_ANCHOR_KEY = "DnvBoardAnchor";
    /**
     * These four floats are registered in defineSynchedData, which gives each station's pose a
     * starting value of 0.
     */
    private static final EntityDataAccessor<Float> AI_GUN_YAW =
            SynchedEntityData.defineId(DnvHoverRoutePlatformEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AI_GUN_PITCH =
            SynchedEntityData.defineId(DnvHoverRoutePlatformEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PLAYER_GUN_YAW =
            SynchedEntityData.defineId(DnvHoverRoutePlatformEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PLAYER_GUN_PITCH =
            SynchedEntityData.defineId(DnvHoverRoutePlatformEntity.class, EntityDataSerializers.FLOAT);

    @Nullable
    private UUID ownerId;
    @Nullable
    private Vec3 boardAnchor;
    private final DnvHoverPlatformStations stations = new DnvHoverPlatformStations();
    /**
     * Each field holds the first tick at which that station may fire again. Neither is saved, so
     * loading resets both to 0 and both guns are ready at once.
     */
    private long nextAiShotTick;
    private long nextPlayerShotTick;

    public DnvHoverRoutePlatformEntity(EntityType<? extends DnvHoverRoutePlatformEntity> type, Level level) {
        super(type, level);
        // Along with the empty registerGoals and travel overrides, these flags keep the platform
        // from moving or acting by itself, and persistence stops it from despawning.
        this.setNoAi(true);
        this.setNoGravity(true);
        this.setPersistenceRequired();
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(AI_GUN_YAW, 0.0F);
        entityData.define(AI_GUN_PITCH, 0.0F);
        entityData.define(PLAYER_GUN_YAW, 0.0F);
        entityData.define(PLAYER_GUN_PITCH, 0.0F);
    }

    @Override
    public void travel(Vec3 input) {
        // Movement input is ignored; this entity never moves itself.
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel) {
            // Gravity is switched off again on every server tick, so it stays off even if
            // something else turns it on.
            this.setNoGravity(true);
        }
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // ownerId is not part of the synched data, so the client checks only that the rider is a
        // player and the seat is empty. The server also requires an owner to be bound and to match
        // the rider.
        return passenger instanceof Player
                && this.getPassengers().isEmpty()
                && (this.level().isClientSide
                || (this.ownerId != null && this.ownerId.equals(passenger.getUUID())));
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        if (this.hasPassenger(passenger)) {
            // The rider sits 0.10 above the top of the bounding box. For example, a platform at y
            // 64 with height 2.0 seats the rider at y 66.1.
            moveFunction.accept(passenger, this.getX(), this.getY() + this.getBbHeight() + 0.10D, this.getZ());
        }
    }


    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // If the crew helper finds no safe exit spot, the passenger stays where it is.
        return DnvHoverPlatformCrew.safeExit(this, passenger).orElse(passenger.position());
    }

    /**
     * Records the position the rider boarded the platform from.
     */
    public void setBoardAnchor(Vec3 anchor) {
        this.boardAnchor = Objects.requireNonNull(anchor, "anchor");
    }

    public Optional<Vec3> boardAnchor() {
        return Optional.ofNullable(this.boardAnchor);
    }

    public void clearBoardAnchor() {
        this.boardAnchor = null;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Only one rider is allowed, so this clears the anchor on every dismount.
        if (this.getPassengers().isEmpty()) {
            this.clearBoardAnchor();
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Cleanup runs before super.remove, while the entity is still in the level.
        this.releaseExternalState(reason);
        super.remove(reason);
    }

    @Override
    public void releaseExternalState(RemovalReason reason) {
        // Crew, weapon and runtime cleanup happens only on the server, for every removal reason,
        // including unloads.
        if (!this.level().isClientSide) {
            DnvHoverPlatformCrew.releaseOnPlatformRemoval(this);
            DnvHoverPlatformWeapons.dropPlatform(this);
            DnvHoverRoutePlatformRuntime.stop(this);
        }
        // The route services hear about the removal only for reasons that destroy the entity, and
        // only when an owner is bound.
        if (reason != null && reason.shouldDestroy() && this.level() instanceof ServerLevel serverLevel) {
            var owner = this.ownerId();
            if (owner.isPresent()) {
                DnvHoverRoutePlatformServices.platformRemoved(serverLevel.getServer(), owner.get(), this.getUUID());
            }
        }
    }

    public Optional<UUID> ownerId() {
        return Optional.ofNullable(this.ownerId);
    }

    public boolean mayBind(UUID playerId) {
        // An unowned platform may be bound by any player.
        return this.ownerId == null || this.ownerId.equals(playerId);
    }

    public void bindOwner(UUID playerId) {
        // Rebinding to the same player keeps the stations; binding a different owner clears them
        // first.
        if (this.ownerId != null && !this.ownerId.equals(playerId)) {
            this.stations.clearAll();
        }
        this.ownerId = Objects.requireNonNull(playerId, "playerId");
    }

    public DnvHoverPlatformStations stations() {
        return this.stations;
    }

    /**
     * Whether the given station's gun has finished its cooldown at the given tick.
     */
    public boolean gunReady(String station, long gameTick) {
        // An unknown station reports not ready, whereas recordGunShot, aimGun, gunYaw and gunPitch
        // throw for one.
        if ("AI".equals(station)) {
            return gameTick >= this.nextAiShotTick;
        }
        if ("PLAYER".equals(station)) {
            return gameTick >= this.nextPlayerShotTick;
        }
        return false;
    }

    public void recordGunShot(String station, long gameTick, int cooldownTicks) {
        if ("AI".equals(station)) {
            // A shot at tick 100 with a cooldown of 20 makes gunReady return true again from tick
            // 120.
            this.nextAiShotTick = gameTick + cooldownTicks;
        } else if ("PLAYER".equals(station)) {
            this.nextPlayerShotTick = gameTick + cooldownTicks;
        } else {
            throw new IllegalArgumentException("unknown platform gun station");
        }
    }

    public void aimGun(String station, float yaw, float pitch) {
        // Non-finite angles are rejected before any synched value is written, so a bad call never
        // sets half a pose.
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            throw new IllegalArgumentException("invalid platform gun pose");
        }
        if ("AI".equals(station)) {
            this.entityData.set(AI_GUN_YAW, yaw);
            this.entityData.set(AI_GUN_PITCH, pitch);
        } else if ("PLAYER".equals(station)) {
            this.entityData.set(PLAYER_GUN_YAW, yaw);
            this.entityData.set(PLAYER_GUN_PITCH, pitch);
        } else {
            throw new IllegalArgumentException("unknown platform gun station");
        }
    }

    public float gunYaw(String station) {
        if ("AI".equals(station)) return this.entityData.get(AI_GUN_YAW);
        if ("PLAYER".equals(station)) return this.entityData.get(PLAYER_GUN_YAW);
        throw new IllegalArgumentException("unknown platform gun station");
    }

    public float gunPitch(String station) {
        if ("AI".equals(station)) return this.entityData.get(AI_GUN_PITCH);
        if ("PLAYER".equals(station)) return this.entityData.get(PLAYER_GUN_PITCH);
        throw new IllegalArgumentException("unknown platform gun station");
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Fields that are null are simply left out of the tag.
        if (this.ownerId != null) {
            tag.putUUID(OWNER_KEY, this.ownerId);
        }
        if (this.boardAnchor != null) {
            CompoundTag anchor = new CompoundTag();
            anchor.putDouble("X", this.boardAnchor.x);
            anchor.putDouble("Y", this.boardAnchor.y);
            anchor.putDouble("Z", this.boardAnchor.z);
            tag.put(BOARD_ANCHOR_KEY, anchor);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.ownerId = tag.hasUUID(OWNER_KEY) ? tag.getUUID(OWNER_KEY) : null;
        // Stations and cooldowns are never saved, so they start empty after a load.
        this.stations.clearAll();
        this.nextAiShotTick = 0L;
        this.nextPlayerShotTick = 0L;
        this.boardAnchor = null;
        // Type 10 is the NBT compound tag, so an anchor stored as any other type is ignored.
        if (tag.contains(BOARD_ANCHOR_KEY, 10)) {
            CompoundTag anchor = tag.getCompound(BOARD_ANCHOR_KEY);
            if (anchor.contains("X", Tag.TAG_ANY_NUMERIC)
                    && anchor.contains("Y", Tag.TAG_ANY_NUMERIC)
                    && anchor.contains("Z", Tag.TAG_ANY_NUMERIC)) {
                Vec3 restoredAnchor = new Vec3(anchor.getDouble("X"), anchor.getDouble("Y"), anchor.getDouble("Z"));
                // An anchor with any non-finite coordinate is dropped and stays null.
                if (Double.isFinite(restoredAnchor.x) && Double.isFinite(restoredAnchor.y)
                        && Double.isFinite(restoredAnchor.z)) {
                    this.boardAnchor = restoredAnchor;
                }
            }
        }
        // These flags are forced back on after super has read the tag, so a saved NoAI value
        // cannot override them.
        this.setNoAi(true);
        this.setNoGravity(true);
    }
}

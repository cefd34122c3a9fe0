// Stand-in for Minecraft's Entity: position, rotation, motion, box, riding, save/load, as the mods call it.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.fluids.FluidType;

public class Entity implements IAttachmentHolder, SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level currentLevel;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    private float yRot;
    private float xRot;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.containing(0.0D, 0.0D, 0.0D);
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    private EntityDimensions dimensions;
    public int tickCount;
    public boolean noPhysics;
    public int invulnerableTime;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noCulling;
    public float fallDistance;
    protected boolean onGround;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private boolean noGravity;
    private boolean invisible;
    private boolean silent;
    private boolean glowingTag;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean invulnerable;
    private Component customName;
    private boolean customNameVisible;
    private Entity ridingVehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean addedToLevel;
    private final Map<FluidType, Double> fluidHeights = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.currentLevel = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0D, 0.0D, 0.0D);
    }

    // ---- identity ----

    public Level level() {
        return currentLevel;
    }

    public void setLevel(Level level) {
        this.currentLevel = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
        this.stringUUID = uuid.toString();
    }

    public String getStringUUID() {
        return stringUUID;
    }

    public String getEncodeId() {
        ResourceLocation key = EntityType.getKey(type);
        return key != null ? key.toString() : null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public RegistryAccess registryAccess() {
        return level().registryAccess();
    }

    public MinecraftServer getServer() {
        return level().getServer();
    }

    public DamageSources damageSources() {
        // Each call builds a new DamageSources from the registries, whereas Minecraft's Entity
        // returns the single DamageSources instance held by its level.
        return new DamageSources(level().registryAccess());
    }

    // ---- position ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition);
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = xo + (getX() - xo) * partialTick;
        double y = yo + (getY() - yo) * partialTick + getEyeHeight();
        double z = zo + (getZ() - zo) * partialTick;
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
                zo + (getZ() - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    private void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            // Only the position and block position change here, whereas Minecraft's setPosRaw also
            // updates the chunk position and tells the level callback of the move.
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity passenger : getPassengers()) {
            positionRider(passenger);
        }
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- rotation ----

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            // Every pitch is folded by % 360 and clamped to [-90, 90] here, so 100 becomes 90 and
            // -450 becomes -90. Minecraft's setXRot stores any finite value as given and clamps
            // only in turn.
            this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
        }
    }

    /** Turns the view by a mouse movement: 0.15 degree a unit, the pitch kept within 90 degrees. */
    public void turn(double yaw, double pitch) {
        // Unlike Minecraft's turn, this leaves xRotO and yRotO unchanged and never calls the
        // vehicle's onPassengerTurned.
        setXRot(getXRot() + (float) pitch * 0.15F);
        setYRot(getYRot() + (float) yaw * 0.15F);
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : yRotO + (getYRot() - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : xRotO + (getXRot() - xRotO) * partialTick;
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) {
            return;
        }
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01D) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double scale = Math.min(1.0D, 1.0D / max) * 0.05D;
            dx *= scale;
            dz *= scale;
            if (!isVehicle() && isPushable()) {
                push(-dx, 0.0D, -dz);
            }
            if (!other.isVehicle() && other.isPushable()) {
                other.push(dx, 0.0D, dz);
            }
        }
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * Moves by the given amount. Without noPhysics the move stops at block and entity collision
     * boxes, setting the collision flags and onGround.
     */
    public void move(MoverType type, Vec3 movement) {
        // The MoverType is ignored, so piston moves are not limited, and maxUpStep is never
        // consulted, so there is no step-up. Minecraft's move also runs block callbacks such as
        // landing and inside-block effects, which this stub does not.
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = false;
            verticalCollision = false;
            return;
        }
        Vec3 allowed = collide(movement);
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        boolean xBlocked = allowed.x != movement.x;
        boolean zBlocked = allowed.z != movement.z;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = allowed.y != movement.y;
        onGround = verticalCollision && movement.y < 0.0D;
        if (onGround) {
            fallDistance = 0.0F;
        } else if (movement.y < 0.0D) {
            fallDistance -= (float) movement.y;
        }
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(xBlocked ? 0.0D : motion.x, verticalCollision ? 0.0D : motion.y, zBlocked ? 0.0D : motion.z);
    }

    /**
     * Sweeps the box by the movement against the block and entity collision boxes around it (y
     * first, then x, then z), ignoring boxes it already overlaps, like vanilla shape collision.
     */
    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        if (level() == null || movement.lengthSqr() == 0.0D) {
            return movement;
        }
        return collideBoundingBox(this, movement, box, level(), level().getEntityCollisions(this, box.expandTowards(movement)));
    }

    /** The movement the box can make against the blocks around it and the given entity collision shapes. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        AABB swept = box.expandTowards(movement);
        List<AABB> obstacles = new ArrayList<>();
        for (VoxelShape shape : level.getBlockCollisions(entity, swept)) {
            obstacles.addAll(shape.toAabbs());
        }
        for (VoxelShape shape : shapes) {
            obstacles.addAll(shape.toAabbs());
        }
        obstacles.removeIf(obstacle -> obstacle.intersects(box));
        double dy = clipY(box, movement.y, obstacles);
        AABB moved = box.move(0.0D, dy, 0.0D);
        // X is always clipped before z here. Minecraft clips z first when the z movement is larger
        // in size, so a diagonal move into a corner can stop in a different place.
        double dx = clipX(moved, movement.x, obstacles);
        moved = moved.move(dx, 0.0D, 0.0D);
        double dz = clipZ(moved, movement.z, obstacles);
        return new Vec3(dx, dy, dz);
    }

    private static double clipY(AABB box, double dy, List<AABB> obstacles) {
        for (AABB o : obstacles) {
            if (o.maxX > box.minX && o.minX < box.maxX && o.maxZ > box.minZ && o.minZ < box.maxZ) {
                if (dy > 0.0D && o.minY >= box.maxY - 1.0E-7D) {
                    dy = Math.min(dy, o.minY - box.maxY);
                } else if (dy < 0.0D && o.maxY <= box.minY + 1.0E-7D) {
                    dy = Math.max(dy, o.maxY - box.minY);
                }
            }
        }
        return dy;
    }

    private static double clipX(AABB box, double dx, List<AABB> obstacles) {
        for (AABB o : obstacles) {
            if (o.maxY > box.minY && o.minY < box.maxY && o.maxZ > box.minZ && o.minZ < box.maxZ) {
                if (dx > 0.0D && o.minX >= box.maxX - 1.0E-7D) {
                    dx = Math.min(dx, o.minX - box.maxX);
                } else if (dx < 0.0D && o.maxX <= box.minX + 1.0E-7D) {
                    dx = Math.max(dx, o.maxX - box.minX);
                }
            }
        }
        return dx;
    }

    private static double clipZ(AABB box, double dz, List<AABB> obstacles) {
        for (AABB o : obstacles) {
            if (o.maxX > box.minX && o.minX < box.maxX && o.maxY > box.minY && o.minY < box.maxY) {
                if (dz > 0.0D && o.minZ >= box.maxZ - 1.0E-7D) {
                    dz = Math.min(dz, o.minZ - box.maxZ);
                } else if (dz < 0.0D && o.maxZ <= box.minZ + 1.0E-7D) {
                    dz = Math.max(dz, o.maxZ - box.minZ);
                }
            }
        }
        return dz;
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void lerpMotion(double x, double y, double z) {
        setDeltaMovement(x, y, z);
    }

    // ---- box and dimensions ----

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB box) {
        this.bb = box;
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        // This always uses the STANDING pose, whereas Minecraft's refreshDimensions uses the
        // entity's current pose.
        this.dimensions = getDimensions(Pose.STANDING);
        setBoundingBox(makeBoundingBox());
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    /**
     * Remembers the previous position and rotation, counts tickCount up, for a passenger places
     * it on its vehicle, then updates the fluid heights.
     */
    public void baseTick() {
        if (ridingVehicle != null && ridingVehicle.isRemoved()) {
            stopRiding();
        }
        setOldPosAndRot();
        tickCount++;
        if (ridingVehicle != null) {
            ridingVehicle.positionRider(this);
        }
        updateFluidHeightAndDoFluidPushing();
    }

    public boolean isAlwaysTicking() {
        return false;
    }

    public boolean touchingUnloadedChunk() {
        return false;
    }

    // ---- removal ----

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void setRemoved(RemovalReason reason) {
        // Unlike Minecraft, no level callback is told of the removal; only the reason and the
        // riding links change.
        if (removalReason == null) {
            removalReason = reason;
        }
        if (reason.shouldDestroy()) {
            stopRiding();
        }
        for (Entity passenger : getPassengers()) {
            passenger.stopRiding();
        }
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isAddedToLevel() {
        return addedToLevel;
    }

    public void onAddedToLevel() {
        addedToLevel = true;
    }

    public void onRemovedFromLevel() {
        addedToLevel = false;
    }

    public void onChunkUnloaded() {
    }

    public Entity changeDimension(DimensionTransition transition) {
        // This returns null without moving the entity, whereas Minecraft's changeDimension moves
        // it to the transition's target level and returns the entity there.
        return null;
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return true;
    }

    // ---- flags ----

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean hasGlowingTag() {
        return glowingTag;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowingTag = glowing;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other);
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    public boolean isControlledByLocalInstance() {
        return !level().isClientSide;
    }

    public boolean shouldRender(double x, double y, double z) {
        return shouldRenderAtSqrDistance(distanceToSqr(x, y, z));
    }

    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        double size = getBoundingBox().getSize() * 64.0D;
        if (Double.isNaN(size)) {
            size = 64.0D;
        }
        return distanceSqr < size * size;
    }

    // ---- fluids ----

    public boolean isInWater() {
        // This is always false, even after updateFluidHeightAndDoFluidPushing has stored a water
        // height. Minecraft answers from whether water was touched on the last fluid update.
        return false;
    }

    public boolean isUnderWater() {
        // This is always false, whereas Minecraft checks whether the eyes are inside water.
        return false;
    }

    public boolean isInWaterOrBubble() {
        return isInWater();
    }

    public boolean isInFluidType() {
        return !fluidHeights.isEmpty();
    }

    public void setFluidTypeHeight(FluidType type, double height) {
        fluidHeights.put(type, height);
    }

    public boolean isPushedByFluid(FluidType type) {
        return true;
    }

    public double getFluidMotionScale(FluidType type) {
        return 0.014D;
    }

    public double getFluidTypeHeight(FluidType type) {
        return fluidHeights.getOrDefault(type, 0.0D);
    }

    /** How deep the box stands in water: from its bottom to the highest water surface inside it. */
    public void updateFluidHeightAndDoFluidPushing() {
        // Only the water depth is measured here. Unlike Minecraft, no current push is added to the
        // motion and no lava or other fluid type is recorded.
        fluidHeights.clear();
        AABB box = getBoundingBox().deflate(0.001D);
        double height = 0.0D;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            FluidState fluid = level().getFluidState(pos);
            if (fluid.is(FluidTags.WATER)) {
                height = Math.max(height, Math.min(pos.getY() + fluid.getHeight(level(), pos), box.maxY) - box.minY);
            }
        }
        if (height > 0.0D) {
            fluidHeights.put(NeoForgeMod.WATER_TYPE.value(), height);
        }
    }

    // ---- riding ----

    public List<Entity> getPassengers() {
        return Collections.unmodifiableList(new ArrayList<>(passengers));
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return ridingVehicle != null;
    }

    public Entity getVehicle() {
        return ridingVehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.isPassenger()) {
            root = root.getVehicle();
        }
        return root;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity passenger : passengers) {
            all.add(passenger);
            for (Entity inner : passenger.getIndirectPassengers()) {
                all.add(inner);
            }
        }
        return all;
    }

    public Stream<Entity> getSelfAndPassengers() {
        return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || ridingVehicle == vehicle) {
            return false;
        }
        for (Entity v = vehicle; v != null; v = v.ridingVehicle) {
            if (v == this) {
                return false;
            }
        }
        if (!force && !vehicle.canAddPassenger(this)) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level(), true)).isCanceled()) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        this.ridingVehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (ridingVehicle != null) {
            Entity old = ridingVehicle;
            if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, old, level(), false)).isCanceled()) {
                return;
            }
            ridingVehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : getPassengers()) {
            passenger.stopRiding();
        }
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) {
            throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        }
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        if (hasPassenger(passenger)) {
            moveFunction.accept(passenger, getX(), getY() + getBbHeight(), getZ());
        }
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    public void onPassengerTurned(Entity passenger) {
    }

    public boolean canRiderInteract() {
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- damage ----

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        hurtMarked = true;
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // Only generic_kill gets past invulnerability here. Minecraft instead tests the
        // bypasses_invulnerability damage type tag, lets creative players through, and also
        // applies fire and fall-damage immunity.
        return isRemoved() || invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }

    public void handleEntityEvent(byte id) {
    }

    // ---- teams and names ----

    public String getScoreboardName() {
        return stringUUID;
    }

    public PlayerTeam getTeam() {
        return level().getScoreboard().getPlayersTeam(getScoreboardName());
    }

    public boolean isAlliedTo(Entity other) {
        return isAlliedTo(other.getTeam());
    }

    public boolean isAlliedTo(Team team) {
        Team own = getTeam();
        return own != null && own.isAlliedTo(team);
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Set<String> getTags() {
        return tags;
    }

    // ---- sound and drops ----

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) {
            level().playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level().isClientSide) {
            return null;
        }
        // No pickup delay is set on the dropped item, unlike Minecraft, which gives it the default
        // delay before it can be picked up.
        ItemEntity item = new ItemEntity(level(), getX(), getY() + yOffset, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        // This returns null, whereas Minecraft's Entity returns an add-entity packet built from
        // the ServerEntity.
        return null;
    }

    // ---- save and load ----

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public boolean save(CompoundTag tag) {
        if (isPassenger() || !shouldBeSaved()) {
            return false;
        }
        String id = getEncodeId();
        if (id == null) {
            return false;
        }
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Unlike Minecraft's save, passengers, air, fire and portal cooldown are not written here;
        // Minecraft nests the riders under Passengers.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", getUUID());
        if (customName != null) {
            // The name is saved as plain text and read back as a literal, so any styling is lost.
            // Minecraft stores CustomName as a serialized component.
            tag.putString("CustomName", customName.getString());
        }
        if (customNameVisible) {
            tag.putBoolean("CustomNameVisible", true);
        }
        if (silent) {
            tag.putBoolean("Silent", true);
        }
        if (noGravity) {
            tag.putBoolean("NoGravity", true);
        }
        if (glowingTag) {
            tag.putBoolean("Glowing", true);
        }
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) {
                list.add(StringTag.valueOf(t));
            }
            tag.put("Tags", list);
        }
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) {
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        if (pos.size() == 3) {
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
        }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) {
            setUUID(tag.getUUID("UUID"));
        }
        if (tag.contains("CustomName", Tag.TAG_STRING)) {
            customName = Component.literal(tag.getString("CustomName"));
        }
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowingTag = tag.getBoolean("Glowing");
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                tags.add(list.getString(i));
            }
        }
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) {
            persistentData = tag.getCompound("NeoForgeData");
        }
        readAdditionalSaveData(tag);
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        String id = getEncodeId();
        if (id != null) {
            tag.putString("id", id);
        }
        return saveWithoutId(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY()
                + ", z=" + getZ() + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}

// Stand-in for Superb Warfare's VehicleEntity: health, energy, seats, inputs, turret, OBBs and data-driven weapons of a vehicle.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.Mod;
import com.atsuishio.superbwarfare.client.animation.entity.VehicleAnimationInstance;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.event.GunEventHandler;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.DestroyInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.OBBEntity;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.inventory.handler.VehicleContainerHandler;
import com.atsuishio.superbwarfare.item.IVehicleInteract;
import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.atsuishio.superbwarfare.item.weapon.CrowbarItem;
import com.atsuishio.superbwarfare.tools.OBB;
import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import software.bernie.geckolib.animatable.GeoEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class VehicleEntity extends Entity implements OBBEntity, GeoEntity {
    protected static final EntityDataAccessor<Float> POWER = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> DELTA_ROT = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Integer> CANNON_RECOIL_TIME = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.INT);
    /** Each seat's rider by entity id ("riders", -1 for none): the server seats them, clients read them from the synced data. */
    protected static final EntityDataAccessor<CompoundTag> SEATS = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.COMPOUND_TAG);
    public static final EntityDataAccessor<Integer> ENERGY = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Boolean> WRECK = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);

    private static final DamageModifier DEFAULT_DAMAGE_MODIFIER = new DamageModifier();

    public double[] blockCollisionCoords = new double[0];
    public int blockCollisionCount;
    public int blockCollisionCacheTick = -1;

    private VehicleData vehicleData;
    private boolean sympatheticDetonated;
    private boolean locked;
    private boolean initialized;
    private String lastDriverUUID = "undefined";

    private final Map<String, GunData> guns = new LinkedHashMap<>();
    private int[] weaponIndex = new int[0];
    private VehicleContainerHandler inventory;
    private List<OBBInfo> obbInfo;
    private List<OBB> obbs;
    private VehicleAnimationInstance<VehicleEntity> animationInstance;

    private boolean leftInput, rightInput, forwardInput, backInput, upInput, downInput, decoyInput, fireInput, sprintInput;
    private float mouseMoveSpeedX, mouseMoveSpeedY;
    private int holdTick;
    private boolean movedByTravel;

    private float roll, prevRoll;
    private float turretYRot, turretXRot, turretYRotO, turretXRotO, turretYRotLock;
    private float gunYRot, gunXRot;
    private float serverYaw, serverPitch;
    private float leftTrack, rightTrack;
    private float targetSpeed, liftSpeed;
    private boolean engineStart, engineStartOver, gearUp;
    private float synchedGearRot, gearRot;
    private float chargeProgress;
    private int interpolationSteps;
    private String aiTurretTargetUUID = "";
    private String aiPassengerWeaponTargetUUID = "";

    private float turretHealth, leftWheelHealth, rightWheelHealth, mainEngineHealth, subEngineHealth;
    private boolean turretDamaged, leftWheelDamaged, rightWheelDamaged, mainEngineDamaged, subEngineDamaged;
    private boolean turretBurned;
    private int turretBurnTimer;

    public VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
        setHealth(getMaxHealth());
        this.turretHealth = getTurretMaxHealth();
        this.leftWheelHealth = getWheelMaxHealth();
        this.rightWheelHealth = getWheelMaxHealth();
        this.mainEngineHealth = getEngineMaxHealth();
        this.subEngineHealth = getEngineMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(POWER, 0.0F);
        builder.define(DELTA_ROT, 0.0F);
        builder.define(CANNON_RECOIL_TIME, 0);
        builder.define(SEATS, new CompoundTag());
        builder.define(ENERGY, 0);
        builder.define(HEALTH, 0.0F);
        builder.define(WRECK, false);
    }

    // ---- data ----

    public VehicleData data() {
        if (vehicleData == null) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
            vehicleData = VehicleData.of(key == null ? "" : key.toString());
        }
        return vehicleData;
    }

    public VehicleData.Computed computed() {
        return data().compute();
    }

    public boolean isInitialized() {
        return initialized;
    }

    // ---- health and damage ----

    public float getHealth() {
        return entityData.get(HEALTH);
    }

    public void setHealth(float health) {
        entityData.set(HEALTH, Mth.clamp(health, 0, getMaxHealth()));
    }

    public float getMaxHealth() {
        return data().compute().getMaxHealth();
    }

    public boolean isWreck() {
        return entityData.get(WRECK);
    }

    public void setWreck(boolean wreck) {
        entityData.set(WRECK, wreck);
    }

    public void setSympatheticDetonated(boolean detonated) {
        this.sympatheticDetonated = detonated;
    }

    public DamageModifier getDamageModifier() {
        return DEFAULT_DAMAGE_MODIFIER;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved()) return false;
        float damage = getDamageModifier().compute(this, source, amount);
        if (damage <= 0) return false;
        setHealth(getHealth() - damage);
        return true;
    }

    /** At 0 health: the riders get out, the vehicle explodes and stays as a wreck. */
    public void destroy() {
        if (level().isClientSide || isRemoved()) return;
        ejectPassengers();
        vehicleExplosion(computed().getDestroyInfo());
        setWreck(true);
    }

    /**
     * The body is empty, so a vehicle destroyed in this stub makes no explosion and deals no blast
     * damage, unlike Superb Warfare, where a destroyed vehicle explodes.
     */
    public void vehicleExplosion(DestroyInfo info) {
    }

    public void generateWreckageLoot() {
        if (level().isClientSide) return;
        VehicleContainerHandler items = getInventory();
        for (int slot = 0; slot < items.getSlots(); slot++) {
            ItemStack stack = items.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                spawnAtLocation(stack.copy());
                items.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    public float getTurretMaxHealth() {
        return getMaxHealth() * 0.5F;
    }

    public float getWheelMaxHealth() {
        return getMaxHealth() * 0.25F;
    }

    public float getEngineMaxHealth() {
        return getMaxHealth() * 0.5F;
    }

    public void handlePartHealth() {
        turretDamaged = turretHealth <= 0;
        leftWheelDamaged = leftWheelHealth <= 0;
        rightWheelDamaged = rightWheelHealth <= 0;
        mainEngineDamaged = mainEngineHealth <= 0;
        subEngineDamaged = subEngineHealth <= 0;
        if (turretBurned && turretBurnTimer > 0) turretBurnTimer--;
    }

    public void setTurretHealth(float value) {
        turretHealth = value;
    }

    public void setLeftWheelHealth(float value) {
        leftWheelHealth = value;
    }

    public void setRightWheelHealth(float value) {
        rightWheelHealth = value;
    }

    public void setMainEngineHealth(float value) {
        mainEngineHealth = value;
    }

    public void setSubEngineHealth(float value) {
        subEngineHealth = value;
    }

    public void setTurretDamaged(boolean value) {
        turretDamaged = value;
    }

    public void setLeftWheelDamaged(boolean value) {
        leftWheelDamaged = value;
    }

    public void setRightWheelDamaged(boolean value) {
        rightWheelDamaged = value;
    }

    public void setMainEngineDamaged(boolean value) {
        mainEngineDamaged = value;
    }

    public void setSubEngineDamaged(boolean value) {
        subEngineDamaged = value;
    }

    public void setTurretBurned(boolean value) {
        turretBurned = value;
    }

    public void setTurretBurnTimer(int value) {
        turretBurnTimer = value;
    }

    // ---- energy ----

    public int getEnergy() {
        return entityData.get(ENERGY);
    }

    public void setEnergy(int energy) {
        entityData.set(ENERGY, Math.max(0, Math.min(energy, getMaxEnergy())));
    }

    public void consumeEnergy(int amount) {
        setEnergy(getEnergy() - amount);
    }

    public int getMaxEnergy() {
        return computed().getMaxEnergy();
    }

    public boolean hasEnergyStorage() {
        return getMaxEnergy() > 0;
    }

    // ---- inventory ----

    public VehicleContainerHandler getInventory() {
        if (inventory == null) inventory = new VehicleContainerHandler(this, computed().getContainerSize());
        return inventory;
    }

    public boolean hasContainer() {
        return getContainerSize() > 0;
    }

    public int getContainerSize() {
        return getInventory().getSlots();
    }

    public ItemStack getItem(int slot) {
        return getInventory().getStackInSlot(slot);
    }

    public ItemStack removeItem(int slot, int amount) {
        return getInventory().extractItem(slot, amount, false);
    }

    public void setChanged() {
    }

    public boolean hasCreativeAmmoBoxCached() {
        VehicleContainerHandler items = getInventory();
        for (int slot = 0; slot < items.getSlots(); slot++) {
            ItemStack stack = items.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (key != null && key.toString().equals("superbwarfare:creative_ammo_box")) return true;
            }
        }
        return false;
    }

    /** A plain chest menu over the vehicle's inventory, a row per nine slots, titled with the vehicle's name. */
    public void openMenu(Player player) {
        if (level().isClientSide || !hasContainer()) return;
        VehicleContainerHandler items = getInventory();
        Container view = new SimpleContainer(items.getSlots()) {
            @Override public ItemStack getItem(int slot) { return items.getStackInSlot(slot); }
            @Override public void setItem(int slot, ItemStack stack) { items.setStackInSlot(slot, stack); }
            @Override public ItemStack removeItem(int slot, int amount) { return items.extractItem(slot, amount, false); }
            @Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, Integer.MAX_VALUE); }
            @Override public int getMaxStackSize() { return items.getSlotLimit(0); }
            @Override public boolean stillValid(Player p) { return !isRemoved(); }
        };
        int rows = Mth.clamp(items.getSlots() / 9, 1, 6);
        MenuType<ChestMenu> type = List.of(MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3,
                MenuType.GENERIC_9x4, MenuType.GENERIC_9x5, MenuType.GENERIC_9x6).get(rows - 1);
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new ChestMenu(type, id, inventory, view, rows), getDisplayName()));
    }

    public void openCustomInventoryScreen(Player player) {
        openMenu(player);
    }

    public boolean getLocked() {
        return locked;
    }

    public String getLastDriverUUID() {
        return lastDriverUUID;
    }

    // ---- seats and passengers ----

    public int getMaxPassengers() {
        return computed().seats().size();
    }

    private Entity[] seatArray() {
        int size = getMaxPassengers();
        int[] ids = entityData.get(SEATS).getIntArray("riders");
        Entity[] array = new Entity[size];
        for (int i = 0; i < Math.min(size, ids.length); i++) array[i] = level().getEntity(ids[i]);
        return array;
    }

    private void setSeats(Entity[] array) {
        if (level().isClientSide) return;
        int[] ids = new int[array.length];
        for (int i = 0; i < array.length; i++) ids[i] = array[i] == null ? -1 : array[i].getId();
        CompoundTag seats = new CompoundTag();
        seats.putIntArray("riders", ids);
        entityData.set(SEATS, seats);
    }

    public List<Entity> getOrderedPassengers() {
        Entity[] array = seatArray();
        List<Entity> ordered = new ArrayList<>(array.length);
        for (Entity entity : array) ordered.add(entity != null && hasPassenger(entity) ? entity : null);
        return ordered;
    }

    public Entity getNthEntity(int index) {
        Entity[] array = seatArray();
        if (index < 0 || index >= array.length) return null;
        Entity entity = array[index];
        return entity != null && hasPassenger(entity) ? entity : null;
    }

    public int getSeatIndex(Entity entity) {
        if (entity == null) return -1;
        Entity[] array = seatArray();
        for (int i = 0; i < array.length; i++) if (array[i] == entity) return i;
        return -1;
    }

    public boolean changeSeat(Entity entity, int index) {
        Entity[] array = seatArray();
        int from = getSeatIndex(entity);
        if (from < 0 || index < 0 || index >= array.length || getNthEntity(index) != null) return false;
        array[from] = null;
        array[index] = entity;
        setSeats(array);
        return true;
    }

    public boolean hasExactlyOnePlayerPassenger() {
        int players = 0;
        for (Entity passenger : getPassengers()) if (passenger instanceof Player) players++;
        return players == 1;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return !isWreck() && getPassengers().size() < getMaxPassengers();
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        Entity[] array = seatArray();
        if (getSeatIndex(passenger) < 0) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == null || !hasPassenger(array[i])) {
                    array[i] = passenger;
                    setSeats(array);
                    break;
                }
            }
        }
        if (getSeatIndex(passenger) == 0 && passenger instanceof Player) lastDriverUUID = passenger.getStringUUID();
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        int index = getSeatIndex(passenger);
        if (index >= 0) {
            Entity[] array = seatArray();
            array[index] = null;
            setSeats(array);
        }
    }

    @Override
    public void positionRider(Entity passenger, Entity.MoveFunction callback) {
        if (!hasPassenger(passenger)) return;
        int index = getSeatIndex(passenger);
        List<SeatInfo> info = computed().seats();
        Vec3 local = index >= 0 && index < info.size() && info.get(index) != null ? info.get(index).getPosition() : Vec3.ZERO;
        Vector3d world = getVehicleTransform(1.0F).transformPosition(new Vector3d(local.x, local.y, local.z));
        callback.accept(passenger, world.x, world.y, world.z);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.getItem() instanceof CrowbarItem) return onCrowbarInteract(stack, player, hand);
        if (stack.getItem() instanceof IVehicleInteract item) return item.onInteractVehicle(this, stack, player, hand);
        if (player.isShiftKeyDown() && hasContainer()) {
            openMenu(player);
            return InteractionResult.SUCCESS;
        }
        if (!level().isClientSide && canAddPassenger(player) && player.startRiding(this)) return InteractionResult.SUCCESS;
        return InteractionResult.PASS;
    }

    /** A sneaking player packs an empty vehicle into its crate stack, which goes to the player. */
    public InteractionResult onCrowbarInteract(ItemStack stack, Player player, InteractionHand hand) {
        if (!player.isShiftKeyDown() || isVehicle()) return InteractionResult.PASS;
        if (level().isClientSide) return InteractionResult.SUCCESS;
        ItemStack crate = ContainerBlockItem.createInstance(this);
        if (!player.getInventory().add(crate)) spawnAtLocation(crate);
        discard();
        return InteractionResult.SUCCESS;
    }

    public Entity getAmmoSupplier() {
        return this;
    }

    // ---- inputs ----

    public void processInput(short keys) {
        leftInput = (keys & 1) != 0;
        rightInput = (keys & 2) != 0;
        forwardInput = (keys & 4) != 0;
        backInput = (keys & 8) != 0;
        upInput = (keys & 16) != 0;
        downInput = (keys & 32) != 0;
        decoyInput = (keys & 64) != 0;
        fireInput = (keys & 128) != 0;
        sprintInput = (keys & 256) != 0;
    }

    public void mouseInput(double x, double y) {
        mouseMoveSpeedX = (float) x;
        mouseMoveSpeedY = (float) y;
    }

    public float getMouseMoveSpeedX() {
        return mouseMoveSpeedX;
    }

    public float getMouseMoveSpeedY() {
        return mouseMoveSpeedY;
    }

    public boolean leftInputDown() {
        return leftInput;
    }

    public boolean rightInputDown() {
        return rightInput;
    }

    public boolean forwardInputDown() {
        return forwardInput;
    }

    public boolean backInputDown() {
        return backInput;
    }

    public boolean upInputDown() {
        return upInput;
    }

    public boolean downInputDown() {
        return downInput;
    }

    public boolean decoyInputDown() {
        return decoyInput;
    }

    public boolean fireInputDown() {
        return fireInput;
    }

    public void setLeftInputDown(boolean down) {
        leftInput = down;
    }

    public void setRightInputDown(boolean down) {
        rightInput = down;
    }

    public void setForwardInputDown(boolean down) {
        forwardInput = down;
    }

    public void setBackInputDown(boolean down) {
        backInput = down;
    }

    public void setUpInputDown(boolean down) {
        upInput = down;
    }

    public void setDownInputDown(boolean down) {
        downInput = down;
    }

    public void setFireInputDown(boolean down) {
        fireInput = down;
    }

    public void setSprintInputDown(boolean down) {
        sprintInput = down;
    }

    public void setHoldTick(int ticks) {
        holdTick = ticks;
    }

    // ---- engine and motion ----

    public float getPower() {
        return entityData.get(POWER);
    }

    public void setPower(float power) {
        entityData.set(POWER, power);
    }

    public void setDeltaRot(float deltaRot) {
        entityData.set(DELTA_ROT, deltaRot);
    }

    public void setTargetSpeed(float speed) {
        targetSpeed = speed;
    }

    public void setLiftSpeed(float speed) {
        liftSpeed = speed;
    }

    public void setEngineStart(boolean start) {
        engineStart = start;
    }

    public void setEngineStartOver(boolean over) {
        engineStartOver = over;
    }

    public boolean getEngineStartOver() {
        return engineStartOver;
    }

    public boolean engineRunning() {
        return getFirstPassenger() != null && !isWreck() && (!hasEnergyStorage() || getEnergy() > 0);
    }

    public float getEngineSoundVolume() {
        return Math.abs(getPower());
    }

    public boolean getGearUp() {
        return gearUp;
    }

    public void setGearUp(boolean up) {
        gearUp = up;
    }

    public float getSynchedGearRot() {
        return synchedGearRot;
    }

    public void setSynchedGearRot(float rot) {
        synchedGearRot = rot;
    }

    public void setGearRot(float rot) {
        gearRot = rot;
    }

    public float getChargeProgress() {
        return chargeProgress;
    }

    public void setChargeProgress(float progress) {
        chargeProgress = progress;
    }

    public float getLeftTrack() {
        return leftTrack;
    }

    public void setLeftTrack(float track) {
        leftTrack = track;
    }

    public float getRightTrack() {
        return rightTrack;
    }

    public void setRightTrack(float track) {
        rightTrack = track;
    }

    public double getMass() {
        return computed().getMass();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    public boolean canCrushEntities() {
        return true;
    }

    public void setInterpolationSteps(int steps) {
        interpolationSteps = steps;
    }

    /** The entity's own per-tick state; a wreck's lifetime is counted here in the game. */
    @Override
    public void baseTick() {
        super.baseTick();
    }

    @Override
    public void tick() {
        super.tick();
        prevRoll = roll;
        turretYRotO = turretYRot;
        turretXRotO = turretXRot;
        if (!level().isClientSide) {
            initialized = true;
            if (getHealth() <= 0 && !isWreck() && !isRemoved()) {
                destroy();
                if (isRemoved()) return;
            }
            int recoil = entityData.get(CANNON_RECOIL_TIME);
            if (recoil > 0) entityData.set(CANNON_RECOIL_TIME, recoil - 1);
            Entity supplier = getAmmoSupplier();
            for (GunData gun : getGunDataMap().values()) {
                GunEventHandler.INSTANCE.gunTick(supplier, gun, false, 0);
                if (gun.shouldStartReloading(supplier)) gun.startReload();
            }
            handlePartHealth();
            adjustTurretAngle();
        } else {
            handleClientSync();
        }
        movedByTravel = false;
        travel();
        if (!movedByTravel) vMove(MoverType.SELF, getDeltaMovement());
        if (!level().isClientSide) {
            crushEntities();
            supportEntities();
            preventStacking();
        }
        updateOBB();
        refreshBoundingBoxFromOBBs();
    }

    /** Sets this tick's motion: the engine of the vehicle's engine type, then friction or drag, then gravity. The tick moves by it. */
    public void travel() {
        switch (computed().getEngineType()) {
            case TRACK, WHEEL -> VehicleEngineUtils.trackEngine(this, new EngineInfo.Track());
            case SHIP -> VehicleEngineUtils.shipEngine(this);
            case AIRCRAFT, HELICOPTER -> VehicleEngineUtils.aircraftEngine(this);
            case AIRSHIP -> VehicleEngineUtils.airshipEngine(this);
            default -> {
            }
        }
        Vec3 motion = getDeltaMovement();
        motion = onGround() ? new Vec3(motion.x * 0.8, motion.y, motion.z * 0.8) : motion.scale(0.98);
        setDeltaMovement(isNoGravity() ? motion : motion.add(0, -computed().getGravity(), 0));
    }

    /** A travel() that moves the vehicle itself keeps the tick from moving it again. */
    @Override
    public void move(MoverType type, Vec3 movement) {
        if (type == MoverType.SELF) movedByTravel = true;
        super.move(type, movement);
    }

    public void vMove(MoverType type, Vec3 movement) {
        setDeltaMovement(movement);
        move(type, vCollide(movement));
    }

    public Vec3 vCollide(Vec3 movement) {
        return movement;
    }

    public void pushNew(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
    }

    /**
     * The body is empty, so in this stub a moving vehicle never hurts or pushes the entities it
     * runs into, unlike Superb Warfare, where driving into mobs damages them.
     */
    public void crushEntities() {
    }

    public void supportEntities() {
    }

    public void preventStacking() {
    }

    public boolean isInObb(Entity entity, Vec3 motion) {
        AABB box = entity.getBoundingBox().move(motion);
        for (OBB obb : getOBBs()) if (OBB.isColliding(obb, box)) return true;
        return false;
    }

    // ---- rotation ----

    public float getRoll() {
        return roll;
    }

    public float getRoll(float partialTick) {
        return Mth.lerp(partialTick, prevRoll, roll);
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public void setZRot(float roll) {
        this.roll = roll;
    }

    public float getPrevRoll() {
        return prevRoll;
    }

    public void setPrevRoll(float roll) {
        this.prevRoll = roll;
    }

    public float getYaw(float partialTick) {
        return Mth.rotLerp(partialTick, yRotO, getYRot());
    }

    public float getPitch(float partialTick) {
        return Mth.lerp(partialTick, xRotO, getXRot());
    }

    public float getFakePitch() {
        return 0;
    }

    public float getFakePitchO() {
        return 0;
    }

    public float getFakeRoll() {
        return 0;
    }

    public float getFakeRollO() {
        return 0;
    }

    public double getRotateOffsetHeight() {
        return 0;
    }

    public float getServerYaw() {
        return serverYaw;
    }

    public void setServerYaw(float yaw) {
        serverYaw = yaw;
    }

    public float getServerPitch() {
        return serverPitch;
    }

    public void setServerPitch(float pitch) {
        serverPitch = pitch;
    }

    public Matrix4d getVehicleTransform(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY());
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Matrix4d().translation(x, y, z)
                .rotateY(Math.toRadians(-getYaw(partialTick)))
                .rotateX(Math.toRadians(getPitch(partialTick)))
                .rotateZ(Math.toRadians(getRoll(partialTick)));
    }

    public Matrix4d getTurretTransform(float partialTick) {
        return getVehicleTransform(partialTick)
                .rotateY(Math.toRadians(getTurretYaw(partialTick)))
                .rotateX(Math.toRadians(getTurretPitch(partialTick)));
    }

    public Matrix4d getTransformFromString(String name, float partialTick) {
        return "Turret".equalsIgnoreCase(name) ? getTurretTransform(partialTick) : getVehicleTransform(partialTick);
    }

    public Quaterniond getRotationFromString(String name, float partialTick) {
        return getTransformFromString(name, partialTick).getNormalizedRotation(new Quaterniond());
    }

    public Quaterniond getRotationFromString(String name) {
        return getRotationFromString(name, 1.0F);
    }

    // ---- turret ----

    public float getTurretYRot() {
        return turretYRot;
    }

    public void setTurretYRot(float rot) {
        turretYRot = rot;
    }

    public float getTurretXRot() {
        return turretXRot;
    }

    public void setTurretXRot(float rot) {
        turretXRot = rot;
    }

    public float getTurretYRotO() {
        return turretYRotO;
    }

    public void setTurretYRotO(float rot) {
        turretYRotO = rot;
    }

    public float getTurretXRotO() {
        return turretXRotO;
    }

    public void setTurretXRotO(float rot) {
        turretXRotO = rot;
    }

    public void setTurretYRotLock(float rot) {
        turretYRotLock = rot;
    }

    public float getTurretYaw(float partialTick) {
        return Mth.lerp(partialTick, turretYRotO, turretYRot);
    }

    public float getTurretPitch(float partialTick) {
        return Mth.lerp(partialTick, turretXRotO, turretXRot);
    }

    public float getTurretTurnXSpeed() {
        return computed().getTurretTurnXSpeed();
    }

    public float getTurretTurnYSpeed() {
        return computed().getTurretTurnYSpeed();
    }

    public float getTurretMinPitch() {
        return computed().getTurretMinPitch();
    }

    public float getTurretMaxPitch() {
        return computed().getTurretMaxPitch();
    }

    public float getTurretMinYaw() {
        return computed().getTurretMinYaw();
    }

    public float getTurretMaxYaw() {
        return computed().getTurretMaxYaw();
    }

    public int getTurretControllerIndex() {
        return computed().getTurretControllerIndex();
    }

    public int getPassengerWeaponStationControllerIndex() {
        return computed().getPassengerWeaponStationControllerIndex();
    }

    public Vec3 getBarrelPosition() {
        return Vec3.ZERO;
    }

    /** Turns the turret toward a world direction, limited by turn speed and the yaw range; turretXRot is negative upward, so elevation stays in [min, max] pitch. */
    public void turretAutoAimFromVector(Vec3 direction) {
        if (direction.lengthSqr() < 1.0E-12) return;
        Vec3 d = direction.normalize();
        // The turret's yaw is the hull-space heading atan2(x, z): positive turns toward the hull's +x side.
        float targetYaw = Mth.wrapDegrees(getYRot() - (float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        float targetPitch = (float) -Math.toDegrees(Math.asin(Mth.clamp(d.y, -1, 1)));
        float yawDelta = Mth.clamp(Mth.wrapDegrees(targetYaw - turretYRot), -getTurretTurnYSpeed(), getTurretTurnYSpeed());
        float pitchDelta = Mth.clamp(targetPitch - turretXRot, -getTurretTurnXSpeed(), getTurretTurnXSpeed());
        float newYaw = Mth.clamp(Mth.wrapDegrees(turretYRot + yawDelta), getTurretMinYaw(), getTurretMaxYaw());
        float newPitch = Mth.clamp(turretXRot + pitchDelta, -getTurretMaxPitch(), -getTurretMinPitch());
        turretTurnSound(newPitch - turretXRot, newYaw - turretYRot, 0.95F);
        turretYRot = newYaw;
        turretXRot = newPitch;
    }

    public void passengerWeaponAutoAimFormVector(Vec3 direction) {
        if (direction.lengthSqr() < 1.0E-12) return;
        Vec3 d = direction.normalize();
        gunYRot = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-d.x, d.z)) - getYRot());
        gunXRot = (float) -Math.toDegrees(Math.asin(Mth.clamp(d.y, -1, 1)));
    }

    public float getGunYRot() {
        return gunYRot;
    }

    public float getGunXRot() {
        return gunXRot;
    }

    public void setAiTurretTargetUUID(String uuid) {
        aiTurretTargetUUID = uuid;
    }

    public void setAiPassengerWeaponTargetUUID(String uuid) {
        aiPassengerWeaponTargetUUID = uuid;
    }

    public void adjustTurretAngle() {
        Entity controller = getNthEntity(getTurretControllerIndex());
        if (controller != null) turretAutoAimFromVector(controller.getViewVector(1.0F));
    }

    public void turretTurnSound(float pitchDelta, float yawDelta, float pitch) {
    }

    // ---- weapons ----

    public Map<String, GunData> getGunDataMap() {
        if (guns.isEmpty()) {
            for (Map.Entry<String, JsonObject> entry : computed().weapons().entrySet()) {
                Item item = ModItems.VEHICLE_GUN.isBound() ? ModItems.VEHICLE_GUN.get() : Items.AIR;
                guns.put(entry.getKey(), new GunData(item, entry.getValue()));
            }
        }
        return guns;
    }

    public GunData getGunData(String name) {
        return name == null ? null : getGunDataMap().get(name);
    }

    public GunData getGunData(int seat) {
        return getGunData(seat, getWeaponIndex(seat));
    }

    public GunData getGunData(int seat, int index) {
        return getGunData(getGunName(seat, index));
    }

    public void modifyGunData(String name, Consumer<GunData> action) {
        GunData gun = getGunData(name);
        if (gun != null) action.accept(gun);
    }

    private List<String> seatWeapons(int seat) {
        List<SeatInfo> info = computed().seats();
        if (seat >= 0 && seat < info.size() && info.get(seat) != null) return info.get(seat).weapons();
        return seat == 0 && info.isEmpty() ? new ArrayList<>(getGunDataMap().keySet()) : Collections.emptyList();
    }

    public int getWeaponIndex(int seat) {
        if (seat < 0) return -1;
        if (weaponIndex.length <= seat) weaponIndex = Arrays.copyOf(weaponIndex, seat + 1);
        return weaponIndex[seat];
    }

    public void setWeaponIndex(int seat, int index) {
        if (seat < 0) return;
        if (weaponIndex.length <= seat) weaponIndex = Arrays.copyOf(weaponIndex, seat + 1);
        weaponIndex[seat] = index;
    }

    public String getGunName(int seat) {
        return getGunName(seat, getWeaponIndex(seat));
    }

    public String getGunName(int seat, int index) {
        List<String> weapons = seatWeapons(seat);
        return index >= 0 && index < weapons.size() ? weapons.get(index) : null;
    }

    public int getAmmo(GunData data) {
        return data == null ? 0 : data.ammo.get();
    }

    public int vehicleWeaponRpm(String weapon) {
        GunData gun = getGunData(weapon);
        return gun == null ? 0 : gun.get(GunProp.RPM);
    }

    public int vehicleWeaponRpm(LivingEntity shooter) {
        return vehicleWeaponRpm(getGunName(getSeatIndex(shooter)));
    }

    public double getProjectileVelocity(String weapon) {
        GunData gun = getGunData(weapon);
        return gun == null ? 0 : gun.get(GunProp.VELOCITY);
    }

    public double getProjectileGravity(String weapon) {
        GunData gun = getGunData(weapon);
        return gun == null ? 0 : gun.get(GunProp.GRAVITY);
    }

    public Vec3 getShootPos(String weapon, float partialTick) {
        GunData gun = getGunData(weapon);
        Vec3 local = Vec3.ZERO;
        if (gun != null) {
            ShootPos pos = gun.get(GunProp.SHOOT_POS);
            if (!pos.getPositions().isEmpty()) {
                local = pos.getPositions().get(Math.floorMod(gun.fireIndex.get(), pos.getPositions().size()));
            }
        }
        Vector3d world = getTurretTransform(partialTick).transformPosition(new Vector3d(local.x, local.y, local.z));
        return new Vec3(world.x, world.y, world.z);
    }

    public Vec3 getShootVec(String weapon, float partialTick) {
        Vector3d forward = getTurretTransform(partialTick).transformDirection(new Vector3d(0, 0, 1)).normalize();
        return new Vec3(forward.x, forward.y, forward.z);
    }

    public Vec3 getShootPos(Entity shooter, float partialTick) {
        return getShootPos(getGunName(getSeatIndex(shooter)), partialTick);
    }

    public Vec3 getShootVec(Entity shooter, float partialTick) {
        return getShootVec(getGunName(getSeatIndex(shooter)), partialTick);
    }

    public Vec3 getShootPosForHud(Entity shooter, float partialTick) {
        return getShootPos(shooter, partialTick);
    }

    public Vec3 getShootDirectionForHud(Entity shooter, float partialTick) {
        return getShootVec(shooter, partialTick);
    }

    public boolean canShoot(LivingEntity shooter) {
        if (isWreck()) return false;
        GunData gun = getGunData(getGunName(getSeatIndex(shooter)));
        return gun != null && gun.canShoot(getAmmoSupplier());
    }

    public void vehicleShoot(LivingEntity shooter, String weapon, UUID target, Vec3 targetPos) {
        if (!(level() instanceof ServerLevel) || isWreck()) return;
        GunData gun = getGunData(weapon);
        if (gun == null || !gun.canShoot(getAmmoSupplier())) return;
        // The shot itself goes out as server work queued for now, as SuperbWarfare queues it; its effects follow.
        Mod.Companion.queueServerWork(0, () -> vehicleShoot$lambda$26$lambda$25(this, shooter, weapon, target, targetPos, gun));
        afterShoot(gun, getShootVec(weapon, 1.0F));
        playShootSound3p(shooter, gun, getShootPos(weapon, 1.0F));
    }

    private static void vehicleShoot$lambda$26$lambda$25(VehicleEntity vehicle, LivingEntity shooter, String weapon, UUID target, Vec3 targetPos, GunData gun) {
        gun.shoot(new ShootParameters(vehicle.getAmmoSupplier(), shooter, (ServerLevel) vehicle.level(), vehicle.getShootPos(weapon, 1.0F),
                vehicle.getShootVec(weapon, 1.0F), gun, gun.get(GunProp.SPREAD), true, target, targetPos));
    }

    public void vehicleShoot(LivingEntity shooter, String weapon, Vec3 targetPos) {
        vehicleShoot(shooter, weapon, null, targetPos);
    }

    public void vehicleShoot(LivingEntity shooter, UUID target, Vec3 targetPos) {
        vehicleShoot(shooter, getGunName(getSeatIndex(shooter)), target, targetPos);
    }

    public void afterShoot(GunData gun, Vec3 direction) {
        entityData.set(CANNON_RECOIL_TIME, 40);
    }

    public void playShootSound3p(LivingEntity shooter, String weapon) {
    }

    /**
     * The body is empty, so a shot fired through vehicleShoot makes no sound in this stub, unlike
     * Superb Warfare, where vehicle weapons play a firing sound that nearby players hear.
     */
    public void playShootSound3p(LivingEntity shooter, GunData gun, Vec3 position) {
    }

    public VehicleAnimationInstance<VehicleEntity> getAnimationInstance() {
        if (animationInstance == null) animationInstance = new VehicleAnimationInstance<>(this);
        return animationInstance;
    }

    // ---- OBBs ----

    private List<OBBInfo> obbInfo() {
        if (obbInfo == null) obbInfo = computed().getOBBInfo();
        return obbInfo;
    }

    @Override
    public List<OBB> getOBBs() {
        if (obbs == null) {
            obbs = new ArrayList<>();
            for (OBBInfo info : obbInfo()) obbs.add(info.getOBB());
            updateOBB();
        }
        return obbs;
    }

    public OBBInfo getCollisionOBBInfo() {
        for (OBBInfo info : obbInfo()) if (info.getPart() == OBB.Part.COLLISION) return info;
        return null;
    }

    public OBB getCollisionOBB() {
        OBBInfo info = getCollisionOBBInfo();
        return info == null ? null : info.getOBB();
    }

    public void updateOBB() {
        List<OBBInfo> infos = obbInfo();
        if (infos.isEmpty()) return;
        Matrix4d transform = getVehicleTransform(1.0F);
        Quaterniond rotation = transform.getNormalizedRotation(new Quaterniond());
        for (OBBInfo info : infos) {
            Vec3 p = info.getPosition();
            OBB box = info.getOBB();
            box.setCenter(transform.transformPosition(new Vector3d(p.x, p.y, p.z)));
            box.updateRotation(new Quaterniond(rotation));
        }
    }

    @Override
    public boolean enableAABB() {
        return getOBBs().isEmpty();
    }

    /** The box around the OBBs and the collision OBB, which the native collision uses. */
    public void refreshBoundingBoxFromOBBs() {
        List<OBB> boxes = new ArrayList<>(getOBBs());
        OBB collision = getCollisionOBB();
        if (collision != null && !boxes.contains(collision)) boxes.add(collision);
        if (boxes.isEmpty()) return;
        AABB bounds = null;
        for (OBB box : boxes) {
            AABB world = OBB.getWorldAABB(box);
            bounds = bounds == null ? world : bounds.minmax(world);
        }
        setBoundingBox(bounds);
    }

    public AABB getCombinedAABB() {
        AABB bounds = getBoundingBox();
        for (OBB box : getOBBs()) bounds = bounds.minmax(OBB.getWorldAABB(box));
        return bounds;
    }

    // ---- camera ----

    public Vec3 getCameraPosition(float partialTick, Player player, boolean zoom, boolean firstPerson) {
        return player.getEyePosition(partialTick);
    }

    public Vec2 getCameraRotation(float partialTick, Player player, boolean zoom, boolean firstPerson) {
        return new Vec2(player.getViewYRot(partialTick), player.getViewXRot(partialTick));
    }

    public Vec3 getThirdPersonCameraPosition() {
        return new Vec3(4, 1, 0);
    }

    public double getDefaultZoom(Entity entity) {
        return 1;
    }

    public double getSensitivity(double original, boolean zoom, int seat, boolean onGround) {
        return original;
    }

    public boolean useAircraftCamera(int seat) {
        return false;
    }

    public Vec3 getZoomPos(Player player, float partialTick) {
        return player.getEyePosition(partialTick);
    }

    public Vec3 getCameraPos(Player player, float partialTick) {
        return player.getEyePosition(partialTick);
    }

    public void handleClientSync() {
    }

    // ---- save and load ----

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) entityData.set(HEALTH, tag.getFloat("Health"));
        entityData.set(ENERGY, tag.getInt("Energy"));
        entityData.set(WRECK, tag.getBoolean("Wreck"));
        locked = tag.getBoolean("Locked");
        if (tag.contains("LastDriver")) lastDriverUUID = tag.getString("LastDriver");
        turretYRot = tag.getFloat("TurretYRot");
        turretXRot = tag.getFloat("TurretXRot");
        CompoundTag weapons = tag.getCompound("Weapons");
        for (Map.Entry<String, GunData> entry : getGunDataMap().entrySet()) {
            CompoundTag gunTag = weapons.getCompound(entry.getKey());
            GunData gun = entry.getValue();
            gun.ammo.set(gunTag.getInt("Ammo"));
            gun.virtualAmmo.set(gunTag.getInt("VirtualAmmo"));
            gun.selectedAmmoType.set(gunTag.getInt("SelectedAmmoType"));
            gun.fireIndex.set(gunTag.getInt("FireIndex"));
        }
        ListTag items = tag.getList("Items", 10);
        VehicleContainerHandler handler = getInventory();
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.getCompound(i);
            int slot = item.getInt("Slot");
            if (slot >= 0 && slot < handler.getSlots()) handler.setStackInSlot(slot, ItemStack.parseOptional(registryAccess(), item));
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putInt("Energy", getEnergy());
        tag.putBoolean("Wreck", isWreck());
        tag.putBoolean("Locked", locked);
        tag.putString("LastDriver", lastDriverUUID);
        tag.putFloat("TurretYRot", turretYRot);
        tag.putFloat("TurretXRot", turretXRot);
        CompoundTag weapons = new CompoundTag();
        for (Map.Entry<String, GunData> entry : getGunDataMap().entrySet()) {
            CompoundTag gunTag = new CompoundTag();
            GunData gun = entry.getValue();
            gunTag.putInt("Ammo", gun.ammo.get());
            gunTag.putInt("VirtualAmmo", gun.virtualAmmo.get());
            gunTag.putInt("SelectedAmmoType", gun.selectedAmmoType.get());
            gunTag.putInt("FireIndex", gun.fireIndex.get());
            weapons.put(entry.getKey(), gunTag);
        }
        tag.put("Weapons", weapons);
        ListTag items = new ListTag();
        VehicleContainerHandler handler = getInventory();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            CompoundTag item = (CompoundTag) stack.save(registryAccess());
            item.putInt("Slot", slot);
            items.add(item);
        }
        tag.put("Items", items);
    }
}

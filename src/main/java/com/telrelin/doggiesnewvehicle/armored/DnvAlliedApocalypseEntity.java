/*
 * Autonomous, unmannable variant of the Apocalypse tank. Team membership, weapon admission,
 * targeting and movement, and energy supply are handled by four helper objects, with weapons
 * shared into autonomy. On the server, tick runs the supply and autonomy hooks around the base
 * tick, then syncs turret yaw, pitch and power so clients show the AI's aim. Guard flags record
 * when energy changes or movement come from the base class's own code, letting the overrides tell
 * those paths apart. All helper state is saved inside one nested compound.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.api.lifecycle.DnvRemovalLifecycle;
import com.telrelin.doggiesnewvehicle.artillery.energy.DnvAutonomousEnergy;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DnvAlliedApocalypseEntity extends DnvApocalypseEntity implements DnvAutonomousEnergy, DnvRemovalLifecycle {
    public static final String TYPE_ID = "doggievehicle:apocalypse_ai";
    /**
     * Written by the server and read by clients each tick in synchronizeAim.
     */
    private static final EntityDataAccessor<Float> AI_YAW =
            SynchedEntityData.defineId(DnvAlliedApocalypseEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AI_PITCH =
            SynchedEntityData.defineId(DnvAlliedApocalypseEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AI_POWER =
            SynchedEntityData.defineId(DnvAlliedApocalypseEntity.class, EntityDataSerializers.FLOAT);

    private final ApocalypseAlliedMembership membership = new ApocalypseAlliedMembership();
    private final ApocalypseAutonomousWeapons weapons = new ApocalypseAutonomousWeapons(this);
    private final ApocalypseAutonomy autonomy = new ApocalypseAutonomy(this, weapons);
    private final ApocalypseAutonomousSupply supply = new ApocalypseAutonomousSupply(this);
    private UUID deployer;
    private boolean driving;
    private boolean nativeMotionActive;
    /**
     * True only while this class's setEnergy or consumeEnergy is running; reported through
     * nativeEnergyMutation.
     */
    private boolean nativeEnergyMutation;

    @Override public boolean nativeEnergyMutation() {
        return nativeEnergyMutation;
    }

    @Override public void setEnergy(int energy) {
        // The previous value is restored rather than cleared, so a nested call does not drop the
        // flag early, and finally restores it even if super throws.
        boolean previous = nativeEnergyMutation;
        nativeEnergyMutation = true;
        try {
            super.setEnergy(energy);
        } finally {
            nativeEnergyMutation = previous;
        }
    }

    @Override public void consumeEnergy(int energy) {
        boolean previous = nativeEnergyMutation;
        nativeEnergyMutation = true;
        try {
            super.consumeEnergy(energy);
        } finally {
            nativeEnergyMutation = previous;
        }
    }

    public DnvAlliedApocalypseEntity(EntityType<? extends DnvAlliedApocalypseEntity> type, Level level) {
        super(type, level);
    }

    public void deployedBy(Player player) {
        deployer = player.getUUID();
        // Passes the team name, or null when the player has no team.
        membership.request(player.getTeam() == null ? null : player.getTeam().getName());
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AI_YAW, 0.0F);
        builder.define(AI_PITCH, 0.0F);
        builder.define(AI_POWER, 0.0F);
    }

    @Override public void onAddedToLevel() {
        super.onAddedToLevel();
        membership.added(this);
    }

    /**
     * Ready only on the server, after membership is initialized, while alive, not removed or
     * wrecked, with no passengers, and only if the level's UUID lookup returns this exact object,
     * so a stray copy with the same UUID is never ready.
     */
    public boolean autonomousReady() {
        return level() instanceof ServerLevel server && membership.initialized()
                && !isRemoved() && !isWreck() && isAlive() && getPassengers().isEmpty()
                && server.getEntity(getUUID()) == this;
    }

    public boolean nativeDriveAuthorized() {
        // driving is true only during travel, so this authorizes driving only from inside that
        // call.
        return driving && autonomousReady();
    }

    @Override public boolean engineRunning() {
        // Depends only on energy and liveness, with no driver check.
        return isAlive() && !isRemoved() && !isWreck() && getEnergy() > 0;
    }

    @Override public void tick() {
        if (!level().isClientSide) {
            // supply ticks both before and after super.tick, so it runs twice per server tick.
            supply.tick();
            autonomy.beforeNativeTick();
        }
        super.tick();
        if (!level().isClientSide) {
            supply.tick();
            autonomy.afterNativeTick();
        }
        // Runs on both sides: the server publishes its aim and clients copy it back in.
        synchronizeAim();
    }

    private void synchronizeAim() {
        if (level().isClientSide) {
            setTurretYRot(entityData.get(AI_YAW));
            setTurretXRot(entityData.get(AI_PITCH));
            setPower(entityData.get(AI_POWER));
        } else {
            entityData.set(AI_YAW, getTurretYRot());
            entityData.set(AI_PITCH, getTurretXRot());
            entityData.set(AI_POWER, getPower());
        }
    }

    boolean activeEnemy(Entity enemy) {
        return autonomy.activeEnemy(enemy);
    }

    @Override public boolean admitNativeProjectile(ServerLevel level, Entity projectile, ShootParameters parameters) {
        return weapons.admit(level, projectile, parameters);
    }

    @Override public boolean nativeProjectileAccepted(ShootParameters parameters) {
        return weapons.accepted(parameters);
    }

    /**
     * Fixed movement caps that the base class reads for this variant.
     */
    @Override protected double forwardSpeedLimit() {
        return 0.4;
    }

    @Override protected double reverseSpeedLimit() {
        return 0.2;
    }

    @Override protected float hullTurnLimit() {
        return 1.0F;
    }

    @Override public float getTurretTurnXSpeed() {
        return 2.25F;
    }

    @Override public float getTurretTurnYSpeed() {
        return 2.25F;
    }

    @Override public void travel() {
        // driving is set for the length of super.travel and reset in finally, so an exception
        // cannot leave driving authorized.
        driving = autonomousReady();
        try {
            super.travel();
        } finally {
            driving = false;
        }
    }

    /**
     * Marks positions set during vMove so setPos can tell base-class physics apart from other
     * callers.
     */
    @Override public void vMove(MoverType type, Vec3 motion) {
        boolean previous = nativeMotionActive;
        nativeMotionActive = true;
        try {
            super.vMove(type, motion);
        } finally {
            nativeMotionActive = previous;
        }
    }

    @Override public void setPos(double x, double y, double z) {
        // Rejected only on the authoritative server copy, outside vMove, when the move goes down
        // by more than 1.0E-7 into blocked space. Example: an outside setPos lowering the tank by
        // 0.5 into a block is ignored, while sideways or upward moves always apply.
        if (!nativeMotionActive && y < getY() - 1.0E-7
                && level() instanceof ServerLevel server && server.getEntity(getUUID()) == this
                && !supportDestinationClear(server, x, y, z)) {
            return;
        }
        super.setPos(x, y, z);
    }

    /**
     * Moves the collision OBB by the requested delta, requires every chunk under its world AABB to
     * be loaded, then tests each block collision box against the oriented box. A missing OBB or an
     * unloaded chunk counts as not clear.
     */
    private boolean supportDestinationClear(ServerLevel server, double x, double y, double z) {
        OBB physics = getCollisionOBB();
        if (physics == null) return false;
        OBB shifted = physics.move(new Vec3(x - getX(), y - getY(), z - getZ()));
        AABB bounds = OBB.getWorldAABB(shifted);
        if (!server.hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) return false;
        for (VoxelShape shape : server.getBlockCollisions(this, bounds)) {
            for (AABB part : shape.toAabbs()) {
                if (OBB.isColliding(shifted, part)) return false;
            }
        }
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // No entity can ever board, which keeps the passenger-empty condition in autonomousReady
        // true.
        return false;
    }

    private boolean mayService(Player player) {
        // Spectators are always refused. Creative players, permission level 2 or higher, the
        // deployer, and allies may service the tank, and so may anyone when no deployer is
        // recorded.
        return player != null && !player.isSpectator() && (player.isCreative()
                || player.hasPermissions(2) || deployer == null || deployer.equals(player.getUUID())
                || isAlliedTo(player));
    }

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        return mayService(player) ? super.interact(player, hand) : InteractionResult.FAIL;
    }

    @Override public void openMenu(Player player) {
        if (mayService(player)) super.openMenu(player);
    }

    @Override public void remove(Entity.RemovalReason reason) {
        // External state is released before super.remove, so the autonomy and membership helpers
        // see the entity before it is removed.
        releaseExternalState(reason);
        super.remove(reason);
    }

    @Override public void releaseExternalState(Entity.RemovalReason reason) {
        autonomy.clear();
        membership.removed(this, reason);
        driving = false;
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Helper state is nested under one compound; load reads the helpers in the same order they
        // are saved.
        CompoundTag ai = new CompoundTag();
        ai.putInt("Schema", 1);
        if (deployer != null) ai.putUUID("Deployer", deployer);
        membership.save(ai);
        autonomy.save(ai);
        weapons.save(ai);
        supply.save(ai);
        tag.put("DnvAlliedApocalypse", ai);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing compound comes back empty, which leaves deployer null and gives the helpers an
        // empty tag.
        CompoundTag ai = tag.getCompound("DnvAlliedApocalypse");
        deployer = ai.hasUUID("Deployer") ? ai.getUUID("Deployer") : null;
        membership.load(ai);
        autonomy.load(ai);
        weapons.load(ai);
        supply.load(ai);
        // Loading never resumes driving; only travel sets it.
        driving = false;
    }
}

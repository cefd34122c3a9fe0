// Stand-in for Superb Warfare's AutoAimableEntity: an owned turret vehicle that seeks and aims at targets by itself.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.data.vehicle.subdata.SeekInfo;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class AutoAimableEntity extends VehicleEntity {
    public static final EntityDataAccessor<String> TARGET_UUID = SynchedEntityData.defineId(AutoAimableEntity.class, EntityDataSerializers.STRING);
    public static final EntityDataAccessor<Boolean> ACTIVE = SynchedEntityData.defineId(AutoAimableEntity.class, EntityDataSerializers.BOOLEAN);

    private UUID ownerUUID;
    private int changeTargetTimer;

    public AutoAimableEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_UUID, "none");
        builder.define(ACTIVE, true);
    }

    public Optional<UUID> getOptionalOwnerUUID() {
        return Optional.ofNullable(ownerUUID);
    }

    public void setOwnerUUID(UUID owner) {
        this.ownerUUID = owner;
    }

    public LivingEntity getOwner() {
        Entity owner = ownerUUID == null ? null : EntityFindUtil.findEntity(level(), ownerUUID.toString());
        return owner instanceof LivingEntity living ? living : null;
    }

    public boolean getActive() {
        return entityData.get(ACTIVE);
    }

    public int getChangeTargetTimer() {
        return changeTargetTimer;
    }

    public void setChangeTargetTimer(int timer) {
        this.changeTargetTimer = timer;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && !isRemoved() && !isWreck() && getActive() && getFirstPassenger() == null) autoAim();
    }

    /** Aims the turret at the nearest enemy within the vehicle's seek range. */
    public void autoAim() {
        SeekInfo seek = computed().getSeekInfo();
        if (seek == null) return;
        Vec3 origin = position();
        double min = seek.getMinSeekRange() * seek.getMinSeekRange();
        double max = seek.getMaxSeekRange() * seek.getMaxSeekRange();
        List<Entity> candidates = level().getEntities(this, getBoundingBox().inflate(seek.getMaxSeekRange()),
                entity -> entity.isAlive() && basicEnemyFilter(entity)
                        && entity.distanceToSqr(origin) >= min && entity.distanceToSqr(origin) <= max);
        Entity best = null;
        for (Entity candidate : candidates) {
            if (best == null || candidate.distanceToSqr(origin) < best.distanceToSqr(origin)) best = candidate;
        }
        if (best == null) {
            entityData.set(TARGET_UUID, "none");
            return;
        }
        entityData.set(TARGET_UUID, best.getStringUUID());
        turretAutoAimFromVector(best.getBoundingBox().getCenter().subtract(origin));
    }

    public boolean basicEnemyFilter(Entity entity) {
        return entity instanceof Enemy && entity != this && !entity.isSpectator();
    }

    /** True when nothing solid lies between the muzzle and the target's centre. */
    public boolean checkNoClip(Entity target, Vec3 muzzle) {
        Vec3 to = target.getBoundingBox().getCenter();
        return level().clip(new ClipContext(muzzle, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    /** True when the elevation from the muzzle to the target (positive upward) lies within the given pitch range. */
    public boolean canAim(Vec3 muzzle, Entity target, float minPitch, float maxPitch) {
        Vec3 d = target.getBoundingBox().getCenter().subtract(muzzle);
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        double elevation = Math.toDegrees(Math.atan2(d.y, horizontal));
        return elevation >= minPitch && elevation <= maxPitch;
    }

    /** True for an entity at least the given size that is moving toward the origin. */
    public boolean isThreateningEntity(Entity entity, double minSize, Vec3 origin) {
        if (entity.getBoundingBox().getSize() < minSize) return false;
        Vec3 motion = entity.getDeltaMovement();
        return motion.lengthSqr() > 1.0E-6 && motion.dot(origin.subtract(entity.position())) > 0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (tag.contains("Active")) entityData.set(ACTIVE, tag.getBoolean("Active"));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Active", getActive());
    }
}

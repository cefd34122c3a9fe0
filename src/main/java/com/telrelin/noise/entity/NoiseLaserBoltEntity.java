/*
 * Acts as a short-lived visual beam projectile that flies without physics or gravity, hits no
 * entities and is removed on the server after a synced lifetime. The beam length and the direction
 * of motion set the far end, which also sets the culling bounds so the whole beam renders when
 * only part of it is in view. Both values are stored in synced entity data and saved to NBT
 * through their clamping setters.
 */
package com.telrelin.noise.entity;

import com.telrelin.doggiesnewvehicle.boss.BeamVisibility;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NoiseLaserBoltEntity extends Projectile {
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.defineId(NoiseLaserBoltEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BEAM_LENGTH =
            SynchedEntityData.defineId(NoiseLaserBoltEntity.class, EntityDataSerializers.FLOAT);

    public NoiseLaserBoltEntity(EntityType<? extends NoiseLaserBoltEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LIFETIME, 5);
        builder.define(BEAM_LENGTH, 1F);
    }

    /**
     * Lifetime is clamped to 1–8 ticks, so a value of 0 or 20 becomes 1 or 8.
     */
    public void setLifetime(int lifetime) { entityData.set(LIFETIME, Math.max(1, Math.min(8, lifetime))); }
    public int getLifetime() { return entityData.get(LIFETIME); }
    public void setBeamLength(float length) {
        // NaN or infinite lengths fall back to 0.05 rather than being clamped.
        entityData.set(BEAM_LENGTH, Float.isFinite(length)
                ? Math.max(0.05F, Math.min(256F, length)) : 0.05F);
    }
    public float getBeamLength() { return entityData.get(BEAM_LENGTH); }
    /**
     * The end follows the current motion direction; with zero motion, Vec3.normalize gives a zero
     * vector and the end equals the position.
     */
    public Vec3 beamEnd() { return position().add(getDeltaMovement().normalize().scale(getBeamLength())); }

    @Override
    public AABB getBoundingBoxForCulling() {
        return BeamVisibility.bounds(position(), beamEnd());
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards the bolt; a lifetime of 5 removes it once tickCount reaches 5.
        if (!level().isClientSide && tickCount >= entityData.get(LIFETIME)) discard();
    }

    @Override
    protected boolean canHitEntity(Entity entity) { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Loading goes through the setters, so saved values are clamped again; missing keys read
        // as 0, giving lifetime 1 and length 0.05.
        setLifetime(tag.getInt("Lifetime"));
        setBeamLength(tag.getFloat("BeamLength"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Lifetime", entityData.get(LIFETIME));
        tag.putFloat("BeamLength", entityData.get(BEAM_LENGTH));
    }
}

/*
 * An invisible, silent, motionless mob stands in for a bound target entity, whose UUID it keeps in
 * synced data. Each server tick it snaps onto the target's bounding box, and it discards itself
 * once the target is gone or no nearby mob has aimed at it for a while. Non-explosion hits that
 * have an attacker are passed to the real target. It is never saved. Removal tells the retaliation
 * bridge to forget its UUID.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.telrelin.doggiesnewvehicle.api.lifecycle.DnvRemovalLifecycle;
import com.telrelin.doggiesnewvehicle.compat.DnvVanillaMobRetaliationBridge;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Invisible stand-in mob that follows its bound target and forwards non-explosive hits to it. */
public final class DnvCombatProxyEntity extends Mob implements DnvRemovalLifecycle {
    /**
     * Two consecutive checks with no mob targeting the proxy add 20 + 20 = 40 unused ticks, which
     * reaches UNUSED_DISCARD_TICKS.
     */
    private static final int USE_CHECK_INTERVAL = 20;
    private static final int UNUSED_DISCARD_TICKS = 40;
    private static final EntityDataAccessor<Optional<UUID>> TARGET_ID =
            SynchedEntityData.defineId(DnvCombatProxyEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    private int unusedTicks;

    public DnvCombatProxyEntity(EntityType<? extends DnvCombatProxyEntity> type, Level level) {
        super(type, level);
        setNoAi(true);
        setNoGravity(true);
        setInvisible(true);
        setSilent(true);
        noPhysics = true;
    }

    @Override
    protected void registerGoals() {}

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_ID, Optional.empty());
    }

    /**
     * Stores the target UUID first, then takes the target's box immediately rather than waiting
     * for the next tick.
     */
    public void bind(Entity target) {
        entityData.set(TARGET_ID, Optional.of(target.getUUID()));
        follow(target.getBoundingBox());
    }

    public boolean represents(Entity target) {
        // False when no target is bound.
        return entityData.get(TARGET_ID).map(target.getUUID()::equals).orElse(false);
    }

    @Nullable
    public Entity realTarget() {
        // Null on the client, when unbound, or when the server level has no entity with that UUID.
        return level() instanceof ServerLevel level
                ? entityData.get(TARGET_ID).map(level::getEntity).orElse(null)
                : null;
    }

    @Override
    public void tick() {
        super.tick();
        // These flags are reapplied every tick on both sides, before the client returns.
        setInvisible(true);
        setNoGravity(true);
        noPhysics = true;
        if (level().isClientSide) return;
        Entity target = realTarget();
        // A missing, removed or dead target ends the proxy at once.
        if (target == null || target.isRemoved() || !target.isAlive()) {
            discard();
            return;
        }
        follow(target.getBoundingBox());
        // The usage scan runs only when tickCount is a multiple of 20.
        if (tickCount % USE_CHECK_INTERVAL != 0) return;

        // Any mob within 96 blocks of the proxy box whose current target is this proxy counts as
        // use and resets the unused counter to 0.
        boolean inUse = level().getEntitiesOfClass(Mob.class,
                        getBoundingBox().inflate(96.0D), mob -> mob.getTarget() == this)
                .stream().anyMatch(mob -> true);
        unusedTicks = inUse ? 0 : unusedTicks + USE_CHECK_INTERVAL;
        if (unusedTicks >= UNUSED_DISCARD_TICKS) discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Rejects hits on the client, non-finite or non-positive amounts, and vanilla or mod
        // explosion damage types.
        if (level().isClientSide || !Float.isFinite(amount) || amount <= 0.0F
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(ModDamageTypes.CUSTOM_EXPLOSION)
                || source.is(ModDamageTypes.PROJECTILE_EXPLOSION)
                || source.is(ModDamageTypes.VEHICLE_EXPLOSION)) return false;
        Entity attacker = source.getEntity();
        Entity real = realTarget();
        // The proxy itself never takes damage. A hit counts only with an attacker entity and a
        // live lookup of the real target, and the result is whatever the real target's hurt
        // returns.
        return attacker != null && real != null && real.hurt(source, amount);
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) { return true; }

    @Override
    public boolean isPickable() { return true; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void doPush(Entity entity) {}

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public void remove(RemovalReason reason) {
        releaseExternalState(reason);
        super.remove(reason);
    }

    @Override
    public void releaseExternalState(RemovalReason reason) {
        DnvVanillaMobRetaliationBridge.forgetProxy(getUUID());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {}

    /**
     * Stands at the bottom centre of the bounds, copies them as its own box and cancels any
     * motion.
     */
    private void follow(AABB bounds) {
        Vec3 center = bounds.getCenter();
        setPos(center.x, bounds.minY, center.z);
        setBoundingBox(bounds);
        setDeltaMovement(Vec3.ZERO);
    }
}

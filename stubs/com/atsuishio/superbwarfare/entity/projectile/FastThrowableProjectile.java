// Stand-in for Superb Warfare's FastThrowableProjectile: shells, rockets and missiles that fly with gravity and explode on impact.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.atsuishio.superbwarfare.world.phys.EntityResult;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

import java.util.List;

public class FastThrowableProjectile extends Projectile implements IEntityWithComplexSpawn {
    protected float damage;
    protected float explosionDamage;
    protected float explosionRadius;
    protected float headShot = 1;
    protected float legShot = 1;
    protected boolean explosionDestroy;
    protected int life = 600;
    protected int durability = 1;
    protected float customGravity = 0.05F;
    private int syncedTick;

    public FastThrowableProjectile(EntityType<? extends FastThrowableProjectile> type, Level level) {
        super(type, level);
    }

    public FastThrowableProjectile(EntityType<? extends FastThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setExplosionDamage(float explosionDamage) {
        this.explosionDamage = explosionDamage;
    }

    public float getExplosionDamage() {
        return explosionDamage;
    }

    public void setExplosionRadius(float explosionRadius) {
        this.explosionRadius = explosionRadius;
    }

    public float getExplosionRadius() {
        return explosionRadius;
    }

    public void setExplosionDestroy(boolean destroy) {
        this.explosionDestroy = destroy;
    }

    public void setHeadShot(float headShot) {
        this.headShot = headShot;
    }

    public void setLegShot(float legShot) {
        this.legShot = legShot;
    }

    public void setLife(int life) {
        this.life = life;
    }

    public int getLife() {
        return life;
    }

    public int getDurability() {
        return durability;
    }

    public void setCustomGravity(float gravity) {
        this.customGravity = gravity;
    }

    public float getCustomGravity() {
        return customGravity;
    }

    public int getSyncedTick() {
        return syncedTick;
    }

    public void setSyncedTick(int tick) {
        this.syncedTick = tick;
    }

    /** Sends the current motion to clients; there are none in this host. */
    public void syncMotion() {
    }

    /** The spawn packet carries the motion, so a client copy flies the same way. */
    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        Vec3 motion = getDeltaMovement();
        buffer.writeDouble(motion.x).writeDouble(motion.y).writeDouble(motion.z);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        setDeltaMovement(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    /** Hits the first entity or block along this tick's motion (nothing above the build height), then moves. */
    @Override
    public void tick() {
        super.tick();
        syncedTick = tickCount;
        if (!level().isClientSide && tickCount > life) {
            discard();
            return;
        }
        Vec3 start = position();
        HitResult hit = level().isClientSide || getY() > level().getMaxBuildHeight() ? null
                : ProjectileHits.firstHit(this, start, start.add(getDeltaMovement()));
        if (hit != null) {
            onHit(hit);
        }
        projectileMove(level());
        updateManualTickRegistration();
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
    }

    /** Moves one tick along the motion, then applies gravity; a client copy leaves its trail. */
    public void projectileMove(Level level) {
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        setDeltaMovement(motion.add(0, -customGravity, 0));
        ProjectileHits.faceMotion(this, motion);
        if (level.isClientSide) shellTrail();
    }

    /** The smoke trail of a flying shell (particles are not drawn here). */
    public void shellTrail() {
    }

    /** Keeps a shell ticking beyond the loaded area in the game; the host's world is loaded everywhere. */
    protected void updateManualTickRegistration() {
    }

    public List<EntityResult> findEntitiesOnPath(Vec3 start, Vec3 end) {
        return ProjectileHits.entitiesOnPath(this, start, end);
    }

    /** Where the segment hits the given entity, or null. */
    public EntityResult getHitResult(Entity entity, Vec3 start, Vec3 end) {
        return ProjectileHits.hitOf(entity, start, end);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        if (damage > 0) target.hurt(ModDamageTypes.causeProjectileHitDamage(level().registryAccess(), this, getOwner()), damage);
        afterHitEntity(result);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        afterHitBlock(result);
    }

    protected void afterHitEntity(EntityHitResult result) {
        causeExplode(result.getLocation());
        discard();
    }

    /** Explodes at the block; a shell that destroys blocks breaks the one it hit. */
    protected void afterHitBlock(BlockHitResult result) {
        if (explosionDestroy) destroyBlock(result.getBlockPos());
        causeExplode(result.getLocation());
        discard();
    }

    public void destroyBlock(BlockPos pos) {
        if (!level().isClientSide) level().destroyBlock(pos, true);
    }

    public void causeExplode(Vec3 position) {
        if (explosionRadius <= 0 || level().isClientSide) return;
        new CustomExplosion.Builder(this).damage(explosionDamage).radius(explosionRadius).position(position)
                .destroyBlock(explosionDestroy).explode();
    }
}

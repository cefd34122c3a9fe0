// Stand-in for Superb Warfare's FastThrowableProjectile: shells, rockets and missiles that fly with gravity and explode on impact.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.atsuishio.superbwarfare.world.phys.EntityResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.List;

public class FastThrowableProjectile extends Projectile {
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

    @Override
    public void tick() {
        super.tick();
        syncedTick = tickCount;
        if (!level().isClientSide && tickCount > life) {
            discard();
            return;
        }
        projectileMove(level());
    }

    /** Moves one tick along the motion, hitting the first entity or block on the way, then applies gravity. */
    public void projectileMove(Level level) {
        Vec3 start = position();
        Vec3 motion = getDeltaMovement();
        Vec3 end = start.add(motion);
        HitResult hit = level.isClientSide ? null : ProjectileHits.firstHit(this, start, end);
        if (hit != null) {
            onHit(hit);
            if (isRemoved()) return;
        }
        setPos(end.x, end.y, end.z);
        setDeltaMovement(motion.add(0, -customGravity, 0));
        ProjectileHits.faceMotion(this, motion);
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
        causeExplode(result.getLocation());
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        causeExplode(result.getLocation());
        discard();
    }

    public void causeExplode(Vec3 position) {
        if (explosionRadius <= 0 || level().isClientSide) return;
        new CustomExplosion.Builder(this).damage(explosionDamage).radius(explosionRadius).position(position)
                .destroyBlock(explosionDestroy).explode();
    }
}

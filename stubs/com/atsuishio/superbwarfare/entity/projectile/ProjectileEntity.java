// Stand-in for Superb Warfare's ProjectileEntity: a fast bullet with damage, optional blast, gravity and a life in ticks.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.tools.CustomExplosion;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileEntity extends Projectile {
    private float damage = 1;
    private float explosionDamage;
    private float explosionRadius;
    private float headShot = 1;
    private float legShot = 1;
    private boolean explosionDestroy;
    private int life = 200;
    private float customGravity = 0.05F;
    private String gunItemId = "";

    public ProjectileEntity(EntityType<? extends ProjectileEntity> type, Level level) {
        super(type, level);
    }

    public ProjectileEntity(Level level) {
        this(ModEntities.PROJECTILE.get(), level);
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setExplosionDamage(float explosionDamage) {
        this.explosionDamage = explosionDamage;
    }

    public void setExplosionRadius(float explosionRadius) {
        this.explosionRadius = explosionRadius;
    }

    public void setHeadShot(float headShot) {
        this.headShot = headShot;
    }

    public void setLegShot(float legShot) {
        this.legShot = legShot;
    }

    public void setExplosionDestroy(boolean destroy) {
        this.explosionDestroy = destroy;
    }

    public void setLife(int life) {
        this.life = life;
    }

    public int getLife() {
        return life;
    }

    public void setCustomGravity(float gravity) {
        this.customGravity = gravity;
    }

    public String getGunItemId() {
        return gunItemId;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && tickCount > life) {
            discard();
            return;
        }
        Vec3 start = position();
        Vec3 motion = getDeltaMovement();
        Vec3 end = start.add(motion);
        HitResult hit = level().isClientSide ? null : ProjectileHits.firstHit(this, start, end);
        if (hit != null) {
            onHit(hit);
        }
        BlockHitResult water = level().clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.WATER, this));
        if (!isInWater() && water.getType() == HitResult.Type.BLOCK) {
            onHitWater(water.getLocation(), water);
        }
        if (isRemoved()) return;
        setPos(end.x, end.y, end.z);
        setDeltaMovement(motion.add(0, -customGravity, 0));
        ProjectileHits.faceMotion(this, motion);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
    }

    /** A bullet that enters water loses half its speed (the splash is not drawn). */
    public void onHitWater(Vec3 position, BlockHitResult hit) {
        setDeltaMovement(getDeltaMovement().scale(0.5));
    }

    /**
     * Deals the flat damage to whatever entity it hits, head or leg alike: this stub stores
     * headShot and legShot but never applies them, unlike Superb Warfare, which scales bullet
     * damage for head and leg hits.
     */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        result.getEntity().hurt(ModDamageTypes.causeProjectileHitDamage(level().registryAccess(), this, getOwner()), damage);
        explode(result.getLocation());
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        explode(result.getLocation());
        discard();
    }

    private void explode(Vec3 at) {
        if (explosionRadius <= 0) return;
        new CustomExplosion.Builder(this).damage(explosionDamage).radius(explosionRadius).position(at)
                .destroyBlock(explosionDestroy).explode();
    }
}

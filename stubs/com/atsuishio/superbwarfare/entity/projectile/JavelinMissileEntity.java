// Stand-in for Superb Warfare's JavelinMissileEntity: the guided Javelin anti-tank missile.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.init.ModEntities;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class JavelinMissileEntity extends MissileProjectile implements BasicGeoProjectileEntity {
    public JavelinMissileEntity(EntityType<? extends JavelinMissileEntity> type, Level level) {
        super(type, level);
    }

    public JavelinMissileEntity(Entity shooter, Level level, float damage, float explosionDamage, float explosionRadius,
                                int guideType, Vec3 targetPos) {
        this(ModEntities.JAVELIN_MISSILE.get(), level);
        setOwner(shooter);
        setDamage(damage);
        setExplosionDamage(explosionDamage);
        setExplosionRadius(explosionRadius);
        setGuideType(guideType);
        setTargetVec(targetPos);
    }

    @Override
    protected boolean steersBeforeFlight() {
        return false;
    }

    /** The Javelin's guidance turns it after the parent tick has moved it. */
    @Override
    public void tick() {
        super.tick();
        Vec3 aim = isRemoved() ? null : aim();
        if (aim != null) {
            turn(aim.subtract(position()), turnDegrees);
            setDeltaMovement(getLookAngle().scale(getDeltaMovement().length()));
        }
    }
}

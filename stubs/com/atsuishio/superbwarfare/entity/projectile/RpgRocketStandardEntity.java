// Stand-in for Superb Warfare's RpgRocketStandardEntity: the standard RPG rocket.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RpgRocketStandardEntity extends FastThrowableProjectile implements BasicGeoProjectileEntity {
    public RpgRocketStandardEntity(EntityType<? extends RpgRocketStandardEntity> type, Level level) {
        super(type, level);
        this.customGravity = 0.01F;
    }

    public RpgRocketStandardEntity(EntityType<? extends RpgRocketStandardEntity> type, double x, double y, double z,
                                   Level level, float damage, float explosionDamage, float explosionRadius) {
        this(type, level);
        setPos(x, y, z);
        setDamage(damage);
        setExplosionDamage(explosionDamage);
        setExplosionRadius(explosionRadius);
    }

    /** Its own flight runs after the shared shell tick; here that is the shared flight alone. */
    @Override
    public void tick() {
        super.tick();
    }
}

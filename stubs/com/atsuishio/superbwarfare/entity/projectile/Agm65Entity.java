// Stand-in for Superb Warfare's Agm65Entity: the AGM-65 air-to-ground guided missile.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Agm65Entity extends MissileProjectile implements BasicGeoProjectileEntity {
    public Agm65Entity(EntityType<? extends Agm65Entity> type, Level level) {
        super(type, level);
    }
}

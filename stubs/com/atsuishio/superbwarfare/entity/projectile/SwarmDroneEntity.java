// Stand-in for Superb Warfare's SwarmDroneEntity: a small guided suicide drone.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SwarmDroneEntity extends MissileProjectile {
    public SwarmDroneEntity(EntityType<? extends SwarmDroneEntity> type, Level level) {
        super(type, level);
    }
}

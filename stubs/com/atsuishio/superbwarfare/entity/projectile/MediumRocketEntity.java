// Stand-in for Superb Warfare's MediumRocketEntity: a medium unguided rocket.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MediumRocketEntity extends FastThrowableProjectile {
    public MediumRocketEntity(EntityType<? extends MediumRocketEntity> type, Level level) {
        super(type, level);
    }
}

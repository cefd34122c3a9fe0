// Stand-in for Superb Warfare's SmallRocketEntity: a small unguided rocket.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SmallRocketEntity extends FastThrowableProjectile {
    public SmallRocketEntity(EntityType<? extends SmallRocketEntity> type, Level level) {
        super(type, level);
    }

    /** Its own flight runs after the shared shell tick; here that is the shared flight alone. */
    @Override
    public void tick() {
        super.tick();
    }
}

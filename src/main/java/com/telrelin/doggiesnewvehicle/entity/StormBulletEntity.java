/*
 * A projectile entity type for the Storm turret's bullets that adds nothing to the parent
 * projectile's behaviour.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class StormBulletEntity extends ProjectileEntity {

    public StormBulletEntity(final EntityType<? extends StormBulletEntity> type, final Level level) {
        super(type, level);
    }
}

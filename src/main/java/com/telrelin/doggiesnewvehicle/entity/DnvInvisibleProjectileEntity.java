package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Projectile that is made invisible as soon as it is constructed.
 */
public final class DnvInvisibleProjectileEntity extends ProjectileEntity {
    public DnvInvisibleProjectileEntity(
            EntityType<? extends DnvInvisibleProjectileEntity> type, Level level) {
        super(type, level);
        // Invisibility is set at construction, so every instance starts hidden before its first
        // tick.
        this.setInvisible(true);
    }
}

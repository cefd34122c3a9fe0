// Stand-in for Superb Warfare's DestroyableProjectile: a projectile that can be shot down (it has health).
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DestroyableProjectile extends FastThrowableProjectile {
    private float health = 5;

    public DestroyableProjectile(EntityType<? extends DestroyableProjectile> type, Level level) {
        super(type, level);
    }

    /** Its own flight runs after the shared shell tick; here that is the shared flight alone. */
    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || amount <= 0) return false;
        health -= amount;
        if (health <= 0) {
            discard();
            causeExplode(position());
        }
        return true;
    }
}

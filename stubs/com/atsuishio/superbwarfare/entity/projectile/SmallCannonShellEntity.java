// Stand-in for Superb Warfare's SmallCannonShellEntity: an autocannon shell.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class SmallCannonShellEntity extends FastThrowableProjectile {
    public SmallCannonShellEntity(EntityType<? extends SmallCannonShellEntity> type, Level level) {
        super(type, level);
    }

    /** Its own flight runs after the shared shell tick; here that is the shared flight alone. */
    @Override
    public void tick() {
        super.tick();
    }

    @Override
    protected void afterHitEntity(EntityHitResult result) {
        causeExplode(result.getLocation(), true);
        discard();
    }

    /** An AP round (no blast) breaks the block it strikes half the time. */
    @Override
    protected void afterHitBlock(BlockHitResult result) {
        if (!level().isClientSide && explosionRadius <= 0 && Math.random() > 0.5) {
            level().destroyBlock(result.getBlockPos(), false);
        }
        causeExplode(result.getLocation(), false);
        discard();
    }

    public void causeExplode(Vec3 position, boolean entityHit) {
        causeExplode(position);
    }
}

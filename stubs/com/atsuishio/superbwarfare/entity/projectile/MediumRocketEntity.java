// Stand-in for Superb Warfare's MediumRocketEntity: a medium unguided rocket.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class MediumRocketEntity extends FastThrowableProjectile {
    public MediumRocketEntity(EntityType<? extends MediumRocketEntity> type, Level level) {
        super(type, level);
    }

    /** Breaks the block it strikes when it destroys blocks, then explodes. */
    @Override
    protected void afterHitBlock(BlockHitResult result) {
        if (explosionDestroy && !level().isClientSide) level().destroyBlock(result.getBlockPos(), true);
        causeExplode(result.getLocation());
        discard();
    }
}

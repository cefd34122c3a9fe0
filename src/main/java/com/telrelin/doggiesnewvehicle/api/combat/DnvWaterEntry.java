/*
 * Clips a segment against water alone, treating blocks and other fluids as empty. It turns the hit
 * distance into a fraction of the segment, so a caller can shorten the move to stop at the
 * surface.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Finds the first water boundary on a projectile segment. */
public final class DnvWaterEntry {
    private DnvWaterEntry() {}

    /**
     * Returns the fraction before the first water surface, 0.0 when the segment starts in water,
     * or 1.0 when the segment stays out of water.
     */
    public static double limit(BlockGetter level, Entity projectile,
                               Vec3 start, Vec3 desiredEnd) {
        BlockPos startPos = BlockPos.containing(start);
        FluidState startFluid = level.getFluidState(startPos);
        // Inside a water block counts only below its fluid height, so a point above a shallow
        // layer in the same block is dry.
        if (startFluid.is(FluidTags.WATER)
                && start.y < startPos.getY() + startFluid.getHeight(level, startPos)) return 0.0;

        double totalSq = start.distanceToSqr(desiredEnd);
        // A near-zero segment would divide by zero below, so it is treated as dry travel.
        if (totalSq < 1.0e-18) return 1.0;
        BlockHitResult fluidHit = level.clip(new ClipContext(start, desiredEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, projectile) {
            @Override
            public VoxelShape getBlockShape(BlockState state, BlockGetter clippedLevel, BlockPos pos) {
                // Empty block shapes let the clip pass through solid blocks, so only water
                // surfaces can stop it.
                return Shapes.empty();
            }

            @Override
            public VoxelShape getFluidShape(FluidState fluid, BlockGetter clippedLevel, BlockPos pos) {
                return fluid.is(FluidTags.WATER) ? fluid.getShape(clippedLevel, pos) : Shapes.empty();
            }
        });
        if (fluidHit.getType() == HitResult.Type.MISS) return 1.0;

        double hitSq = start.distanceToSqr(fluidHit.getLocation());
        // Distances are squared, so the ratio is rooted, and subtracting 1e-7 keeps the end short
        // of the surface. Example: a hit 3 blocks along a 4-block segment gives 0.75 minus 1e-7.
        return Math.max(0.0, Math.min(1.0, Math.sqrt(hitSq / totalSq)) - 1.0e-7);
    }
}

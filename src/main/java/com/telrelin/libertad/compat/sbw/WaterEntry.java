/*
 * Computes how far along a shell's flight segment it may travel before meeting water, as a
 * fraction of the segment from 0 to 1. The start block is checked first, so a shell that is
 * already submerged stops at once. Otherwise a custom clip that ignores block shapes and sees only
 * water fluid shapes finds the first surface along the segment.
 */
package com.telrelin.libertad.compat.sbw;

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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Clips a shell only at the first water surface crossed by its flight segment.
 * 只在炮弹飞行线段穿过的第一个水面处截断炮弹。
 */
public final class WaterEntry {

    private WaterEntry() {}

    /**
     * Returns 0 for a launch already below the surface, 1 when no entry crosses the segment.
     * 发射点已在水面以下时返回 0；线段未穿过入水面时返回 1。
     */
    public static double limit(BlockGetter world, Entity owner, Vec3 from, Vec3 to) {
        BlockPos start = BlockPos.containing(from);
        FluidState startFluid = world.getFluidState(start);
        // The launch point counts as under water when its block holds water and its y lies below
        // the fluid's surface height within that block.
        if (startFluid.is(FluidTags.WATER) && from.y < start.getY() + startFluid.getHeight(world, start)) {
            return 0;
        }
        // This holds the squared length, so the 1.0e-18 tolerance treats segments shorter than
        // 1.0e-9 blocks as no movement and leaves them unclipped.
        double length = from.distanceToSqr(to);
        if (length < 1.0e-18) return 1;

        // Block shapes are replaced with empty so only water can stop the ray. Non-water fluids
        // are also made empty, even though Fluid.ANY is requested.
        BlockHitResult surface = world.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY,
                owner == null ? CollisionContext.empty() : CollisionContext.of(owner)) {
            @Override public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
                return Shapes.empty();
            }

            @Override public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
                return state.is(FluidTags.WATER) ? state.getShape(level, pos) : Shapes.empty();
            }
        });
        if (surface.getType() == HitResult.Type.MISS) return 1;
        // Step back slightly so the clipped end stays before the surface.
        // 稍微回退，使截断点停在水面之前。
        return Math.max(0, Math.min(1, Math.sqrt(from.distanceToSqr(surface.getLocation()) / length)) - 1.0e-7);
    }
}

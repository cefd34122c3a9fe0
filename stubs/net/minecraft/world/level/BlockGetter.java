// Stand-in for Minecraft's BlockGetter: reads blocks, fluids and block entities; build height; ray clipping.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    default int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    default int getMaxSection() {
        return ((getMaxBuildHeight() - 1) >> 4) + 1;
    }

    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSection();
    }

    /**
     * Walks the cells the segment passes through, in order, and returns the first hit on a block
     * shape or fluid shape chosen by the context; a miss carries the end point.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() == 0.0D) {
            return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        }
        // This stub walks the cells from the exact end points. Minecraft first pushes both end
        // points outward by a tiny fraction of the segment's length before walking.
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        BlockHitResult hit = clipCell(context, new BlockPos(x, y, z));
        if (hit != null) {
            return hit;
        }
        int stepX = (int) Math.signum(delta.x);
        int stepY = (int) Math.signum(delta.y);
        int stepZ = (int) Math.signum(delta.z);
        double spanX = stepX == 0 ? Double.MAX_VALUE : stepX / delta.x;
        double spanY = stepY == 0 ? Double.MAX_VALUE : stepY / delta.y;
        double spanZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / delta.z;
        double nextX = spanX * (stepX > 0 ? 1.0D - (from.x - Math.floor(from.x)) : from.x - Math.floor(from.x));
        double nextY = spanY * (stepY > 0 ? 1.0D - (from.y - Math.floor(from.y)) : from.y - Math.floor(from.y));
        double nextZ = spanZ * (stepZ > 0 ? 1.0D - (from.z - Math.floor(from.z)) : from.z - Math.floor(from.z));
        while (nextX <= 1.0D || nextY <= 1.0D || nextZ <= 1.0D) {
            if (nextX < nextY && nextX < nextZ) {
                x += stepX;
                nextX += spanX;
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += spanY;
            } else {
                z += stepZ;
                nextZ += spanZ;
            }
            hit = clipCell(context, new BlockPos(x, y, z));
            if (hit != null) {
                return hit;
            }
        }
        Direction back = Direction.getNearest((float) -delta.x, (float) -delta.y, (float) -delta.z);
        return BlockHitResult.miss(to, back, BlockPos.containing(to));
    }

    /** The nearer of the block-shape and fluid-shape hits in one cell, or null. */
    private BlockHitResult clipCell(ClipContext context, BlockPos pos) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        BlockHitResult block = context.getBlockShape(getBlockState(pos), this, pos).clip(from, to, pos);
        BlockHitResult fluid = context.getFluidShape(getFluidState(pos), this, pos).clip(from, to, pos);
        if (block == null) {
            return fluid;
        }
        if (fluid == null) {
            return block;
        }
        return from.distanceToSqr(fluid.getLocation()) < from.distanceToSqr(block.getLocation()) ? fluid : block;
    }
}

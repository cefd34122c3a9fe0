// Stand-in for Minecraft's FluidState: a fluid and its amount (8 = full source), with height, shape and flow.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.tags.contains(tag);
    }

    /** Height of the liquid in its cell: amount / 9, or 1 when the same fluid lies above. */
    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) {
            return 0.0F;
        }
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        float height = getHeight(level, pos);
        return height <= 0.0F ? Shapes.empty() : Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, height, 1.0D);
    }

    /** Horizontal push toward lower neighbouring liquid or open cells, normalized; zero when level. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        // Only a horizontal push is ever returned; Minecraft's flowing fluids can also add a
        // downward part for falling liquid.
        if (isEmpty()) {
            return Vec3.ZERO;
        }
        double x = 0.0D;
        double z = 0.0D;
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos side = pos.relative(direction);
            FluidState other = level.getFluidState(side);
            float drop;
            if (type.isSame(other.getType())) {
                drop = getOwnHeight() - other.getOwnHeight();
            } else if (other.isEmpty() && !level.getBlockState(side).blocksMotion()) {
                drop = getOwnHeight();
            } else {
                continue;
            }
            x += direction.getStepX() * drop;
            z += direction.getStepZ() * drop;
        }
        return new Vec3(x, 0.0D, z).normalize();
    }

    public BlockState createLegacyBlock() {
        // Flowing water gets the same default water block here, while Minecraft sets the block's
        // level from the fluid amount.
        return isEmpty() ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState();
    }

    @Override
    public String toString() {
        return "FluidState{" + (isEmpty() ? "empty" : type == Fluids.WATER ? "water" : "flowing_water") + ", " + amount + "}";
    }
}

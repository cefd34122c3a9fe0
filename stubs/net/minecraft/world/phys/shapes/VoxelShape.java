// Stand-in for Minecraft's VoxelShape: a shape made of boxes, in cell-local or world coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** Smallest box around all parts; throws on an empty shape. */
    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) {
            bounds = bounds.minmax(box);
        }
        return bounds;
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        AABB bounds = bounds();
        return axis == Direction.Axis.X ? bounds.maxX : axis == Direction.Axis.Y ? bounds.maxY : bounds.maxZ;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(box -> box.move(dx, dy, dz)).toList());
    }

    /** Hit of the segment on this cell-local shape placed at pos; null when it misses. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) {
            return null;
        }
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7D) {
            return null;
        }
        Vec3 inside = from.add(delta.scale(0.001D));
        for (AABB box : boxes) {
            if (box.move(pos.getX(), pos.getY(), pos.getZ()).contains(inside)) {
                return new BlockHitResult(from, facing(delta), pos, true);
            }
        }
        return AABB.clip(boxes, from, to, pos);
    }

    /** The face looking back along the main axis of the movement. */
    private static Direction facing(Vec3 delta) {
        double x = Math.abs(delta.x);
        double y = Math.abs(delta.y);
        double z = Math.abs(delta.z);
        if (x >= y && x >= z) {
            return delta.x > 0 ? Direction.WEST : Direction.EAST;
        }
        if (y >= z) {
            return delta.y > 0 ? Direction.DOWN : Direction.UP;
        }
        return delta.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }
}

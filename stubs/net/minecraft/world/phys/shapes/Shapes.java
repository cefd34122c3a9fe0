// Stand-in for Minecraft's Shapes: factories for empty, full-cell and box shapes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)));

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * Reversed corners are silently swapped by the AABB constructor here, whereas Minecraft's
     * Shapes.box throws IllegalArgumentException when a min exceeds its max.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    /** True when one box of the cell-local shape covers the whole unit face on that side. */
    public static boolean coversFace(VoxelShape shape, Direction face) {
        for (AABB box : shape.toAabbs()) {
            boolean spansX = box.minX <= 0.0D && box.maxX >= 1.0D;
            boolean spansY = box.minY <= 0.0D && box.maxY >= 1.0D;
            boolean spansZ = box.minZ <= 0.0D && box.maxZ >= 1.0D;
            boolean covers = face == Direction.UP ? spansX && spansZ && box.maxY >= 1.0D
                    : face == Direction.DOWN ? spansX && spansZ && box.minY <= 0.0D
                    : face == Direction.EAST ? spansY && spansZ && box.maxX >= 1.0D
                    : face == Direction.WEST ? spansY && spansZ && box.minX <= 0.0D
                    : face == Direction.SOUTH ? spansX && spansY && box.maxZ >= 1.0D
                    : spansX && spansY && box.minZ <= 0.0D;
            if (covers) {
                return true;
            }
        }
        return false;
    }
}

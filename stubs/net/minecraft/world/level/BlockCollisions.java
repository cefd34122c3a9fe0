// Stand-in for Minecraft's BlockCollisions: iterates the block collision shapes that intersect a box.
package net.minecraft.world.level;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockCollisions<T> implements Iterator<T> {
    private final CollisionGetter level;
    private final AABB box;
    private final CollisionContext context;
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private int x;
    private int y;
    private int z;
    private T next;

    /** Shapes are returned in world space; onlySuffocatingBlocks is accepted but every collider counts. */
    public BlockCollisions(CollisionGetter level, Entity entity, AABB box, boolean onlySuffocatingBlocks,
            BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result) {
        this.level = level;
        this.box = box;
        this.context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        this.result = result;
        this.minX = Mth.floor(box.minX - 1.0E-7D) - 1;
        this.minY = Math.max(Mth.floor(box.minY - 1.0E-7D) - 1, level.getMinBuildHeight());
        this.minZ = Mth.floor(box.minZ - 1.0E-7D) - 1;
        this.maxX = Mth.floor(box.maxX + 1.0E-7D) + 1;
        this.maxY = Math.min(Mth.floor(box.maxY + 1.0E-7D) + 1, level.getMaxBuildHeight() - 1);
        this.maxZ = Mth.floor(box.maxZ + 1.0E-7D) + 1;
        this.x = minX;
        this.y = minY;
        this.z = minZ;
    }

    @Override
    public boolean hasNext() {
        while (next == null && y <= maxY) {
            pos.set(x, y, z);
            // Every position is asked of the level directly, whereas Minecraft looks blocks up
            // through their chunks and skips chunks that are not loaded.
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos, context);
            if (!shape.isEmpty()) {
                VoxelShape moved = shape.move(x, y, z);
                if (moved.toAabbs().stream().anyMatch(box::intersects)) {
                    next = result.apply(pos, moved);
                }
            }
            advance();
        }
        return next != null;
    }

    private void advance() {
        if (++x > maxX) {
            x = minX;
            if (++z > maxZ) {
                z = minZ;
                y++;
            }
        }
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T value = next;
        next = null;
        return value;
    }
}

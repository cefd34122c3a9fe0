// Stand-in for Minecraft's CollisionGetter: block and entity collision queries over a BlockGetter.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    /** Boxes of the collidable entities (other than the entity) touching the box, as shapes. */
    List<VoxelShape> getEntityCollisions(Entity entity, AABB box);

    /** World-space collision shapes of the blocks intersecting the box. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        return () -> new BlockCollisions<>(this, entity, box, false, (pos, shape) -> shape);
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noCollision(Entity entity, AABB box) {
        for (VoxelShape ignored : getBlockCollisions(entity, box)) {
            return false;
        }
        return getEntityCollisions(entity, box).isEmpty();
    }
}

/*
 * Walks a deployment's 17 × 21 × 17 block volume with one integer cursor and decides which blocks
 * clears accepts: everything at or above anchor level, and below it only a 9 × 9 well.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Timing and clearance rules for the finite deployment excavation. */
public final class NuclearExcavation {
    public static final int WELL_HALF = 4;
    public static final int PER_TICK = 128;
    public static final int SIZE = NuclearDeploymentGeometry.FOOTPRINT;
    /**
     * 17 × 17 × 21 = 6069, one cell per block from y −10 to +10; at 128 per tick a full pass takes
     * 48 ticks.
     */
    public static final int TOTAL = 6069;

    private NuclearExcavation() {
    }

    /** Maps a cursor to a block, x fastest, then z, then y from the well floor upward. */
    public static BlockPos position(BlockPos anchor, int cursor) {
        if (cursor < 0 || cursor >= TOTAL) throw new IllegalArgumentException("Excavation cursor");
        // Example: cursor 290 gives x 290 % 17 − 8 = −7, y 290 / 289 − 10 = −9, z 290 / 17 % 17 −
        // 8 = −8.
        return anchor.offset(
                cursor % SIZE - NuclearDeploymentGeometry.HALF,
                cursor / (SIZE * SIZE) - 10,
                cursor / SIZE % SIZE - NuclearDeploymentGeometry.HALF
        );
    }

    public static boolean clears(BlockPos anchor, BlockPos pos) {
        if (pos.equals(anchor)) return false;
        return pos.getY() >= anchor.getY()
                || Math.abs(pos.getX() - anchor.getX()) <= WELL_HALF && Math.abs(pos.getZ() - anchor.getZ()) <= WELL_HALF;
    }

    public static AABB shaft(BlockPos anchor) {
        // The +1 on the max corner includes the far block, making the well 9 blocks square.
        return new AABB(anchor.getX() - WELL_HALF, anchor.getY() - NuclearDeploymentGeometry.WELL_DEPTH, anchor.getZ() - WELL_HALF,
                anchor.getX() + WELL_HALF + 1, anchor.getY() + NuclearDeploymentGeometry.ABOVE_HEIGHT, anchor.getZ() + WELL_HALF + 1);
    }
}

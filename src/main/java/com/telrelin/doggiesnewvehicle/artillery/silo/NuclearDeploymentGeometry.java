/*
 * Defines the space a deployment occupies around an anchor block: a 17-wide square footprint
 * reaching 10 blocks down and up to 11 blocks up.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NuclearDeploymentGeometry {
    public static final int FOOTPRINT = 17;
    /**
     * Integer division gives 8, so offsets −8..8 span exactly 17 blocks.
     */
    public static final int HALF = FOOTPRINT / 2;
    public static final double WELL_DEPTH = 10.0D;
    public static final int ABOVE_HEIGHT = 11;

    private NuclearDeploymentGeometry() {
    }

    public static BlockPos anchorFromContainer(BlockPos container) {
        return container.immutable();
    }

    public static BlockPos low(BlockPos anchor) { return anchor.offset(-HALF, -10, -HALF); }

    public static BlockPos high(BlockPos anchor) { return anchor.offset(HALF, 10, HALF); }

    /**
     * Fractional box: around a block-centred anchor, ±8.5 reaches the outer faces of the 17-block
     * footprint.
     */
    public static AABB clearance(Vec3 anchor) {
        return new AABB(
                                -HALF - 0.5D, -WELL_DEPTH, -HALF - 0.5D,
                HALF + 0.5D, ABOVE_HEIGHT, HALF + 0.5D
        ).move(anchor);
    }
}

package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.core.BlockPos;

/** Bounded spherical scan offsets; no max-radius cube is ever materialised. */
public final class NuclearSphereScan {
    /**
     * Caps the scan so size stays small: radius 52 gives width 105 and 1,157,625 cursor positions.
     */
    public static final int MAX_RADIUS = 52;
    private NuclearSphereScan() {}
    public static int size(int radius) {
        if (radius < 1 || radius > MAX_RADIUS) throw new IllegalArgumentException("Invalid scan radius");
        int width = radius * 2 + 1; return width * width * width;
    }
    /**
     * Decodes the cursor as x-major, then y, then z; with radius 1 (width 3) cursor 0 is
     * (-1,-1,-1) and cursor 13 is (0,0,0).
     */
    public static BlockPos offset(int radius, int cursor) { if (cursor < 0 || cursor >= size(radius)) throw new IllegalArgumentException("Invalid scan cursor"); int width = radius * 2 + 1; return new BlockPos(cursor / (width * width) - radius, cursor / width % width - radius, cursor % width - radius); }
    /**
     * Squares are computed in long so large offsets cannot overflow; points on the sphere's
     * surface count as inside.
     */
    public static boolean contains(BlockPos offset, int radius) { return (long) offset.getX() * offset.getX() + (long) offset.getY() * offset.getY() + (long) offset.getZ() * offset.getZ() <= (long) radius * radius; }
}

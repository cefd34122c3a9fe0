package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** Bounded spherical scan offsets; no max-radius cube is ever materialised. */
public final class NuclearSphereScan {
    /**
     * Caps the scan so size stays small: radius 52 gives width 105 and 1,157,625 cursor positions.
     */
    public static final int MAX_RADIUS = 52;
    /**
     * Wave-order columns per radius as x, z pairs; insertion-ordered and never larger than 4
     * radii, the oldest evicted first.
     */
    private static final Map<Integer, int[]> COLUMNS = new LinkedHashMap<>();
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
    /**
     * Wave order scans the same sphere as vertical columns of the horizontal disc, from the centre
     * outwards (squared horizontal distance, then x, then z); each column spans y -radius..radius,
     * so cursor % columnHeight is the index within its column.
     */
    public static int columnHeight(int radius) { size(radius); return radius * 2 + 1; }
    public static int waveSize(int radius) { return columns(radius).length / 2 * columnHeight(radius); }
    /** With radius 1 (height 3) cursor 1 is (0,0,0) and cursor 3 starts the next column at (-1,-1,0). */
    public static BlockPos columnOffset(int radius, int cursor) {
        if (cursor < 0 || cursor >= waveSize(radius)) throw new IllegalArgumentException("Invalid scan cursor");
        int[] columns = columns(radius); int height = columnHeight(radius), column = cursor / height;
        return new BlockPos(columns[column * 2], cursor % height - radius, columns[column * 2 + 1]);
    }
    /** Squared distance over squared radius: at most 1.0 inside the wave's sphere. */
    public static double waveDistance(BlockPos offset, int radius) { return ((double) offset.getX() * offset.getX() + (double) offset.getY() * offset.getY() + (double) offset.getZ() * offset.getZ()) / ((double) radius * radius); }
    private static synchronized int[] columns(int radius) {
        size(radius);
        int[] cached = COLUMNS.get(radius);
        if (cached != null) return cached;
        ArrayList<int[]> disc = new ArrayList<>();
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                if (x * x + z * z <= radius * radius) disc.add(new int[] {x, z});
        disc.sort(Comparator.comparingInt((int[] c) -> c[0] * c[0] + c[1] * c[1]).thenComparingInt(c -> c[0]).thenComparingInt(c -> c[1]));
        int[] result = new int[disc.size() * 2];
        for (int i = 0; i < disc.size(); i++) { result[i * 2] = disc.get(i)[0]; result[i * 2 + 1] = disc.get(i)[1]; }
        if (COLUMNS.size() == 4) COLUMNS.remove(COLUMNS.keySet().iterator().next());
        COLUMNS.put(radius, result);
        return result;
    }
}

/*
 * Builds, once per radius, the list of crater cells and answers cursor-based queries over it, so
 * callers can walk the crater one cell at a time and know which column or radius they have
 * reached. Each cell is packed into an int: x+64 from bit 13, z+64 in bits 6 to 12, and y+32 in
 * bits 0 to 5. All queries go through the synchronized cells method, which fills a small cache.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/**
 * Crater cells: a core sphere of radius up to 16 joined with an ellipsoid whose vertical radius is
 * up to 8 below and 20 above. Cells are cached as packed offsets, ordered column by column from the
 * centre outwards.
 */
final class NuclearCraterShape {
    private static final int CORE_RADIUS = 16;
    private static final int DEPTH = 8;
    private static final int HEIGHT = 20;
    /**
     * Insertion-ordered and never larger than 4 radii; the oldest entry is evicted first.
     */
    private static final Map<Integer, int[]> CACHE = new LinkedHashMap<>();

    private NuclearCraterShape() {
    }

    /**
     * Normalized distance: the smaller of the core-sphere and ellipsoid measures; a value of at most
     * 1 lies inside the crater.
     */
    static double distance(BlockPos offset, int radius) {
        double x = offset.getX();
        double y = offset.getY();
        double z = offset.getZ();
        int core = Math.min(radius, CORE_RADIUS);
        // The ellipsoid's vertical radius depends on the sign of y. For example, radius 20 at
        // (0,-10,0) gives a sphere measure of 100/256 ≈ 0.39 and an ellipsoid measure of 100/64 ≈
        // 1.56, so the minimum, 0.39, is inside.
        int vertical = Math.min(radius, y < 0 ? DEPTH : HEIGHT);
        return Math.min(
                (x * x + y * y + z * z) / (core * core),
                (x * x + z * z) / (radius * radius)
                        + (y * y) / (vertical * vertical));
    }

    static int size(int radius) {
        return cells(radius).length;
    }

    static BlockPos offset(int radius, int cursor) {
        int packed = cells(radius)[cursor];
        // Decodes the packed layout. For example, (1,-2,3) packs as 65<<13 | 67<<6 | 30, and
        // decoding gives (65-64, 30-32, 67-64).
        return new BlockPos((packed >>> 13) - 64, (packed & 0x3f) - 32, ((packed >>> 6) & 0x7f) - 64);
    }

    /** The first cursor after the vertical column that contains {@code cursor}, clamped to size. */
    static int columnEnd(int radius, int cursor) {
        int[] cells = cells(radius);
        // cells[cursor] >>> 6 keeps the x and z bits together, so it names the column; cursor must
        // be below size.
        int column = cells[cursor] >>> 6, end = cursor + 1;
        while (end < cells.length && cells[end] >>> 6 == column) {
            end++;
        }
        return end;
    }

    /**
     * The farthest horizontal radius of any cell before {@code cursor}.
     */
    static double front(int radius, int cursor) {
        if (cursor <= 0) {
            return 0;
        }
        // Because columns are sorted by horizontal distance, the cell just before cursor has the
        // largest horizontal radius so far.
        BlockPos p = offset(radius, Math.min(size(radius), cursor) - 1);
        return Math.sqrt(p.getX() * (double) p.getX() + p.getZ() * (double) p.getZ());
    }

    private static synchronized int[] cells(int radius) {
        NuclearSphereScan.size(radius);
        int[] cached = CACHE.get(radius);
        if (cached != null) {
            return cached;
        }
        ArrayList<BlockPos> columns = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z <= radius * radius) {
                    columns.add(new BlockPos(x, 0, z));
                }
            }
        }
        // Sorting by squared horizontal distance, then x, then z, gives a fixed centre-outwards
        // order for each radius.
        columns.sort(Comparator.comparingInt((BlockPos c) -> c.getX() * c.getX() + c.getZ() * c.getZ())
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ));
        // Each column holds at most min(radius,16)+min(radius,20)+1 cells, because y runs from the
        // core sphere's bottom to the ellipsoid's top.
        int[] packed = new int[columns.size() * (Math.min(radius, CORE_RADIUS)
                + Math.min(radius, HEIGHT) + 1)];
        int index = 0;
        for (BlockPos column : columns) {
            for (int y = -Math.min(radius, CORE_RADIUS); y <= Math.min(radius, HEIGHT); y++) {
                if (distance(new BlockPos(column.getX(), y, column.getZ()), radius) <= 1.0) {
                    packed[index++] = ((column.getX() + 64) << 13)
                            | ((column.getZ() + 64) << 6) | (y + 32);
                }
            }
        }
        // The array is trimmed to the cells that passed the distance test.
        int[] result = Arrays.copyOf(packed, index);
        if (CACHE.size() == 4) {
            CACHE.remove(CACHE.keySet().iterator().next());
        }
        CACHE.put(radius, result);
        return result;
    }
}

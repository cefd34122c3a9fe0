/*
 * Precomputes the cube indices of a radius-16 sphere sorted by distance from the centre outward,
 * and maps a cursor in that order to an offset through NuclearSphereScan.offset; both arrays are
 * built the same way.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.core.BlockPos;

public final class VacuumTerrainScan {
    private static final int RADIUS = 16;
    private static final int[] BLAST = create(RADIUS);
    private static final int[] ORDER = create(RADIUS);

    private VacuumTerrainScan() {
    }

    public static int size() {
        return ORDER.length;
    }

    public static BlockPos offset(int cursor) {
        return NuclearSphereScan.offset(RADIUS, ORDER[cursor]);
    }

    public static int blastSize() {
        return BLAST.length;
    }

    public static BlockPos blastOffset(int cursor) {
        return NuclearSphereScan.offset(RADIUS, BLAST[cursor]);
    }

    /**
     * Decodes an index as x-major, z-minor in a cube of width 2r+1. For r = 16 the width is 33,
     * index 0 is (-16, -16, -16) and index 17968 is (0, 0, 0).
     */
    private static int distanceSquared(int radius, int index) {
        int width = radius * 2 + 1;
        int x = index / (width * width) - radius;
        int y = index / width % width - radius;
        int z = index % width - radius;
        return x * x + y * y + z * z;
    }

    // Counting sort of the sphere's cube indices by squared distance from the center
    private static int[] create(int radius) {
        int cube = NuclearSphereScan.size(radius);
        int limit = radius * radius;
        int[] counts = new int[limit + 1];
        for (int index = 0; index < cube; index++) {
            int distance = distanceSquared(radius, index);
            if (distance <= limit) {
                counts[distance]++;
            }
        }

        // Turns counts into start offsets, so each distance's entries begin where the previous
        // distance's end. Squared distances above r² were left out, which drops corners such as
        // index 0 (768 > 256).
        int total = 0;
        for (int distance = 0; distance <= limit; distance++) {
            int count = counts[distance];
            counts[distance] = total;
            total += count;
        }

        int[] order = new int[total];
        for (int index = 0; index < cube; index++) {
            int distance = distanceSquared(radius, index);
            if (distance <= limit) {
                // Filling in ascending index order keeps equal-distance indices in index order, so
                // the sort is stable and the centre index comes first.
                order[counts[distance]++] = index;
            }
        }
        return order;
    }
}

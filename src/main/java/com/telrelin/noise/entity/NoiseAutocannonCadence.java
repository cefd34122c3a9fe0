/*
 * Maps a shot's place in the autocannon cycle to the ticks until the next shot, wrapping any index
 * into the interval table.
 */
package com.telrelin.noise.entity;

final class NoiseAutocannonCadence {
    static final int SHOTS_PER_CYCLE = 5;
    static final int CYCLE_TICKS = 20;

    // Ticks to wait between shots, indexed by position in the cycle.
    private static final int[] INTERVALS = {4};

    private NoiseAutocannonCadence() {
    }

    static int intervalForIndex(int cycleIndex) {
        return INTERVALS[normalizeIndex(cycleIndex)];
    }

    static int nextIndex(int cycleIndex) {
        return normalizeIndex(cycleIndex + 1);
    }

    /**
     * floorMod keeps negative indexes in range; with the one-entry table every index maps to 0, so
     * each wait is 4 ticks and 5 shots take the 20-tick cycle.
     */
    static int normalizeIndex(int cycleIndex) {
        return Math.floorMod(cycleIndex, INTERVALS.length);
    }
}

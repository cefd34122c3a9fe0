/*
 * Turns a running shot counter into the tick delay before the next autocannon shot, cycling
 * through three fixed delays.
 */
package com.telrelin.silentheaven.entity;

final class SilentHeavenAutocannonCadence {
    static final int SHOTS_PER_CYCLE = 3;
    static final int CYCLE_TICKS = 20;

    // Ticks between consecutive shots; one entry per shot, summing to CYCLE_TICKS.
    private static final int[] INTERVALS = new int[]{7, 7, 6};

    private SilentHeavenAutocannonCadence() {
    }

    static int intervalForIndex(int shotIndex) {
        return INTERVALS[normalizeIndex(shotIndex)];
    }

    static int nextIndex(int shotIndex) {
        return normalizeIndex(shotIndex + 1);
    }

    static int normalizeIndex(int shotIndex) {
        // floorMod keeps negative counters in range, so -1 maps to 2 where % would give -1 and an
        // out-of-range index.
        return Math.floorMod(shotIndex, INTERVALS.length);
    }
}

/*
 * Counts the energy accepted in each game tick against a fixed non-negative limit, and resets that
 * count whenever a call carries a new tick value.
 */
package com.telrelin.doggiesnewvehicle.artillery.energy;

/** Caps the energy accepted within one game tick. */
public final class DnvEnergyInputBudget {
    private final int limit;
    private long tick = Long.MIN_VALUE;
    private int received;
    public DnvEnergyInputBudget(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Negative input budget");
        this.limit = limit;
    }
    public int allowance(long now, int requested) {
        if (tick != now) {
            tick = now;
            received = 0;
        }
        // With a limit of 100, accepting 70 and then asking for 50 in the same tick yields 30; a
        // negative request yields 0.
        return Math.min(Math.max(0, requested), limit - received);
    }
    public void received(long now, int actual, boolean simulate) {
        if (!simulate) received += allowance(now, actual);
    }
}

/*
 * Tracks two drop bays that charge on their own, over 1200 and 1800 ticks, and can each be spent
 * once. spentMask holds bit 0 for the first bay and bit 1 for the second.
 */
package com.telrelin.doggiesnewvehicle.boss;

import java.util.function.BooleanSupplier;

/**
 * Two independent drop bays with separate charge timers. */
public final class MothershipDrops {
    public static final int FIRST_CHARGE_TICKS = 1200;
    public static final int SECOND_CHARGE_TICKS = 1800;

    public enum Destination { AROUND_TARGET, BELOW_SHIP }

    private int spentMask;
    public int spentMask() { return spentMask; }
    public int remaining() { return 2 - Integer.bitCount(spentMask); }
    public double charge(int bay, int elapsed) {
        if (bay < 0 || bay >= 2)
            throw new IllegalArgumentException("Invalid drop bay");
        return (spentMask & 1 << bay) != 0 ? 0.0D
                : Math.max(0.0D, Math.min(1.0D, (double) elapsed / (bay == 0 ? FIRST_CHARGE_TICKS : SECOND_CHARGE_TICKS)));
    }
    public boolean ready(int bay, int elapsed) { return charge(bay, elapsed) >= 1.0D; }
    /**
     * A mask outside 0..3 restores as both bays spent.
     */
    public void restore(int mask) { spentMask = mask >= 0 && mask <= 3 ? mask : 3; }

    public static Destination destination(boolean clearOverheadCorridor) {
        return clearOverheadCorridor ? Destination.AROUND_TARGET : Destination.BELOW_SHIP;
    }

    /** Marks the bay spent while spawning and refunds it if the spawn is rejected. */
    public boolean deploy(int bay, BooleanSupplier spawnAccepted) {
        if (bay < 0 || bay >= 2 || spawnAccepted == null)
            throw new IllegalArgumentException("Invalid drop bay");
        int bit = 1 << bay;
        if ((spentMask & bit) != 0)
            return false;
        // Setting the bit before the spawn runs makes a nested deploy of the same bay return
        // false.
        spentMask |= bit;
        if (spawnAccepted.getAsBoolean())
            return true;
        spentMask &= ~bit;
        return false;
    }
}

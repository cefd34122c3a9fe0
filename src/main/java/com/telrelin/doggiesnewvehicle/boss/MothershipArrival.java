/*
 * Arrival runs a 120-tick beacon phase and a 40-tick reveal, then becomes active at tick 160.
 * restore and advance keep the age clamped to 0..160, and reveal gives a smoothstep of the reveal
 * progress.
 */
package com.telrelin.doggiesnewvehicle.boss;

public final class MothershipArrival {
    public enum Phase {
        BEACON,
        REVEAL,
        ACTIVE
    }

    public static final int BEACON_TICKS = 120;
    public static final int REVEAL_TICKS = 40;
    public static final int TOTAL_TICKS = BEACON_TICKS + REVEAL_TICKS;

    private MothershipArrival() {
    }

    public static int restore(int age) {
        return Math.max(0, Math.min(TOTAL_TICKS, age));
    }

    public static int advance(int age) {
        return Math.min(TOTAL_TICKS, restore(age) + 1);
    }

    /**
     * Does not clamp; negative ages report BEACON.
     */
    public static Phase phase(int age) {
        if (age < BEACON_TICKS) {
            return Phase.BEACON;
        }
        if (age < TOTAL_TICKS) {
            return Phase.REVEAL;
        }
        return Phase.ACTIVE;
    }

    public static double reveal(int age) {
        return reveal((double) age);
    }

    /**
     * 0 up to tick 120, easing to 1 at 160; e.g. 140 gives t 0.5 and a result of 0.5. NaN fails
     * the first comparison and the isFinite guard returns 0.
     */
    public static double reveal(double age) {
        if (age <= BEACON_TICKS) {
            return 0.0;
        }
        double t = Double.isFinite(age) ? Math.max(0.0, Math.min(1.0, (age - BEACON_TICKS) / REVEAL_TICKS)) : 0.0;
        return t * t * (3.0 - 2.0 * t);
    }
}

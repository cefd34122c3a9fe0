package com.telrelin.doggiesnewvehicle.artillery.energy;

public final class M1ServoEnergy {
    public static final int FE_PER_TICK = 8;
    private long paidTick = Long.MIN_VALUE;
    private int cost = FE_PER_TICK;

    /** Sets the FE charged per aiming tick; crewless turrets take it from their profile. */
    public void configureCost(int cost) {
        this.cost = cost;
    }

    /**
     * Aiming stays allowed for the rest of a tick already paid for, even if energy has since
     * dropped.
     */
    public boolean canAim(long tick, int energy) {
        return paidTick == tick || energy >= cost;
    }

    public int charge(long tick, float oldYaw, float oldPitch, float yaw, float pitch) {
        // Charges at most once per tick and nothing when neither yaw nor pitch moved.
        if (paidTick == tick || oldYaw == yaw && oldPitch == pitch) return 0;
        paidTick = tick;
        return cost;
    }
}

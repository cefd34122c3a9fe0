/*
 * Runs the mothership's engine-out crash as a one-way state machine: begin moves ALIVE to FALLING,
 * impact moves FALLING to LANDED, and finish moves LANDED to FINISHED after advance has counted
 * LANDED_TICKS landed ticks. While falling, advance counts age, which paces local explosions and
 * the timeout. Once plan fixes a start height, age also drives a descent of BLOCKS_PER_TICK per
 * tick with growing pitch and roll. restore and restorePlan rebuild this state from saved values.
 */
package com.telrelin.doggiesnewvehicle.boss;

/**
 * Exact 2 blocks/second engine-out sequence. */
public final class MothershipCrash {
    public static final int ALIVE = 0, FALLING = 1, LANDED = 2, FINISHED = 3;
    public static final int MAX_FALL_TICKS = 6000;
    public static final double BLOCKS_PER_SECOND = 2.0;
    public static final double BLOCKS_PER_TICK = BLOCKS_PER_SECOND / 20.0;
    public static final int LANDED_TICKS = 20;
    public static final int LOCAL_EXPLOSION_INTERVAL = 20;

    private int state = ALIVE;
    private int age;
    private int landedAge;
    private int planAge;
    private double startY = Double.NaN;
    private double endY = Double.NaN;

    public boolean begin() {
        if (state != ALIVE)
            return false;
        state = FALLING;
        return true;
    }

    public int state() {
        return state;
    }

    public int age() {
        return age;
    }

    public void advance() {
        if (state == FALLING) {
            age = Math.min(MAX_FALL_TICKS, age + 1);
        } else if (state == LANDED) {
            landedAge = Math.min(LANDED_TICKS, landedAge + 1);
        }
    }

    public int landedAge() {
        return landedAge;
    }

    public boolean localExplosionDue() {
        return state == FALLING && age > 0 && age % LOCAL_EXPLOSION_INTERVAL == 0;
    }

    public boolean finish() {
        if (state == LANDED && landedAge >= LANDED_TICKS) {
            state = FINISHED;
            return true;
        }
        return false;
    }

    public void hold() {
        // Each call moves planAge one tick later, but never past age. Calling it once per tick
        // after advance therefore keeps age - planAge, and with it nextY, pitch and roll, from
        // growing.
        if (planned())
            planAge = Math.min(age, planAge + 1);
    }

    public boolean timedOut() {
        return state == FALLING && age >= MAX_FALL_TICKS;
    }

    public boolean planned() {
        return Double.isFinite(startY) && Double.isFinite(endY);
    }

    /**
     * Captures the crash start once; the end is kept at least slightly below the start. */
    public void plan(double start, double end) {
        if (planned() || !Double.isFinite(start) || !Double.isFinite(end))
            return;
        startY = start;
        // With start 80 and end 80 the end becomes 79.98, so endY sits at least 0.02 below startY.
        endY = Math.min(start - 0.02D, end);
        planAge = age;
    }

    public double nextY() {
        // Descent counts from planAge, not from the start of the fall. For example, startY 100,
        // planAge 40 and age 90 give 100 - 50 * 0.1 = 95.
        return startY - Math.max(0, age - planAge) * BLOCKS_PER_TICK;
    }

    public double pitch() {
        return Math.min(12D, Math.max(0, age - planAge) * 0.12D);
    }

    public double roll() {
        return Math.min(8D, Math.max(0, age - planAge) * 0.08D);
    }

    public double startY() {
        return startY;
    }

    public double endY() {
        return endY;
    }

    public int planAge() {
        return planAge;
    }

    public boolean impact() {
        if (state != FALLING)
            return false;
        state = LANDED;
        landedAge = 0;
        return true;
    }

    public void restore(int savedState, int savedAge) {
        restore(savedState, savedAge, 0);
    }

    public void restore(int savedState, int savedAge, int savedLandedAge) {
        state = savedState >= ALIVE && savedState <= FINISHED ? savedState : FINISHED;
        age = Math.max(0, Math.min(MAX_FALL_TICKS, savedAge));
        landedAge = Math.max(0, Math.min(LANDED_TICKS, savedLandedAge));
    }

    public void restorePlan(double start, double end, int atAge) {
        // Rejects an end above the start, a drop of more than 256 blocks, or a height of 4096 or
        // more either way, and leaves any current plan in place.
        if (!Double.isFinite(start) || !Double.isFinite(end) || end > start
                || start - end > 256.0D || Math.abs(start) >= 4096.0D
                || Math.abs(end) >= 4096.0D)
            return;
        startY = start;
        endY = end;
        // planAge is clamped to the current age, so restore must run before restorePlan for a
        // saved plan age to survive.
        planAge = Math.max(0, Math.min(age, atAge));
    }
}

package com.telrelin.doggiesnewvehicle.artillery.silo;

/** Allows at most one claim per game tick. */
public final class NuclearTickGate {
    private long last = Long.MIN_VALUE;
    /**
     * Because last starts at Long.MIN_VALUE, the first claim always succeeds.
     */
    public boolean claim(long gameTime) { if (last == gameTime) return false; last = gameTime; return true; }
    public long last() { return last; }
}

/*
 * Drives one silo through a tick-counted launch cycle. Ammo moves it from EMPTY through RELOADING
 * to READY, and a request opens it. The caller then reports through launched whether the launch
 * went out, after which the silo departs and closes, or returns to a loaded or empty rest. Every
 * change builds a new immutable Snapshot, so snapshot() output can later be fed back to restore.
 * tick is meant to run once per game tick, and durations come from the NuclearRules given at
 * construction.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.UUID;

public final class SiloCycle {
    public enum Phase { EMPTY, RELOADING, READY, OPENING, RETURNING, DEPARTING, CLOSING }
    public record Target(int x, int y, int z) {}
    /** {@code preparationRetained} may only be true in the returning phase. */
    public record Snapshot(Phase phase, int remaining, UUID launch, Target target,
                           boolean preparationRetained) {
        /**
         * The short form marks preparation retained exactly when the phase is RETURNING, so
         * Snapshots built this way always pass the retained-flag check in restore.
         */
        public Snapshot(Phase phase, int remaining, UUID launch, Target target) {
            this(phase, remaining, launch, target, phase == Phase.RETURNING);
        }
    }
    private final NuclearRules rules;
    private Snapshot state = new Snapshot(Phase.EMPTY, 0, null, null);
    public SiloCycle(NuclearRules rules) { this.rules = rules; }
    public Snapshot snapshot() { return state; }
    /** True while no launch sequence is in progress. */
    public boolean canPack() { return state.phase() == Phase.EMPTY || state.phase() == Phase.RELOADING || state.phase() == Phase.READY; }
    public void reset() { state = new Snapshot(Phase.EMPTY, 0, null, null); }
    public void restore(Snapshot saved) {
        // Rejects a snapshot whose remaining ticks fall outside 0 to its phase duration, or that
        // sets the retained flag outside RETURNING. It also rejects one that lacks a launch or
        // target in a moving phase, or has either at rest; EMPTY and READY must have zero
        // remaining.
        if (saved == null || saved.phase() == null || saved.remaining() < 0 || saved.remaining() > duration(saved.phase())
                || (saved.phase() != Phase.RETURNING && saved.preparationRetained())
                || ((saved.phase() == Phase.OPENING || saved.phase() == Phase.RETURNING
                || saved.phase() == Phase.DEPARTING || saved.phase() == Phase.CLOSING)
                && (saved.launch() == null || saved.target() == null))
                || ((saved.phase() == Phase.EMPTY || saved.phase() == Phase.RELOADING
                || saved.phase() == Phase.READY) && (saved.launch() != null || saved.target() != null))
                || ((saved.phase() == Phase.EMPTY || saved.phase() == Phase.READY)
                && saved.remaining() != 0)) {
            throw new IllegalArgumentException("Invalid silo cycle");
        }
        state = saved;
    }
    public boolean request(UUID operation, Target target, boolean ammo, int energy) {
        // Fails without changing state unless the silo is READY, both values are given, ammo is
        // present and energy reaches rules.shotFE(); energy is only compared, not spent, here.
        if (state.phase() != Phase.READY || operation == null || target == null || !ammo
                || energy < rules.shotFE()) return false;
        state = new Snapshot(Phase.OPENING, rules.openTicks(), operation, target);
        return true;
    }
    public boolean completePreparation(boolean ammo) {
        if (!ammo || (state.phase() != Phase.EMPTY && state.phase() != Phase.RELOADING)) return false;
        state = new Snapshot(Phase.READY, 0, null, null);
        return true;
    }
    /** Starts preparation, or shortens a longer running one, at no more than 1720 ticks. */
    public boolean startPreparation(boolean ammo) {
        // With reloadTicks of 2000 the start is 1720: a RELOADING silo at 1800 is reset to 1720,
        // while one at 1500 is left alone and false is returned.
        int start = Math.min(rules.reloadTicks(), 1720);
        if (!ammo || (state.phase() != Phase.EMPTY && state.phase() != Phase.RELOADING)
                || state.phase() == Phase.RELOADING && state.remaining() <= start) return false;
        state = new Snapshot(Phase.RELOADING, start, null, null);
        return true;
    }
    /** Returns true while opening has completed and the launch is pending. */
    public boolean tick(boolean ammo) {
        // Losing ammo while loading or loaded drops straight to EMPTY; the EMPTY branch then sees
        // no ammo, so reloading cannot begin in the same tick.
        if ((state.phase() == Phase.RELOADING || state.phase() == Phase.READY) && !ammo)
            state = new Snapshot(Phase.EMPTY, 0, null, null);
        if (state.phase() == Phase.EMPTY) {
            if (ammo) state = new Snapshot(Phase.RELOADING, rules.reloadTicks(), null, null);
            return false;
        }
        if (state.phase() == Phase.READY) return false;
        // Once at zero the count stays there, so an OPENING silo returns true on every tick until
        // launched is called.
        int remaining = Math.max(0, state.remaining() - 1);
        // The retained flag survives RETURNING only while ammo is present; a single tick without
        // ammo clears it for good.
        boolean retained = state.preparationRetained()
                && (state.phase() != Phase.RETURNING || ammo);
        state = new Snapshot(state.phase(), remaining, state.launch(), state.target(), retained);
        if (remaining != 0) return false;
        switch (state.phase()) {
            case RELOADING -> state = new Snapshot(Phase.READY, 0, null, null);
            case OPENING -> { return true; }
            // RETURNING ends READY only if ammo is present and the retained flag held throughout,
            // otherwise EMPTY.
            case RETURNING -> state = new Snapshot(
                    ammo && state.preparationRetained() ? Phase.READY : Phase.EMPTY, 0, null, null);
            case DEPARTING -> state = new Snapshot(Phase.CLOSING, rules.closeTicks(),
                    state.launch(), state.target());
            case CLOSING -> state = new Snapshot(Phase.EMPTY, 0, null, null);
        }
        return false;
    }
    public void launched(boolean accepted) {
        launched(accepted, true);
    }

    public void launched(boolean accepted, boolean preparedAmmoPresent) {
        // Valid only at the gate that tick reports; calling it earlier, or a second time, throws.
        if (state.phase() != Phase.OPENING || state.remaining() != 0) throw new IllegalStateException("Not at launch gate");
        Phase phase = accepted ? Phase.DEPARTING : Phase.RETURNING;
        // A refused launch reverses the opening over the same openTicks and keeps the launch id
        // and target, so restore accepts the RETURNING snapshot.
        int duration = accepted ? rules.departureTicks() : rules.openTicks();
        UUID launchId = state.launch();
        Target target = state.target();
        boolean retained = !accepted && preparedAmmoPresent;
        state = new Snapshot(phase, duration, launchId, target, retained);
    }
    /**
     * EMPTY and READY map to 0, so restore's range check leaves them only zero remaining.
     */
    public int duration(Phase phase) { return switch (phase) {
        case RELOADING -> rules.reloadTicks(); case OPENING, RETURNING -> rules.openTicks();
        case DEPARTING -> rules.departureTicks(); case CLOSING -> rules.closeTicks(); default -> 0;
    }; }
}

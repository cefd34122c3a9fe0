/*
 * A test state machine for one weapon mechanism, driven by game ticks. apply first advances the
 * timers, then applies one intent and returns a status string, with "NONE" meaning success.
 * CONFIGURE_TEST binds a player as the session, and any other intent from a different player is
 * refused. advance turns RELOADING into LOADED and COOLING into IDLE once enough ticks have
 * passed; a tick that goes backwards interrupts the mechanism and drops the session.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Objects;
import java.util.UUID;

public final class DnvRemoteWeaponMechanism {
    public enum Phase {
        UNCONFIGURED,
        IDLE,
        RELOADING,
        LOADED,
        COOLING,
        INTERRUPTED
    }

    public enum Intent {
        CONFIGURE_TEST,
        RELOAD_TEST,
        CYCLE_TEST,
        CANCEL_TEST
    }

    /**
     * Example: a reload started at tick 100 becomes LOADED on the first advance with tick 160 or
     * later.
     */
    public static final int TEST_RELOAD_TICKS = 60;
    public static final int TEST_COOLDOWN_TICKS = 20;

    private Phase phase = Phase.UNCONFIGURED;
    private UUID session;
    private long lastTick;
    private long started;

    public String apply(
        final UUID playerId,
        final Intent intent,
        final long tick
    ) {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(intent);
        advance(tick);
        if (intent == Intent.CONFIGURE_TEST) {
            // Configure works from UNCONFIGURED, IDLE or INTERRUPTED, and from IDLE a different
            // player can take the session over.
            if (phase == Phase.RELOADING || phase == Phase.LOADED || phase == Phase.COOLING) {
                return "MECHANISM_BUSY";
            }
            session = playerId;
            phase = Phase.IDLE;
            lastTick = tick;
            started = tick;
            return "NONE";
        }
        if (!playerId.equals(session)) {
            return "MECHANISM_CONFIGURE_REQUIRED";
        }
        // Cancel forces IDLE from any phase, so a reload in progress or a loaded round is
        // discarded.
        if (intent == Intent.CANCEL_TEST) {
            phase = Phase.IDLE;
            started = tick;
            return "NONE";
        }
        if (intent == Intent.RELOAD_TEST) {
            if (phase != Phase.IDLE) {
                return "MECHANISM_BUSY";
            }
            phase = Phase.RELOADING;
            started = tick;
            return "NONE";
        }
        // The only intent left here is CYCLE_TEST, and it fires only from LOADED.
        if (phase != Phase.LOADED) {
            return "MECHANISM_NOT_LOADED";
        }
        phase = Phase.COOLING;
        started = tick;
        return "NONE";
    }

    public void advance(final long tick) {
        if (session == null) {
            return;
        }
        // Time going backwards ends the session rather than letting the timers misread it.
        if (tick < lastTick) {
            interrupt(session);
            return;
        }
        lastTick = tick;
        long elapsed = tick - started;
        if (elapsed < 0L) {
            interrupt(session);
        } else if (phase == Phase.RELOADING && elapsed >= TEST_RELOAD_TICKS) {
            phase = Phase.LOADED;
        } else if (phase == Phase.COOLING && elapsed >= TEST_COOLDOWN_TICKS) {
            phase = Phase.IDLE;
        }
    }

    public void interrupt(final UUID playerId) {
        if (session == null || !session.equals(playerId)) {
            return;
        }
        session = null;
        phase = Phase.INTERRUPTED;
        // With the session cleared, every intent except configure now returns
        // MECHANISM_CONFIGURE_REQUIRED.
        lastTick = 0L;
        started = 0L;
    }

    public void interrupt() {
        if (session != null) {
            interrupt(session);
        }
    }

    public void reset() {
        session = null;
        phase = Phase.UNCONFIGURED;
        lastTick = 0L;
        started = 0L;
    }

    public Snapshot snapshot() {
        int duration = phase == Phase.RELOADING
            ? TEST_RELOAD_TICKS
            : phase == Phase.COOLING ? TEST_COOLDOWN_TICKS : 0;
        // Measured up to lastTick, so the value is stale until advance runs. Example: cooling
        // started at 100 with lastTick 112 gives 20 - 12 = 8.
        int remaining = duration == 0
            ? 0
            : (int)Math.max(0L, duration - (lastTick - started));
        return new Snapshot(phase, remaining);
    }

    public record Snapshot(
        Phase phase,
        int remainingTicks
    ) {
    }
}

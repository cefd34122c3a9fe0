/*
 * A remote player's lease on one weapon station, held through DnvControlAuthority. claim succeeds
 * only when the station is manual-only, has no owner, and the authority accepts the claim. After
 * that, each request must match the player and session id, use the next sequence number and the
 * current revision; an accepted request renews the lease and stores the revision the authority
 * returns. Any failed check closes the session, close releases the weapon once, and later
 * validation returns SESSION_CLOSED.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.UUID;

public final class DnvRemoteWeaponSession {
    /**
     * Example: heartbeat at tick 200 and validate at 300 gives 100 >= 100, so the session closes
     * as HEARTBEAT_EXPIRED; remainingTicks(250) is 50.
     */
    public static final int LEASE_TICKS = 100;
    public static final int MIN_HEARTBEAT_TICKS = 2;

    private final UUID id = UUID.randomUUID();
    private final UUID player;
    private final String station;
    private final DnvControlAuthority authority;
    private long revision;
    private long sequence;
    private long heartbeatTick;
    private long observedTick;
    private boolean closed;

    private DnvRemoteWeaponSession(
        final UUID player,
        final String station,
        final DnvControlAuthority authority,
        final long tick
    ) {
        this.player = player;
        this.station = station;
        this.authority = authority;
        // Read after the successful claimWeapon in claim, so it is the revision the authority
        // holds after the claim.
        this.revision = authority.revision();
        this.observedTick = tick;
        this.heartbeatTick = tick;
    }

    public static DnvRemoteWeaponSession claim(
        final UUID player,
        final String station,
        final DnvControlAuthority authority,
        final long tick
    ) {
        DnvControlAuthority.StationAuthority current = authority.weaponAuthority(station, tick);
        if (current.mode() != DnvControlAuthority.WeaponMode.MANUAL_ONLY
            || current.owner() != DnvControlAuthority.ControlOwner.NONE
            || !authority.claimWeapon(station, player, tick, LEASE_TICKS, authority.revision()).accepted()) {
            return null;
        }
        return new DnvRemoteWeaponSession(player, station, authority, tick);
    }

    public String validate(final long tick) {
        if (closed) {
            return "SESSION_CLOSED";
        }
        if (tick < observedTick) {
            return close("TIME_ROLLBACK");
        }
        observedTick = tick;
        if (tick - heartbeatTick >= LEASE_TICKS) {
            return close("HEARTBEAT_EXPIRED");
        }
        DnvControlAuthority.StationAuthority current = authority.weaponAuthority(station, tick);
        // A player at the physical station overrides the remote session, and that is reported
        // before the general mismatch checks.
        if (current.owner() == DnvControlAuthority.ControlOwner.PLAYER) {
            return close("PHYSICAL_MANUAL_PRIORITY");
        }
        if (current.revision() != revision
            || current.mode() != DnvControlAuthority.WeaponMode.MANUAL_ONLY
            || current.owner() != DnvControlAuthority.ControlOwner.REMOTE_MANUAL_FIRE
            || current.playerId().filter(player::equals).isEmpty()) {
            return close("CONTROL_CHANGED");
        }
        return "NONE";
    }

    public String request(
        final UUID actor,
        final UUID session,
        final long nextSequence,
        final long expectedRevision,
        final long tick,
        final boolean release
    ) {
        // A mismatch returns without closing, so a stray packet from another player or an old
        // session cannot end this one.
        if (!player.equals(actor) || !id.equals(session)) {
            return "SESSION_MISMATCH";
        }
        String current = validate(tick);
        if (!current.equals("NONE")) {
            return current;
        }
        // Only the last sequence plus one is accepted, for example 5 after 4; the MAX_VALUE check
        // stops the increment from wrapping around.
        if (sequence == Long.MAX_VALUE || nextSequence != sequence + 1L) {
            return close("INVALID_SEQUENCE");
        }
        if (expectedRevision != revision) {
            return close("STALE_CONTROL_REVISION");
        }
        // A release records its sequence and skips the heartbeat rate check.
        if (release) {
            sequence = nextSequence;
            return close("RELEASED");
        }
        // Example: claim at tick 100 and a first request at 101 gives 1 < 2, so the session
        // closes.
        if (tick - heartbeatTick < MIN_HEARTBEAT_TICKS) {
            return close("HEARTBEAT_TOO_FAST");
        }
        DnvControlAuthority.MutationResult result = authority.claimWeapon(
            station,
            player,
            tick,
            LEASE_TICKS,
            revision
        );
        if (!result.accepted()) {
            return close("CONTROL_CHANGED");
        }
        sequence = nextSequence;
        revision = result.revision();
        heartbeatTick = tick;
        return "NONE";
    }

    public String close(final String reason) {
        if (!closed) {
            closed = true;
            // Released with the authority's current revision, not the one stored in this session.
            authority.releaseWeapon(station, player, authority.revision());
        }
        return reason;
    }

    public UUID id() {
        return id;
    }

    public long revision() {
        return revision;
    }

    public long sequence() {
        return sequence;
    }

    public boolean closed() {
        return closed;
    }

    public int remainingTicks(final long tick) {
        // Returns 0 once the session is closed, or when the tick is earlier than the last
        // heartbeat.
        return closed || tick < heartbeatTick
            ? 0
            : (int)Math.max(0L, LEASE_TICKS - (tick - heartbeatTick));
    }
}

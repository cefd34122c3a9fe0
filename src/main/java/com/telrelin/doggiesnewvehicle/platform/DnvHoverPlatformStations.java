/*
 * Arbitrates one player lease on a platform station using an optimistic revision counter.
 * claimPlayer succeeds only for the owner, presenting the current revision, while no other player
 * holds an unexpired lease. A success stores the player, sets the lease 200 ticks ahead and
 * increments the revision. clearPlayer releases the lease and also bumps the revision, so
 * revisions handed out earlier become stale. playerMayFire requires the caller to hold an
 * unexpired lease.
 */
package com.telrelin.doggiesnewvehicle.platform;

import java.util.Objects;
import java.util.UUID;

/** 站位仲裁。AI 使用只读接口，不消耗玩家占用。 */
public final class DnvHoverPlatformStations {
    public static final String AI_STATION = "AI";
    public static final String PLAYER_STATION = "PLAYER";
    public static final int PLAYER_LEASE_TICKS = 200;

    public enum RejectReason { NONE, NOT_OWNER, STALE_REVISION, OCCUPIED, REVISION_EXHAUSTED }
    public record ClaimResult(boolean accepted, RejectReason reason, long revision) {}

    /**
     * Null when no player holds the station.
     */
    private UUID player;
    private long playerLeaseUntil;
    private long revision;

    public long revision() {
        return revision;
    }

    public ClaimResult claimPlayer(UUID playerId, UUID ownerId, long serverTick, long expectedRevision) {
        Objects.requireNonNull(playerId, "playerId");
        // A null ownerId always yields NOT_OWNER. Rejections are checked in this order: owner,
        // revision, occupancy, exhaustion.
        if (!playerId.equals(ownerId)) {
            return new ClaimResult(false, RejectReason.NOT_OWNER, revision);
        }
        if (expectedRevision != revision) {
            return new ClaimResult(false, RejectReason.STALE_REVISION, revision);
        }
        // The holder may renew at any time, and another player may take over once the lease has
        // expired; for example, after a claim at tick 1000 (lease until 1200), another player gets
        // OCCUPIED at 1199 but succeeds at 1200.
        if (player != null && serverTick < playerLeaseUntil && !player.equals(playerId)) {
            return new ClaimResult(false, RejectReason.OCCUPIED, revision);
        }
        if (revision == Long.MAX_VALUE) {
            return new ClaimResult(false, RejectReason.REVISION_EXHAUSTED, revision);
        }
        player = playerId;
        // Clamps instead of overflowing: a serverTick within 200 of Long.MAX_VALUE gives a lease
        // ending at Long.MAX_VALUE.
        playerLeaseUntil = serverTick > Long.MAX_VALUE - PLAYER_LEASE_TICKS
                ? Long.MAX_VALUE
                : serverTick + PLAYER_LEASE_TICKS;
        // The returned revision is the value the caller must pass as expectedRevision on its next
        // claim.
        return new ClaimResult(true, RejectReason.NONE, ++revision);
    }

    public boolean playerMayFire(UUID playerId, UUID ownerId, long serverTick) {
        return playerId != null && playerId.equals(ownerId) && playerId.equals(player)
                && serverTick < playerLeaseUntil;
    }

    public boolean aiMayFire(long serverTick) {
        return true;
    }

    public void clearPlayer(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        if (playerId.equals(player)) {
            player = null;
            playerLeaseUntil = 0L;
            // The revision saturates at Long.MAX_VALUE, where claimPlayer starts answering
            // REVISION_EXHAUSTED.
            if (revision < Long.MAX_VALUE) {
                ++revision;
            }
        }
    }

    public void clearAll() {
        if (player != null) {
            clearPlayer(player);
        }
    }
}

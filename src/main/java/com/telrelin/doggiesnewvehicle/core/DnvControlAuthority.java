/*
 * Arbitrates who controls a vehicle's flight and each named weapon station, decided per server
 * tick, with one revision counter acting as an optimistic lock. Each mutating call that takes an
 * expected revision must pass the value the caller last saw; a mismatch is rejected as
 * STALE_REVISION, and each accepted change bumps the counter, which the caller reads back from the
 * MutationResult. Leases end by comparing ticks, not by timers, so an expired lease stays stored
 * until expireLeases, clearPlayer or a new claim replaces it. weaponAuthority combines physical
 * occupant, remote lease, the AI resume tick and the mode, in that priority, to pick a station's
 * owner and its track and fire rights.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class DnvControlAuthority {
    /**
     * Claims must ask for 1 to 1200 ticks; anything outside that range is rejected as
     * INVALID_DURATION.
     */
    public static final int MAX_LEASE_TICKS = 1_200;
    /**
     * Delay after a seat is vacated before AI may take a station back; 0 to 200 ticks is accepted.
     */
    public static final int MAX_AI_RESUME_DELAY_TICKS = 200;

    /**
     * Insertion order is kept, so stationIds and the loops in expireLeases and clearPlayer follow
     * definition order; the map is only filled in the constructor.
     */
    private final Map<String, WeaponStation> stations = new LinkedHashMap<>();
    private PlayerLease flightLease;
    /**
     * Starts at 0 and rises by one per effective change; nothing in this class lowers it.
     */
    private long revision;

    public DnvControlAuthority(Collection<StationDefinition> definitions) {
        Objects.requireNonNull(definitions, "definitions");
        for (StationDefinition definition : definitions) {
            Objects.requireNonNull(definition, "station definition");
            String id = requireStationId(definition.id());
            // Ids are trimmed before use as keys, so " gun" and "gun" collide and the constructor
            // throws.
            if (stations.putIfAbsent(id, new WeaponStation(definition)) != null) {
                throw new IllegalArgumentException("duplicate weapon station: " + id);
            }
        }
    }

    public long revision() {
        return revision;
    }

    public Set<String> stationIds() {
        // A copy wrapped read-only, so callers cannot reach the internal map through it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(stations.keySet()));
    }

    public ControlOwner flightOwner(long serverTick) {
        return isActive(flightLease, serverTick) ? ControlOwner.PLAYER : ControlOwner.AI;
    }

    public Optional<UUID> flightPlayer(long serverTick) {
        return isActive(flightLease, serverTick) ? Optional.of(flightLease.playerId()) : Optional.empty();
    }

    /**
     * The same player may renew an active lease, which resets its expiry; another player is
     * OCCUPIED only while the lease is active. If a lease expired at tick 100, a different player
     * claiming at tick 100 succeeds even if expireLeases has not run.
     */
    public MutationResult claimFlight(UUID playerId, long serverTick, int leaseTicks, long expectedRevision) {
        RejectReason invalid = validateMutation(playerId, leaseTicks, expectedRevision);
        if (invalid != RejectReason.NONE) {
            return rejected(invalid);
        }
        if (isActive(flightLease, serverTick) && !flightLease.playerId().equals(playerId)) {
            return rejected(RejectReason.OCCUPIED);
        }

        flightLease = new PlayerLease(playerId, expiresAt(serverTick, leaseTicks));
        return accepted();
    }

    /**
     * Does not look at the tick, so the holder of an expired but still stored lease can release
     * it, which still bumps the revision.
     */
    public MutationResult releaseFlight(UUID playerId, long expectedRevision) {
        RejectReason invalid = validateRevisionAndPlayer(playerId, expectedRevision);
        if (invalid != RejectReason.NONE) {
            return rejected(invalid);
        }
        if (flightLease == null || !flightLease.playerId().equals(playerId)) {
            return rejected(RejectReason.NOT_OWNER);
        }
        flightLease = null;
        return accepted();
    }

    /**
     * Checks run in order: player and revision, duration, station id, HOLD_FIRE, a different
     * seated occupant, then a different active lease holder. The seated occupant may also take a
     * lease on their own station.
     */
    public MutationResult claimWeapon(String stationId, UUID playerId, long serverTick, int leaseTicks,
            long expectedRevision) {
        RejectReason invalid = validateMutation(playerId, leaseTicks, expectedRevision);
        if (invalid != RejectReason.NONE) {
            return rejected(invalid);
        }
        WeaponStation station = stations.get(stationId);
        if (station == null) {
            return rejected(RejectReason.UNKNOWN_STATION);
        }
        if (station.mode == WeaponMode.HOLD_FIRE) {
            return rejected(RejectReason.HOLD_FIRE);
        }
        if (station.physicalOccupant != null && !station.physicalOccupant.equals(playerId)) {
            return rejected(RejectReason.OCCUPIED);
        }
        if (isActive(station.lease, serverTick) && !station.lease.playerId().equals(playerId)) {
            return rejected(RejectReason.OCCUPIED);
        }

        station.lease = new PlayerLease(playerId, expiresAt(serverTick, leaseTicks));
        return accepted();
    }

    public MutationResult releaseWeapon(String stationId, UUID playerId, long expectedRevision) {
        RejectReason invalid = validateRevisionAndPlayer(playerId, expectedRevision);
        if (invalid != RejectReason.NONE) {
            return rejected(invalid);
        }
        WeaponStation station = stations.get(stationId);
        if (station == null) {
            return rejected(RejectReason.UNKNOWN_STATION);
        }
        if (station.lease == null || !station.lease.playerId().equals(playerId)) {
            return rejected(RejectReason.NOT_OWNER);
        }

        station.lease = null;
        return accepted();
    }

    /**
     * Takes no player, so any caller with the current revision may change a station's mode.
     */
    public MutationResult setWeaponMode(String stationId, WeaponMode mode, long expectedRevision) {
        if (expectedRevision != revision) {
            return rejected(RejectReason.STALE_REVISION);
        }
        WeaponStation station = stations.get(stationId);
        if (station == null) {
            return rejected(RejectReason.UNKNOWN_STATION);
        }
        WeaponMode nextMode = Objects.requireNonNull(mode, "mode");
        if (station.mode == nextMode) {
            // Setting the current mode counts as accepted but leaves the revision unchanged, so
            // the caller's expected revision stays valid.
            return new MutationResult(true, RejectReason.NONE, revision);
        }

        station.mode = nextMode;
        if (nextMode == WeaponMode.HOLD_FIRE) {
            // Entering HOLD_FIRE drops the remote lease, and claimWeapon refuses new leases until
            // the mode changes.
            station.lease = null;
        }
        return accepted();
    }

    /**
     * Any change of occupant drops the remote lease. Leaving at tick 500 with a delay of 40 sets
     * the AI resume tick to 540; seating someone sets it to Long.MAX_VALUE until the seat is
     * vacated again.
     */
    public MutationResult synchronizePhysicalOccupant(String stationId, Optional<UUID> occupant, long serverTick,
            int aiResumeDelayTicks, long expectedRevision) {
        Objects.requireNonNull(occupant, "occupant");
        if (expectedRevision != revision) {
            return rejected(RejectReason.STALE_REVISION);
        }
        if (aiResumeDelayTicks < 0 || aiResumeDelayTicks > MAX_AI_RESUME_DELAY_TICKS) {
            return rejected(RejectReason.INVALID_RESUME_DELAY);
        }
        WeaponStation station = stations.get(stationId);
        if (station == null) {
            return rejected(RejectReason.UNKNOWN_STATION);
        }

        UUID next = occupant.orElse(null);
        // An unchanged occupant, including empty to empty, is accepted without a revision bump.
        if (Objects.equals(station.physicalOccupant, next)) {
            return new MutationResult(true, RejectReason.NONE, revision);
        }
        station.physicalOccupant = next;
        station.lease = null;
        station.aiResumeAtTick = next == null ? expiresAt(serverTick, aiResumeDelayTicks) : Long.MAX_VALUE;
        return accepted();
    }

    /**
     * Unlike the mutators, an unknown id throws here instead of returning UNKNOWN_STATION.
     */
    public StationAuthority weaponAuthority(String stationId, long serverTick) {
        WeaponStation station = stations.get(stationId);
        if (station == null) {
            throw new IllegalArgumentException("unknown weapon station: " + stationId);
        }
        if (station.physicalOccupant != null) {
            // A seated player may track unless HOLD_FIRE and may fire unless also TRACK_ONLY; with
            // MANUAL_ONLY they get both.
            boolean mayTrack = station.mode != WeaponMode.HOLD_FIRE;
            boolean mayFire = mayTrack && station.mode != WeaponMode.TRACK_ONLY;
            return new StationAuthority(ControlOwner.PLAYER, Optional.of(station.physicalOccupant), station.mode,
                    mayTrack, mayFire, revision);
        }
        if (isActive(station.lease, serverTick)) {
            // A remote lease always grants tracking; firing is withheld in TRACK_ONLY and
            // HOLD_FIRE.
            boolean mayFire = station.mode != WeaponMode.TRACK_ONLY && station.mode != WeaponMode.HOLD_FIRE;
            return new StationAuthority(ControlOwner.REMOTE_MANUAL_FIRE, Optional.of(station.lease.playerId()),
                    station.mode, true, mayFire, revision);
        }
        // During the resume window nobody owns the station; the default resume tick of 0 means no
        // wait.
        if (serverTick < station.aiResumeAtTick) {
            return new StationAuthority(ControlOwner.NONE, Optional.empty(), station.mode, false, false, revision);
        }
        // AI takes over only on AI-capable stations in AUTO_ENGAGE, MANUAL_PREFERRED or
        // TRACK_ONLY; MANUAL_ONLY and HOLD_FIRE leave the station to NONE, and TRACK_ONLY lets AI
        // track without firing.
        boolean aiOwns = station.aiCapable
                && (station.mode == WeaponMode.AUTO_ENGAGE || station.mode == WeaponMode.MANUAL_PREFERRED
                        || station.mode == WeaponMode.TRACK_ONLY);
        return new StationAuthority(aiOwns ? ControlOwner.AI : ControlOwner.NONE, Optional.empty(), station.mode,
                aiOwns, aiOwns && station.mode != WeaponMode.TRACK_ONLY, revision);
    }

    /**
     * Clears every lease whose expiry tick has passed with a single revision bump; occupants and
     * resume ticks are left alone.
     */
    public boolean expireLeases(long serverTick) {
        boolean changed = false;
        if (flightLease != null && !isActive(flightLease, serverTick)) {
            flightLease = null;
            changed = true;
        }
        for (WeaponStation station : stations.values()) {
            if (station.lease != null && !isActive(station.lease, serverTick)) {
                station.lease = null;
                changed = true;
            }
        }
        if (changed) {
            nextRevision();
        }
        return changed;
    }

    public boolean clearPlayer(UUID playerId) {
        // Tick 0 and delay 0 set any affected resume tick to 0, so AI may take freed stations back
        // at once.
        return clearPlayer(playerId, 0, 0);
    }

    /**
     * Needs no expected revision, and throws on a bad delay instead of returning a RejectReason.
     */
    public boolean clearPlayer(UUID playerId, long serverTick, int aiResumeDelayTicks) {
        Objects.requireNonNull(playerId, "playerId");
        if (aiResumeDelayTicks < 0 || aiResumeDelayTicks > MAX_AI_RESUME_DELAY_TICKS) {
            throw new IllegalArgumentException("invalid AI resume delay: " + aiResumeDelayTicks);
        }
        boolean changed = false;
        if (flightLease != null && flightLease.playerId().equals(playerId)) {
            flightLease = null;
            changed = true;
        }
        for (WeaponStation station : stations.values()) {
            // A player can be both seated and a lease holder on the same station; both branches
            // then set the same resume tick.
            if (playerId.equals(station.physicalOccupant)) {
                station.physicalOccupant = null;
                station.aiResumeAtTick = expiresAt(serverTick, aiResumeDelayTicks);
                changed = true;
            }
            if (station.lease != null && station.lease.playerId().equals(playerId)) {
                station.lease = null;
                station.aiResumeAtTick = expiresAt(serverTick, aiResumeDelayTicks);
                changed = true;
            }
        }
        if (changed) {
            nextRevision();
        }
        return changed;
    }

    public boolean clearAllPlayerLeases() {
        boolean changed = flightLease != null;
        flightLease = null;
        for (WeaponStation station : stations.values()) {
            // A nonzero resume tick alone counts as a change, so stations held back by a seated
            // player or a pending delay are reset to immediate AI resumption.
            changed |= station.lease != null || station.physicalOccupant != null || station.aiResumeAtTick != 0L;
            station.lease = null;
            station.physicalOccupant = null;
            station.aiResumeAtTick = 0L;
        }
        if (changed) {
            nextRevision();
        }
        return changed;
    }

    private RejectReason validateMutation(UUID playerId, int leaseTicks, long expectedRevision) {
        RejectReason common = validateRevisionAndPlayer(playerId, expectedRevision);
        if (common != RejectReason.NONE) {
            return common;
        }
        // Valid range is 1 to MAX_LEASE_TICKS; zero or negative durations are rejected.
        return leaseTicks > 0 && leaseTicks <= MAX_LEASE_TICKS ? RejectReason.NONE : RejectReason.INVALID_DURATION;
    }

    private RejectReason validateRevisionAndPlayer(UUID playerId, long expectedRevision) {
        // A null player throws rather than producing a reject reason, and is checked before the
        // revision.
        Objects.requireNonNull(playerId, "playerId");
        return expectedRevision == revision ? RejectReason.NONE : RejectReason.STALE_REVISION;
    }

    private MutationResult accepted() {
        nextRevision();
        // The result carries the new revision, which the caller must pass as expectedRevision on
        // its next mutation.
        return new MutationResult(true, RejectReason.NONE, revision);
    }

    private MutationResult rejected(RejectReason reason) {
        return new MutationResult(false, reason, revision);
    }

    private void nextRevision() {
        // Throws rather than letting the counter wrap to a negative value.
        if (revision == Long.MAX_VALUE) {
            throw new IllegalStateException("control revision exhausted");
        }
        revision++;
    }

    private static boolean isActive(PlayerLease lease, long serverTick) {
        // The expiry tick is exclusive: a lease expiring at 100 is active at 99 and inactive at
        // 100.
        return lease != null && serverTick < lease.expiresAtTick();
    }

    private static long expiresAt(long serverTick, int leaseTicks) {
        // Saturates instead of overflowing: with serverTick = Long.MAX_VALUE - 5 and 10 ticks the
        // result is Long.MAX_VALUE.
        return serverTick > Long.MAX_VALUE - leaseTicks ? Long.MAX_VALUE : serverTick + leaseTicks;
    }

    private static String requireStationId(String id) {
        String normalized = Objects.requireNonNull(id, "station id").trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("weapon station id must not be blank");
        }
        return normalized;
    }

    public enum ControlOwner { AI, PLAYER, REMOTE_MANUAL_FIRE, NONE }

    public enum WeaponMode { AUTO_ENGAGE, TRACK_ONLY, MANUAL_PREFERRED, MANUAL_ONLY, HOLD_FIRE }

    public enum RejectReason { NONE, STALE_REVISION, INVALID_DURATION, UNKNOWN_STATION, OCCUPIED, NOT_OWNER, HOLD_FIRE,
        INVALID_RESUME_DELAY }

    /**
     * The constructor validates a trimmed copy but stores the id as given; the authority trims it
     * again when keying stations.
     */
    public record StationDefinition(String id, boolean aiCapable, WeaponMode initialMode) {
        public StationDefinition {
            requireStationId(id);
            Objects.requireNonNull(initialMode, "initialMode");
        }
    }

    public record StationAuthority(ControlOwner owner, Optional<UUID> playerId, WeaponMode mode, boolean mayTrack,
            boolean mayFire, long revision) {}

    public record MutationResult(boolean accepted, RejectReason reason, long revision) {}

    private record PlayerLease(UUID playerId, long expiresAtTick) {}

    private static final class WeaponStation {
        private final boolean aiCapable;
        private WeaponMode mode;
        private PlayerLease lease;
        private UUID physicalOccupant;
        /**
         * Defaults to 0, so a fresh station may be taken by AI from the first tick.
         */
        private long aiResumeAtTick;

        private WeaponStation(StationDefinition definition) {
            this.aiCapable = definition.aiCapable();
            this.mode = definition.initialMode();
        }
    }
}

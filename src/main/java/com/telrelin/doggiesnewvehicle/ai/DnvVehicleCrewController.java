/*
 * Keeps one vehicle's crew runtime: the installed crew-core snapshot and a DnvControlAuthority
 * built from that snapshot's stations, which are set and cleared together. installCore, removeCore
 * and clearRuntime replace or drop that pair and advance coreRevision.
 * synchronizePhysicalOccupants also needs a RuntimeRevision whose core and control parts both
 * match the current values. stationDecision reads per-station weapon authority and falls back to a
 * no-owner, hold-fire answer when no core or station matches. Every mutation returns the revision
 * after the call, so a rejected caller can retry with fresh values.
 */
package com.telrelin.doggiesnewvehicle.ai;

import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class DnvVehicleCrewController {
    /**
     * Lies inside the 0 to 200 range that synchronizePhysicalOccupants accepts for
     * aiResumeDelayTicks.
     */
    public static final int DEFAULT_AI_RESUME_DELAY_TICKS = 10;

    private final UUID vehicleId;
    private final String vehicleTypeId;
    private DnvVehicleCrewProfile.Snapshot installedCore;
    private DnvControlAuthority authority;
    /**
     * Counts core installs, removals and runtime clears; it starts at 0 and is the
     * optimistic-concurrency token for core changes.
     */
    private long coreRevision;

    public DnvVehicleCrewController(final UUID vehicleId, final String vehicleTypeId) {
        this.vehicleId = Objects.requireNonNull(vehicleId, "vehicleId");
        this.vehicleTypeId = requireId(vehicleTypeId, "vehicleTypeId");
    }

    public UUID vehicleId() { return vehicleId; }
    public long coreRevision() { return coreRevision; }
    public Optional<UUID> installedCoreId() {
        return installedCore == null ? Optional.empty()
                : Optional.of(installedCore.coreId());
    }
    /**
     * Pairs the core revision with the authority's own revision, using 0 for the control part
     * while no authority exists.
     */
    public DnvVehicleCrewController.RuntimeRevision revision() {
        return new DnvVehicleCrewController.RuntimeRevision(coreRevision,
                authority == null ? 0L : authority.revision());
    }

    /**
     * Works whether or not a core is present; on success the previous snapshot and authority are
     * replaced outright. Example: a caller holding revision 3 after another install moved it to 4
     * gets STALE_CORE_REVISION together with revision 4.
     */
    public MutationResult installCore(
            final DnvVehicleCrewProfile.Snapshot snapshot,
            final long expectedCoreRevision) {
        Objects.requireNonNull(snapshot, "snapshot");
        if (expectedCoreRevision != coreRevision) {
            return rejected(RejectReason.STALE_CORE_REVISION);
        }
        if (!vehicleTypeId.equals(snapshot.vehicleTypeId())) {
            return rejected(RejectReason.WRONG_VEHICLE_TYPE);
        }
        // Station definitions follow the snapshot map's iteration order, which Snapshot keeps as
        // insertion order.
        final List<DnvControlAuthority.StationDefinition> definitions =
                snapshot.stations().values().stream()
                        .map(station -> new DnvControlAuthority.StationDefinition(
                                station.id(), station.aiCapable(), station.mode()))
                        .toList();
        installedCore = snapshot;
        authority = new DnvControlAuthority(definitions);
        nextCoreRevision();
        return accepted();
    }

    public MutationResult removeCore(final UUID coreId,
                                     final long expectedCoreRevision) {
        Objects.requireNonNull(coreId, "coreId");
        if (expectedCoreRevision != coreRevision) {
            return rejected(RejectReason.STALE_CORE_REVISION);
        }
        if (installedCore == null) {
            return rejected(RejectReason.NO_CORE);
        }
        if (!installedCore.coreId().equals(coreId)) {
            return rejected(RejectReason.WRONG_CORE);
        }
        // Player leases are cleared on the old authority before the reference is dropped.
        authority.clearAllPlayerLeases();
        installedCore = null;
        authority = null;
        nextCoreRevision();
        return accepted();
    }

    public MutationResult synchronizePhysicalOccupants(
            final Map<String, UUID> occupants,
            final long serverTick,
            final int aiResumeDelayTicks,
            final DnvVehicleCrewController.RuntimeRevision expectedRevision) {
        Objects.requireNonNull(occupants, "occupants");
        Objects.requireNonNull(expectedRevision, "expectedRevision");
        final RejectReason revisionFailure =
                validateRuntimeRevision(expectedRevision);
        if (revisionFailure != RejectReason.NONE) return rejected(revisionFailure);
        // Validation is finished before any station changes. Stations missing from occupants count
        // as empty seats in the loop below.
        if (!authority.stationIds().containsAll(occupants.keySet())) {
            return rejected(RejectReason.UNKNOWN_STATION);
        }
        if (aiResumeDelayTicks < 0 || aiResumeDelayTicks > 200) {
            return rejected(RejectReason.INVALID_RESUME_DELAY);
        }
        // Copied so changes to the caller's map cannot affect the loop.
        final Map<String, UUID> snapshot = new LinkedHashMap<>(occupants);
        for (final String stationId : authority.stationIds()) {
            // Each call reads the authority's current revision rather than the expected one, so a
            // per-station update that moves the revision does not make the next station stale.
            final DnvControlAuthority.MutationResult result =
                    authority.synchronizePhysicalOccupant(
                            stationId,
                            Optional.ofNullable(snapshot.get(stationId)),
                            serverTick,
                            aiResumeDelayTicks,
                            authority.revision());
            // Input was checked above, so a rejection here means inconsistent state; stations
            // handled earlier in the loop keep their updates.
            if (!result.accepted()) {
                throw new IllegalStateException(
                        "validated occupant update failed: " + result.reason());
            }
        }
        return accepted();
    }

    public StationDecision stationDecision(final String stationId,
                                           final long serverTick) {
        // Also covers a null stationId or one from another vehicle type.
        if (authority == null || !authority.stationIds().contains(stationId)) {
            return new StationDecision(DnvControlAuthority.ControlOwner.NONE,
                    Optional.empty(), DnvControlAuthority.WeaponMode.HOLD_FIRE,
                    false, false, revision());
        }
        final DnvControlAuthority.StationAuthority station =
                authority.weaponAuthority(stationId, serverTick);
        return new StationDecision(station.owner(), station.playerId(),
                station.mode(), station.mayTrack(), station.mayFire(), revision());
    }

    /**
     * Unlike removeCore, this needs no core id or revision. It returns early when nothing is
     * installed, so an empty clear does not bump coreRevision.
     */
    public void clearRuntime() {
        if (authority == null && installedCore == null) return;
        if (authority != null) authority.clearAllPlayerLeases();
        installedCore = null;
        authority = null;
        nextCoreRevision();
    }

    /**
     * Checks run in order: no core, then stale core revision, then stale control revision.
     */
    private RejectReason validateRuntimeRevision(
            final DnvVehicleCrewController.RuntimeRevision expected) {
        if (authority == null || installedCore == null) return RejectReason.NO_CORE;
        if (expected.coreRevision() != coreRevision) {
            return RejectReason.STALE_CORE_REVISION;
        }
        return expected.controlRevision() == authority.revision()
                ? RejectReason.NONE : RejectReason.STALE_CONTROL_REVISION;
    }

    private MutationResult accepted() {
        return new MutationResult(true, RejectReason.NONE, revision());
    }

    private MutationResult rejected(final RejectReason reason) {
        return new MutationResult(false, reason, revision());
    }

    /**
     * Throws instead of wrapping, so the revision never repeats.
     */
    private void nextCoreRevision() {
        if (coreRevision == Long.MAX_VALUE) {
            throw new IllegalStateException("crew core revision exhausted");
        }
        coreRevision++;
    }

    /**
     * The trimmed id is stored, and installCore compares it exactly with the snapshot's id, which
     * Snapshot trims the same way.
     */
    private static String requireId(final String value, final String label) {
        final String normalized = Objects.requireNonNull(value, label).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(label + " must not be blank");
        }
        return normalized;
    }

    public enum RejectReason {
        NONE, NO_CORE, WRONG_CORE, WRONG_VEHICLE_TYPE, UNKNOWN_STATION,
        INVALID_RESUME_DELAY, STALE_CORE_REVISION, STALE_CONTROL_REVISION
    }

    public record RuntimeRevision(long coreRevision, long controlRevision) {
    }

    public record MutationResult(boolean accepted, RejectReason reason,
                                  RuntimeRevision revision) {
    }

    public record StationDecision(
            DnvControlAuthority.ControlOwner owner,
            Optional<UUID> playerId,
            DnvControlAuthority.WeaponMode mode,
            boolean mayTrack,
            boolean mayFire,
            RuntimeRevision revision) {
    }
}

/*
 * Builds, checks and freezes a vehicle's crew configuration against an adapter template.
 * createDefaultDraft proposes a draft from a template; validate compares a draft with that
 * template and the caller context. validate collects every issue instead of stopping at the first,
 * and yields an immutable Snapshot only when none are found. The controller installs that
 * Snapshot. The template records check their own rules at construction: non-blank ids, at most
 * MAX_STATIONS stations, unique station ids and seat indexes, non-empty mode sets and flight modes
 * consistent with AI capability.
 */
package com.telrelin.doggiesnewvehicle.ai;

import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class DnvVehicleCrewProfile {
    /**
     * validate rejects any draft whose schemaVersion differs from this value.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Caps both template station lists (by throwing) and draft station lists (by reporting an
     * issue).
     */
    public static final int MAX_STATIONS = 32;

    private DnvVehicleCrewProfile() { }

    /**
     * The flight mode is PLAYER_PREFERRED when allowed, or otherwise the first allowed mode. The
     * template keeps a non-empty list in order, so the choice is deterministic. The station
     * mapping runs before the coreId and configuredBy null checks.
     */
    public static Draft createDefaultDraft(final UUID coreId,
                                           final UUID configuredBy,
                                           final AdapterTemplate template) {
        Objects.requireNonNull(template, "template");
        final List<StationDraft> stations = template.stations().stream()
                .map(station -> new StationDraft(station.id(), defaultMode(station)))
                .toList();
        return new Draft(CURRENT_SCHEMA_VERSION,
                Objects.requireNonNull(coreId, "coreId"),
                Objects.requireNonNull(configuredBy, "configuredBy"),
                template.id(),
                template.revision(),
                template.vehicleTypeId(),
                template.allowedFlightModes().contains(FlightMode.PLAYER_PREFERRED)
                        ? FlightMode.PLAYER_PREFERRED
                        : template.allowedFlightModes().iterator().next(),
                stations);
    }

    /**
     * Each check adds an issue rather than returning, so one call reports every problem. An admin
     * context may validate a draft configured by someone other than the caller.
     */
    public static ValidationResult validate(
            final Draft draft,
            final AdapterTemplate template,
            final ValidationContext context) {
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(context, "context");
        final List<Issue> issues = new ArrayList<>();
        if (draft.schemaVersion() != CURRENT_SCHEMA_VERSION) {
            issues.add(issue("schemaVersion", IssueCode.UNSUPPORTED_SCHEMA));
        }
        if (draft.coreId() == null) {
            issues.add(issue("coreId", IssueCode.REQUIRED));
        }
        if (draft.configuredBy() == null) {
            issues.add(issue("configuredBy", IssueCode.REQUIRED));
        } else if (!context.admin() && !draft.configuredBy().equals(context.callerId())) {
            issues.add(issue("configuredBy", IssueCode.NOT_CALLER));
        }
        // normalize turns null into an empty string, which never equals the template's non-blank
        // id.
        if (!template.id().equals(normalize(draft.adapterId()))) {
            issues.add(issue("adapterId", IssueCode.UNKNOWN_ADAPTER));
        }
        if (draft.adapterRevision() != template.revision()) {
            issues.add(issue("adapterRevision", IssueCode.STALE_ADAPTER));
        }
        if (!template.vehicleTypeId().equals(normalize(draft.vehicleTypeId()))) {
            issues.add(issue("vehicleTypeId", IssueCode.WRONG_VEHICLE_TYPE));
        }
        final FlightMode flightMode = draft.flightMode();
        if (flightMode == null) {
            issues.add(issue("flightMode", IssueCode.REQUIRED));
        } else if (!template.allowedFlightModes().contains(flightMode)) {
            // AI_FLIGHT_UNSUPPORTED is chosen only for an AI-controlled mode on a template without
            // AI flight. Any other disallowed mode gives FLIGHT_MODE_NOT_ALLOWED, for example
            // MANUAL_ONLY when a custom list omits it.
            issues.add(issue("flightMode", flightMode.aiControlled()
                    && !template.aiFlightCapable()
                    ? IssueCode.AI_FLIGHT_UNSUPPORTED
                    : IssueCode.FLIGHT_MODE_NOT_ALLOWED));
        }
        // A null station list counts as empty, so every template station is then reported missing.
        final List<StationDraft> requested =
                draft.stations() == null ? List.of() : draft.stations();
        final Map<String, StationTemplate> templateStations = template.stationsById();
        // Being over the limit is recorded, but the entries are still checked one by one.
        if (requested.size() > MAX_STATIONS) {
            issues.add(issue("stations", IssueCode.TOO_MANY_STATIONS));
        }
        final Map<String, DnvVehicleCrewProfile.StationPolicy> policies =
                new LinkedHashMap<>();
        // Issue fields carry the list position. Example: a bad mode on the third entry yields
        // "stations[2].mode".
        for (int index = 0; index < requested.size(); index++) {
            final StationDraft station = requested.get(index);
            final String field = "stations[" + index + "]";
            if (station == null) {
                issues.add(issue(field, IssueCode.REQUIRED));
                continue;
            }
            final String stationId = normalize(station.stationId());
            final StationTemplate allowed = templateStations.get(stationId);
            if (allowed == null) {
                issues.add(issue(field + ".stationId", IssueCode.UNKNOWN_STATION));
                continue;
            }
            // Only an earlier entry whose mode was accepted counts here, because policies hold
            // just the accepted entries.
            if (policies.containsKey(stationId)) {
                issues.add(issue(field + ".stationId", IssueCode.DUPLICATE_STATION));
                continue;
            }
            final DnvControlAuthority.WeaponMode mode = station.mode();
            if (mode == null) {
                issues.add(issue(field + ".mode", IssueCode.REQUIRED));
            } else if (!allowed.allowedModes().contains(mode)
                    || (!allowed.aiCapable() && isAiMode(mode))) {
                issues.add(issue(field + ".mode", IssueCode.MODE_NOT_ALLOWED));
            } else {
                policies.put(stationId, new DnvVehicleCrewProfile.StationPolicy(
                        stationId, allowed.seatIndex(), allowed.aiCapable(), mode));
            }
        }
        // A station listed with a rejected mode also lands here. Example: a template with gun and
        // turret and a draft with only gun in a bad mode give MODE_NOT_ALLOWED at stations[0].mode
        // plus MISSING_STATION at stations.gun and at stations.turret.
        for (final String required : templateStations.keySet()) {
            if (!policies.containsKey(required)) {
                issues.add(issue("stations." + required, IssueCode.MISSING_STATION));
            }
        }
        if (!issues.isEmpty()) {
            return new ValidationResult(Optional.empty(), List.copyOf(issues));
        }
        // The snapshot takes ids and the revision from the template rather than the draft, and
        // keeps the stations in draft order.
        return new ValidationResult(Optional.of(new Snapshot(
                CURRENT_SCHEMA_VERSION, draft.coreId(), draft.configuredBy(),
                template.id(), template.revision(), template.vehicleTypeId(),
                flightMode, policies)), List.of());
    }

    /**
     * Three modes count as AI-driven. validate and defaultMode keep them off stations that are not
     * AI-capable.
     */
    private static boolean isAiMode(
            final DnvControlAuthority.WeaponMode mode) {
        return mode == DnvControlAuthority.WeaponMode.AUTO_ENGAGE
                || mode == DnvControlAuthority.WeaponMode.TRACK_ONLY
                || mode == DnvControlAuthority.WeaponMode.MANUAL_PREFERRED;
    }

    /**
     * An AI-capable station always gets an allowed mode, because the scan accepts any member of
     * its non-empty set. The final return is reached only when every allowed mode of a station
     * that is not AI-capable is an AI mode. Scanning the enum instead of the set gives a fixed
     * order.
     */
    private static DnvControlAuthority.WeaponMode defaultMode(final StationTemplate station) {
        final DnvControlAuthority.WeaponMode preferred = station.aiCapable()
                ? DnvControlAuthority.WeaponMode.AUTO_ENGAGE
                : DnvControlAuthority.WeaponMode.MANUAL_ONLY;
        if (station.allowedModes().contains(preferred)) {
            return preferred;
        }
        for (final DnvControlAuthority.WeaponMode mode : DnvControlAuthority.WeaponMode.values()) {
            if (station.allowedModes().contains(mode) && (station.aiCapable() || !isAiMode(mode))) {
                return mode;
            }
        }
        return preferred;
    }

    private static Issue issue(final String field, final IssueCode code) {
        return new Issue(field, code);
    }

    /**
     * Null becomes an empty string so comparisons and blank checks need no separate null branch.
     */
    private static String normalize(final String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Unlike the controller's version, a null value gives IllegalArgumentException rather than
     * NullPointerException.
     */
    private static String requireId(final String value, final String label) {
        final String normalized = normalize(value);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(label + " must not be blank");
        }
        return normalized;
    }

    /**
     * aiControlled decides which modes a template without AI flight may not list.
     */
    public enum FlightMode {
        PLAYER_PREFERRED(false), AI_PREFERRED(true),
        AI_ONLY(true), MANUAL_ONLY(false);

        private final boolean aiControlled;
        FlightMode(final boolean aiControlled) {
            this.aiControlled = aiControlled;
        }
        public boolean aiControlled() { return aiControlled; }
    }

    public enum IssueCode {
        REQUIRED, UNSUPPORTED_SCHEMA, NOT_CALLER, UNKNOWN_ADAPTER,
        STALE_ADAPTER, WRONG_VEHICLE_TYPE, AI_FLIGHT_UNSUPPORTED,
        FLIGHT_MODE_NOT_ALLOWED, TOO_MANY_STATIONS, UNKNOWN_STATION,
        DUPLICATE_STATION, MISSING_STATION, MODE_NOT_ALLOWED
    }

    /**
     * Raw, unchecked input: any field may be null or stale, and validate reports each as an issue.
     */
    public record Draft(int schemaVersion, UUID coreId, UUID configuredBy,
                        String adapterId, long adapterRevision,
                        String vehicleTypeId, FlightMode flightMode,
                        List<StationDraft> stations) { }

    /**
     * fromModeName throws IllegalArgumentException for an unknown mode name. modeName throws when
     * mode is null.
     */
    public record StationDraft(String stationId, DnvControlAuthority.WeaponMode mode) {
        public static DnvVehicleCrewProfile.StationDraft fromModeName(
                final String stationId, final String mode) {
            return new DnvVehicleCrewProfile.StationDraft(stationId, DnvControlAuthority.WeaponMode.valueOf(mode));
        }
        public String modeName() { return mode.name(); }
    }

    public record AdapterTemplate(String id, long revision,
                                  String vehicleTypeId,
                                  boolean aiFlightCapable,
                                  Collection<FlightMode> allowedFlightModes,
                                  Collection<DnvVehicleCrewProfile.StationTemplate> stations) {
        /**
         * Derives the allowed flight modes: all four when AI flight is supported, otherwise only
         * the two that are not AI-controlled.
         */
        public AdapterTemplate(final String id, final long revision,
                               final String vehicleTypeId, final boolean aiFlightCapable,
                               final Collection<DnvVehicleCrewProfile.StationTemplate> stations) {
            this(id, revision, vehicleTypeId, aiFlightCapable, aiFlightCapable
                    ? List.of(FlightMode.PLAYER_PREFERRED, FlightMode.AI_PREFERRED,
                    FlightMode.AI_ONLY, FlightMode.MANUAL_ONLY)
                    : List.of(FlightMode.PLAYER_PREFERRED, FlightMode.MANUAL_ONLY),
                    stations);
        }
        /**
         * Duplicate flight modes are removed while their first-seen order is kept. That order
         * decides createDefaultDraft's fallback mode.
         */
        public AdapterTemplate {
            id = requireId(id, "adapter id");
            vehicleTypeId = requireId(vehicleTypeId, "vehicle type id");
            if (revision < 0L) {
                throw new IllegalArgumentException("adapter revision must not be negative");
            }
            Objects.requireNonNull(allowedFlightModes, "allowedFlightModes");
            if (allowedFlightModes.isEmpty()
                    || allowedFlightModes.stream().anyMatch(Objects::isNull)
                    || (!aiFlightCapable && allowedFlightModes.stream().anyMatch(FlightMode::aiControlled))) {
                throw new IllegalArgumentException("invalid allowed flight modes");
            }
            allowedFlightModes = List.copyOf(new LinkedHashSet<>(allowedFlightModes));
            Objects.requireNonNull(stations, "stations");
            // The size is checked before duplicates, so an oversized list fails on its count
            // first.
            if (stations.size() > MAX_STATIONS) {
                throw new IllegalArgumentException("too many station templates");
            }
            final LinkedHashSet<String> ids = new LinkedHashSet<>();
            final LinkedHashSet<Integer> seatIndexes = new LinkedHashSet<>();
            for (final DnvVehicleCrewProfile.StationTemplate station : stations) {
                Objects.requireNonNull(station, "station template");
                if (!ids.add(station.id())) {
                    throw new IllegalArgumentException("duplicate station template: "
                            + station.id());
                }
                if (!seatIndexes.add(station.seatIndex())) {
                    throw new IllegalArgumentException("duplicate seat index: "
                            + station.seatIndex());
                }
            }
            stations = List.copyOf(stations);
        }
        /**
         * Built on demand from the list; the constructor's uniqueness check means no entry
         * overwrites another.
         */
        private Map<String, DnvVehicleCrewProfile.StationTemplate> stationsById() {
            final Map<String, DnvVehicleCrewProfile.StationTemplate> result = new LinkedHashMap<>();
            for (final DnvVehicleCrewProfile.StationTemplate station : stations) result.put(station.id(), station);
            return result;
        }
    }

    /**
     * Set.copyOf rejects null modes and has no defined iteration order, which is why defaultMode
     * scans the enum instead.
     */
    public record StationTemplate(String id, int seatIndex, boolean aiCapable,
                                   Set<DnvControlAuthority.WeaponMode> allowedModes) {
        public StationTemplate {
            id = requireId(id, "station id");
            if (seatIndex < 0) {
                throw new IllegalArgumentException("seat index must not be negative");
            }
            Objects.requireNonNull(allowedModes, "allowedModes");
            if (allowedModes.isEmpty()) {
                throw new IllegalArgumentException("allowedModes must not be empty");
            }
            allowedModes = Set.copyOf(allowedModes);
        }
    }

    /**
     * callerId is required even for admins, although validate compares it only for non-admin
     * callers.
     */
    public record ValidationContext(UUID callerId, boolean admin) {
        public ValidationContext {
            Objects.requireNonNull(callerId, "callerId");
        }
    }

    /**
     * Ids are trimmed again and the station map is copied into an unmodifiable LinkedHashMap. Its
     * order becomes the order the controller passes stations to the authority. schemaVersion and
     * adapterRevision are not checked here.
     */
    public record Snapshot(int schemaVersion, UUID coreId, UUID configuredBy,
                           String adapterId, long adapterRevision,
                           String vehicleTypeId, FlightMode flightMode,
                           Map<String, DnvVehicleCrewProfile.StationPolicy> stations) {
        public Snapshot {
            Objects.requireNonNull(coreId, "coreId");
            Objects.requireNonNull(configuredBy, "configuredBy");
            adapterId = requireId(adapterId, "adapter id");
            vehicleTypeId = requireId(vehicleTypeId, "vehicle type id");
            Objects.requireNonNull(flightMode, "flightMode");
            Objects.requireNonNull(stations, "stations");
            stations = Collections.unmodifiableMap(new LinkedHashMap<>(stations));
        }
    }
    /**
     * Joins the template's seat and AI flag with the mode chosen in the draft.
     */
    public record StationPolicy(String id, int seatIndex, boolean aiCapable,
                                DnvControlAuthority.WeaponMode mode) { }
    public record Issue(String field, IssueCode code) { }

    /**
     * The copy rejects a null issue list or null entries. accepted needs a snapshot and no issues,
     * which validate always produces together.
     */
    public record ValidationResult(Optional<Snapshot> snapshot, List<Issue> issues) {
        public ValidationResult {
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            issues = List.copyOf(issues);
        }
        public boolean accepted() { return snapshot.isPresent() && issues.isEmpty(); }
    }
}

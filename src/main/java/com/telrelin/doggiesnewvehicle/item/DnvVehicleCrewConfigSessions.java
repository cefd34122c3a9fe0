/*
 * Keeps short-lived crew configuration sessions for players editing a vehicle crew profile. `open`
 * validates a draft against a template built from an allowlist entry, stores a session under a
 * random token and returns a view for the client. A later `commit`, or its string-based twin
 * `commitWireValues`, must present that token with the same player, hand, catalog revision and
 * unchanged draft within the age limit. It then rebuilds the stations in template order and
 * revalidates before closing the session. Two maps are kept in step so that each player has at
 * most one open session, and `expire` purges sessions that have gone stale.
 */
package com.telrelin.doggiesnewvehicle.item;

import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewProfile;
import com.telrelin.doggiesnewvehicle.compat.DnvSbwVehicleCrewAdapter;
import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class DnvVehicleCrewConfigSessions {
    /**
     * Age limit in ticks, inclusive: a session opened at tick 500 can still commit at tick 1700
     * and is expired from tick 1701.
     */
    public static final int MAX_SESSION_AGE_TICKS = 1_200;
    /**
     * Flight modes offered when the allowlist entry resolves no flight actuator; AI_PREFERRED is
     * left out because no AI flight control is available.
     */
    private static final List<DnvVehicleCrewProfile.FlightMode> SBW_FLIGHT_MODES =
            List.of(DnvVehicleCrewProfile.FlightMode.PLAYER_PREFERRED,
                    DnvVehicleCrewProfile.FlightMode.MANUAL_ONLY);
    private static final List<DnvVehicleCrewProfile.FlightMode> AI_FLIGHT_MODES = List.of(
            DnvVehicleCrewProfile.FlightMode.PLAYER_PREFERRED,
            DnvVehicleCrewProfile.FlightMode.AI_PREFERRED,
            DnvVehicleCrewProfile.FlightMode.MANUAL_ONLY);
    /**
     * Weapon modes for stations listed in the allowlist's AI station ids; every other station only
     * gets the two manual-side modes below.
     */
    private static final List<DnvControlAuthority.WeaponMode> AI_WEAPON_MODES = List.of(
            DnvControlAuthority.WeaponMode.AUTO_ENGAGE,
            DnvControlAuthority.WeaponMode.TRACK_ONLY,
            DnvControlAuthority.WeaponMode.MANUAL_PREFERRED,
            DnvControlAuthority.WeaponMode.MANUAL_ONLY,
            DnvControlAuthority.WeaponMode.HOLD_FIRE);
    private static final List<DnvControlAuthority.WeaponMode> MANUAL_WEAPON_MODES =
            List.of(DnvControlAuthority.WeaponMode.MANUAL_ONLY,
                    DnvControlAuthority.WeaponMode.HOLD_FIRE);

    /**
     * Sessions by token; every token in here also appears as a value in playerSessions, and
     * removals go through close or closePlayer to keep both maps matched.
     */
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    /**
     * Player id to that player's current token, which enforces one open session per player.
     */
    private final Map<UUID, UUID> playerSessions = new LinkedHashMap<>();

    /**
     * Checks run cheapest first: time and revision, ownership, catalog match, then full
     * validation; any rejection leaves existing sessions untouched.
     */
    public OpenResult open(DnvVehicleCrewProfile.Draft draft,
                           DnvSbwVehicleCrewAdapter.AllowlistEntry allowlist,
                           UUID playerId,
                           boolean admin,
                           long catalogRevision,
                           long nowTick,
                           HandSlot hand) {
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(allowlist, "allowlist");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(hand, "hand");
        // Negative ticks or revisions are refused up front because expiry arithmetic and revision
        // comparison assume non-negative values.
        if (catalogRevision < 0L || nowTick < 0L) {
            return OpenResult.rejected(Issue.INVALID_TIME_OR_REVISION);
        }
        // Admins may open any draft; others only drafts whose configuredBy is their own id.
        if (!admin && !playerId.equals(draft.configuredBy())) {
            return OpenResult.rejected(Issue.NOT_OWNER);
        }
        Optional<DnvVehicleCrewProfile.AdapterTemplate> template = template(draft, allowlist);
        if (template.isEmpty()) {
            return OpenResult.rejected(Issue.CATALOG_MISMATCH);
        }
        DnvVehicleCrewProfile.ValidationResult validation = DnvVehicleCrewProfile.validate(
                draft, template.orElseThrow(),
                new DnvVehicleCrewProfile.ValidationContext(playerId, admin));
        if (!validation.accepted()) {
            return OpenResult.rejected(Issue.PROFILE_REJECTED);
        }

        // Relies on an accepted validation carrying a snapshot; orElseThrow would throw otherwise.
        DnvVehicleCrewProfile.Snapshot snapshot =
                validation.snapshot().orElseThrow();
        // Opening again replaces the player's previous session, so a commit with the old token
        // later gets STALE_SESSION.
        UUID previous = playerSessions.remove(playerId);
        if (previous != null) {
            sessions.remove(previous);
        }
        UUID token = UUID.randomUUID();
        // The stored draft is rebuilt from the validated snapshot rather than taken from the
        // caller, so commit compares against that normalized form.
        Session session = new Session(token, playerId, catalogRevision, nowTick,
                hand, draft(snapshot), template.orElseThrow());
        sessions.put(token, session);
        playerSessions.put(playerId, token);
        return new OpenResult(Optional.of(view(session, snapshot)), Issue.NONE);
    }

    /**
     * Stale, mismatched, expired, changed-catalog and changed-draft checks come before any look at
     * the requested edits. Only a successful commit closes the session; mode and station errors
     * leave it open for a retry.
     */
    public CommitResult commit(UUID token,
                               UUID playerId,
                               boolean admin,
                               long catalogRevision,
                               long nowTick,
                               HandSlot hand,
                               DnvVehicleCrewProfile.Draft currentDraft,
                               DnvVehicleCrewProfile.FlightMode flightMode,
                               List<DnvVehicleCrewProfile.StationDraft> stations) {
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(currentDraft, "currentDraft");
        Objects.requireNonNull(stations, "stations");
        Session session = sessions.get(token);
        if (session == null) {
            return CommitResult.rejected(Issue.STALE_SESSION);
        }
        // An owner or hand mismatch does not close the session, so another player cannot cancel
        // someone else's edit by guessing or replaying a token.
        if (!playerId.equals(session.playerId()) || hand != session.hand()) {
            return CommitResult.rejected(Issue.SESSION_OWNER_MISMATCH);
        }
        // Expiry, catalog change and draft change close the session, because a retry with the same
        // token could never pass these checks again.
        if (expired(session, nowTick)) {
            close(token);
            return CommitResult.rejected(Issue.SESSION_EXPIRED);
        }
        if (catalogRevision != session.catalogRevision()) {
            close(token);
            return CommitResult.rejected(Issue.CATALOG_CHANGED);
        }
        // The draft must equal the snapshot-derived original exactly, so any change to the core,
        // adapter or stations since open invalidates the session.
        if (!session.originalDraft().equals(currentDraft)) {
            close(token);
            return CommitResult.rejected(Issue.CORE_CHANGED);
        }
        // A null or disallowed flight mode is reported before station checks and keeps the session
        // open.
        if (flightMode == null
                || !session.template().allowedFlightModes().contains(flightMode)) {
            return CommitResult.rejected(Issue.FLIGHT_MODE_NOT_ALLOWED);
        }
        List<DnvVehicleCrewProfile.StationDraft> ordered =
                canonicalStations(session.template(), stations);
        // canonicalStations signals failure with an empty list; that is only an error when the
        // template has stations, since a template with zero stations legitimately yields an empty
        // list.
        if (ordered.isEmpty() && !session.template().stations().isEmpty()) {
            return CommitResult.rejected(Issue.STATIONS_CHANGED);
        }
        // Identity fields come from currentDraft, which already equals the original; only the
        // flight mode and station modes are taken from the request.
        DnvVehicleCrewProfile.Draft updated = new DnvVehicleCrewProfile.Draft(
                currentDraft.schemaVersion(), currentDraft.coreId(),
                currentDraft.configuredBy(), currentDraft.adapterId(),
                currentDraft.adapterRevision(), currentDraft.vehicleTypeId(),
                flightMode, ordered);
        DnvVehicleCrewProfile.ValidationResult validation =
                DnvVehicleCrewProfile.validate(updated, session.template(),
                        new DnvVehicleCrewProfile.ValidationContext(playerId, admin));
        if (!validation.accepted()) {
            return CommitResult.rejected(Issue.PROFILE_REJECTED);
        }

        // Closed only after revalidation succeeds, so the returned snapshot matches the last state
        // the session allowed.
        close(token);
        return new CommitResult(validation.snapshot(), Issue.NONE);
    }

    /**
     * Converts enum names from the wire into typed values and delegates to commit. A size mismatch
     * or more than 32 entries is rejected before any parsing.
     */
    public CommitResult commitWireValues(UUID token,
                                         UUID playerId,
                                         boolean admin,
                                         long catalogRevision,
                                         long nowTick,
                                         HandSlot hand,
                                         DnvVehicleCrewProfile.Draft currentDraft,
                                         String flightModeName,
                                         List<String> stationIds,
                                         List<String> stationModeNames) {
        Objects.requireNonNull(flightModeName, "flightModeName");
        Objects.requireNonNull(stationIds, "stationIds");
        Objects.requireNonNull(stationModeNames, "stationModeNames");
        if (stationIds.size() != stationModeNames.size()
                || stationIds.size() > 32) {
            return CommitResult.rejected(Issue.STATIONS_CHANGED);
        }
        // Enum.valueOf throws IllegalArgumentException for an unknown name, which is mapped to
        // PROFILE_REJECTED. The try also wraps the commit call, so an IllegalArgumentException
        // raised there gets the same result.
        try {
            DnvVehicleCrewProfile.FlightMode flightMode =
                    DnvVehicleCrewProfile.FlightMode.valueOf(flightModeName);
            List<DnvVehicleCrewProfile.StationDraft> stations =
                    new ArrayList<>();
            for (int index = 0; index < stationIds.size(); index++) {
                stations.add(new DnvVehicleCrewProfile.StationDraft(
                        stationIds.get(index),
                        DnvControlAuthority.WeaponMode.valueOf(
                                stationModeNames.get(index))));
            }
            return commit(token, playerId, admin, catalogRevision, nowTick,
                    hand, currentDraft, flightMode, stations);
        } catch (IllegalArgumentException exception) {
            return CommitResult.rejected(Issue.PROFILE_REJECTED);
        }
    }

    /**
     * Drops the player's session, if any, through the player map; used when the player's token is
     * not at hand.
     */
    public void closePlayer(UUID playerId) {
        UUID token = playerSessions.remove(Objects.requireNonNull(playerId, "playerId"));
        if (token != null) {
            sessions.remove(token);
        }
    }

    /**
     * Returns whether a session existed for the token.
     */
    public boolean close(UUID token) {
        Session removed = sessions.remove(Objects.requireNonNull(token, "token"));
        if (removed == null) {
            return false;
        }
        // Two-argument remove only unlinks the player entry if it still points at this token, so a
        // newer session for the same player is never detached.
        playerSessions.remove(removed.playerId(), token);
        return true;
    }

    /**
     * Closes only when the token belongs to the given player; an unknown or foreign token returns
     * false and changes nothing.
     */
    public boolean close(UUID token, UUID playerId) {
        Session session = sessions.get(Objects.requireNonNull(token, "token"));
        if (session == null
                || !session.playerId().equals(
                        Objects.requireNonNull(playerId, "playerId"))) {
            return false;
        }
        return close(token);
    }

    /**
     * Tokens are collected into a list first, and closed afterwards, because removing from the map
     * while streaming over its values would throw ConcurrentModificationException. Returns how
     * many sessions were removed.
     */
    public int expire(long nowTick) {
        List<UUID> expired = sessions.values().stream()
                .filter(session -> expired(session, nowTick))
                .map(Session::token).toList();
        expired.forEach(this::close);
        return expired.size();
    }

    public void clear() {
        sessions.clear();
        playerSessions.clear();
    }

    /**
     * Count of open sessions, visible only within the package.
     */
    int size() {
        return sessions.size();
    }

    /**
     * A tick earlier than the open tick also counts as expired, so a clock that moved backwards
     * cannot extend a session.
     */
    private static boolean expired(Session session, long nowTick) {
        return nowTick < session.openedAtTick()
                || nowTick - session.openedAtTick() > MAX_SESSION_AGE_TICKS;
    }

    /**
     * Builds the adapter template from the draft's own station list rather than from a catalog of
     * stations. Each station id must have the form seat_N, with unique ids and unique seat
     * numbers, and must include every AI station id from the allowlist. Any failed check yields an
     * empty result, which open reports as CATALOG_MISMATCH.
     */
    private static Optional<DnvVehicleCrewProfile.AdapterTemplate> template(
            DnvVehicleCrewProfile.Draft draft,
            DnvSbwVehicleCrewAdapter.AllowlistEntry allowlist) {
        // Only schema version 1 is accepted; adapter and vehicle type ids are trimmed before
        // comparison with the allowlist, and more than 32 stations are refused.
        if (draft.schemaVersion() != 1
                || draft.coreId() == null || draft.configuredBy() == null
                || !allowlist.adapterId().equals(normalize(draft.adapterId()))
                || allowlist.revision() != draft.adapterRevision()
                || !allowlist.vehicleTypeId().equals(
                        normalize(draft.vehicleTypeId()))
                || draft.stations() == null || draft.stations().size() > 32) {
            return Optional.empty();
        }
        List<DnvVehicleCrewProfile.StationTemplate> stations =
                new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        Set<Integer> seats = new LinkedHashSet<>();
        for (DnvVehicleCrewProfile.StationDraft station : draft.stations()) {
            if (station == null) {
                return Optional.empty();
            }
            String id = normalize(station.stationId());
            int seat = seatIndex(id);
            // Set.add returns false on duplicates; seat_3 and seat_03 are distinct ids but both
            // parse to seat 3, so the second is rejected by the seats set.
            if (seat < 0 || !ids.add(id) || !seats.add(seat)) {
                return Optional.empty();
            }
            // A station is AI-capable exactly when its trimmed id is in the allowlist's AI station
            // ids, which decides its allowed weapon modes.
            boolean aiCapable = allowlist.aiStationIds().contains(id);
            List<DnvControlAuthority.WeaponMode> modes =
                    aiCapable ? AI_WEAPON_MODES : MANUAL_WEAPON_MODES;
            stations.add(new DnvVehicleCrewProfile.StationTemplate(
                    id, seat, aiCapable, EnumSet.copyOf(modes)));
        }
        // Every AI station named by the allowlist must be present in the draft, so a draft cannot
        // drop an AI station.
        if (!ids.containsAll(allowlist.aiStationIds())) {
            return Optional.empty();
        }
        // Whether a flight actuator resolves from the allowlist sets both the template's AI-flight
        // flag and its allowed flight modes.
        return Optional.of(new DnvVehicleCrewProfile.AdapterTemplate(
                allowlist.adapterId(), allowlist.revision(),
                allowlist.vehicleTypeId(),
                DnvSbwVehicleCrewAdapter.resolveFlightActuator(allowlist)
                        .isPresent(),
                DnvSbwVehicleCrewAdapter.resolveFlightActuator(allowlist)
                        .isPresent() ? AI_FLIGHT_MODES : SBW_FLIGHT_MODES,
                stations));
    }

    /**
     * Reorders the requested stations into template order. Counts must match and ids must be
     * unique after trimming, and each template station must appear with a mode it allows. With
     * equal counts and no duplicates, finding every template id also rules out unknown ids.
     */
    private static List<DnvVehicleCrewProfile.StationDraft> canonicalStations(
            DnvVehicleCrewProfile.AdapterTemplate template,
            List<DnvVehicleCrewProfile.StationDraft> requested) {
        if (requested.size() != template.stations().size()) {
            return List.of();
        }
        Map<String, DnvControlAuthority.WeaponMode> modes =
                new LinkedHashMap<>();
        for (DnvVehicleCrewProfile.StationDraft station : requested) {
            // putIfAbsent returns the earlier mode when a trimmed id repeats, so " seat_1" and
            // "seat_1" in one request fail as duplicates.
            if (station == null || modes.putIfAbsent(
                    normalize(station.stationId()), station.mode()) != null) {
                return List.of();
            }
        }
        List<DnvVehicleCrewProfile.StationDraft> result = new ArrayList<>();
        for (DnvVehicleCrewProfile.StationTemplate station : template.stations()) {
            DnvControlAuthority.WeaponMode mode =
                    modes.get(station.id());
            if (mode == null || !station.allowedModes().contains(mode)) {
                return List.of();
            }
            result.add(new DnvVehicleCrewProfile.StationDraft(
                    station.id(), mode));
        }
        // Immutable copy, so the list placed in the updated draft cannot be changed afterwards.
        return List.copyOf(result);
    }

    /**
     * Each station's allowed modes are chosen from its AI capability, the same rule the template
     * used, so the client sees the choices that commit will accept.
     */
    private static View view(Session session,
                             DnvVehicleCrewProfile.Snapshot snapshot) {
        List<StationView> stations = snapshot.stations().values().stream()
                .map(station -> new StationView(station.id(), station.seatIndex(),
                        station.aiCapable(), station.mode(), station.aiCapable()
                                ? AI_WEAPON_MODES : MANUAL_WEAPON_MODES))
                .toList();
        return new View(session.token(), session.hand(), snapshot.coreId(),
                snapshot.vehicleTypeId(), snapshot.flightMode(),
                allowedFlightModes(session), stations);
    }

    private static List<DnvVehicleCrewProfile.FlightMode> allowedFlightModes(
            Session session) {
        return List.copyOf(session.template().allowedFlightModes());
    }

    /**
     * Converts a validated snapshot back to draft form; station order follows the iteration order
     * of the snapshot's station map, which matters because commit compares drafts with equals.
     */
    private static DnvVehicleCrewProfile.Draft draft(
            DnvVehicleCrewProfile.Snapshot snapshot) {
        return new DnvVehicleCrewProfile.Draft(snapshot.schemaVersion(),
                snapshot.coreId(), snapshot.configuredBy(), snapshot.adapterId(),
                snapshot.adapterRevision(), snapshot.vehicleTypeId(),
                snapshot.flightMode(), snapshot.stations().values().stream()
                        .map(station -> new DnvVehicleCrewProfile.StationDraft(
                                station.id(), station.mode())).toList());
    }

    /**
     * Parses the number after the seat_ prefix: seat_12 gives 12, while seat_, seat_x and seat_-2
     * all give -1. A value that overflows int also gives -1 through NumberFormatException.
     */
    private static int seatIndex(String stationId) {
        if (!stationId.startsWith("seat_") || stationId.length() <= 5) {
            return -1;
        }
        try {
            int value = Integer.parseInt(stationId.substring(5));
            return value < 0 ? -1 : value;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Null becomes an empty string and surrounding whitespace is dropped, so comparisons and map
     * keys never see null.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * What commit checks against: the opener, their hand, the catalog revision and tick at open,
     * the normalized draft, and the template it was validated with.
     */
    private record Session(UUID token, UUID playerId, long catalogRevision,
                           long openedAtTick, HandSlot hand,
                           DnvVehicleCrewProfile.Draft originalDraft,
                           DnvVehicleCrewProfile.AdapterTemplate template) {
    }

    /**
     * The hand used at open must match at commit, so switching hands makes a commit fail with
     * SESSION_OWNER_MISMATCH.
     */
    public enum HandSlot {
        MAIN_HAND,
        OFF_HAND
    }

    /**
     * NONE is paired only with a present view or snapshot; every other value explains a rejection.
     */
    public enum Issue {
        NONE,
        INVALID_TIME_OR_REVISION,
        NOT_OWNER,
        CATALOG_MISMATCH,
        PROFILE_REJECTED,
        STALE_SESSION,
        SESSION_OWNER_MISMATCH,
        SESSION_EXPIRED,
        CATALOG_CHANGED,
        CORE_CHANGED,
        FLIGHT_MODE_NOT_ALLOWED,
        STATIONS_CHANGED
    }

    /**
     * Lists are copied on construction, so later changes to the caller's lists do not affect the
     * view.
     */
    public record View(UUID token, HandSlot hand, UUID coreId,
                       String vehicleTypeId,
                       DnvVehicleCrewProfile.FlightMode flightMode,
                       List<DnvVehicleCrewProfile.FlightMode> allowedFlightModes,
                       List<StationView> stations) {
        public View {
            Objects.requireNonNull(token, "token");
            Objects.requireNonNull(hand, "hand");
            Objects.requireNonNull(coreId, "coreId");
            vehicleTypeId = Objects.requireNonNull(vehicleTypeId, "vehicleTypeId");
            Objects.requireNonNull(flightMode, "flightMode");
            allowedFlightModes = List.copyOf(allowedFlightModes);
            stations = List.copyOf(stations);
        }
    }

    /**
     * Per-station data for the client, with name helpers for sending modes as strings.
     */
    public record StationView(String stationId, int seatIndex, boolean aiCapable,
                              DnvControlAuthority.WeaponMode mode,
                              List<DnvControlAuthority.WeaponMode> allowedModes) {
        public StationView {
            stationId = Objects.requireNonNull(stationId, "stationId");
            Objects.requireNonNull(mode, "mode");
            allowedModes = List.copyOf(allowedModes);
        }

        public String modeName() {
            return mode.name();
        }

        public List<String> allowedModeNames() {
            return allowedModes.stream().map(Enum::name).toList();
        }
    }

    /**
     * The constructor enforces that a view is present exactly when the issue is NONE.
     */
    public record OpenResult(Optional<View> view, Issue issue) {
        public OpenResult {
            view = Objects.requireNonNull(view, "view");
            Objects.requireNonNull(issue, "issue");
            if (view.isPresent() != (issue == Issue.NONE)) {
                throw new IllegalArgumentException("inconsistent open result");
            }
        }

        public boolean accepted() {
            return view.isPresent();
        }

        private static OpenResult rejected(Issue issue) {
            return new OpenResult(Optional.empty(), issue);
        }
    }

    /**
     * Same invariant for commits: a snapshot is present exactly when the issue is NONE.
     */
    public record CommitResult(Optional<DnvVehicleCrewProfile.Snapshot> snapshot,
                               Issue issue) {
        public CommitResult {
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(issue, "issue");
            if (snapshot.isPresent() != (issue == Issue.NONE)) {
                throw new IllegalArgumentException("inconsistent commit result");
            }
        }

        public boolean accepted() {
            return snapshot.isPresent();
        }

        /**
         * Empty on rejection; the list helpers below return empty lists in that case.
         */
        public Optional<String> flightModeName() {
            return snapshot.map(value -> value.flightMode().name());
        }

        /**
         * Ids in the iteration order of the snapshot's station map, matching stationModeNames
         * index by index, which is the shape commitWireValues accepts.
         */
        public List<String> stationIds() {
            return snapshot.map(value -> value.stations().values().stream()
                    .map(DnvVehicleCrewProfile.StationPolicy::id).toList())
                    .orElse(List.of());
        }

        public List<String> stationModeNames() {
            return snapshot.map(value -> value.stations().values().stream()
                    .map(station -> station.mode().name()).toList())
                    .orElse(List.of());
        }

        private static CommitResult rejected(Issue issue) {
            return new CommitResult(Optional.empty(), issue);
        }
    }
}

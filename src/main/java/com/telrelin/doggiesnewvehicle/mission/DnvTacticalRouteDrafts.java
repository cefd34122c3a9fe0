/*
 * Keeps per-player tactical route drafts in memory, each tied to one vehicle binding and
 * dimension, and applies select, create, cycle and commit commands to them. Binding, lookup and
 * command methods first call prepare with the current game time. It drops expired drafts and
 * receipts, and wipes everything if time runs backwards. Commands go through execute, which stores
 * a receipt per player and operation id, so a repeated command returns the stored result instead
 * of running twice. Commits are revision-checked, and drafts expire after a fixed lifetime unless
 * touched by use.
 */
package com.telrelin.doggiesnewvehicle.mission;

import com.telrelin.doggiesnewvehicle.route.DnvRouteWaypoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/** Server-owned, revision-checked tactical route drafts scoped by dimension, Core, and player. */
public final class DnvTacticalRouteDrafts {
    public static final double MIN_WAYPOINT_SPACING = 4.0;
    public static final double MAX_SEGMENT_LENGTH = 8192.0;
    public static final double MAX_TOTAL_LENGTH = 32768.0;
    /**
     * Limits checked by capacityIssue before a new draft is added. The player limit is tested
     * first, so a player holding 8 drafts gets PLAYER_CAPACITY_REACHED even when that Core also
     * holds 4.
     */
    public static final int MAX_DRAFTS_PER_PLAYER = 8;
    public static final int MAX_DRAFTS_PER_CORE = 4;
    /**
     * Per-player cap on stored receipts. Before each new receipt, trimReceipts evicts the oldest
     * ones, so a player never holds more than 32.
     */
    public static final int MAX_OPERATION_RECEIPTS_PER_PLAYER = 32;
    /**
     * Ticks a draft or receipt lives past its last use. A draft touched at tick 1000 expires once
     * game time passes 13000.
     */
    public static final long DRAFT_LIFETIME_TICKS = 12_000L;

    /**
     * Insertion order matters. keys() lists a player's drafts in creation order, which fixes both
     * the cycle order and the ordinal in projections, and bindVehicle picks the last matching
     * entry.
     */
    private final Map<DraftKey, DraftState> drafts = new LinkedHashMap<>();
    /**
     * The draft each player has selected in each dimension. Entries are dropped whenever their
     * draft disappears, in prepare and in invalidateCore.
     */
    private final Map<PlayerScope, DraftKey> selections = new LinkedHashMap<>();
    /**
     * Idempotency receipts keyed by player and operation id. They are kept in insertion order so
     * trimReceipts can evict the oldest first.
     */
    private final Map<OperationKey, OperationReceipt> receipts = new LinkedHashMap<>();
    /**
     * Source of draft ids. The package-private constructor can supply a fixed sequence instead of
     * random ids.
     */
    private final Supplier<UUID> draftIds;
    /**
     * Highest game time seen so far. A smaller time arriving later is taken as a reset and clears
     * all state.
     */
    private long latestGameTime;

    public DnvTacticalRouteDrafts() {
        this(UUID::randomUUID);
    }

    DnvTacticalRouteDrafts(Supplier<UUID> draftIds) {
        this.draftIds = Objects.requireNonNull(draftIds, "draftIds");
    }

    /**
     * Finds or creates the draft that ties this player to a vehicle on a Core in a dimension, and
     * selects it for that dimension. A matching draft is refreshed rather than duplicated. A new
     * draft starts at revision 0 with no waypoints and must pass the capacity limits; a rejection
     * carries only the issue, with no projection.
     */
    public BindResult bindVehicle(
            UUID playerId,
            String dimension,
            UUID coreId,
            UUID vehicleId,
            long gameTime
    ) {
        Objects.requireNonNull(playerId, "playerId");
        String checkedDimension = requireDimension(dimension);
        Objects.requireNonNull(coreId, "coreId");
        Objects.requireNonNull(vehicleId, "vehicleId");
        prepare(gameTime);
        // If several drafts match, reduce keeps the last one in insertion order, which is the most
        // recently created.
        Optional<Map.Entry<DraftKey, DraftState>> existing = drafts.entrySet().stream()
                .filter(entry -> entry.getKey().playerId().equals(playerId))
                .filter(entry -> entry.getKey().coreId().equals(coreId))
                .filter(entry -> entry.getValue().binding().dimension().equals(checkedDimension))
                .filter(entry -> entry.getValue().binding().vehicleId().equals(vehicleId))
                .reduce((ignoredFirst, latest) -> latest);
        if (existing.isPresent()) {
            DraftKey key = existing.orElseThrow().getKey();
            touch(existing.orElseThrow().getValue(), gameTime);
            selections.put(new PlayerScope(playerId, checkedDimension), key);
            return BindResult.accepted(projection(key));
        }
        Issue capacityIssue = capacityIssue(playerId, coreId);
        if (capacityIssue != Issue.NONE) {
            return BindResult.rejected(capacityIssue);
        }
        DraftKey key = new DraftKey(playerId, coreId, nextDraftId(playerId, coreId));
        VehicleBinding binding = new VehicleBinding(checkedDimension, coreId, vehicleId);
        drafts.put(key, new DraftState(
                new Snapshot(0L, checkedDimension, List.of()),
                binding,
                expiresAt(gameTime)
        ));
        selections.put(new PlayerScope(playerId, checkedDimension), key);
        return BindResult.accepted(projection(key));
    }

    /**
     * A platform owned directly by the player is bound with the platform id serving as both Core
     * id and vehicle id, so capacity is counted against that platform.
     */
    public BindResult bindOwnedPlatform(
            UUID playerId,
            String dimension,
            UUID platformId,
            long gameTime
    ) {
        return bindVehicle(playerId, dimension, platformId, platformId, gameTime);
    }

    /**
     * Returns the player's selected draft in this dimension and refreshes its expiry. It is empty
     * when nothing is selected or prepare has just dropped the selection.
     */
    public Optional<DraftProjection> active(UUID playerId, String dimension, long gameTime) {
        Objects.requireNonNull(playerId, "playerId");
        String checkedDimension = requireDimension(dimension);
        prepare(gameTime);
        DraftKey selected = selections.get(new PlayerScope(playerId, checkedDimension));
        DraftState state = selected == null ? null : drafts.get(selected);
        if (state == null) {
            return Optional.empty();
        }
        touch(state, gameTime);
        return Optional.of(projection(selected));
    }

    /**
     * Selects the referenced draft, provided it exists in this dimension and the caller's revision
     * matches. Because it runs through execute, repeating the same operation id with the same
     * arguments replays the first result.
     */
    public OperationResult select(
            UUID playerId,
            DraftRef expected,
            UUID operationId,
            long expectedRevision,
            String dimension,
            long gameTime
    ) {
        String checkedDimension = requireDimension(dimension);
        CommandFingerprint fingerprint = new CommandFingerprint(
                Operation.SELECT,
                expected,
                expectedRevision,
                checkedDimension,
                List.of()
        );
        return execute(playerId, operationId, fingerprint, gameTime, () -> {
            DraftKey key = key(playerId, expected);
            DraftState state = drafts.get(key);
            // A draft in another dimension is reported as not found, so a selection never points
            // across dimensions.
            if (state == null || !state.binding().dimension().equals(checkedDimension)) {
                return rejected(
                        operationId,
                        playerId,
                        checkedDimension,
                        Issue.DRAFT_NOT_FOUND
                );
            }
            // A stale revision still returns the draft's current projection, so the client can
            // resync.
            if (state.snapshot().revision() != expectedRevision) {
                return OperationResult.rejected(
                        operationId,
                        Optional.of(projection(key)),
                        Issue.STALE_REVISION
                );
            }
            touch(state, gameTime);
            selections.put(new PlayerScope(playerId, checkedDimension), key);
            return OperationResult.accepted(operationId, projection(key));
        });
    }

    /**
     * Adds an empty draft beside the context draft, reusing its vehicle binding and Core, and
     * selects the new draft. The context draft must exist in this dimension at the expected
     * revision. Capacity for the context's Core is checked before a new id is drawn.
     */
    public OperationResult create(
            UUID playerId,
            DraftRef context,
            UUID operationId,
            long expectedRevision,
            String dimension,
            long gameTime
    ) {
        String checkedDimension = requireDimension(dimension);
        CommandFingerprint fingerprint = new CommandFingerprint(
                Operation.CREATE,
                context,
                expectedRevision,
                checkedDimension,
                List.of()
        );
        return execute(playerId, operationId, fingerprint, gameTime, () -> {
            DraftKey contextKey = key(playerId, context);
            DraftState parent = drafts.get(contextKey);
            if (parent == null || !parent.binding().dimension().equals(checkedDimension)) {
                return rejected(
                        operationId,
                        playerId,
                        checkedDimension,
                        Issue.DRAFT_NOT_FOUND
                );
            }
            if (parent.snapshot().revision() != expectedRevision) {
                return OperationResult.rejected(
                        operationId,
                        Optional.of(projection(contextKey)),
                        Issue.STALE_REVISION
                );
            }
            // context.coreId() is the parent's Core, because contextKey was built from the same
            // reference.
            Issue capacityIssue = capacityIssue(playerId, context.coreId());
            if (capacityIssue != Issue.NONE) {
                return OperationResult.rejected(
                        operationId,
                        Optional.of(projection(contextKey)),
                        capacityIssue
                );
            }
            DraftKey key = new DraftKey(
                    playerId,
                    context.coreId(),
                    nextDraftId(playerId, context.coreId())
            );
            // The new draft shares the parent's binding, so both point at the same vehicle. Its
            // revision restarts at 0.
            drafts.put(key, new DraftState(
                    new Snapshot(0L, checkedDimension, List.of()),
                    parent.binding(),
                    expiresAt(gameTime)
            ));
            selections.put(new PlayerScope(playerId, checkedDimension), key);
            return OperationResult.accepted(operationId, projection(key));
        });
    }

    /**
     * Moves the selection to the player's next draft in this dimension after the context draft,
     * wrapping around at the end. Drafts on every Core in the dimension take part, not only the
     * context's Core.
     */
    public OperationResult cycle(
            UUID playerId,
            DraftRef context,
            UUID operationId,
            long expectedRevision,
            String dimension,
            long gameTime
    ) {
        String checkedDimension = requireDimension(dimension);
        CommandFingerprint fingerprint = new CommandFingerprint(
                Operation.CYCLE,
                context,
                expectedRevision,
                checkedDimension,
                List.of()
        );
        return execute(playerId, operationId, fingerprint, gameTime, () -> {
            DraftKey contextKey = key(playerId, context);
            DraftState parent = drafts.get(contextKey);
            if (parent == null || !parent.binding().dimension().equals(checkedDimension)) {
                return rejected(
                        operationId,
                        playerId,
                        checkedDimension,
                        Issue.DRAFT_NOT_FOUND
                );
            }
            // Validate the command's precondition before changing session selection state.
            if (parent.snapshot().revision() != expectedRevision) {
                return OperationResult.rejected(
                        operationId,
                        Optional.of(projection(contextKey)),
                        Issue.STALE_REVISION
                );
            }
            List<DraftKey> owned = keys(playerId, checkedDimension);
            int index = owned.indexOf(contextKey);
            if (index < 0) {
                return rejected(
                        operationId,
                        playerId,
                        checkedDimension,
                        Issue.DRAFT_NOT_FOUND
                );
            }
            // Wraps to the first draft. With three drafts and the context at index 2, (2 + 1) % 3
            // selects index 0; with a single draft it selects itself.
            DraftKey selected = owned.get((index + 1) % owned.size());
            touch(drafts.get(selected), gameTime);
            selections.put(new PlayerScope(playerId, checkedDimension), selected);
            return OperationResult.accepted(operationId, projection(selected));
        });
    }

    /**
     * Replaces the waypoints of the referenced draft after checking that it exists, that the
     * revision matches and that the route geometry is valid. It then raises the revision by one,
     * refreshes the expiry and selects the draft.
     */
    public OperationResult commit(
            UUID playerId,
            DraftRef expected,
            UUID operationId,
            long expectedRevision,
            String dimension,
            List<DnvRouteWaypoint> waypoints,
            Bounds bounds,
            long gameTime
    ) {
        String checkedDimension = requireDimension(dimension);
        // List.copyOf throws NullPointerException for a null list or a null element, before any
        // receipt is recorded. The copy also fixes the fingerprint and the stored snapshot against
        // later edits to the caller's list.
        List<DnvRouteWaypoint> checkedWaypoints = List.copyOf(waypoints);
        Objects.requireNonNull(bounds, "bounds");
        CommandFingerprint fingerprint = new CommandFingerprint(
                Operation.COMMIT,
                expected,
                expectedRevision,
                checkedDimension,
                checkedWaypoints
        );
        return execute(playerId, operationId, fingerprint, gameTime, () -> {
            DraftKey key = key(playerId, expected);
            DraftState state = drafts.get(key);
            if (state == null || !state.binding().dimension().equals(checkedDimension)) {
                return rejected(
                        operationId,
                        playerId,
                        checkedDimension,
                        Issue.DRAFT_NOT_FOUND
                );
            }
            // The commit applies only if the client saw the current revision. Expected 3 against a
            // stored 3 succeeds and yields 4; expected 3 against a stored 4 is stale.
            if (expectedRevision < 0L || expectedRevision != state.snapshot().revision()) {
                return OperationResult.rejected(
                        operationId,
                        Optional.of(projection(key)),
                        Issue.STALE_REVISION
                );
            }
            Issue validation = validate(checkedWaypoints, bounds);
            if (validation != Issue.NONE) {
                return OperationResult.rejected(
                        operationId,
                        Optional.of(projection(key)),
                        validation
                );
            }
            Snapshot accepted = new Snapshot(
                    nextRevision(state.snapshot().revision()),
                    checkedDimension,
                    checkedWaypoints
            );
            // The snapshot is replaced as a whole; the binding and draft id stay the same.
            state.snapshot(accepted);
            touch(state, gameTime);
            selections.put(new PlayerScope(playerId, checkedDimension), key);
            return OperationResult.accepted(operationId, projection(key));
        });
    }

    /**
     * Drops every draft, selection and receipt of the player and returns how many drafts were
     * removed. Game time is not consulted here.
     */
    public int invalidate(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        int before = drafts.size();
        drafts.keySet().removeIf(key -> key.playerId().equals(playerId));
        selections.keySet().removeIf(scope -> scope.playerId().equals(playerId));
        receipts.keySet().removeIf(key -> key.playerId().equals(playerId));
        return before - drafts.size();
    }

    /**
     * Drops the player's drafts on one Core, then any selections left pointing at removed drafts,
     * then the player's receipts whose command referenced that Core. Returns the number of drafts
     * removed.
     */
    public int invalidateCore(UUID playerId, UUID coreId) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(coreId, "coreId");
        int before = drafts.size();
        drafts.keySet().removeIf(key ->
                key.playerId().equals(playerId) && key.coreId().equals(coreId));
        selections.entrySet().removeIf(entry -> !drafts.containsKey(entry.getValue()));
        receipts.entrySet().removeIf(entry ->
                entry.getKey().playerId().equals(playerId)
                        && entry.getValue().fingerprint().reference().coreId().equals(coreId));
        return before - drafts.size();
    }

    /**
     * Runs the expiry sweep without issuing a command.
     */
    public void expire(long gameTime) {
        prepare(gameTime);
    }

    /**
     * Also resets the time watermark, so afterwards any non-negative game time is accepted without
     * triggering another reset.
     */
    public void clear() {
        drafts.clear();
        selections.clear();
        receipts.clear();
        latestGameTime = 0L;
    }

    int routeCount() {
        return drafts.size();
    }

    /**
     * Each draft carries exactly one binding, so this equals the draft count.
     */
    int bindingCount() {
        return drafts.size();
    }

    int receiptCount() {
        return receipts.size();
    }

    /**
     * Runs a command at most once per player and operation id. A known id with an identical
     * fingerprint returns the stored result flagged as replayed. A known id with different
     * arguments is rejected as OPERATION_MISMATCH, and nothing is stored. Otherwise the action
     * runs and its result, accepted or rejected, is kept until the receipt expires, so retrying a
     * rejected command replays the rejection.
     */
    private OperationResult execute(
            UUID playerId,
            UUID operationId,
            CommandFingerprint fingerprint,
            long gameTime,
            Supplier<OperationResult> action
    ) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(fingerprint, "fingerprint");
        // prepare runs before the receipt lookup, so an expired receipt cannot be replayed.
        prepare(gameTime);
        OperationKey operationKey = new OperationKey(playerId, operationId);
        OperationReceipt previous = receipts.get(operationKey);
        if (previous != null) {
            if (previous.fingerprint().equals(fingerprint)) {
                return previous.result().replayedCopy();
            }
            return rejected(
                    operationId,
                    playerId,
                    fingerprint.dimension(),
                    Issue.OPERATION_MISMATCH
            );
        }
        OperationResult result = Objects.requireNonNull(action.get(), "operation result");
        // Trimming happens before the put, so the player's receipt count is at most the limit
        // after insertion.
        trimReceipts(playerId);
        receipts.put(operationKey, new OperationReceipt(
                fingerprint,
                result,
                expiresAt(gameTime)
        ));
        return result;
    }

    /**
     * Builds a rejection that reports the player's currently selected draft, if any, without
     * extending its expiry.
     */
    private OperationResult rejected(
            UUID operationId,
            UUID playerId,
            String dimension,
            Issue issue
    ) {
        return OperationResult.rejected(operationId, activeWithoutTouch(playerId, dimension), issue);
    }

    private Optional<DraftProjection> activeWithoutTouch(UUID playerId, String dimension) {
        DraftKey selected = selections.get(new PlayerScope(playerId, dimension));
        return selected == null || !drafts.containsKey(selected)
                ? Optional.empty()
                : Optional.of(projection(selected));
    }

    /**
     * Checks the time and treats a backwards step as a world reset by clearing all state. It then
     * removes drafts and receipts whose expiry is strictly before gameTime, and finally drops
     * selections whose draft is gone. A draft expiring at 13000 survives a call at 13000 and is
     * gone at 13001.
     */
    private void prepare(long gameTime) {
        requireGameTime(gameTime);
        if (gameTime < latestGameTime) {
            clear();
        }
        latestGameTime = gameTime;
        drafts.entrySet().removeIf(entry -> gameTime > entry.getValue().expiresAtGameTime());
        receipts.entrySet().removeIf(entry -> gameTime > entry.getValue().expiresAtGameTime());
        // This must follow the draft sweep, so no selection is left referring to an expired draft.
        selections.entrySet().removeIf(entry -> !drafts.containsKey(entry.getValue()));
    }

    /**
     * Removes the player's first-inserted receipts while they number 32 or more, leaving 31 so the
     * next put brings the count to 32. Each pass rescans the whole receipt map.
     */
    private void trimReceipts(UUID playerId) {
        while (receipts.keySet().stream()
                .filter(key -> key.playerId().equals(playerId))
                .count() >= MAX_OPERATION_RECEIPTS_PER_PLAYER) {
            OperationKey oldest = receipts.keySet().stream()
                    .filter(key -> key.playerId().equals(playerId))
                    .findFirst()
                    .orElseThrow();
            receipts.remove(oldest);
        }
    }

    /**
     * Counts the player's drafts across all dimensions for the player limit. The Core limit counts
     * only this player's drafts on that Core, not other players' drafts.
     */
    private Issue capacityIssue(UUID playerId, UUID coreId) {
        long playerDrafts = drafts.keySet().stream()
                .filter(key -> key.playerId().equals(playerId))
                .count();
        if (playerDrafts >= MAX_DRAFTS_PER_PLAYER) {
            return Issue.PLAYER_CAPACITY_REACHED;
        }
        long coreDrafts = drafts.keySet().stream()
                .filter(key -> key.playerId().equals(playerId))
                .filter(key -> key.coreId().equals(coreId))
                .count();
        return coreDrafts >= MAX_DRAFTS_PER_CORE
                ? Issue.CORE_CAPACITY_REACHED
                : Issue.NONE;
    }

    /**
     * Draws up to 16 ids, skipping the nil UUID, which DraftRef refuses, and any id this player
     * already uses on this Core. Throws if all 16 attempts fail.
     */
    private UUID nextDraftId(UUID playerId, UUID coreId) {
        for (int attempt = 0; attempt < 16; attempt++) {
            UUID next = Objects.requireNonNull(draftIds.get(), "draft id");
            if (!next.equals(new UUID(0L, 0L))
                    && !drafts.containsKey(new DraftKey(playerId, coreId, next))) {
                return next;
            }
        }
        throw new IllegalStateException("unable to allocate a unique tactical draft id");
    }

    /**
     * Builds the client view, including the draft's 1-based position among the player's drafts in
     * the same dimension. For example, the second of three drafts gives ordinal 2 and total 3. It
     * throws if the key has no state, so callers must pass only keys present in drafts.
     */
    private DraftProjection projection(DraftKey key) {
        DraftState state = drafts.get(key);
        if (state == null) {
            throw new IllegalStateException("missing tactical draft state");
        }
        List<DraftKey> owned = keys(key.playerId(), state.binding().dimension());
        int index = owned.indexOf(key);
        if (index < 0) {
            throw new IllegalStateException("draft is outside its player scope");
        }
        return new DraftProjection(
                key.reference(),
                state.snapshot(),
                state.binding(),
                index + 1,
                owned.size()
        );
    }

    /**
     * Collects the player's draft keys in one dimension, in map insertion order, and returns an
     * unmodifiable copy.
     */
    private List<DraftKey> keys(UUID playerId, String dimension) {
        List<DraftKey> result = new ArrayList<>();
        for (Map.Entry<DraftKey, DraftState> entry : drafts.entrySet()) {
            if (entry.getKey().playerId().equals(playerId)
                    && entry.getValue().binding().dimension().equals(dimension)) {
                result.add(entry.getKey());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Scopes a client reference to the calling player, so a reference naming another player's
     * draft finds no state.
     */
    private static DraftKey key(UUID playerId, DraftRef reference) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(reference, "reference");
        return new DraftKey(playerId, reference.coreId(), reference.draftId());
    }

    /**
     * Extends the draft's expiry to a full lifetime from the given time.
     */
    private static void touch(DraftState state, long gameTime) {
        state.expiresAtGameTime(expiresAt(gameTime));
    }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing when gameTime is within one lifetime of
     * the maximum.
     */
    private static long expiresAt(long gameTime) {
        requireGameTime(gameTime);
        return gameTime > Long.MAX_VALUE - DRAFT_LIFETIME_TICKS
                ? Long.MAX_VALUE
                : gameTime + DRAFT_LIFETIME_TICKS;
    }

    /**
     * Delegates the geometry checks to DnvAirRouteValidation and maps its reason onto an Issue. A
     * zero-length segment and waypoints that are too close both become WAYPOINTS_TOO_CLOSE, and
     * any other reason throws IllegalStateException.
     */
    static Issue validate(List<DnvRouteWaypoint> waypoints, Bounds bounds) {
        DnvAirRouteValidation.GeometryResult geometry =
                DnvAirRouteValidation.checkGeometry(waypoints, bounds);
        if (geometry.accepted()) {
            return Issue.NONE;
        }
        return switch (geometry.reason()) {
            case TOO_MANY_WAYPOINTS -> Issue.TOO_MANY_WAYPOINTS;
            case NON_FINITE_WAYPOINT -> Issue.NON_FINITE_WAYPOINT;
            case OUTSIDE_WORLD_BOUNDS -> Issue.OUTSIDE_WORLD_BOUNDS;
            case ZERO_LENGTH_SEGMENT,
                 WAYPOINTS_TOO_CLOSE -> Issue.WAYPOINTS_TOO_CLOSE;
            case SEGMENT_TOO_LONG -> Issue.SEGMENT_TOO_LONG;
            case ROUTE_TOO_LONG -> Issue.ROUTE_TOO_LONG;
            default -> throw new IllegalStateException(
                    "unexpected draft geometry issue: " + geometry.reason());
        };
    }

    /**
     * Throws rather than wrapping to a negative revision, which Snapshot would refuse.
     */
    private static long nextRevision(long current) {
        if (current == Long.MAX_VALUE) {
            throw new IllegalStateException("tactical route revision exhausted");
        }
        return current + 1L;
    }

    /**
     * Trims the key and requires 1 to 256 characters after trimming. Keys that differ only by
     * surrounding spaces therefore compare equal in every record that uses this check.
     */
    private static String requireDimension(String dimension) {
        String checked = Objects.requireNonNull(dimension, "dimension").trim();
        if (checked.isEmpty() || checked.length() > 256) {
            throw new IllegalArgumentException("dimension must be a bounded namespaced key");
        }
        return checked;
    }

    private static void requireGameTime(long gameTime) {
        if (gameTime < 0L) {
            throw new IllegalArgumentException("draft game time must not be negative");
        }
    }

    /**
     * Outcome codes carried by results. NONE marks acceptance, and the other values name why a
     * bind or command was refused.
     */
    public enum Issue {
        NONE,
        BINDING_REQUIRED,
        DRAFT_NOT_FOUND,
        STALE_REVISION,
        OPERATION_MISMATCH,
        PLAYER_CAPACITY_REACHED,
        CORE_CAPACITY_REACHED,
        TOO_MANY_WAYPOINTS,
        NON_FINITE_WAYPOINT,
        OUTSIDE_WORLD_BOUNDS,
        WAYPOINTS_TOO_CLOSE,
        SEGMENT_TOO_LONG,
        ROUTE_TOO_LONG
    }

    /**
     * Kind of command recorded in a fingerprint. Reusing an operation id for a different kind of
     * command is reported as a mismatch.
     */
    public enum Operation {
        SELECT,
        CREATE,
        CYCLE,
        COMMIT
    }

    /**
     * Bind outcome whose constructor requires acceptance, an Issue of NONE and a present
     * projection to go together.
     */
    public record BindResult(boolean accepted, Optional<DraftProjection> projection, Issue issue) {
        public BindResult {
            projection = Objects.requireNonNull(projection, "projection");
            Objects.requireNonNull(issue, "issue");
            if (accepted != (issue == Issue.NONE) || accepted != projection.isPresent()) {
                throw new IllegalArgumentException("inconsistent route bind result");
            }
        }

        private static BindResult accepted(DraftProjection projection) {
            return new BindResult(true, Optional.of(projection), Issue.NONE);
        }

        private static BindResult rejected(Issue issue) {
            return new BindResult(false, Optional.empty(), issue);
        }
    }

    /**
     * Command outcome. An accepted result needs NONE and a projection, while a rejection may still
     * carry a projection of the current or selected draft. replayed is true only on copies
     * returned from a stored receipt.
     */
    public record OperationResult(
            boolean accepted,
            boolean replayed,
            UUID operationId,
            Optional<DraftProjection> projection,
            Issue issue
    ) {
        public OperationResult {
            Objects.requireNonNull(operationId, "operationId");
            projection = Objects.requireNonNull(projection, "projection");
            Objects.requireNonNull(issue, "issue");
            if (accepted != (issue == Issue.NONE) || (accepted && projection.isEmpty())) {
                throw new IllegalArgumentException("inconsistent route operation result");
            }
        }

        private static OperationResult accepted(UUID operationId, DraftProjection projection) {
            return new OperationResult(
                    true,
                    false,
                    operationId,
                    Optional.of(projection),
                    Issue.NONE
            );
        }

        private static OperationResult rejected(
                UUID operationId,
                Optional<DraftProjection> projection,
                Issue issue
        ) {
            return new OperationResult(false, false, operationId, projection, issue);
        }

        private OperationResult replayedCopy() {
            return new OperationResult(accepted, true, operationId, projection, issue);
        }
    }

    /**
     * Client view of one draft with its position among the player's drafts in the dimension. The
     * constructor checks that 1 <= ordinal <= totalDrafts and that the reference, snapshot and
     * binding agree on Core and dimension.
     */
    public record DraftProjection(
            DraftRef reference,
            Snapshot snapshot,
            VehicleBinding binding,
            int ordinal,
            int totalDrafts
    ) {
        public DraftProjection {
            Objects.requireNonNull(reference, "reference");
            Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(binding, "binding");
            if (ordinal < 1 || totalDrafts < 1 || ordinal > totalDrafts) {
                throw new IllegalArgumentException("invalid draft position");
            }
            if (!reference.coreId().equals(binding.coreId())
                    || !snapshot.dimension().equals(binding.dimension())) {
                throw new IllegalArgumentException("draft projection identity mismatch");
            }
        }
    }

    /**
     * Client-facing draft identity. The nil UUID is refused, matching nextDraftId, which never
     * hands it out.
     */
    public record DraftRef(UUID coreId, UUID draftId) {
        public DraftRef {
            Objects.requireNonNull(coreId, "coreId");
            Objects.requireNonNull(draftId, "draftId");
            if (draftId.equals(new UUID(0L, 0L))) {
                throw new IllegalArgumentException("draft id must be server allocated");
            }
        }
    }

    /**
     * Route state at one revision. The waypoint list is copied, and the dimension is normalised by
     * requireDimension.
     */
    public record Snapshot(
            long revision,
            String dimension,
            List<DnvRouteWaypoint> waypoints
    ) {
        public Snapshot {
            if (revision < 0L) {
                throw new IllegalArgumentException("route revision must not be negative");
            }
            dimension = requireDimension(dimension);
            waypoints = List.copyOf(waypoints);
        }
    }

    /**
     * Vehicle that a draft drives; create copies it unchanged to sibling drafts.
     */
    public record VehicleBinding(String dimension, UUID coreId, UUID vehicleId) {
        public VehicleBinding {
            dimension = requireDimension(dimension);
            Objects.requireNonNull(coreId, "coreId");
            Objects.requireNonNull(vehicleId, "vehicleId");
        }
    }

    /**
     * Box of allowed waypoint positions. The constructor requires finite values with each minimum
     * no greater than its maximum, and contains treats points on the faces as inside.
     */
    public record Bounds(
            double minX,
            double maxX,
            double minY,
            double maxY,
            double minZ,
            double maxZ
    ) {
        public Bounds {
            if (!Double.isFinite(minX)
                    || !Double.isFinite(maxX)
                    || !Double.isFinite(minY)
                    || !Double.isFinite(maxY)
                    || !Double.isFinite(minZ)
                    || !Double.isFinite(maxZ)
                    || minX > maxX
                    || minY > maxY
                    || minZ > maxZ) {
                throw new IllegalArgumentException(
                        "route bounds must be finite and ordered"
                );
            }
        }

        public boolean contains(DnvRouteWaypoint waypoint) {
            return waypoint.x() >= minX
                    && waypoint.x() <= maxX
                    && waypoint.y() >= minY
                    && waypoint.y() <= maxY
                    && waypoint.z() >= minZ
                    && waypoint.z() <= maxZ;
        }
    }

    /**
     * Server-side draft identity that includes the owning player. Drafts of different players
     * never collide, even when their Core and draft ids are equal.
     */
    public record DraftKey(UUID playerId, UUID coreId, UUID draftId) {
        public DraftKey {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(coreId, "coreId");
            Objects.requireNonNull(draftId, "draftId");
        }

        public DraftRef reference() {
            return new DraftRef(coreId, draftId);
        }
    }

    /**
     * Mutable per-draft record. The snapshot changes on commit and the expiry on each touch, while
     * the binding is fixed at creation.
     */
    private static final class DraftState {
        private Snapshot snapshot;
        private final VehicleBinding binding;
        private long expiresAtGameTime;

        private DraftState(
                Snapshot snapshot,
                VehicleBinding binding,
                long expiresAtGameTime
        ) {
            this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
            this.binding = Objects.requireNonNull(binding, "binding");
            this.expiresAtGameTime = expiresAtGameTime;
        }

        private Snapshot snapshot() {
            return snapshot;
        }

        private void snapshot(Snapshot snapshot) {
            this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
        }

        private VehicleBinding binding() {
            return binding;
        }

        private long expiresAtGameTime() {
            return expiresAtGameTime;
        }

        private void expiresAtGameTime(long expiresAtGameTime) {
            this.expiresAtGameTime = expiresAtGameTime;
        }
    }

    /**
     * Selection scope. The dimension is normalised, so lookups with untrimmed names hit the same
     * entry.
     */
    private record PlayerScope(UUID playerId, String dimension) {
        private PlayerScope {
            Objects.requireNonNull(playerId, "playerId");
            dimension = requireDimension(dimension);
        }
    }

    /**
     * Receipt key. Operation ids are scoped per player, so two players may use the same id
     * independently.
     */
    private record OperationKey(UUID playerId, UUID operationId) {}

    /**
     * Arguments that identify a command for replay. Record equality compares each field, and the
     * waypoint lists element by element.
     */
    private record CommandFingerprint(
            Operation operation,
            DraftRef reference,
            long expectedRevision,
            String dimension,
            List<DnvRouteWaypoint> waypoints
    ) {
        private CommandFingerprint {
            Objects.requireNonNull(operation, "operation");
            Objects.requireNonNull(reference, "reference");
            dimension = requireDimension(dimension);
            waypoints = List.copyOf(waypoints);
        }
    }

    /**
     * Stored result of a command with its own expiry, which is set once when stored and is not
     * extended on replay.
     */
    private record OperationReceipt(
            CommandFingerprint fingerprint,
            OperationResult result,
            long expiresAtGameTime
    ) {}
}

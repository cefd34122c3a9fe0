/*
 * Holds the single active combat order for one platform and decides whether each submitted command
 * is accepted. submit first lazily expires the order through snapshot, then runs access checks,
 * then looks in a bounded replay map keyed by operation id, then checks revision and target. Only
 * after all of that does it advance the revision and replace or clear the order. Every state
 * change, including expiry and clear, advances the revision, and a command must carry the current
 * value in expectedRevision.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Authoritative combat-order state for one vehicle or weapon platform.
 *
 * <p>Applies the trust, replay, expiry, and revision rules for submitted
 * commands.</p>
 */
public final class DnvCombatOrderService {
    public static final int CONTRACT_VERSION = 3;
    public static final double MAX_INTERACTION_RANGE = 256.0;
    /**
     * This is the longest allowed span from issue to expiry, checked inclusively.
     */
    public static final int MAX_TTL_TICKS = 1200;
    /**
     * Once the history reaches this size, the oldest remembered operation is evicted first.
     */
    private static final int MAX_OPERATION_HISTORY = 128;
    /**
     * Accepts lowercase namespace:path keys such as minecraft:overworld, matched after trimming.
     */
    private static final Pattern DIMENSION = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    private final UUID platformId;
    /**
     * Insertion order gives the oldest-first eviction order that remember relies on.
     */
    private final Map<UUID, StoredOperation> operations = new LinkedHashMap<>();
    private long revision;
    /**
     * A null value means no order is active.
     */
    private OrderSnapshot activeOrder;

    public DnvCombatOrderService(final UUID platformId) {
        this.platformId = Objects.requireNonNull(platformId, "platformId");
    }

    public Receipt submit(final Command command, final ValidationContext context) {
        Objects.requireNonNull(command, "command");
        Objects.requireNonNull(context, "context");
        // Expiring first means a stale order is already dropped, and its revision bump counted,
        // before expectedRevision is compared.
        snapshot(context.gameTime());

        // Access failures return before the replay lookup and are never stored, so a failing
        // command neither receives a stored receipt nor takes a history slot.
        final Reason access = validateAccess(command, context);
        if (access != Reason.NONE) {
            return Receipt.rejected(revision, access);
        }
        final StoredOperation replay = operations.get(command.operationId());
        if (replay != null) {
            // Records compare all their components, so only a command identical to the stored one
            // gets the earlier receipt back, including its old revision.
            return replay.command().equals(command)
                    ? replay.receipt()
                    : Receipt.rejected(revision, Reason.OPERATION_COLLISION);
        }
        // Revision and target rejections are remembered, so resending the same command returns
        // this same rejection even after the revision moves on.
        final Reason rejection = validate(command, context);
        if (rejection != Reason.NONE) {
            final Receipt receipt = Receipt.rejected(revision, rejection);
            remember(command, receipt);
            return receipt;
        }

        // The revision advances before the order is built, so the order carries the revision that
        // accepted it. For example, at revision 4 an accepted command with expectedRevision 4
        // leaves both the order and the receipt at 5.
        revision = nextRevision(revision);
        if (command.type() == OrderType.CANCEL_ORDER) {
            // Cancelling still advances the revision even when no order was active.
            activeOrder = null;
        } else {
            activeOrder = new OrderSnapshot(
                    command.orderId(),
                    command.issuerId(),
                    platformId,
                    command.type(),
                    command.dimension(),
                    command.targetId(),
                    revision,
                    command.issuedGameTime(),
                    command.expiresGameTime());
        }
        final Receipt receipt = new Receipt(Status.ACCEPTED, revision, Reason.NONE);
        remember(command, receipt);
        return receipt;
    }

    public Snapshot snapshot(final long gameTime) {
        if (gameTime < 0L) {
            throw new IllegalArgumentException("game time must not be negative");
        }
        // liveAt is also false before issuedGameTime. Expiry bumps the revision once, and later
        // calls find the order null and leave the revision alone.
        if (activeOrder != null && !activeOrder.liveAt(gameTime)) {
            activeOrder = null;
            revision = nextRevision(revision);
        }
        return new Snapshot(platformId, revision, Optional.ofNullable(activeOrder));
    }

    /**
     * Drops the active order and the replay history, and advances the revision.
     */
    public void clear() {
        activeOrder = null;
        operations.clear();
        // Advancing rather than resetting keeps old expectedRevision values from matching again.
        revision = nextRevision(revision);
    }

    public Optional<Command> commandForOperation(final UUID operationId) {
        Objects.requireNonNull(operationId, "operationId");
        // Returns empty once the operation has been evicted or cleared.
        return Optional.ofNullable(operations.get(operationId)).map(StoredOperation::command);
    }

    private Reason validateAccess(final Command command, final ValidationContext context) {
        // The order of these checks decides which reason is reported when several fail.
        if (!command.platformId().equals(platformId)) {
            return Reason.PLATFORM_MISMATCH;
        }
        if (!command.issuerId().equals(context.authenticatedIssuer())) {
            return Reason.ISSUER_MISMATCH;
        }
        if (!context.permissionGranted()) {
            return Reason.PERMISSION_DENIED;
        }
        if (!command.dimension().equals(context.activeDimension())) {
            return Reason.DIMENSION_MISMATCH;
        }
        // NaN fails the finiteness test here, because comparisons on NaN are always false.
        if (!Double.isFinite(context.interactionDistance())
                || context.interactionDistance() < 0.0
                || context.interactionDistance() > MAX_INTERACTION_RANGE) {
            return Reason.OUT_OF_RANGE;
        }
        // The command must already be issued, must not be past expiry (equality counts as live)
        // and must span at most MAX_TTL_TICKS. For example, issued at 100 and expiring at 1301 is
        // a span of 1201 and fails.
        if (command.issuedGameTime() > context.gameTime()
                || command.expiresGameTime() < context.gameTime()
                || command.expiresGameTime() - command.issuedGameTime() > MAX_TTL_TICKS) {
            return Reason.TIME_INVALID;
        }
        return Reason.NONE;
    }

    private Reason validate(final Command command, final ValidationContext context) {
        if (command.expectedRevision() != revision) {
            return Reason.REVISION_MISMATCH;
        }
        // Only designations check the target, so cancels skip this block.
        if (command.type() == OrderType.DESIGNATE_ENTITY) {
            if (!context.targetExists() || !context.targetEligible()) {
                return Reason.TARGET_INVALID;
            }
            // Players and vehicles they occupy are refused even when otherwise eligible.
            if (context.targetKind() == TargetKind.PLAYER
                    || context.targetKind() == TargetKind.PLAYER_OCCUPIED_VEHICLE) {
                return Reason.PVP_FORBIDDEN;
            }
        }
        return Reason.NONE;
    }

    private void remember(final Command command, final Receipt receipt) {
        // The oldest key comes first from the keySet iterator. Trimming below the cap before the
        // put keeps the map at no more than MAX_OPERATION_HISTORY entries.
        while (operations.size() >= MAX_OPERATION_HISTORY) {
            operations.remove(operations.keySet().iterator().next());
        }
        operations.put(command.operationId(), new StoredOperation(command, receipt));
    }

    private static long nextRevision(final long current) {
        // Throws instead of wrapping, so a revision value is never reused.
        if (current == Long.MAX_VALUE) {
            throw new IllegalStateException("combat order revision exhausted");
        }
        return current + 1L;
    }

    private static String checkedDimension(final String dimension) {
        // Trimming happens before matching, so padded keys are accepted and stored trimmed.
        final String checked = Objects.requireNonNull(dimension, "dimension").trim();
        if (!DIMENSION.matcher(checked).matches()) {
            throw new IllegalArgumentException("dimension must be a namespaced key");
        }
        return checked;
    }

    public enum Status {
        ACCEPTED, REJECTED
    }

    public enum Reason {
        NONE, OPERATION_COLLISION, PLATFORM_MISMATCH, ISSUER_MISMATCH, PERMISSION_DENIED,
        DIMENSION_MISMATCH, OUT_OF_RANGE, TIME_INVALID, REVISION_MISMATCH, TARGET_INVALID,
        PVP_FORBIDDEN
    }

    public enum OrderType {
        DESIGNATE_ENTITY, CANCEL_ORDER
    }

    public enum TargetKind {
        NONE, LIVING, VEHICLE_GROUND, VEHICLE_AIR, VEHICLE_SURFACE,
        PLAYER, PLAYER_OCCUPIED_VEHICLE, UNKNOWN
    }

    public record Command(
            UUID operationId,
            UUID orderId,
            UUID issuerId,
            UUID platformId,
            long expectedRevision,
            long issuedGameTime,
            long expiresGameTime,
            String dimension,
            OrderType type,
            Optional<UUID> targetId) {
        /**
         * Beyond the null checks, this requires a non-negative revision and issue time, an expiry
         * not before issue, and a target exactly when the type is DESIGNATE_ENTITY.
         */
        public Command {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(orderId, "orderId");
            Objects.requireNonNull(issuerId, "issuerId");
            Objects.requireNonNull(platformId, "platformId");
            dimension = checkedDimension(dimension);
            Objects.requireNonNull(type, "type");
            targetId = Objects.requireNonNull(targetId, "targetId");
            if (expectedRevision < 0L || issuedGameTime < 0L || expiresGameTime < issuedGameTime) {
                throw new IllegalArgumentException("command time or revision is invalid");
            }
            final boolean needsTarget = type == OrderType.DESIGNATE_ENTITY;
            if (needsTarget != targetId.isPresent()) {
                throw new IllegalArgumentException("command payload does not match its type");
            }
        }
    }

    public record ValidationContext(
            long gameTime, UUID authenticatedIssuer, String activeDimension, boolean permissionGranted,
            double interactionDistance, boolean targetExists, boolean targetEligible, TargetKind targetKind) {
        /**
         * interactionDistance is not checked here; validateAccess range-checks it later.
         */
        public ValidationContext {
            if (gameTime < 0L) {
                throw new IllegalArgumentException("game time must not be negative");
            }
            Objects.requireNonNull(authenticatedIssuer, "authenticatedIssuer");
            activeDimension = checkedDimension(activeDimension);
            Objects.requireNonNull(targetKind, "targetKind");
        }
    }

    public record OrderSnapshot(
            UUID orderId, UUID issuerId, UUID platformId, OrderType type, String dimension,
            Optional<UUID> targetId, long revision, long issuedGameTime, long expiresGameTime) {
        public OrderSnapshot {
            Objects.requireNonNull(orderId, "orderId");
            Objects.requireNonNull(issuerId, "issuerId");
            Objects.requireNonNull(platformId, "platformId");
            Objects.requireNonNull(type, "type");
            dimension = checkedDimension(dimension);
            Objects.requireNonNull(targetId, "targetId");
        }

        public boolean liveAt(final long gameTime) {
            return gameTime >= issuedGameTime && gameTime <= expiresGameTime;
        }
    }

    public record Snapshot(UUID platformId, long revision, Optional<OrderSnapshot> activeOrder) {
        public Snapshot {
            Objects.requireNonNull(platformId, "platformId");
            Objects.requireNonNull(activeOrder, "activeOrder");
        }
    }

    public record Receipt(Status status, long authoritativeRevision, Reason reason) {
        public Receipt {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(reason, "reason");
            // ACCEPTED must pair with NONE, and REJECTED with any other reason.
            if ((status == Status.ACCEPTED) != (reason == Reason.NONE)) {
                throw new IllegalArgumentException("receipt status is inconsistent");
            }
        }

        /**
         * A rejection carries the service's current revision, which the rejection itself leaves
         * unchanged.
         */
        private static Receipt rejected(final long revision, final Reason reason) {
            return new Receipt(Status.REJECTED, revision, reason);
        }
    }

    private record StoredOperation(Command command, Receipt receipt) {
    }
}

/*
 * Wraps one platform's DnvCombatOrderService in a check on the Core binding and a small status
 * machine. Callers run synchronize whenever the binding may have changed, and any change wipes the
 * orders and all terminal bookkeeping. submit checks the caller's expected binding and dimension
 * before forwarding the command, then records cancels. view polls the order snapshot at a game
 * time and moves ACTIVE to EXPIRED once the active order disappears, while invalidate records an
 * outside reason. All methods share the state, executionReason, lastActiveOrder and terminalOrder
 * fields, and view itself mutates them.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Entity designation for exactly one platform, cleared whenever its Core binding changes. */
public final class DnvEntityDesignationSession {
    private final UUID platformId;
    private final DnvCombatOrderService orders;
    /**
     * Stays empty until synchronize receives a binding whose platformId matches this session.
     */
    private Optional<Binding> binding = Optional.empty();
    private State state = State.UNAVAILABLE;
    private String executionReason = "NONE";
    /**
     * Refreshed on every view that sees an active order, so that when the order vanishes view can
     * still show it as the terminal one.
     */
    private DnvCombatOrderService.OrderSnapshot lastActiveOrder;
    private DnvCombatOrderService.OrderSnapshot terminalOrder;

    public enum State { UNAVAILABLE, CORE_CHANGED, ACTIVE, CANCELLED, EXPIRED, TARGET_INVALID, ISSUER_UNAVAILABLE, EXTERNAL_CONTROL }
    /**
     * A coreRevision of zero is accepted and only negative values are rejected; every other
     * component must be non-null.
     */
    public record Binding(UUID platformId, UUID coreId, long coreRevision, UUID ownerId, String dimension) {
        public Binding {
            Objects.requireNonNull(platformId, "platformId"); Objects.requireNonNull(coreId, "coreId");
            Objects.requireNonNull(ownerId, "ownerId"); Objects.requireNonNull(dimension, "dimension");
            if (coreRevision < 0) throw new IllegalArgumentException("negative core revision");
        }
    }
    public record View(Optional<Binding> binding, DnvCombatOrderService.Snapshot orders,
            Optional<DnvCombatOrderService.OrderSnapshot> terminalOrder, State state, String executionReason) {
        public Optional<UUID> targetId() { return orders.activeOrder().flatMap(DnvCombatOrderService.OrderSnapshot::targetId); }
        /** The active order, or else the last terminal one. */
        public Optional<DnvCombatOrderService.OrderSnapshot> displayedOrder() {
            // The terminal order is shown only while no order is active, so a new active order
            // hides an older cancelled or expired one.
            return orders.activeOrder().or(() -> terminalOrder);
        }
    }
    public record Result(boolean accepted, String reason, UUID operationId, View view) {}

    public DnvEntityDesignationSession(UUID platformId) { this.platformId = Objects.requireNonNull(platformId, "platformId"); orders = new DnvCombatOrderService(platformId); }

    /**
     * Passes only when the operator is available, is the owner or an administrator, and is at most
     * 256 units away: 65536.0 passes, while 65536.1, a negative value or NaN fails; a null issuer
     * throws.
     */
    public static boolean allowsOperator(UUID issuer, UUID owner, boolean administrator, boolean available,
                                         double distanceSquared) {
        return available && (issuer.equals(owner) || administrator) && Double.isFinite(distanceSquared)
                && distanceSquared >= 0 && distanceSquared <= 256 * 256;
    }

    public void synchronize(Optional<Binding> current) {
        Objects.requireNonNull(current, "current");
        // A binding for another platform counts as no binding, so it moves the session to
        // UNAVAILABLE instead of being adopted.
        Optional<Binding> normalized = current.filter(value -> value.platformId().equals(platformId));
        // Record equality compares every field, so a coreRevision bump or a change of owner or
        // dimension also counts as a change and clears the orders.
        if (!binding.equals(normalized)) {
            orders.clear(); binding = normalized; state = normalized.isEmpty() ? State.UNAVAILABLE : State.CORE_CHANGED;
            executionReason = "NONE"; lastActiveOrder = null; terminalOrder = null;
        }
    }

    public Result submit(Binding expectedBinding, DnvCombatOrderService.Command command,
                         DnvCombatOrderService.ValidationContext context) {
        // Taken before forwarding so the revision and the previously active order can be compared
        // afterwards; this call can itself move ACTIVE to EXPIRED.
        View before = view(context.gameTime());
        // Rejects both when no binding is held and when the caller's snapshot of the binding is
        // out of date.
        if (binding.filter(expectedBinding::equals).isEmpty()) return new Result(false, "CORE_CHANGED", command.operationId(), before);
        Binding current = binding.orElseThrow();
        if (!command.dimension().equals(current.dimension())) return new Result(false, "DIMENSION_MISMATCH", command.operationId(), before);
        DnvCombatOrderService.Receipt receipt = orders.submit(command, context);
        boolean accepted = receipt.status() == DnvCombatOrderService.Status.ACCEPTED;
        // If an accepted receipt does not advance the revision, state, reason and terminal order
        // are left untouched.
        if (accepted && receipt.authoritativeRevision() > before.orders().revision()) {
            executionReason = "NONE";
            if (command.type() == DnvCombatOrderService.OrderType.CANCEL_ORDER) {
                // Prefers the order that was active just before the cancel, and otherwise keeps
                // the earlier terminal order.
                terminalOrder = before.orders().activeOrder().orElse(before.terminalOrder().orElse(null));
                state = State.CANCELLED;
            } else terminalOrder = null;
        }
        // Because state is now CANCELLED rather than ACTIVE, this view cannot relabel the
        // cancelled order as EXPIRED.
        return new Result(accepted, receipt.reason().name(), command.operationId(), view(context.gameTime()));
    }

    public View view(long gameTime) {
        DnvCombatOrderService.Snapshot snapshot = orders.snapshot(gameTime);
        if (snapshot.activeOrder().isPresent()) { lastActiveOrder = snapshot.activeOrder().orElseThrow(); state = State.ACTIVE; }
        else if (state == State.ACTIVE) { terminalOrder = lastActiveOrder; state = State.EXPIRED; executionReason = "EXPIRED"; }
        return new View(binding, snapshot, Optional.ofNullable(terminalOrder), state, executionReason);
    }

    public Optional<DnvCombatOrderService.Command> commandForOperation(UUID operationId) {
        return orders.commandForOperation(operationId);
    }

    public void invalidate(State reason, long gameTime) {
        // ACTIVE and EXPIRED are reached only through view; every other state, including CANCELLED
        // or UNAVAILABLE, may be passed in.
        if (reason == State.ACTIVE || reason == State.EXPIRED) throw new IllegalArgumentException("not an external invalidation reason");
        // view runs first so an order that expired by this game time is already terminal; with no
        // active order the call changes nothing.
        DnvCombatOrderService.OrderSnapshot active = view(gameTime).orders().activeOrder().orElse(null);
        if (active != null) { terminalOrder = active; orders.clear(); state = reason; executionReason = reason.name(); }
    }
}

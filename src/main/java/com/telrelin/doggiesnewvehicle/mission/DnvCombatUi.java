/*
 * Defines immutable records for combat interface requests and views, and each compact constructor
 * validates its fields so an out-of-range instance cannot be built. A Request carries a vehicle
 * Selection from the directory contract, the order revision it expects and an Action, and it holds
 * a target only for DESIGNATE_ENTITY. A View carries request id, sequence and selection fields, a
 * result, up to 8 capabilities, up to 32 targets and an optional Order. Every text field goes
 * through text(), which rejects null, blank or overlong strings, and lists are stored as
 * unmodifiable copies whose sizes are checked against the MAX constants.
 */
package com.telrelin.doggiesnewvehicle.mission;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Bounded request and view contract for the combat interface.
 */
public final class DnvCombatUi {
    /**
     * Upper bound on View.targets: a view built with 33 targets throws.
     */
    public static final int MAX_TARGETS = 32;
    public static final int MAX_CAPABILITIES = 8;
    /**
     * Length cap for a Target label; issue and result fields use a tighter limit of 96.
     */
    public static final int MAX_TEXT = 160;

    private DnvCombatUi() {
    }

    public enum Action {
        REFRESH,
        DESIGNATE_ENTITY,
        CANCEL
    }

    public record TargetIdentity(String dimension, UUID entityId) {
        public TargetIdentity {
            // The dimension must be non-blank and at most 256 characters.
            dimension = text(dimension, 256);
            Objects.requireNonNull(entityId, "entityId");
        }
    }

    public record Request(
            UUID requestId,
            long sequence,
            DnvManagedVehicleDirectory.Selection selection,
            long expectedOrderRevision,
            UUID operationId,
            Action action,
            Optional<TargetIdentity> target) {
        public Request {
            Objects.requireNonNull(requestId, "requestId");
            Objects.requireNonNull(selection, "selection");
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(action, "action");
            target = Objects.requireNonNull(target, "target");
            // Zero is accepted for both values; only negatives fail.
            if (sequence < 0L || expectedOrderRevision < 0L) {
                throw new IllegalArgumentException("negative combat request sequence or revision");
            }
            // Only entity designations carry a target.
            boolean designation = action == Action.DESIGNATE_ENTITY;
            // For example, DESIGNATE_ENTITY with an empty target throws, and REFRESH or CANCEL
            // with a present target also throws.
            if (designation != target.isPresent()) {
                throw new IllegalArgumentException("combat request payload does not match its action");
            }
        }
    }

    public record Capability(boolean entityDesignation, boolean ready, String issue) {
        public Capability {
            // Because text() rejects blank input, every capability needs a non-blank issue, even
            // when ready is true.
            issue = text(issue, 96);
        }
    }

    public record Target(TargetIdentity identity, String label, boolean eligible, String issue) {
        public Target {
            Objects.requireNonNull(identity, "identity");
            label = text(label, MAX_TEXT);
            issue = text(issue, 96);
        }
    }

    public enum Phase {
        INTENT_ACCEPTED,
        REJECTED,
        CANCELLED,
        EXPIRED;
    }

    public record Order(
            UUID orderId,
            long revision,
            Optional<TargetIdentity> target,
            boolean cancellable,
            Phase phase,
            String reason,
            long expiresGameTime) {
        public Order {
            Objects.requireNonNull(orderId, "orderId");
            target = Objects.requireNonNull(target, "target");
            Objects.requireNonNull(phase, "phase");
            reason = text(reason, 96);
            // The target is typed as Optional, but an order must still hold one, so an empty
            // target is rejected together with negative revision or expiry values.
            if (revision < 0L || expiresGameTime < 0L || target.isEmpty()) {
                throw new IllegalArgumentException("invalid combat order projection");
            }
        }
    }

    public record View(
            UUID requestId,
            long sequence,
            DnvManagedVehicleDirectory.Selection selection,
            String result,
            long orderRevision,
            long serverGameTime,
            List<Capability> capabilities,
            List<Target> targets,
            Optional<Order> order) {
        public View {
            Objects.requireNonNull(requestId, "requestId");
            Objects.requireNonNull(selection, "selection");
            result = text(result, 96);
            // List.copyOf throws on a null list or null elements and detaches the view from later
            // changes to the caller's list.
            capabilities = List.copyOf(capabilities);
            targets = List.copyOf(targets);
            order = Objects.requireNonNull(order, "order");
            // The size checks run after copying, so they count the lists the view actually stores.
            if (sequence < 0L || orderRevision < 0L || serverGameTime < 0L
                    || capabilities.size() > MAX_CAPABILITIES || targets.size() > MAX_TARGETS) {
                throw new IllegalArgumentException("combat view is out of bounds");
            }
        }
    }

    /** Rejects null, blank or overlong text. */
    private static String text(String value, int maximum) {
        // A null value raises NullPointerException, not IllegalArgumentException; whitespace-only
        // input counts as blank, and length is measured in UTF-16 chars.
        String checked = Objects.requireNonNull(value, "text");
        if (checked.isBlank() || checked.length() > maximum) {
            throw new IllegalArgumentException("combat text is out of bounds");
        }
        return checked;
    }
}

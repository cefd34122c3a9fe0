/*
 * Tracks, per subordinate UUID, which registered combat policy provider currently leases that
 * entity to a target, and gates targeting and firing on that lease. assignedTarget walks the
 * providers, takes the first valid assignment and records it in a static map shared by every
 * level. targetCommand, lossBehavior, fireAuthorized and isActiveAssignment then read that map and
 * drop leases whose assignment expired or whose provider left the registry. Provider calls that
 * throw are caught and turn into an errored lease, a denied shot or DISABLE. clearRuntimeState
 * empties the map.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCombatPolicyProvider;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCombatPolicyRegistry;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class DnvCombatCoordinator {

    /**
     * Cap on stored leases; remember evicts the oldest-inserted entries once it is reached.
     */
    private static final int MAX_ACTIVE_LEASES = 1024;
    /**
     * Insertion-ordered, so the first key is the oldest insertion; re-putting an existing key
     * keeps its position.
     */
    private static final Map<UUID, ActiveLease> ACTIVE_LEASES = new LinkedHashMap<>();

    private DnvCombatCoordinator() {
    }

    /**
     * Refreshes the lease and then reports it as a snapshot. With no lease it returns none(). A
     * lease the provider stopped offering (inactive, no error) whose loss behavior is
     * NATIVE_FALLBACK is dropped and reported once as ASSIGNMENT_ENDED.
     */
    public static TargetCommand targetCommand(Entity subordinate) {
        // Called before the null check because assignedTarget handles null itself and must update
        // the map before the lease is read below.
        Optional<Entity> target = assignedTarget(subordinate);
        if (subordinate == null) {
            return TargetCommand.none();
        }
        ActiveLease lease = ACTIVE_LEASES.get(subordinate.getUUID());
        if (lease == null) {
            return TargetCommand.none();
        }
        DnvCombatPolicyProvider.Assignment assignment = lease.assignment();
        // An active lease reports NATIVE_FALLBACK without asking the provider, and an errored
        // lease reports DISABLE. Only an inactive, non-errored lease consults lossBehavior, which
        // may itself remove the lease when it expired or its provider was unregistered.
        DnvCombatPolicyProvider.LossBehavior loss = lease.active()
                ? DnvCombatPolicyProvider.LossBehavior.NATIVE_FALLBACK
                : lease.providerError() ? DnvCombatPolicyProvider.LossBehavior.DISABLE : lossBehavior(subordinate);
        if (!lease.active() && !lease.providerError() && loss == DnvCombatPolicyProvider.LossBehavior.NATIVE_FALLBACK) {
            // The two-argument remove drops the entry only if it still equals this lease, since
            // lossBehavior may already have removed or replaced it.
            ACTIVE_LEASES.remove(subordinate.getUUID(), lease);
            return new TargetCommand(Optional.empty(), Optional.of(assignment.targetId()), assignment.revision(),
                    assignment.validUntilTick(), assignment.explicitDesignation(), false, loss, "ASSIGNMENT_ENDED");
        }
        // Reached with an active lease, or with an inactive one whose loss behavior is not
        // NATIVE_FALLBACK. In the inactive case target is empty, so the reason is
        // ASSIGNMENT_TARGET_UNAVAILABLE while the target id and loss behavior are still reported.
        return new TargetCommand(target, Optional.of(assignment.targetId()), assignment.revision(),
                assignment.validUntilTick(), assignment.explicitDesignation(), hasLiveLease(subordinate), loss,
                target.isPresent() ? "ACTIVE_ASSIGNMENT" : "ASSIGNMENT_TARGET_UNAVAILABLE");
    }

    /**
     * Asks each registered provider, in registry order, for an assignment. It stores the first one
     * that names this subordinate, has not expired and passes the external-assignment policy, then
     * returns its resolved target. Null input or a non-server level gives empty without touching
     * the map.
     */
    public static Optional<Entity> assignedTarget(Entity subordinate) {
        if (subordinate == null || !(subordinate.level() instanceof ServerLevel level)) {
            return Optional.empty();
        }
        long gameTime = level.getGameTime();
        ActiveLease previous = ACTIVE_LEASES.get(subordinate.getUUID());
        List<DnvCombatPolicyProvider> providers = providers();
        for (DnvCombatPolicyProvider provider : providers) {
            final Optional<DnvCombatPolicyProvider.Assignment> candidate;
            try {
                candidate = provider.assignment(subordinate);
            } catch (LinkageError | RuntimeException exception) {
                // A throwing provider that owns an unexpired lease keeps it, marked inactive with
                // an error, and the search ends so a later provider cannot take over. Other
                // throwing providers are skipped.
                if (previous != null && previous.provider() == provider
                        && !previous.assignment().expired(gameTime)) {
                    remember(subordinate.getUUID(), previous.inactive(true));
                    return Optional.empty();
                }
                continue;
            }
            if (candidate.isEmpty()) {
                // The owning provider withdrew its assignment. An unexpired lease is kept as
                // inactive without error, for targetCommand to resolve through the loss behavior;
                // an expired one is dropped.
                if (previous != null && previous.provider() == provider) {
                    if (previous.assignment().expired(gameTime)) {
                        ACTIVE_LEASES.remove(subordinate.getUUID());
                        continue;
                    }
                    remember(subordinate.getUUID(), previous.inactive(false));
                }
                continue;
            }
            DnvCombatPolicyProvider.Assignment assignment = candidate.orElseThrow();
            // A mismatched or expired assignment removes whatever lease this subordinate had, even
            // one from another provider, before the next provider is tried.
            if (!subordinate.getUUID().equals(assignment.subordinateId()) || assignment.expired(gameTime)) {
                ACTIVE_LEASES.remove(subordinate.getUUID());
                continue;
            }
            // Null when the target UUID is not loaded in this level; allowsExternalAssignment
            // rejects a null target.
            Entity target = level.getEntity(assignment.targetId());
            if (!DnvCombatPolicyRuntime.allowsExternalAssignment(
                    subordinate,
                    target,
                    assignment.explicitDesignation())) {
                // A policy refusal ends the search instead of falling through to later providers.
                ACTIVE_LEASES.remove(subordinate.getUUID());
                return Optional.empty();
            }
            remember(subordinate.getUUID(),
                    new ActiveLease(provider, assignment, true, false));
            return Optional.of(target);
        }
        // When no provider matched, a lease whose provider has since been unregistered is
        // discarded; leases from still-registered providers are left for later calls.
        if (previous != null && !providers.contains(previous.provider())) {
            ACTIVE_LEASES.remove(subordinate.getUUID());
        }
        return Optional.empty();
    }

    /**
     * Resolves what the subordinate does after losing its assignment. No lease, an expired lease
     * or an unregistered provider gives NATIVE_FALLBACK and removes the stale lease. Otherwise the
     * owning provider decides, and a provider that throws yields DISABLE.
     */
    public static DnvCombatPolicyProvider.LossBehavior lossBehavior(Entity subordinate) {
        if (subordinate == null) {
            return DnvCombatPolicyProvider.LossBehavior.NATIVE_FALLBACK;
        }
        ActiveLease lease = ACTIVE_LEASES.get(subordinate.getUUID());
        if (lease == null) {
            return DnvCombatPolicyProvider.LossBehavior.NATIVE_FALLBACK;
        }
        // Off the server the expiry check uses Long.MAX_VALUE as the current tick.
        long gameTime = subordinate.level() instanceof ServerLevel level
                ? level.getGameTime() : Long.MAX_VALUE;
        if (lease.assignment().expired(gameTime)
                || !providers().contains(lease.provider())) {
            ACTIVE_LEASES.remove(subordinate.getUUID());
            return DnvCombatPolicyProvider.LossBehavior.NATIVE_FALLBACK;
        }
        try {
            return lease.provider().lossBehavior(subordinate);
        } catch (LinkageError | RuntimeException exception) {
            return DnvCombatPolicyProvider.LossBehavior.DISABLE;
        }
    }

    /**
     * Live means present, from a registered provider and unexpired; the active flag is not checked
     * here. Expects a non-null subordinate.
     */
    static boolean hasLiveLease(Entity subordinate) {
        ActiveLease lease = ACTIVE_LEASES.get(subordinate.getUUID());
        return lease != null
                && providers().contains(lease.provider())
                && !lease.assignment().expired(subordinate.level().getGameTime());
    }

    /**
     * Pairs the provider list with the current lease. List and record equality compare elements,
     * so two stamps are equal when neither the registry contents nor the lease changed.
     */
    static Object executionStamp(Entity subordinate) {
        return Arrays.asList(providers(), ACTIVE_LEASES.get(subordinate.getUUID()));
    }

    /**
     * Uses station "vehicle", weapon group "default" and the current tick, so the tick check in
     * the full overload passes.
     */
    public static boolean fireAuthorized(Entity subordinate, Entity target) {
        long gameTime = subordinate != null && subordinate.level() instanceof ServerLevel level
                ? level.getGameTime() : Long.MAX_VALUE;
        return fireAuthorized(subordinate, target, "vehicle", "default", gameTime);
    }

    public static boolean fireAuthorizedBoss(Entity subordinate, Entity target) {
        boolean nativeEligible = target instanceof LivingEntity
                || target instanceof VehicleEntity;
        if (!DnvCombatPolicyRuntime.allowsBossNativeTarget(
                subordinate, target, nativeEligible)) {
            return false;
        }
        // The full fireAuthorized refuses every player or player-carrying target, so this path
        // decides those itself. Once such a target passes the boss policy, it may be fired on only
        // when no live lease governs the subordinate.
        if (DnvCombatPolicyRuntime.isPvpProtected(target)) {
            return !hasLiveLease(subordinate);
        }
        return fireAuthorized(subordinate, target);
    }

    /**
     * Laser path of fireAuthorizedBoss: the same checks with the boss laser target policy.
     */
    public static boolean fireAuthorizedBossLaser(Entity subordinate, Entity target) {
        boolean nativeEligible = target instanceof LivingEntity
                || target instanceof VehicleEntity;
        if (!DnvCombatPolicyRuntime.allowsBossLaserTarget(
                subordinate, target, nativeEligible)) {
            return false;
        }
        if (DnvCombatPolicyRuntime.isPvpProtected(target)) {
            return !hasLiveLease(subordinate);
        }
        return fireAuthorized(subordinate, target);
    }

    /**
     * Without a lease, firing is allowed at any target that is not player-related. With a lease,
     * the attempt must be made on the current tick, and the lease must be active, registered,
     * unexpired and aimed at this target. The provider must also return ALLOW for a FireAttempt
     * carrying the assignment revision; a throwing provider denies fire.
     */
    public static boolean fireAuthorized(
            Entity subordinate,
            Entity target,
            String stationId,
            String weaponGroupId,
            long attemptTick
    ) {
        if (subordinate == null || target == null
                || DnvCombatPolicyRuntime.isPvpProtected(target)) {
            return false;
        }
        ActiveLease lease = ACTIVE_LEASES.get(subordinate.getUUID());
        if (lease == null) {
            return true;
        }
        long gameTime = subordinate.level() instanceof ServerLevel level
                ? level.getGameTime() : Long.MAX_VALUE;
        // Example: an attempt stamped with tick 1000 and checked on tick 1001 is refused.
        if (attemptTick != gameTime) {
            return false;
        }
        if (!lease.active()
                || !providers().contains(lease.provider())
                || lease.assignment().expired(gameTime)
                || !lease.assignment().targetId().equals(target.getUUID())) {
            return false;
        }
        try {
            DnvCombatPolicyProvider.FireAttempt attempt = new DnvCombatPolicyProvider.FireAttempt(
                    stationId, weaponGroupId, lease.assignment().revision(), attemptTick);
            return lease.provider().authorizeFire(subordinate, lease.assignment(), attempt)
                    == DnvCombatPolicyProvider.FireDecision.ALLOW;
        } catch (LinkageError | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Stricter than hasLiveLease: it needs a server level, the active flag and a matching target,
     * and it re-runs the external-assignment policy on the current target.
     */
    public static boolean isActiveAssignment(Entity subordinate, Entity target) {
        if (subordinate == null || target == null
                || !(subordinate.level() instanceof ServerLevel level)) {
            return false;
        }
        ActiveLease lease = ACTIVE_LEASES.get(subordinate.getUUID());
        if (lease == null || !lease.active()
                || !providers().contains(lease.provider())
                || lease.assignment().expired(level.getGameTime())
                || !lease.assignment().targetId().equals(target.getUUID())) {
            return false;
        }
        return DnvCombatPolicyRuntime.allowsExternalAssignment(
                subordinate, target, lease.assignment().explicitDesignation());
    }

    /**
     * Null counts as excluded. A provider that throws is treated as not excluding, and the
     * remaining providers are still asked.
     */
    public static boolean isExcluded(Entity target) {
        if (target == null) {
            return true;
        }
        for (DnvCombatPolicyProvider provider : providers()) {
            try {
                if (provider.excludesTarget(target)) {
                    return true;
                }
            } catch (LinkageError | RuntimeException ignored) {
            }
        }
        return false;
    }

    public static void clearRuntimeState() {
        ACTIVE_LEASES.clear();
    }

    private static List<DnvCombatPolicyProvider> providers() {
        return DnvCombatPolicyRegistry.global().providers();
    }

    /**
     * While the map is full and the key is new, the oldest-inserted entries are evicted until
     * there is room; replacing an existing key never evicts. Example: at 1024 entries a new UUID
     * evicts one, leaving 1024 after the put.
     */
    private static void remember(UUID subordinateId, ActiveLease lease) {
        while (ACTIVE_LEASES.size() >= MAX_ACTIVE_LEASES
                && !ACTIVE_LEASES.containsKey(subordinateId)) {
            ACTIVE_LEASES.remove(ACTIVE_LEASES.keySet().iterator().next());
        }
        ACTIVE_LEASES.put(subordinateId, lease);
    }

    /**
     * active turns false once the provider stops assigning or throws; providerError marks the
     * throwing case.
     */
    private record ActiveLease(DnvCombatPolicyProvider provider,
                                DnvCombatPolicyProvider.Assignment assignment,
                                boolean active,
                                boolean providerError) {

        /**
         * Returns this when the lease is already inactive with the same error flag, instead of
         * building an equal copy.
         */
        private ActiveLease inactive(boolean error) {
            return !active && providerError == error
                    ? this : new ActiveLease(provider, assignment, false, error);
        }
    }

    /**
     * Snapshot returned by targetCommand; -1 for revision or validUntilTick means no assignment,
     * as in none().
     */
    public record TargetCommand(
            Optional<Entity> target,
            Optional<UUID> targetId,
            long revision,
            long validUntilTick,
            boolean explicitDesignation,
            boolean liveLease,
            DnvCombatPolicyProvider.LossBehavior lossBehavior,
            String reason
    ) {

        public TargetCommand {
            target = Objects.requireNonNull(target, "target");
            targetId = Objects.requireNonNull(targetId, "targetId");
            Objects.requireNonNull(lossBehavior, "lossBehavior");
            Objects.requireNonNull(reason, "reason");
            // A resolved target without its id is rejected, as is a revision or tick below the -1
            // sentinel.
            if (target.isPresent() && targetId.isEmpty()
                    || revision < -1L || validUntilTick < -1L) {
                throw new IllegalArgumentException("invalid target command snapshot");
            }
        }

        private static TargetCommand none() {
            return new TargetCommand(Optional.empty(), Optional.empty(), -1L, -1L, false,
                    false, DnvCombatPolicyProvider.LossBehavior.NATIVE_FALLBACK,
                    "NO_ACTIVE_ASSIGNMENT");
        }
    }
}

/*
 * Keeps at most a set number of providers, keyed by normalized id, with a revision counter that
 * rises on each successful change. All instance methods synchronize on the registry. The static
 * helpers forward to one shared instance capped at DEFAULT_MAX_PROVIDERS. Snapshots expose only
 * ids and contract versions.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** Synchronized, bounded registry of combat policy providers. */
public final class DnvCombatPolicyRegistry {
    public static final int DEFAULT_MAX_PROVIDERS = 8;

    /**
     * A lowercase letter followed by 1 to 63 lowercase letters, digits, underscores, dots or
     * hyphens, so 2 to 64 characters. Input is lowercased first, so "Foo" is stored as "foo".
     */
    private static final Pattern PROVIDER_ID = Pattern.compile("[a-z][a-z0-9_.-]{1,63}");
    private static final DnvCombatPolicyRegistry GLOBAL = new DnvCombatPolicyRegistry(DEFAULT_MAX_PROVIDERS);

    private final int maxProviders;
    /**
     * TreeMap keeps the entries sorted by id, so providers() and snapshot() list them in id order.
     */
    private final Map<String, DnvCombatPolicyProvider> providers = new TreeMap<>();
    /**
     * Starts at 0 and counts successful registrations and removals.
     */
    private long revision;

    public DnvCombatPolicyRegistry(int maxProviders) {
        if (maxProviders < 1 || maxProviders > 32) {
            throw new IllegalArgumentException("maxProviders must be between 1 and 32");
        }
        this.maxProviders = maxProviders;
    }

    public static DnvCombatPolicyRegistry global() {
        return GLOBAL;
    }

    public static void registerProvider(DnvCombatPolicyProvider provider) {
        GLOBAL.register(provider);
    }

    public static boolean unregisterProvider(String providerId) {
        return GLOBAL.unregister(providerId);
    }

    public synchronized void register(DnvCombatPolicyProvider provider) {
        Objects.requireNonNull(provider, "provider");
        // Checks run in this order: id format, contract version, duplicate, capacity. A duplicate
        // in a full registry is therefore reported as a duplicate.
        String providerId = normalizeProviderId(provider.providerId());
        if (provider.contractVersion() != DnvCombatPolicyProvider.CONTRACT_VERSION) {
            throw new IllegalArgumentException("unsupported combat provider contract " + provider.contractVersion());
        }
        if (providers.containsKey(providerId)) {
            throw new IllegalArgumentException("duplicate combat provider " + providerId);
        }
        if (providers.size() >= maxProviders) {
            throw new IllegalStateException("combat provider registry is full");
        }
        providers.put(providerId, provider);
        revision++;
    }

    public synchronized List<DnvCombatPolicyProvider> providers() {
        // Returns a copy, so callers can iterate without holding the lock.
        return List.copyOf(providers.values());
    }

    public synchronized boolean contains(String providerId) {
        return providers.containsKey(normalizeProviderId(providerId));
    }

    public synchronized boolean unregister(String providerId) {
        // An unknown id returns false and leaves revision unchanged; a malformed id throws
        // instead.
        if (providers.remove(normalizeProviderId(providerId)) == null) {
            return false;
        }
        revision++;
        return true;
    }

    public synchronized RegistrySnapshot snapshot() {
        List<ProviderSnapshot> snapshots = new ArrayList<>(providers.size());
        providers.forEach((id, provider) -> snapshots.add(new ProviderSnapshot(id, provider.contractVersion())));
        return new RegistrySnapshot(revision, List.copyOf(snapshots));
    }

    private static String normalizeProviderId(String raw) {
        // A null id becomes an empty string, which fails the pattern, so the result is
        // IllegalArgumentException rather than NullPointerException.
        String normalized = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        if (!PROVIDER_ID.matcher(normalized).matches()) {
            throw new IllegalArgumentException("invalid combat provider id " + raw);
        }
        return normalized;
    }

    public record ProviderSnapshot(String providerId, int contractVersion) {
        public ProviderSnapshot {
            // Normalizes again, so ids in a snapshot always match the provider id pattern.
            providerId = normalizeProviderId(providerId);
            if (contractVersion < 1) {
                throw new IllegalArgumentException("contractVersion must be positive");
            }
        }
    }

    public record RegistrySnapshot(long revision, List<ProviderSnapshot> providers) {
        public RegistrySnapshot {
            if (revision < 0L) {
                throw new IllegalArgumentException("revision must not be negative");
            }
            providers = List.copyOf(Objects.requireNonNull(providers, "providers"));
        }
    }
}

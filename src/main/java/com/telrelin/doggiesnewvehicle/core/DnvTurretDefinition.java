/*
 * Holds an immutable turret definition: namespaced entity type and profile ids, a map of stations
 * to the weapons each carries, a remote manual opt-in flag, and an optional projectile with its
 * ballistic capability. The compact constructor validates and freezes all of these values. profile
 * turns the definition into a core registry profile of the TURRET family with independent
 * targeting, sizing its station and weapon capacity from the slot map.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/** Turret definition: station/weapon slots, profile, and an optional projectile capability. */
public record DnvTurretDefinition(String entityType, String profileId, Map<String, Set<String>> stationWeapons,
        boolean remoteManualOptIn, Optional<DnvTurretDefinition.Projectile> projectile) {
    public DnvTurretDefinition {
        // Ids must be lowercase and namespaced, for example "mod:turret/gun".
        entityType = key(entityType);
        profileId = key(profileId);
        projectile = Objects.requireNonNull(projectile);
        // Rebuilds the slot map as an unmodifiable map of unmodifiable sets; Set.copyOf removes
        // duplicate weapons before counting, and a null set or element throws.
        stationWeapons = Objects.requireNonNull(stationWeapons).entrySet().stream().collect(
                Collectors.toUnmodifiableMap(e -> name(e.getKey()), e -> {
            Set<String> w = Set.copyOf(e.getValue());
            // Each station needs 1 to 8 distinct weapons.
            if (w.isEmpty() || w.size() > 8) throw new IllegalArgumentException("invalid turret weapon count");
            w.forEach(DnvTurretDefinition::name); return w;
        }));
        // Between 1 and 32 stations are allowed.
        if (stationWeapons.isEmpty() || stationWeapons.size() > 32)
            throw new IllegalArgumentException("invalid turret station count");
    }

    public DnvTurretDefinition(String entityType, String profileId, Map<String, Set<String>> stationWeapons,
            boolean remoteManualOptIn, String projectileType, DnvPlatformCapabilities.BallisticCapability ballistic) {
        this(entityType, profileId, stationWeapons, remoteManualOptIn,
                Optional.of(new Projectile(projectileType, ballistic)));
    }

    /** Definition without a projectile, not opted in to remote manual control. */
    public static DnvTurretDefinition entityEffect(String entityType, String profileId,
            Map<String, Set<String>> stationWeapons) {
        return new DnvTurretDefinition(entityType, profileId, stationWeapons, false, Optional.empty());
    }

    /**
     * Both accessors throw for definitions without a projectile, such as those built by
     * entityEffect.
     */
    public String projectileType() { return projectile.orElseThrow().type(); }
    public DnvPlatformCapabilities.BallisticCapability ballistic() { return projectile.orElseThrow().ballistic(); }

    public record Projectile(String type, DnvPlatformCapabilities.BallisticCapability ballistic) {
        public Projectile { type = key(type); ballistic = Objects.requireNonNull(ballistic); }
    }

    public boolean owns(String station, String weapon) {
        // An unknown station gives false rather than throwing; names are matched exactly as
        // stored, without trimming.
        return stationWeapons.getOrDefault(station, Set.of()).contains(weapon);
    }

    /** Builds a turret core profile whose capabilities derive from the station/weapon slots. */
    public DnvIntrinsicCoreRegistry.Profile profile(long revision, double minRange, double maxRange) {
        // Station count and the largest weapon set become the capacities; stations holding 2 and 3
        // weapons give 2 stations and 3 weapons. Without a projectile the ballistic set is empty.
        DnvPlatformCapabilities capabilities = new DnvPlatformCapabilities(
                DnvPlatformCapabilities.PlatformFamily.TURRET, Set.of(),
                Set.of(DnvPlatformCapabilities.SensorCapability.LOCAL_ENTITIES),
                projectile.map(value -> Set.of(value.ballistic())).orElse(Set.of()),
                false, stationWeapons.size(),
                stationWeapons.values().stream().mapToInt(Set::size).max().orElseThrow(),
                20, 10, 10, 40);
        return new DnvIntrinsicCoreRegistry.Profile(1, profileId, entityType, revision, "native", true,
                minRange, maxRange, capabilities, Set.of(DnvStationEngagementCore.TargetingMode.INDEPENDENT));
    }

    private static String key(String value) {
        if (value == null || !value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))
            throw new IllegalArgumentException("invalid turret key");
        return value;
    }

    /**
     * Names are not trimmed; any non-blank name of up to 128 characters is kept as given.
     */
    private static String name(String value) {
        if (value == null || value.isBlank() || value.length() > 128)
            throw new IllegalArgumentException("invalid station/weapon name");
        return value;
    }
}

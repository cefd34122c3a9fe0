/*
 * An in-memory, insertion-ordered store of up to 64 turret Core profiles keyed by namespaced id.
 * publish accepts a new id while there is room, or a strictly higher revision of an existing one.
 * revoke needs the exact current revision, and inspect reports missing or disabled profiles.
 * install builds a fresh DnvAutonomyCore from the profile's pressure range. InstalledCore.active
 * compares against the stored profile, so republishing, disabling or revoking a profile makes
 * cores installed earlier inactive.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** Holds the published intrinsic Core profiles by id, with revision checks. */
public final class DnvIntrinsicCoreRegistry {
    public static final int CURRENT_SCHEMA = 1;
    public static final int MAX_PROFILES = 64;
    /**
     * A lowercase namespace, a colon, then a path that may contain slashes, such as a:b/c.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Between 1 and 64 characters, checked after trimming.
     */
    private static final Pattern FACTION = Pattern.compile("[A-Za-z0-9_.:-]{1,64}");
    private final Map<String, Profile> profiles = new LinkedHashMap<>();

    public enum Reason {
        NONE, PROFILE_MISSING, PROFILE_DISABLED, STALE_REVISION, CAPACITY_EXCEEDED
    }

    public record Profile(int schemaVersion, String profileId, String sourceId, long revision,
                          String factionId, boolean enabled, double pressureMinRange, double pressureMaxRange,
                          DnvPlatformCapabilities capabilities,
                          Set<DnvStationEngagementCore.TargetingMode> allowedTargetingModes) {
        public Profile {
            // Both keys are trimmed before validation, so surrounding spaces reach the same id.
            profileId = checkedKey(profileId, "profileId");
            sourceId = checkedKey(sourceId, "sourceId");
            factionId = Objects.requireNonNull(factionId, "factionId").trim();
            capabilities = Objects.requireNonNull(capabilities, "capabilities");
            // Set.copyOf stores an unmodifiable copy and throws on null elements.
            allowedTargetingModes = Set.copyOf(Objects.requireNonNull(allowedTargetingModes, "allowedTargetingModes"));
            // Needs schema 1, a revision of at least 1, finite ranges with 0 ≤ min < max, a turret
            // family without a movement actuator, and at least one targeting mode.
            if (schemaVersion != CURRENT_SCHEMA || revision < 1 || !FACTION.matcher(factionId).matches()
                    || !Double.isFinite(pressureMinRange) || !Double.isFinite(pressureMaxRange)
                    || pressureMinRange < 0 || pressureMaxRange <= pressureMinRange
                    || capabilities.family() != DnvPlatformCapabilities.PlatformFamily.TURRET
                    || capabilities.movementActuator() || allowedTargetingModes.isEmpty()) {
                throw new IllegalArgumentException("intrinsic core profile is invalid");
            }
        }
    }

    public record InstalledCore(Profile profile, DnvAutonomyCore core) {
        public InstalledCore { Objects.requireNonNull(profile, "profile"); Objects.requireNonNull(core, "core"); }
        public boolean active(DnvIntrinsicCoreRegistry registry) {
            return Objects.requireNonNull(registry, "registry").isCurrent(profile);
        }
    }

    public record Mutation(boolean accepted, Reason reason, long authoritativeRevision) {
        /**
         * A mutation is accepted exactly when its reason is NONE.
         */
        public Mutation { Objects.requireNonNull(reason, "reason"); if (accepted != (reason == Reason.NONE)) throw new IllegalArgumentException("intrinsic registry mutation is inconsistent"); }
    }

    public record Inspection(Optional<Profile> profile, Reason reason) { public Inspection { profile = Objects.requireNonNull(profile, "profile"); Objects.requireNonNull(reason, "reason"); } }

    public Mutation publish(Profile profile) {
        Objects.requireNonNull(profile, "profile");
        Profile previous = profiles.get(profile.profileId());
        // Capacity limits only new ids, so a full registry can still replace existing profiles; -1
        // means there is no stored revision.
        if (previous == null && profiles.size() >= MAX_PROFILES) return new Mutation(false, Reason.CAPACITY_EXCEEDED, -1);
        // An equal revision is stale too, and the stored revision is reported so the caller can
        // retry.
        if (previous != null && profile.revision() <= previous.revision()) return new Mutation(false, Reason.STALE_REVISION, previous.revision());
        profiles.put(profile.profileId(), profile);
        return new Mutation(true, Reason.NONE, profile.revision());
    }

    public Mutation revoke(String rawProfileId, long expectedRevision) {
        String profileId = checkedKey(rawProfileId, "profileId");
        Profile profile = profiles.get(profileId);
        if (profile == null) return new Mutation(false, Reason.PROFILE_MISSING, -1);
        // An exact match is required, so a caller holding an older revision cannot remove a newer
        // profile.
        if (profile.revision() != expectedRevision) return new Mutation(false, Reason.STALE_REVISION, profile.revision());
        profiles.remove(profileId);
        return new Mutation(true, Reason.NONE, expectedRevision);
    }

    public Inspection inspect(String rawProfileId) {
        String profileId = checkedKey(rawProfileId, "profileId");
        Profile profile = profiles.get(profileId);
        if (profile == null) return new Inspection(Optional.empty(), Reason.PROFILE_MISSING);
        // A disabled profile is still returned so callers can see it, but its reason blocks
        // install.
        return new Inspection(Optional.of(profile), profile.enabled() ? Reason.NONE : Reason.PROFILE_DISABLED);
    }

    /** Creates a Core bound to the profile only when that profile is present and enabled. */
    public Optional<InstalledCore> install(String profileId) {
        Inspection inspection = inspect(profileId);
        if (inspection.reason() != Reason.NONE) return Optional.empty();
        Profile profile = inspection.profile().orElseThrow();
        // Each call creates a new core, so separate installs do not share core state.
        return Optional.of(new InstalledCore(profile,
                new DnvAutonomyCore(profile.pressureMinRange(), profile.pressureMaxRange())));
    }

    public void clear() { profiles.clear(); }

    private boolean isCurrent(Profile profile) {
        Profile current = profiles.get(profile.profileId());
        // Matching revision alone is not enough; equals also checks every field, including
        // enabled.
        return current != null && current.enabled() && current.revision() == profile.revision() && current.equals(profile);
    }

    private static String checkedKey(String value, String field) {
        String key = Objects.requireNonNull(value, field).trim();
        if (!KEY.matcher(key).matches()) throw new IllegalArgumentException(field + " must be a namespaced key");
        return key;
    }
}

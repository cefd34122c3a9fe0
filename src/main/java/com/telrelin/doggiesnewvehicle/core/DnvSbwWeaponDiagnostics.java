/*
 * Keeps a bounded, throttled sample of per-weapon aiming and firing state for diagnostics. A
 * caller opens a frame with beginFrame, and the frame collects only when diagnostics are enabled
 * and at least SAMPLE_INTERVAL_TICKS have passed since the last published frame. While a frame
 * collects, record adds one row per weapon, and completeFrame publishes the rows as an immutable
 * Snapshot. recordFireResult runs outside that cycle and keeps the latest outcome for each station
 * and weapon pair, which later rows copy in. Disabling diagnostics, or game time moving backwards,
 * resets everything to an empty snapshot.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Bounded diagnostic samples of weapon state and last fire results. */
public final class DnvSbwWeaponDiagnostics {
    /**
     * Minimum tick gap between published snapshots; after a publish at tick 100, frames begun at
     * ticks 101 to 119 are skipped and tick 120 collects.
     */
    public static final int SAMPLE_INTERVAL_TICKS = 20;
    /**
     * Caps both the rows in one snapshot and the number of remembered fire results.
     */
    public static final int MAX_ENTRIES = 256;
    private static final int MAX_TEXT_LENGTH = 160;

    /**
     * Insertion-ordered so that eviction in recordFireResult removes the earliest-inserted pair
     * first; overwriting an existing key keeps its original position.
     */
    private final Map<Key, FireResult> lastFireResults = new LinkedHashMap<>();
    private boolean enabled = true;
    private boolean collecting;
    private long collectingGameTime;
    private int collectingCandidateCount;
    private long collectingCoreRevision;
    private long collectingControlRevision;
    /**
     * MIN_VALUE means nothing has been published yet, so the next beginFrame collects whatever its
     * game time.
     */
    private long lastPublishedGameTime = Long.MIN_VALUE;
    private List<WeaponSnapshot> collectingWeapons = List.of();
    private Snapshot snapshot = Snapshot.empty();

    /** Starts one frame. Returns true when enabled and the sample interval has elapsed. */
    public boolean beginFrame(long gameTime, int candidateCount) {
        // Both revisions default to zero, so matchesRevision on the resulting snapshot is true
        // only for zero revisions.
        return beginFrame(gameTime, candidateCount, 0L, 0L);
    }

    /** Starts one frame and tags it with the core/control revisions used to plan it. */
    public boolean beginFrame(long gameTime, int candidateCount, long coreRevision, long controlRevision) {
        if (gameTime < 0L || candidateCount < 0 || coreRevision < 0L || controlRevision < 0L) {
            throw new IllegalArgumentException("diagnostic frame values must not be negative");
        }
        if (lastPublishedGameTime != Long.MIN_VALUE && gameTime < lastPublishedGameTime) {
            // Game time went backwards; retained state refers to later ticks.
            clear();
        }
        // The interval counts from the last completed frame, so a frame that is begun but never
        // completed leaves the next tick eligible; beginning again while collecting replaces the
        // list and drops its rows.
        collecting = enabled && (lastPublishedGameTime == Long.MIN_VALUE
                || gameTime - lastPublishedGameTime >= SAMPLE_INTERVAL_TICKS);
        if (!collecting) return false;
        collectingGameTime = gameTime;
        collectingCandidateCount = candidateCount;
        collectingCoreRevision = coreRevision;
        collectingControlRevision = controlRevision;
        collectingWeapons = new ArrayList<>();
        return true;
    }

    /** Records one weapon into the frame being collected, up to the entry limit. */
    public void record(WeaponDraft draft) {
        Objects.requireNonNull(draft, "draft");
        // Calls outside a collecting frame, and rows past MAX_ENTRIES, are ignored silently.
        if (!collecting || collectingWeapons.size() >= MAX_ENTRIES) return;
        // Draft text is already trimmed, so this key matches one built in recordFireResult from
        // the same names after trimming.
        FireResult last = lastFireResults.get(new Key(draft.stationId(), draft.weaponName()));
        // A weapon with no stored outcome reports "NEVER" at game time 0.
        collectingWeapons.add(new WeaponSnapshot(
                draft.stationId(), draft.weaponName(), draft.targetId(), draft.arcReason(), draft.localYaw(),
                draft.localPitch(), draft.channelId(), draft.physicalOwner(), draft.physicalReason(), draft.actualYaw(),
                draft.actualPitch(), draft.desiredYaw(), draft.desiredPitch(), draft.alignedTicks(),
                draft.blockLineClear(), draft.entityCorridorClear(), draft.ammoCount(), draft.canShoot(),
                draft.cooldownRemainingTicks(), draft.gateReason(),
                last == null ? "NEVER" : last.result(), last == null ? 0L : last.gameTime()));
    }

    /**
     * Has no effect unless beginFrame returned true; until it runs, snapshot() still returns the
     * previous frame.
     */
    public void completeFrame() {
        if (!collecting) return;
        snapshot = new Snapshot(collectingGameTime, collectingCandidateCount, List.copyOf(collectingWeapons),
                collectingCoreRevision, collectingControlRevision);
        lastPublishedGameTime = collectingGameTime;
        collectingWeapons = List.of();
        collecting = false;
    }

    /** Remembers the final outcome without advancing the snapshot cadence. */
    public void recordFireResult(String stationId, String weaponName, String result, long gameTime) {
        if (!enabled) return;
        Key key = new Key(stationId, weaponName);
        // Evicts only when the pair is new and the map is full; with 256 pairs stored, a new pair
        // removes the earliest-inserted one, while updating a stored pair removes nothing.
        while (lastFireResults.size() >= MAX_ENTRIES && !lastFireResults.containsKey(key)) {
            lastFireResults.remove(lastFireResults.keySet().iterator().next());
        }
        // The result is trimmed and checked by requireText, and FireResult rejects a negative
        // gameTime.
        lastFireResults.put(key, new FireResult(requireText(result, "result"), gameTime));
    }

    public Snapshot snapshot() { return snapshot; }

    /**
     * Disabling also clears all state, so re-enabling starts from an empty snapshot and the next
     * frame collects at once.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) clear();
    }

    public boolean enabled() { return enabled; }

    /**
     * After this the next beginFrame collects immediately, and records made before it no longer
     * appear in any row.
     */
    public void clear() {
        collecting = false;
        collectingGameTime = 0L;
        collectingCandidateCount = 0;
        collectingWeapons = List.of();
        lastPublishedGameTime = Long.MIN_VALUE;
        lastFireResults.clear();
        snapshot = Snapshot.empty();
    }

    /** Validated per-weapon input for {@link #record}. */
    public record WeaponDraft(String stationId, String weaponName, Optional<UUID> targetId, String arcReason,
                              float localYaw, float localPitch, String channelId,
                              DnvPhysicalAimChannelAuthority.Owner physicalOwner,
                              DnvPhysicalAimChannelAuthority.Reason physicalReason,
                              float actualYaw, float actualPitch, float desiredYaw, float desiredPitch,
                              int alignedTicks, boolean blockLineClear, boolean entityCorridorClear,
                              int ammoCount, boolean canShoot, int cooldownRemainingTicks, String gateReason) {
        /**
         * Text fields are stored trimmed, so the values kept can differ from those passed in; only
         * the three counters are range-checked, and the angles are not.
         */
        public WeaponDraft {
            stationId = requireText(stationId, "stationId");
            weaponName = requireText(weaponName, "weaponName");
            targetId = Objects.requireNonNull(targetId, "targetId");
            arcReason = requireText(arcReason, "arcReason");
            channelId = requireText(channelId, "channelId");
            physicalOwner = Objects.requireNonNull(physicalOwner, "physicalOwner");
            physicalReason = Objects.requireNonNull(physicalReason, "physicalReason");
            gateReason = requireText(gateReason, "gateReason");
            if (alignedTicks < 0 || ammoCount < 0 || cooldownRemainingTicks < 0) {
                throw new IllegalArgumentException("weapon diagnostic counters must not be negative");
            }
        }
    }

    /**
     * One published row, holding the draft fields plus the last fire outcome known at the moment
     * the row was recorded.
     */
    public record WeaponSnapshot(String stationId, String weaponName, Optional<UUID> targetId, String arcReason,
                                 float localYaw, float localPitch, String channelId,
                                 DnvPhysicalAimChannelAuthority.Owner physicalOwner,
                                 DnvPhysicalAimChannelAuthority.Reason physicalReason,
                                 float actualYaw, float actualPitch, float desiredYaw, float desiredPitch,
                                 int alignedTicks, boolean blockLineClear, boolean entityCorridorClear,
                                 int ammoCount, boolean canShoot, int cooldownRemainingTicks,
                                 String gateReason, String lastFireResult, long lastFireGameTime) {}

    public record Snapshot(long capturedGameTime, int candidateCount, List<WeaponSnapshot> weapons,
                           long coreRevision, long controlRevision) {
        public Snapshot {
            if (capturedGameTime < 0L || candidateCount < 0 || coreRevision < 0L || controlRevision < 0L) {
                throw new IllegalArgumentException("diagnostic snapshot values must not be negative");
            }
            // Copying keeps the published list from changing afterwards, and List.copyOf rejects
            // null rows.
            weapons = List.copyOf(Objects.requireNonNull(weapons, "weapons"));
            if (weapons.size() > MAX_ENTRIES) {
                throw new IllegalArgumentException("diagnostic snapshot exceeds bounded cardinality");
            }
        }

        /**
         * Also the value before any frame is published; it matches only revisions 0 and 0.
         */
        private static Snapshot empty() { return new Snapshot(0L, 0, List.of(), 0L, 0L); }

        /**
         * Compares the revisions the frame was tagged with in beginFrame against the caller's
         * current ones.
         */
        public boolean matchesRevision(long currentCoreRevision, long currentControlRevision) {
            return coreRevision == currentCoreRevision && controlRevision == currentControlRevision;
        }
    }

    private record Key(String stationId, String weaponName) {
        private Key {
            stationId = requireText(stationId, "stationId");
            weaponName = requireText(weaponName, "weaponName");
        }
    }

    private record FireResult(String result, long gameTime) {
        private FireResult {
            if (gameTime < 0L) throw new IllegalArgumentException("fire result time must not be negative");
        }
    }

    /**
     * Example: "  gun " becomes "gun"; a value that is blank after trimming or longer than 160
     * characters throws.
     */
    private static String requireText(String value, String label) {
        String checked = Objects.requireNonNull(value, label).trim();
        if (checked.isEmpty() || checked.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException(label + " must be bounded text");
        }
        return checked;
    }
}

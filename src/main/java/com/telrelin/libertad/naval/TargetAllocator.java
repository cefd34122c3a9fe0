/*
 * Spreads one shared, sorted list of targets across up to 32 stations in three passes over a
 * single load map that counts how many stations hold each target. First valid retained targets are
 * kept, then acquiring stations pick the least-loaded permitted candidate, then redistributing
 * stations may move off crowded targets. Every pass walks stations in list order and candidates in
 * sorted order, so equal inputs always give equal results.
 */
package com.telrelin.libertad.naval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Bounded, deterministic target distribution for stations that share one candidate set.
 */
public final class TargetAllocator {
    public static final int MAX_CANDIDATES = 32;
    public static final int MAX_STATIONS = 32;

    /**
     * A null id, or a negative, infinite or NaN priority, throws; lower priority values sort first
     * in assign.
     */
    public record Candidate(UUID targetId, double priority) {
        public Candidate {
            Objects.requireNonNull(targetId, "targetId");
            if (!Double.isFinite(priority) || priority < 0.0D) {
                throw new IllegalArgumentException(
                    "candidate priority must be finite and nonnegative");
            }
        }
    }

    /**
     * @param stationId trimmed, non-empty station id of at most 96 characters
     * @param retainedTargetId target this station currently holds, if any
     * @param eligibleTargetIds candidates this station may serve
     * @param excludedTargetId target this station must not take, otherwise null
     * @param mayAcquire whether this station may take a new target
     * @param mayRedistribute whether this station may give up its retained target
     */
    public record Station(
        String stationId,
        UUID retainedTargetId,
        Set<UUID> eligibleTargetIds,
        UUID excludedTargetId,
        boolean mayAcquire,
        boolean mayRedistribute) {

        /**
         * The id is trimmed before the length check, so surrounding whitespace neither counts
         * toward 96 nor survives. Set.copyOf makes an immutable copy and rejects null elements; at
         * most 33 ids are accepted.
         */
        public Station {
            stationId = Objects.requireNonNull(stationId, "stationId").trim();
            if (stationId.isEmpty() || stationId.length() > 96) {
                throw new IllegalArgumentException("station id must be bounded text");
            }
            eligibleTargetIds = Set.copyOf(Objects.requireNonNull(
                eligibleTargetIds, "eligibleTargetIds"));
            if (eligibleTargetIds.size() > MAX_CANDIDATES + 1) {
                throw new IllegalArgumentException(
                    "station eligibility exceeds candidate budget");
            }
        }
    }

    private TargetAllocator() {
    }

    /**
     * Computes a bounded deterministic target for each station.
     *
     * <p>Valid retained targets seed the occupancy first, in the given station order. Each
     * station without a target that may acquire then chooses its least-loaded permitted
     * candidate, ordered by priority ascending and then by target id (unsigned). A last pass
     * lets a station that may redistribute move off its retained target only when the
     * replacement, after the move, would still carry fewer stations than the old target
     * had before it.</p>
     */
    public static Map<String, UUID> assign(
        List<Candidate> candidates, List<Station> stationRequests) {

        Objects.requireNonNull(candidates, "candidates");
        Objects.requireNonNull(stationRequests, "stations");
        if (candidates.size() > MAX_CANDIDATES || stationRequests.size() > MAX_STATIONS) {
            throw new IllegalArgumentException("allocation input exceeds its bounds");
        }

        Set<UUID> candidateIds = new HashSet<>();
        List<Candidate> ordered = new ArrayList<>(candidates);
        // The copy is checked, so a null entry or a repeated target id throws before sorting.
        for (Candidate candidate : ordered) {
            if (candidate == null || !candidateIds.add(candidate.targetId())) {
                throw new IllegalArgumentException(
                    "candidate identities must be unique");
            }
        }
        // This order is the tie-break in both selection passes, because their scans only replace a
        // choice on a strictly smaller load.
        ordered.sort(Comparator
            .comparingDouble(Candidate::priority)
            .thenComparing(Candidate::targetId, TargetAllocator::compareIds));

        Map<String, UUID> result = new LinkedHashMap<>();
        Map<UUID, Integer> load = new HashMap<>();
        Set<String> stationIds = new HashSet<>();
        for (Station station : stationRequests) {
            if (station == null || !stationIds.add(station.stationId())) {
                throw new IllegalArgumentException(
                    "station identities must be unique");
            }
            UUID retained = station.retainedTargetId();
            // A retained target is kept even if it is absent from candidates, as long as the
            // station lists it as eligible and does not exclude it; mayAcquire plays no part here.
            if (retained != null
                && station.eligibleTargetIds().contains(retained)
                && !retained.equals(station.excludedTargetId())) {

                result.put(station.stationId(), retained);
                load.merge(retained, 1, Integer::sum);
            }
        }

        for (Station station : stationRequests) {
            // A station with no permitted candidate stays out of the result map entirely.
            if (result.containsKey(station.stationId()) || !station.mayAcquire()) {
                continue;
            }
            Candidate best = null;
            int bestLoad = Integer.MAX_VALUE;
            for (Candidate candidate : ordered) {
                UUID targetId = candidate.targetId();
                if (!station.eligibleTargetIds().contains(targetId)
                    || targetId.equals(station.excludedTargetId())) {
                    continue;
                }
                int targetLoad = load.getOrDefault(targetId, 0);
                // Loads grow as stations are placed, so later stations spread out. With A
                // (priority 1, load 2), B (priority 2, load 0) and C (priority 3, load 0), B wins,
                // since C's 0 is not below B's.
                if (targetLoad < bestLoad) {
                    best = candidate;
                    bestLoad = targetLoad;
                }
            }
            if (best != null) {
                result.put(station.stationId(), best.targetId());
                load.merge(best.targetId(), 1, Integer::sum);
            }
        }

        for (Station station : stationRequests) {
            UUID current = result.get(station.stationId());
            // The test is on retainedTargetId, not on current equalling it, so a station whose
            // retained target was rejected and which acquired in the second pass may move too.
            if (current == null
                || station.retainedTargetId() == null
                || !station.mayRedistribute()) {
                continue;
            }
            int currentLoad = load.getOrDefault(current, 0);
            Candidate replacement = null;
            int replacementLoad = currentLoad;
            for (Candidate candidate : ordered) {
                UUID targetId = candidate.targetId();
                if (targetId.equals(current)
                    || targetId.equals(station.excludedTargetId())
                    || !station.eligibleTargetIds().contains(targetId)) {
                    continue;
                }
                int targetLoad = load.getOrDefault(targetId, 0);
                // With current load 3, a target at load 1 qualifies (2 < 3) but one at load 2 does
                // not (3 < 3 fails). Among qualifiers, the least loaded and then earliest sorted
                // wins.
                if (targetLoad + 1 < currentLoad && targetLoad < replacementLoad) {
                    replacement = candidate;
                    replacementLoad = targetLoad;
                }
            }
            if (replacement != null) {
                // Returning null removes the entry at zero; later stations in this pass see the
                // updated loads.
                load.computeIfPresent(current, (target, count) ->
                    count == 1 ? null : count - 1);
                result.put(station.stationId(), replacement.targetId());
                load.merge(replacement.targetId(), 1, Integer::sum);
            }
        }
        // Stations seeded in the first pass come first, since put on an existing key keeps its
        // position.
        return Collections.unmodifiableMap(result);
    }

    /**
     * UUID.compareTo compares the halves as signed longs; here both halves are compared unsigned,
     * so ids with the high bit set sort last.
     */
    private static int compareIds(UUID left, UUID right) {
        int most = Long.compareUnsigned(left.getMostSignificantBits(),
            right.getMostSignificantBits());
        return most != 0 ? most : Long.compareUnsigned(left.getLeastSignificantBits(),
            right.getLeastSignificantBits());
    }
}

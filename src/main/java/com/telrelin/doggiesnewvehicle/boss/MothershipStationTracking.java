/*
 * Keeps one target per armament station in parallel arrays indexed by station ordinal, and is
 * meant to be driven by calling select once per tick. select resolves each stored id and decides
 * per station whether the held target is still valid, whether it may acquire a new one, or whether
 * it may rebalance. It fetches candidates at most once, only when some station needs them, then
 * hands per-station requests to the allocator and writes the assignment back. recordShot and
 * stalled raise failure counters that mark a station exhausted, and clear resets every array.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.telrelin.doggiesnewvehicle.core.DnvMultiStationTargetAllocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

/** Tracks one target per armament station and shares candidates between stations through the allocator. */
public final class MothershipStationTracking {
    /**
     * A newly assigned target is held at least this long before balancing may move it.
     */
    private static final int MIN_HOLD_TICKS = 40;
    private static final int BALANCE_INTERVAL_TICKS = 20;
    private static final int RANGE_GRACE_TICKS = 40;
    private static final int STALLED_TICKS = 60;
    private static final MothershipArmament.Station[] STATIONS = MothershipArmament.Station.values();

    /**
     * Each array has one slot per station, indexed by the station's ordinal; all slots start at
     * zero or null.
     */
    final UUID[] targets = new UUID[STATIONS.length];
    final long[] nextAttempt = new long[STATIONS.length];
    final long[] acquiredAt = new long[STATIONS.length];
    final long[] nextBalance = new long[STATIONS.length];
    final long[] outOfRangeSince = new long[STATIONS.length];
    final int[] blockedAttempts = new int[STATIONS.length];
    final int[] stalledTicks = new int[STATIONS.length];

    @FunctionalInterface
    public interface Eligibility<T> {
        boolean allowed(int station, T target, double extraRange);
    }

    /**
     * Resolves stored targets, fetches candidates only when a station needs them, and returns one target per station.
     */
    public <T> List<T> select(long gameTime, Function<UUID, T> idLookup, Supplier<List<T>> presentAscending,
                              Function<T, UUID> id, ToDoubleFunction<T> distanceSquared,
                              Eligibility<T> eligibility) {
        List<T> current = new ArrayList<>(STATIONS.length);
        boolean[] valid = new boolean[STATIONS.length];
        boolean[] acquiring = new boolean[STATIONS.length];
        boolean[] balancing = new boolean[STATIONS.length];
        boolean needsCandidates = false;
        for (int station = 0; station < STATIONS.length; station++) {
            T target = targets[station] == null ? null : idLookup.apply(targets[station]);
            current.add(target);
            boolean directlyEligible = eligibility.allowed(station, target, 0.0);
            // Stored as tick + 1 so that 0 means "in range".
            if (directlyEligible) {
                outOfRangeSince[station] = 0L;
            } else if (outOfRangeSince[station] == 0L) {
                outOfRangeSince[station] = gameTime + 1L;
            }
            // Grace check: if the target left range at tick 100, 101 is stored; at tick 139 the
            // gap is 39 and under 40, so the target stays valid while within 8 extra range; at
            // tick 140 it lapses.
            boolean hysteresis = !directlyEligible && gameTime >= outOfRangeSince[station] - 1L
                    && gameTime - (outOfRangeSince[station] - 1L) < RANGE_GRACE_TICKS
                    && eligibility.allowed(station, target, 8.0);
            // An exhausted station never counts its target as valid, even when it is in range.
            valid[station] = !exhausted(station) && (directlyEligible || hysteresis);
            acquiring[station] = !valid[station] && gameTime >= nextAttempt[station];
            // Balancing needs a valid target, the balance timer to have elapsed and the hold time
            // to have passed; the acquiredAt comparison rejects an acquisition tick later than
            // gameTime.
            balancing[station] = valid[station]
                    && gameTime >= nextBalance[station]
                    && gameTime >= acquiredAt[station]
                    && gameTime - acquiredAt[station] >= MIN_HOLD_TICKS;
            needsCandidates |= acquiring[station] || balancing[station];
        }
        // When no station is acquiring or balancing, the supplier is not called, and each station
        // keeps only its current target.
        List<T> candidates = needsCandidates ? presentAscending.get() : List.of();
        Map<UUID, T> liveById = new HashMap<>();
        List<DnvMultiStationTargetAllocator.Candidate> rankedCandidates = new ArrayList<>(candidates.size());
        for (T candidate : candidates) {
            double score = distanceSquared.applyAsDouble(candidate);
            // Candidates with a non-finite or negative distance are left out of the ranking and
            // the live lookup.
            if (Double.isFinite(score) && score >= 0.0) {
                UUID candidateId = id.apply(candidate);
                liveById.put(candidateId, candidate);
                rankedCandidates.add(new DnvMultiStationTargetAllocator.Candidate(candidateId, score));
            }
        }
        List<DnvMultiStationTargetAllocator.Station> requests = new ArrayList<>(STATIONS.length);
        for (int station = 0; station < STATIONS.length; station++) {
            UUID previous = targets[station];
            if (current.get(station) != null) {
                // Lets the held target resolve to a live object even if it is absent from the
                // candidate list; a candidate's own instance wins.
                liveById.putIfAbsent(previous, current.get(station));
            }
            Set<UUID> eligible = new HashSet<>();
            if (valid[station]) {
                eligible.add(previous);
            }
            if (acquiring[station] || balancing[station]) {
                for (T candidate : candidates) {
                    if (eligibility.allowed(station, candidate, 0.0)) {
                        eligible.add(id.apply(candidate));
                    }
                }
            }
            // The stored id is passed as the current target only while valid, and in the fourth
            // argument only when the station is exhausted.
            requests.add(new DnvMultiStationTargetAllocator.Station(
                    STATIONS[station].name(),
                    valid[station] ? previous : null,
                    eligible,
                    exhausted(station) ? previous : null,
                    acquiring[station],
                    balancing[station]));
        }
        // The result is keyed by station name, matching the names sent in the requests.
        Map<String, UUID> assigned = DnvMultiStationTargetAllocator.assign(rankedCandidates, requests);
        List<T> result = new ArrayList<>(STATIONS.length);
        for (int station = 0; station < STATIONS.length; station++) {
            // Stations that neither hold a valid target nor may try yet are cleared, including
            // their range and stall state; a target given up after blocked shots stays stored so
            // the next acquisition can exclude it.
            if (!valid[station] && !acquiring[station]) {
                if (blockedAttempts[station] < 3) targets[station] = null;
                outOfRangeSince[station] = 0L;
                stalledTicks[station] = 0;
                result.add(null);
                continue;
            }
            UUID selected = assigned.get(STATIONS[station].name());
            // Any change of target, including to null, restarts the hold period and clears
            // blocked, stall and range state.
            if (!Objects.equals(selected, targets[station])) {
                targets[station] = selected;
                acquiredAt[station] = gameTime;
                resetFailures(station);
                nextBalance[station] = gameTime + MIN_HOLD_TICKS;
            } else if (acquiring[station]) {
                resetFailures(station);
            } else if (balancing[station]) {
                nextBalance[station] = gameTime + BALANCE_INTERVAL_TICKS;
            }
            // Prefers the instance gathered this tick and falls back to a lookup by id.
            T selectedLive = selected == null ? null : liveById.get(selected);
            if (selectedLive == null && selected != null) {
                selectedLive = idLookup.apply(selected);
            }
            // An acquisition that yields nothing waits 10 ticks before the next try.
            if (selectedLive == null && acquiring[station]) nextAttempt[station] = gameTime + 10L;
            result.add(selectedLive);
        }
        return result;
    }

    public UUID targetId(int station) { return targets[station]; }

    /**
     * Shares nextAttempt with the acquisition back-off in select and the shot cooldown from
     * recordShot.
     */
    public boolean mayAttempt(int station, long gameTime) {
        return gameTime >= nextAttempt[station];
    }

    /**
     * Each call counts one stalled tick; 60 of them make the station exhausted.
     */
    public void stalled(int station) {
        stalledTicks[station]++;
    }

    /**
     * A released shot clears the failure counters and permits another attempt next tick. A blocked
     * shot waits 10 ticks, and three blocked shots with no release between them exhaust the
     * station.
     */
    public void recordShot(int station, long gameTime, boolean released) {
        if (released) {
            blockedAttempts[station] = 0;
            stalledTicks[station] = 0;
        } else {
            blockedAttempts[station]++;
        }
        nextAttempt[station] = gameTime + (released ? 1 : 10);
    }

    public void clear() {
        Arrays.fill(targets, null);
        Arrays.fill(nextAttempt, 0L);
        Arrays.fill(acquiredAt, 0L);
        Arrays.fill(nextBalance, 0L);
        Arrays.fill(blockedAttempts, 0);
        Arrays.fill(stalledTicks, 0);
        Arrays.fill(outOfRangeSince, 0L);
    }

    private boolean exhausted(int station) {
        return blockedAttempts[station] >= 3 || stalledTicks[station] >= STALLED_TICKS;
    }

    private void resetFailures(int station) {
        blockedAttempts[station] = 0;
        stalledTicks[station] = 0;
        outOfRangeSince[station] = 0L;
    }
}

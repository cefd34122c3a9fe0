/*
 * Assigns each station at most one target from a bounded candidate list in three passes over the
 * stations, in list order. The first pass keeps each valid retained target. The second lets
 * stations with nothing assigned acquire the eligible candidate shared by the fewest stations. The
 * third moves retaining stations, where allowed, to a strictly less crowded candidate. An
 * occupancy map counting stations per target is shared by all passes. Candidates are visited by
 * ascending priority value, then unsigned id, so equal occupancy goes to the earliest of them.
 */
package com.telrelin.doggiesnewvehicle.core;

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

public final class DnvMultiStationTargetAllocator {
  public static final int MAX_CANDIDATES = 32;
  public static final int MAX_STATIONS = 32;

  private DnvMultiStationTargetAllocator() {
  }

  public static Map<String, UUID> assign(List<Candidate> candidates, List<Station> stations) {
    Objects.requireNonNull(candidates, "candidates");
    Objects.requireNonNull(stations, "stations");
    if (candidates.size() > MAX_CANDIDATES || stations.size() > MAX_STATIONS) {
      throw new IllegalArgumentException("allocation input exceeds its bounds");
    }

    Set<UUID> candidateIds = new HashSet<>();
    List<Candidate> ordered = new ArrayList<>(candidates);
    for (Candidate candidate : ordered) {
      // A null candidate or a repeated target id throws before any assignment is made.
      if (candidate == null || !candidateIds.add(candidate.targetId())) {
        throw new IllegalArgumentException("candidate identities must be unique");
      }
    }
    // Lower priority values come first, so a candidate with 0.2 is tried before one with 0.5;
    // equal priorities fall back to the unsigned id order.
    ordered.sort(Comparator.comparingDouble(Candidate::priority)
      .thenComparing(Candidate::targetId, DnvMultiStationTargetAllocator::compareIds));

    Map<String, UUID> assigned = new LinkedHashMap<>();
    Map<UUID, Integer> occupancy = new HashMap<>();
    Set<String> stationIds = new HashSet<>();
    for (Station station : stations) {
      if (station == null || !stationIds.add(station.stationId())) {
        throw new IllegalArgumentException("station identities must be unique");
      }
      // Retention checks only the station's own eligible set and exclusion, not the candidate
      // list, so a kept target need not be a current candidate.
      UUID retained = station.retainedTargetId();
      if (retained == null || !station.eligibleTargetIds().contains(retained)
        || retained.equals(station.excludedTargetId())) {
        continue;
      }

      assigned.put(station.stationId(), retained);
      occupancy.merge(retained, 1, Integer::sum);
    }

    for (Station station : stations) {
      // Stations that kept a target in the first pass, or may not acquire, are left as they are.
      if (assigned.containsKey(station.stationId()) || !station.mayAcquire()) {
        continue;
      }
      Candidate best = null;
      int leastAssigned = Integer.MAX_VALUE;
      for (Candidate candidate : ordered) {
        UUID id = candidate.targetId();
        if (!station.eligibleTargetIds().contains(id) || id.equals(station.excludedTargetId())) {
          continue;
        }
        int count = occupancy.getOrDefault(id, 0);
        // The strict comparison keeps the earliest candidate on ties: with counts A=1, B=0, C=0 in
        // that order, B is chosen.
        if (count < leastAssigned) {
          best = candidate;
          leastAssigned = count;
        }
      }
      // With no eligible, non-excluded candidate the station gets no entry in the result map.
      if (best != null) {
        assigned.put(station.stationId(), best.targetId());
        occupancy.merge(best.targetId(), 1, Integer::sum);
      }
    }

    for (Station station : stations) {
      UUID retained = assigned.get(station.stationId());
      // Only stations still holding their own retained target take part, so stations that acquired
      // in the second pass never move here.
      if (retained == null || !retained.equals(station.retainedTargetId()) || !station.mayRedistribute()) {
        continue;
      }
      int currentCount = occupancy.getOrDefault(retained, 0);
      Candidate alternative = null;
      int fewest = currentCount;
      for (Candidate candidate : ordered) {
        UUID id = candidate.targetId();
        if (id.equals(retained) || id.equals(station.excludedTargetId())
          || !station.eligibleTargetIds().contains(id)) {
          continue;
        }
        int count = occupancy.getOrDefault(id, 0);
        // A move needs the new count plus this station to stay below the old count: with the
        // retained target at 3, a candidate at 1 is taken (2 < 3), but one at 2 is not (3 < 3
        // fails).
        if (count + 1 < currentCount && count < fewest) {
          alternative = candidate;
          fewest = count;
        }
      }
      if (alternative != null) {
        // The retained count is at least 1 because this station was counted, and an entry reaching
        // zero is removed rather than kept at 0.
        occupancy.computeIfPresent(retained, (key, count) -> count == 1 ? null : count - 1);
        assigned.put(station.stationId(), alternative.targetId());
        occupancy.merge(alternative.targetId(), 1, Integer::sum);
      }
    }
    return Collections.unmodifiableMap(assigned);
  }

  /**
   * Treats both 64-bit halves as unsigned and compares the most significant half first, giving a
   * total order for the sort's tie-break.
   */
  private static int compareIds(UUID left, UUID right) {
    int most = Long.compareUnsigned(left.getMostSignificantBits(), right.getMostSignificantBits());
    return most != 0
      ? most
      : Long.compareUnsigned(left.getLeastSignificantBits(), right.getLeastSignificantBits());
  }

  /**
   * A candidate needs a non-null id and a finite, non-negative priority.
   */
  public record Candidate(UUID targetId, double priority) {
    public Candidate {
      Objects.requireNonNull(targetId, "targetId");
      if (!Double.isFinite(priority) || priority < 0.0) {
        throw new IllegalArgumentException("candidate priority must be finite and nonnegative");
      }
    }
  }

  /**
   * The station id is trimmed and must be 1 to 96 characters long. The eligible set is replaced by
   * an immutable copy and limited to MAX_CANDIDATES plus one entries.
   */
  public record Station(String stationId, UUID retainedTargetId, Set<UUID> eligibleTargetIds,
                        UUID excludedTargetId, boolean mayAcquire, boolean mayRedistribute) {
    public Station {
      stationId = Objects.requireNonNull(stationId, "stationId").trim();
      if (stationId.isEmpty() || stationId.length() > 96) {
        throw new IllegalArgumentException("station id must be bounded text");
      }
      eligibleTargetIds = Set.copyOf(Objects.requireNonNull(eligibleTargetIds, "eligibleTargetIds"));
      if (eligibleTargetIds.size() > MAX_CANDIDATES + 1) {
        throw new IllegalArgumentException("station eligibility exceeds candidate budget");
      }
    }
  }

}

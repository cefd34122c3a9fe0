/*
 * Turns weapon fire-gate denials into feedback for an autonomy core, sending at most one report
 * per call. It remembers the last reported reason and tick for each station, keeps up to 32
 * stations and evicts the earliest inserted. fired and clear wipe that memory, so the next denial
 * is reported at once.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.core.DnvAutonomyCore;
import com.telrelin.doggiesnewvehicle.core.DnvWeaponFireGate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Bounded SBW refusal reporting. */
final class DnvSbwWeaponFeedback {
    /**
     * A repeat of the same reason within 20 ticks is suppressed: denied at tick 100, a repeat at
     * 119 stays silent, while one at 120 is reported.
     */
    private static final int HEARTBEAT_TICKS = 20;
    private static final int MAX_STATIONS = 32;
    private final Map<String, Stamp> lastByStation = new LinkedHashMap<>();

    void report(DnvAutonomyCore core, long gameTime, String stationId, List<String> weapons,
            List<DnvWeaponFireGate.Decision> gates, UUID targetId) {
        // Only the first denied gate is reported; repeats of the same reason are throttled per station.
        for (int index = 0; index < gates.size(); index++) {
            DnvWeaponFireGate.Decision gate = gates.get(index);
            if (gate.allowed()) continue;
            // Falls back to "unknown" when the weapon list is shorter than the gate list.
            String weapon = index < weapons.size() ? weapons.get(index) : "unknown";
            String reason = gate.reason().name().toLowerCase(Locale.ROOT);
            Stamp previous = lastByStation.get(stationId);
            // A different reason from the same station is reported at once, and its tick restarts
            // the throttle window.
            if (previous != null && previous.reason().equals(reason)
                    && gameTime - previous.gameTime() < HEARTBEAT_TICKS) return;
            // Evicts by first insertion, because putting an existing key again leaves a
            // LinkedHashMap's order unchanged.
            while (lastByStation.size() >= MAX_STATIONS && !lastByStation.containsKey(stationId)) {
                lastByStation.remove(lastByStation.keySet().iterator().next());
            }
            lastByStation.put(stationId, new Stamp(reason, gameTime));
            core.acceptFeedback(new DnvAutonomyCore.ExecutionFeedback(
                    gameTime, boundedDomain(stationId, weapon), Optional.of(targetId),
                    gate.outcome(), reason));
            return;
        }
    }

    void fired(String stationId) {
        // Forgetting the station means the next denial after a successful shot is reported without
        // waiting out the heartbeat.
        lastByStation.remove(stationId);
    }

    void clear() {
        lastByStation.clear();
    }

    /**
     * Joins station and weapon with "/" and cuts the result to its first 96 characters.
     */
    private static String boundedDomain(String stationId, String weapon) {
        String domain = stationId + "/" + weapon;
        return domain.length() <= 96 ? domain
                : domain.substring(0, 96);
    }

    private record Stamp(String reason, long gameTime) {
    }
}

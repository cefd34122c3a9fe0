/*
 * Loads a table of energy input limits once, when the class initializes, from a bundled JSON
 * object that maps vehicle ids to non-negative integers, and hands out budgets from that table. A
 * missing resource, an unreadable file or a negative value makes class initialization fail, so the
 * error shows at the first use of the class.
 */
package com.telrelin.doggiesnewvehicle.artillery.energy;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class DnvEnergyInputPolicy {
    private static final Map<String, Integer> LIMITS = load();
    private DnvEnergyInputPolicy() {}
    public static DnvEnergyInputBudget forVehicle(String id) {
        Integer limit = LIMITS.get(id);
        // Each call builds a new budget with its own per-tick counter; an unknown id returns null,
        // so callers must check.
        return limit == null ? null : new DnvEnergyInputBudget(limit);
    }
    private static Map<String, Integer> load() {
        InputStream stream = DnvEnergyInputPolicy.class.getResourceAsStream(
                "/data/doggiesnewvehicle/energy/input_limits.json");
        if (stream == null) throw new IllegalStateException("Missing artillery energy policy");
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            var values = new HashMap<String, Integer>();
            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> {
                int value = entry.getValue().getAsInt();
                if (value < 0) throw new IllegalArgumentException("Invalid energy input: " + entry.getKey());
                values.put(entry.getKey(), value);
            });
            return Map.copyOf(values);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read artillery energy policy", failure);
        }
    }
}

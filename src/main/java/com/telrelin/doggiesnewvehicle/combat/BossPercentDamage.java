/*
 * Loads a table of per-weapon damage fractions once, from a bundled JSON resource, when the class
 * is first initialized, and answers lookups from that unmodifiable map. A missing resource, a
 * non-numeric value or a fraction outside (0, 1] fails class initialization, so lookups only ever
 * see validated values.
 */
package com.telrelin.doggiesnewvehicle.combat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public final class BossPercentDamage {
    private static final Map<String, Float> VALUES = load();

    private BossPercentDamage() {
    }

    /**
     * Throws instead of returning a default when the key is absent, so callers must pass names
     * that appear in the JSON object.
     */
    public static float fraction(String weapon) {
        Float value = VALUES.get(weapon);
        if (value == null) {
            throw new IllegalArgumentException("Missing percent profile: " + weapon);
        }
        return value;
    }

    private static Map<String, Float> load() {
        InputStream stream = BossPercentDamage.class
                .getResourceAsStream("/data/doggiesnewvehicle/boss/direct_percent.json");
        if (stream == null) {
            throw new IllegalStateException("Missing direct percent defaults");
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> {
                        float value = entry.getValue().getAsFloat();
                        // Accepts 0.25 or 1.0 but rejects 0, negatives, 1.5, NaN and infinity; the
                        // exception message carries only the offending key.
                        if (!Float.isFinite(value) || value <= 0.0F || value > 1.0F) {
                            throw new IllegalArgumentException(entry.getKey());
                        }
                        return value;
                    }));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}

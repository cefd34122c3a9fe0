/*
 * Parses the bundled resource into an unmodifiable name-to-fraction map during class
 * initialization and answers fraction lookups from it, failing on unknown names or out-of-range
 * values.
 */
package com.telrelin.doggiesnewvehicle.artillery;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Built-in per-weapon damage fractions, loaded from a bundled JSON resource.
 */
public final class ArtilleryPercentDamage {
    private static final Map<String, Float> VALUES = load();

    private ArtilleryPercentDamage() {
    }

    /**
     * An unknown name throws rather than defaulting, so every weapon queried needs an entry.
     */
    public static float fraction(String weapon) {
        Float value = VALUES.get(weapon);
        if (value == null) {
            throw new IllegalArgumentException("Missing percent profile: " + weapon);
        }
        return value;
    }

    private static Map<String, Float> load() {
        InputStream stream = ArtilleryPercentDamage.class.getResourceAsStream(
                "/data/doggiesnewvehicle/artillery/direct_percent.json");
        if (stream == null) {
            throw new IllegalStateException("Missing direct percent defaults");
        }
        try (InputStreamReader reader = new InputStreamReader(
                stream, StandardCharsets.UTF_8)) {
            // Each value must be finite and in (0, 1]. A value of 0 or 1.5 throws with its key as
            // the message and rejects the whole file.
            return JsonParser.parseReader(reader).getAsJsonObject().entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> {
                        float value = entry.getValue().getAsFloat();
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

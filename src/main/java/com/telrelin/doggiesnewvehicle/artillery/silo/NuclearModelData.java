/*
 * Reads the missile's tail height, rocket height and rocket width once, at class initialization,
 * from a JSON classpath resource and exposes them as DEFAULT.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public record NuclearModelData(double readyTailHeight, double rocketHeight, double rocketWidth) {
    public static final NuclearModelData DEFAULT = load();

    /**
     * Rejects non-finite values, a negative tail height, and zero or negative height or width; a
     * zero tail height is allowed.
     */
    public NuclearModelData {
        if (!Double.isFinite(readyTailHeight) || readyTailHeight < 0
                || !Double.isFinite(rocketHeight) || rocketHeight <= 0
                || !Double.isFinite(rocketWidth) || rocketWidth <= 0) {
            throw new IllegalArgumentException("Invalid nuclear model offsets");
        }
    }

    private static NuclearModelData load() {
        var stream = NuclearModelData.class.getResourceAsStream(
                "/data/doggiesnewvehicle/nuclear/model.json");
        // A missing resource or a read failure throws during class initialization, so the first
        // use of the class fails.
        if (stream == null) {
            throw new IllegalStateException("Missing nuclear model data");
        }
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            var json = JsonParser.parseReader(reader).getAsJsonObject();
            return new NuclearModelData(
                    json.get("readyTailHeight").getAsDouble(),
                    json.get("rocketHeight").getAsDouble(),
                    json.get("rocketWidth").getAsDouble());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

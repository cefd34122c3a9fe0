/*
 * Holds the tunable numbers of the nuclear payload, loaded once from a JSON resource on the
 * classpath into DEFAULT. The compact constructor checks every field, so an out-of-range value in
 * the resource stops class initialization.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public record NuclearPayloadRules(
        int blastRadius,
        int fluidRadius,
        int terrainRadius,
        int radiationRadius,
        int scentRadius,
        int centerKillRadius,
        float blastFraction,
        float radiationDamage,
        float radiationFraction,
        int radiationTicks,
        int radiationInterval,
        int visitsPerTick,
        int blocksPerTick
) {
    /**
     * Upper bound for the radii that reach entities.
     */
    public static final int MAX_ENTITY_RADIUS = 112;
    /**
     * Built during class initialization. A missing or invalid resource surfaces as an
     * initialization error the first time this class is used.
     */
    public static final NuclearPayloadRules DEFAULT = load();

    /**
     * Entity radii must lie in 1..112, and block radii in 1..52. centerKillRadius may not exceed
     * blastRadius. All fractions must be finite, with blastFraction in (0, 1] and
     * radiationFraction in (0, 1). The radiation interval must fit within the radiation duration,
     * and both per-tick budgets have fixed lower and upper limits.
     */
    public NuclearPayloadRules {
        for (int radius : new int[] {blastRadius, radiationRadius, scentRadius}) {
            if (radius < 1 || radius > MAX_ENTITY_RADIUS) {
                throw new IllegalArgumentException("Invalid entity payload radius");
            }
        }
        for (int radius : new int[] {fluidRadius, terrainRadius}) {
            if (radius < 1 || radius > 52) {
                throw new IllegalArgumentException("Invalid payload radius");
            }
        }
        if (centerKillRadius < 0 || centerKillRadius > blastRadius
                || !Float.isFinite(blastFraction) || blastFraction <= 0.0F || blastFraction > 1.0F
                || !Float.isFinite(radiationDamage) || radiationDamage < 0.0F
                || !Float.isFinite(radiationFraction) || radiationFraction <= 0.0F
                || radiationFraction >= 1.0F
                || radiationTicks <= 0 || radiationInterval <= 0 || radiationInterval > radiationTicks
                || visitsPerTick < 111 || visitsPerTick > 16_384
                || blocksPerTick < 111 || blocksPerTick > 2_048) {
            throw new IllegalArgumentException("Invalid payload budget");
        }
    }

    private static NuclearPayloadRules load() {
        InputStream input = NuclearPayloadRules.class
                .getResourceAsStream("/data/doggiesnewvehicle/nuclear/payload.json");
        if (input == null) {
            throw new IllegalStateException("Missing nuclear payload defaults");
        }
        // Each key is read by name. The try-with-resources statement closes the reader, which also
        // closes the stream.
        try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            return new NuclearPayloadRules(
                    object.get("blastRadius").getAsInt(),
                    object.get("fluidRadius").getAsInt(),
                    object.get("terrainRadius").getAsInt(),
                    object.get("radiationRadius").getAsInt(),
                    object.get("scentRadius").getAsInt(),
                    object.get("centerKillRadius").getAsInt(),
                    object.get("blastFraction").getAsFloat(),
                    object.get("radiationDamage").getAsFloat(),
                    object.get("radiationFraction").getAsFloat(),
                    object.get("radiationTicks").getAsInt(),
                    object.get("radiationInterval").getAsInt(),
                    object.get("visitsPerTick").getAsInt(),
                    object.get("blocksPerTick").getAsInt());
        } catch (IOException exception) {
            // Read failures become unchecked, so they too surface through the initialization of
            // DEFAULT.
            throw new IllegalStateException(exception);
        }
    }
}

/*
 * Validated launch and flight tuning values. They are read once from a bundled JSON file into
 * DEFAULT, and the compact constructor rejects any inconsistent set of values.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public record NuclearRules(int shotFE, int reloadTicks, int openTicks, int departureTicks, int closeTicks,
                           int exitTicks, double exitRise, double coordinateRange, int lifeTicks,
                           double cruiseAltitude, double terminalDistance, double maxSpeed, double accelerationRate) {
    /**
     * Built during class initialisation; any load or validation failure prevents the class from
     * initialising.
     */
    public static final NuclearRules DEFAULT = load();
    public NuclearRules {
        // departureTicks needs no separate positivity check, because it must be at least
        // exitTicks, which must be above 0. lifeTicks must exceed departureTicks. accelerationRate
        // × exitTicks may not pass 100; with exitTicks 20, rates up to 5.0 pass.
        if (shotFE <= 0 || reloadTicks <= 0 || openTicks <= 0 || departureTicks < exitTicks
                || closeTicks <= 0 || exitTicks <= 0 || lifeTicks <= departureTicks
                || !finitePositive(exitRise) || !finitePositive(coordinateRange)
                || !finitePositive(cruiseAltitude) || !finitePositive(terminalDistance)
                || !finitePositive(maxSpeed) || !finitePositive(accelerationRate)
                || accelerationRate * exitTicks > 100.0D)
            throw new IllegalArgumentException("Invalid nuclear defaults");
    }

    /**
     * Rejects NaN, both infinities, zero and negatives.
     */
    private static boolean finitePositive(double value) { return Double.isFinite(value) && value > 0.0D; }

    private static NuclearRules load() {
        var stream = NuclearRules.class.getResourceAsStream("/data/doggiesnewvehicle/nuclear/defaults.json");
        if (stream == null) throw new IllegalStateException("Missing nuclear defaults");
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            var raw = JsonParser.parseReader(reader).getAsJsonObject();
            // A missing key makes Gson's get return null, so it fails with NullPointerException
            // rather than IllegalArgumentException.
            return new NuclearRules(raw.get("shotFE").getAsInt(), raw.get("reloadTicks").getAsInt(),
                    raw.get("openTicks").getAsInt(), raw.get("departureTicks").getAsInt(),
                    raw.get("closeTicks").getAsInt(), raw.get("exitTicks").getAsInt(),
                    raw.get("exitRise").getAsDouble(), raw.get("coordinateRange").getAsDouble(),
                    raw.get("lifeTicks").getAsInt(), raw.get("cruiseAltitude").getAsDouble(),
                    raw.get("terminalDistance").getAsDouble(), raw.get("maxSpeed").getAsDouble(),
                    raw.get("accelerationRate").getAsDouble());
        } catch (IOException ex) { throw new IllegalStateException(ex); }
    }
}

/*
 * Reads three gun vectors once, on class initialisation, from a JSON resource on the classpath,
 * where each key holds an array of three numbers. A missing resource, a read failure or a
 * malformed entry aborts initialisation, so later uses fail instead of seeing partial values.
 */
package com.telrelin.carriercube;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Gun socket positions loaded from the bundled data file. */
final class CubeGunRig {
    static final Vec3 PIVOT, TRAVERSE_AXIS;
    static final Vec3 MUZZLE;

    static {
        try (InputStream in = Objects.requireNonNull(CubeGunRig.class
                        .getResourceAsStream("/data/dnvcarriercube/gun_sockets.json"));
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject sockets = JsonParser.parseReader(reader).getAsJsonObject();
            TRAVERSE_AXIS = socket(sockets, "traverseAxis");
            PIVOT = socket(sockets, "pivot");
            MUZZLE = socket(sockets, "muzzle");
        } catch (IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private static Vec3 socket(JsonObject data, String key) {
        // Only the first three elements are read; an array with fewer throws during
        // initialisation.
        JsonArray point = data.getAsJsonArray(key);
        return new Vec3(point.get(0).getAsDouble(), point.get(1).getAsDouble(), point.get(2).getAsDouble());
    }

    private CubeGunRig() {}
}

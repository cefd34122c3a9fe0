/*
 * Reads the 612 rig JSON once during class initialization, checks it and publishes it as INSTANCE.
 * The constructor builds a pivot, a muzzle position, a unit muzzle direction, a scale, and
 * immutable wheel and track lists. local gives a pitch matrix about the pivot, which point and
 * direction then apply to rig positions and vectors. link places one track link on a loop from a
 * travelled distance.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public final class Project612Rig {
    public record Wheel(String part, Vec3 position, double radius) {
    }

    public record Track(double x, double y, double front, double rear, double radius, double length, int count) {
    }

    public record Link(Vec3 position, double angle) {
    }

    /**
     * Any failure in load aborts class initialization, so later uses of the class throw instead of
     * seeing a half-read rig.
     */
    public static final Project612Rig INSTANCE = load();

    public final Vec3 pivot;
    public final Vec3 muzzle;
    public final Vec3 direction;
    public final double scale;
    public final List<Wheel> wheels;
    public final List<Track> tracks;

    private Project612Rig(JsonObject json) {
        if (json.get("schema").getAsInt() != 1) {
            throw new IllegalStateException("Unsupported 612 rig");
        }
        this.scale = json.get("runtime_scale").getAsDouble();
        if (!Double.isFinite(scale) || scale <= 0.0 || scale > 1.0) {
            throw new IllegalStateException("Invalid 612 scale");
        }
        this.pivot = vector(json.getAsJsonArray("pivot"));
        this.muzzle = vector(json.getAsJsonObject("muzzle").getAsJsonArray("position"));
        this.direction = vector(json.getAsJsonObject("muzzle").getAsJsonArray("direction")).normalize();

        List<Wheel> ws = new ArrayList<>();
        for (JsonElement value : json.getAsJsonArray("wheels")) {
            JsonObject w = value.getAsJsonObject();
            ws.add(new Wheel(w.get("part").getAsString(), vector(w.getAsJsonArray("position")),
                             w.get("radius").getAsDouble()));
        }
        this.wheels = List.copyOf(ws);

        List<Track> ts = new ArrayList<>();
        for (JsonElement value : json.getAsJsonArray("tracks")) {
            JsonObject t = value.getAsJsonObject();
            ts.add(new Track(number(t, "x"), number(t, "y"), number(t, "front"),
                             number(t, "rear"), number(t, "radius"), number(t, "length"),
                             t.get("count").getAsInt()));
        }
        this.tracks = List.copyOf(ts);
        // Checked once both lists exist: exactly 16 wheels and 2 tracks, each track with 60 links
        // and a positive radius and length, or the whole rig is rejected.
        if (wheels.size() != 16 || tracks.size() != 2
                || tracks.stream().anyMatch(t -> t.count != 60 || t.radius <= 0.0 || t.length <= 0.0)) {
            throw new IllegalStateException("Incomplete 612 running gear");
        }
    }

    /**
     * Clamps pitch to [-25, 3] degrees, so -40 becomes -25. Points are shifted so the pivot sits
     * at the origin, rotated about X, then shifted back; JOML applies the last translate first.
     */
    public Matrix4d local(float nativePitch) {
        return new Matrix4d()
                .translate(pivot.x, pivot.y, pivot.z)
                .rotateX(Math.toRadians(Math.max(-25.0F, Math.min(3.0F, nativePitch))))
                .translate(-pivot.x, -pivot.y, -pivot.z);
    }

    public static Vec3 point(Matrix4d matrix, Vec3 point) {
        Vector3d value = matrix.transformPosition(new Vector3d(point.x, point.y, point.z));
        return new Vec3(value.x, value.y, value.z);
    }

    public static Vec3 direction(Matrix4d matrix, Vec3 direction) {
        // transformDirection ignores the matrix translation, and the result is scaled back to unit
        // length.
        Vector3d value = matrix.transformDirection(new Vector3d(direction.x, direction.y, direction.z))
                .normalize();
        return new Vec3(value.x, value.y, value.z);
    }

    /**
     * Runs a loop of four parts: the lower straight from front to rear at y - radius, the half
     * circle around rear, the upper straight toward front at y + radius, then the half circle
     * around front. The distance is offset by half the length before ApocalypseMotion.wrap.
     */
    public static Link link(Track track, double distance) {
        double s = ApocalypseMotion.wrap(distance + track.length / 2.0, track.length);
        double straight = track.front - track.rear;
        if (s < straight) {
            return new Link(new Vec3(track.x, track.y - track.radius, track.front - s), 0.0);
        }
        s -= straight;
        // Example: with front 2, rear -2 and radius 0.5, straight is 4. An s of 5 leaves 1, which
        // is under π·0.5 ≈ 1.571, so angle = 2 rad. That gives y ≈ y + 0.21 and z ≈ -2.45.
        if (s < Math.PI * track.radius) {
            double angle = s / track.radius;
            return new Link(new Vec3(
                    track.x,
                    track.y - track.radius * Math.cos(angle),
                    track.rear - track.radius * Math.sin(angle)), angle);
        }
        s -= Math.PI * track.radius;
        if (s < straight) {
            return new Link(new Vec3(track.x, track.y + track.radius, track.rear + s), Math.PI);
        }
        // Whatever remains lands on the front arc, so an s past the geometric perimeter pushes the
        // angle beyond 2π.
        double angle = Math.PI + (s - straight) / track.radius;
        return new Link(new Vec3(
                track.x,
                track.y - track.radius * Math.cos(angle),
                track.front - track.radius * Math.sin(angle)), angle);
    }

    private static double number(JsonObject json, String key) {
        return json.get(key).getAsDouble();
    }

    private static Vec3 vector(JsonArray array) {
        Vec3 v = new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(),
                          array.get(2).getAsDouble());
        // The sum is nonfinite if any component is NaN or infinite; items after the third are
        // ignored.
        if (!Double.isFinite(v.x + v.y + v.z)) {
            throw new IllegalStateException("Nonfinite 612 rig");
        }
        return v;
    }

    private static Project612Rig load() {
        try (InputStream input = Project612Rig.class.getResourceAsStream(
                "/assets/doggiesnewvehicle/meshes/project612_rig.json")) {
            if (input == null) {
                throw new IllegalStateException("Missing 612 rig");
            }
            return new Project612Rig(JsonParser.parseString(
                    new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load 612 rig", error);
        }
    }
}

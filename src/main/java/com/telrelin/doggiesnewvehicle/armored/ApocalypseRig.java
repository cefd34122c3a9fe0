/*
 * Parses a JSON rig resource into immutable pivots, muzzles, exhausts, wheels, tracks and hit
 * boxes, all held by one static instance. Callers get a group's matrix from local, using turret
 * rotation, elevations and recoil. They then push rig points or directions through transformPoint
 * or transformDirection. link maps a distance along a track onto that track's loop.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/** Loads the immutable rig once and derives group transforms around its pivots. */
public final class ApocalypseRig {
    /**
     * Built during class initialization, so a load failure surfaces as ExceptionInInitializerError
     * and leaves the class unusable.
     */
    public static final ApocalypseRig INSTANCE = load();
    public record Muzzle(Vec3 position, Vec3 direction) {}
    public record Wheel(String part, Vec3 position, double radius) {}
    public record Track(String code, double x, double y, double front, double rear, double radius, double length, int count) {}
    public record Link(Vec3 position, double angle) {}
    public record Box(String name, String transform, String part, Vec3 center, Vec3 half) {}

    public final Vec3 yaw, main, rocket; public final Map<String, String> parts;
    public final Map<String, Muzzle> muzzles; public final List<Muzzle> exhausts;
    public final List<Wheel> wheels; public final List<Track> tracks; public final List<Box> boxes;

    private ApocalypseRig(JsonObject json) {
        if (json.get("schema").getAsInt() != 1) throw new IllegalStateException("Unsupported Apocalypse rig");
        yaw = vector(json.getAsJsonArray("yaw"));
        main = vector(json.getAsJsonObject("pivots").getAsJsonArray("main_l"));
        rocket = vector(json.getAsJsonObject("pivots").getAsJsonArray("rocket_l"));
        Map<String,String> partMap = new LinkedHashMap<>(); json.getAsJsonObject("parts").entrySet().forEach(e -> partMap.put(e.getKey(), e.getValue().getAsString()));
        // Map.copyOf is immutable and its iteration order is unspecified, so the LinkedHashMap
        // order is lost; look entries up by key.
        parts = Map.copyOf(partMap);
        Map<String,Muzzle> muzzleMap = new LinkedHashMap<>();
        json.getAsJsonObject("muzzles").entrySet().forEach(e -> { JsonObject m=e.getValue().getAsJsonObject(); muzzleMap.put(e.getKey(), new Muzzle(vector(m.getAsJsonArray("position")), vector(m.getAsJsonArray("direction")))); });
        muzzles = Map.copyOf(muzzleMap);
        List<Muzzle> exhaustList = new ArrayList<>(); for (JsonElement value : json.getAsJsonArray("exhausts")) { JsonObject e=value.getAsJsonObject(); exhaustList.add(new Muzzle(vector(e.getAsJsonArray("position")), vector(e.getAsJsonArray("direction")))); }
        exhausts = List.copyOf(exhaustList);
        List<Wheel> wheelList = new ArrayList<>(); for (JsonElement value : json.getAsJsonArray("wheels")) { JsonObject w=value.getAsJsonObject(); wheelList.add(new Wheel(w.get("part").getAsString(), vector(w.getAsJsonArray("position")), w.get("radius").getAsDouble())); }
        wheels = List.copyOf(wheelList);
        List<Track> trackList = new ArrayList<>(); for (JsonElement value : json.getAsJsonArray("tracks")) { JsonObject t=value.getAsJsonObject(); trackList.add(new Track(t.get("code").getAsString(), number(t,"x"), number(t,"y"), number(t,"front"), number(t,"rear"), number(t,"radius"), number(t,"length"), t.get("count").getAsInt())); }
        tracks = List.copyOf(trackList);
        List<Box> boxList = new ArrayList<>(); for (JsonElement value : json.getAsJsonArray("boxes")) { JsonObject b=value.getAsJsonObject(); boxList.add(new Box(b.get("name").getAsString(), b.get("transform").getAsString(), b.get("part").getAsString(), vector(b.getAsJsonArray("center")), vector(b.getAsJsonArray("half")))); }
        boxes = List.copyOf(boxList);
        // Any count other than 14 muzzles, 2 exhausts, 16 wheels, 4 tracks and 13 boxes aborts
        // loading.
        if (muzzles.size()!=14 || exhausts.size()!=2 || wheels.size()!=16 || tracks.size()!=4 || boxes.size()!=13) throw new IllegalStateException("Incomplete Apocalypse rig");
    }

    /**
     * Reuses the yaw pivot's x and y, with y raised by 1.40, and a fixed z of 2.55.
     */
    public Vec3 forwardCameraAnchor() { return new Vec3(yaw.x, yaw.y + 1.40d, 2.55d); }
    /**
     * JOML appends each operation on the right, so a point sees them last first: recoil along
     * local z, then pitch about its pivot, then turret yaw. Body is identity and Turret gets yaw
     * only. Groups starting with Main pitch by the negated elevation, and any of them besides Main
     * itself also shift z by -0.18 × recoil. Rocket pitches about its own pivot, and any other
     * name throws.
     */
    public Matrix4d local(String group, double turretRotation, double elevation, double rocketElevation, double recoil) {
        Matrix4d matrix = new Matrix4d();
        if (group.equals("Body")) return matrix;
        around(matrix, yaw, 0d, Math.toRadians(turretRotation));
        if (group.startsWith("Main")) {
            around(matrix, main, Math.toRadians(-elevation), 0d);
            if (!group.equals("Main")) matrix.translate(0d, 0d, -0.18d * recoil);
        } else if (group.equals("Rocket")) around(matrix, rocket, Math.toRadians(-rocketElevation), 0d);
        else if (!group.equals("Turret")) throw new IllegalArgumentException("Unknown Apocalypse transform " + group);
        return matrix;
    }

    public static Vec3 transformPoint(Matrix4d matrix, Vec3 point) { Vector3d out = matrix.transformPosition(new Vector3d(point.x, point.y, point.z)); return new Vec3(out.x, out.y, out.z); }
    /**
     * Drops the translation and renormalizes; a zero direction would come back with NaN
     * components.
     */
    public static Vec3 transformDirection(Matrix4d matrix, Vec3 direction) { Vector3d out = matrix.transformDirection(new Vector3d(direction.x, direction.y, direction.z)).normalize(); return new Vec3(out.x, out.y, out.z); }

    /**
     * The loop is two straight runs of length front minus rear, joined by half circles: the bottom
     * run goes from front to rear at angle 0, the rear arc covers 0 to π, the top run comes back
     * at π, then the front arc closes it. Example with front 2, rear -2, radius 0.5 and a wrapped
     * distance of 5: 1 is left after the run, which is under π·0.5, so an angle of 2 rad puts y
     * about 0.21 above track.y and z near -2.45.
     */
    public static Link link(Track track, double distance) {
        double local = ApocalypseMotion.wrap(distance, track.length), straight = track.front - track.rear;
        if (local < straight) return new Link(new Vec3(track.x, track.y-track.radius, track.front-local), 0d);
        local -= straight;
        if (local < Math.PI*track.radius) { double angle=local/track.radius; return new Link(new Vec3(track.x, track.y-track.radius*Math.cos(angle), track.rear-track.radius*Math.sin(angle)), angle); }
        local -= Math.PI*track.radius;
        if (local < straight) return new Link(new Vec3(track.x, track.y+track.radius, track.rear+local), Math.PI);
        double angle=Math.PI + (local-straight)/track.radius;
        return new Link(new Vec3(track.x, track.y-track.radius*Math.cos(angle), track.front-track.radius*Math.sin(angle)), angle);
    }

    /**
     * The translations on both sides make the rotation turn about pivot instead of the origin.
     */
    private static void around(Matrix4d matrix, Vec3 pivot, double pitch, double yaw) {
        matrix.translate(pivot.x,pivot.y,pivot.z).rotateY(yaw).rotateX(pitch).translate(-pivot.x,-pivot.y,-pivot.z);
    }

    private static double number(JsonObject json,String name){return json.get(name).getAsDouble();}
    /**
     * Reads only the first three elements and rejects NaN or infinite values.
     */
    private static Vec3 vector(JsonArray array){Vec3 v=new Vec3(array.get(0).getAsDouble(),array.get(1).getAsDouble(),array.get(2).getAsDouble()); if(!Double.isFinite(v.x)||!Double.isFinite(v.y)||!Double.isFinite(v.z)) throw new IllegalStateException("Nonfinite rig point"); return v;}
    /**
     * A missing resource, malformed JSON, absent key or bad count all end as one
     * IllegalStateException carrying the cause.
     */
    private static ApocalypseRig load(){try(InputStream input=ApocalypseRig.class.getResourceAsStream("/assets/doggiesnewvehicle/meshes/apocalypse_rig.json")){if(input==null) throw new IllegalStateException("Missing Apocalypse rig"); return new ApocalypseRig(JsonParser.parseString(new String(input.readAllBytes(),StandardCharsets.UTF_8)).getAsJsonObject());}catch(Exception failure){throw new IllegalStateException("Cannot load Apocalypse rig",failure);}}
}

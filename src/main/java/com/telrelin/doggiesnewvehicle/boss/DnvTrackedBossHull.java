/*
 * Builds oriented collision boxes for a tracked boss from a JSON collider that ships with a mesh,
 * then moves them each update from the entity's position, yaw and presentation state. Each
 * variant's model is loaded once through a holder class. The load checks the mesh's SHA-256 digest
 * against the JSON, reads the pivots and boxes, and allows at most 16 boxes. The constructor makes
 * one OBB per model box in the same order, plus a movement box built from the union of the chassis
 * boxes; update depends on that index match between model.boxes() and boxes.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.tools.OBB;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrelin.doggiesnewvehicle.entity.DnvVehiclePresentation;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class DnvTrackedBossHull {
    /**
     * One collider cuboid in model space; group selects which pose in groupPose moves it, and half
     * extents are checked to be positive when loaded.
     */
    public record Box(String group, Vector3d center, Vector3d half) {
    }

    /**
     * Holds copies of the loaded boxes and the named pivot coordinates (such as CORE_PIVOT_Y) that
     * groupPose reads.
     */
    public record Model(List<Box> boxes, Map<String, Double> pivots) {
    }

    /**
     * The JVM initialises this holder on first use, so a missing or mismatched resource fails at
     * the first hull construction or model() call, wrapped in an ExceptionInInitializerError.
     */
    private static final class Models {
        static final Model NOISE = load("noise");
        static final Model HEAVEN = load("silent_heaven");
    }

    private final Model model;
    private final boolean heaven;
    private final List<OBB> boxes;
    private final OBBInfo movementInfo;
    private final OBB movement;

    public DnvTrackedBossHull(boolean heaven) {
        this.heaven = heaven;
        this.model = heaven ? Models.HEAVEN : Models.NOISE;
        // Only half extents are copied here; centers and rotations stay at origin/identity until
        // update runs. The chassis group maps to BODY and every other group to TURRET.
        this.boxes = model.boxes().stream()
                .map(box -> new OBB(new Vector3d(), new Vector3d(box.half()), new Quaterniond(),
                        box.group().equals("chassis") ? OBB.Part.BODY : OBB.Part.TURRET))
                .toList();
        // Unions all chassis boxes in model space; e.g. boxes at (0,1,0) half (2,1,3) and
        // (0,2.5,0) half (1,0.5,1) give x -2..2, y 0..3, z -3..3.
        AABB chassis = null;
        for (Box box : model.boxes()) {
            if (box.group().equals("chassis")) {
                AABB bounds = new AABB(
                        box.center().x - box.half().x, box.center().y - box.half().y, box.center().z - box.half().z,
                        box.center().x + box.half().x, box.center().y + box.half().y, box.center().z + box.half().z);
                chassis = chassis == null ? bounds : chassis.minmax(bounds);
            }
        }
        if (chassis == null) {
            throw new IllegalStateException("Missing tracked chassis");
        }
        this.movementInfo = new OBBInfo();
        movementInfo.setPart(OBB.Part.COLLISION);
        // The movement box spans y from 0 to the chassis top, ignoring chassis minY, so with maxY
        // 3 its center y is 1.5 and half height 1.5.
        movementInfo.setPosition(new Vec3((chassis.minX + chassis.maxX) / 2.0, chassis.maxY / 2.0,
                (chassis.minZ + chassis.maxZ) / 2.0));
        movementInfo.setSize(new Vec3(chassis.getXsize() / 2.0, chassis.maxY / 2.0, chassis.getZsize() / 2.0));
        // Same extents as movementInfo, kept as a live OBB that update repositions each call.
        this.movement = new OBB(new Vector3d(),
                new Vector3d(chassis.getXsize() / 2.0, chassis.maxY / 2.0, chassis.getZsize() / 2.0),
                new Quaterniond(), OBB.Part.COLLISION);
    }

    public List<OBB> boxes() {
        return boxes;
    }

    public OBB movement() {
        return movement;
    }

    public OBBInfo movementInfo() {
        return movementInfo;
    }

    public static Model model(boolean heaven) {
        return heaven ? Models.HEAVEN : Models.NOISE;
    }

    public void update(Entity entity, DnvVehiclePresentation state) {
        update(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), state);
    }

    /**
     * The body matrix places the model at the world position, turned by the negated yaw. Each
     * group's matrix is body times groupPose, computed once per call and shared by every box in
     * that group.
     */
    public void update(double x, double y, double z, double yaw, DnvVehiclePresentation state) {
        Map<String, Matrix4d> transforms = new HashMap<>();
        Matrix4d body = new Matrix4d().translation(x, y, z).rotateY(Math.toRadians(-yaw));
        Vec3 pivot = movementInfo.getPosition();
        movement.setCenter(body.transformPosition(new Vector3d(pivot.x, pivot.y, pivot.z)));
        movement.updateRotation(body.getNormalizedRotation(new Quaterniond()));
        for (int i = 0; i < boxes.size(); i++) {
            Box box = model.boxes().get(i);
            Matrix4d matrix = transforms.computeIfAbsent(box.group(),
                    group -> new Matrix4d(body).mul(groupPose(model, group, yaw, state, heaven)));
            OBB target = boxes.get(i);
            target.setCenter(matrix.transformPosition(new Vector3d(box.center())));
            target.updateRotation(matrix.getNormalizedRotation(new Quaterniond()));
        }
    }

    /**
     * Rotations about named pivots are applied in order. Core-linked groups first turn with the
     * core yaw relative to the body, and gun pitch then applies on top, so children carry the core
     * rotation. A pivot key missing from the model unboxes null and throws NullPointerException.
     * Groups that match no rule get identity.
     */
    public static Matrix4d groupPose(Model model, String group, double bodyYaw, DnvVehiclePresentation state,
                                     boolean heaven) {
        Matrix4d matrix = new Matrix4d();
        Map<String, Double> p = model.pivots();
        if (group.equals("core") || group.startsWith("main_gun_") || group.startsWith("missile_pod_")
                || group.startsWith("launch_hatch_")) {
            // E.g. core yaw 30 with body yaw 10 turns the core -20 degrees about its pivot.
            aroundY(matrix, 0.0, p.get("CORE_PIVOT_Y"), 0.0, -(state.getCoreYaw() - bodyYaw));
        }
        if (group.startsWith("main_gun_")) {
            // Any main gun group not ending in _l is treated as the right gun.
            String side = group.endsWith("_l") ? "L" : "R";
            aroundX(matrix, p.get("MAIN_GUN_" + side + "_PIVOT_X"), p.get("MAIN_GUN_PIVOT_Y"),
                    p.get("MAIN_GUN_" + side + "_PIVOT_Z"), -state.getMainGunPitch());
        } else if (group.startsWith("autocannon_")) {
            boolean left = group.startsWith("autocannon_l_");
            String side = left ? "L" : "R";
            aroundY(matrix, p.get("AUTOCANNON_" + side + "_YAW_X"), p.get("AUTOCANNON_YAW_Y"),
                    p.get("AUTOCANNON_YAW_Z"), -((left ? state.getAutocannonLYaw() : state.getAutocannonRYaw()) - bodyYaw));
            if (group.endsWith("_pitch")) {
                aroundX(matrix, p.get("AUTOCANNON_" + side + "_PITCH_X"), p.get("AUTOCANNON_PITCH_Y"),
                        p.get("AUTOCANNON_PITCH_Z"), -(left ? state.getAutocannonLPitch() : state.getAutocannonRPitch()));
            }
        } else if (group.startsWith("missile_pod_")) {
            boolean left = group.startsWith("missile_pod_l_");
            String side = left ? "L" : "R";
            // Pod yaw is taken relative to core yaw because the core rotation above already
            // carries the pod.
            aroundY(matrix, p.get("MISSILE_POD_" + side + "_YAW_X"), p.get("MISSILE_POD_YAW_Y"),
                    p.get("MISSILE_POD_YAW_Z"), -((left ? state.getMissilePodLYaw() : state.getMissilePodRYaw()) - state.getCoreYaw()));
            if (group.endsWith("_pitch")) {
                aroundX(matrix, p.get("MISSILE_POD_" + side + "_PITCH_X"), p.get("MISSILE_POD_PITCH_Y"),
                        p.get("MISSILE_POD_PITCH_Z"), -(left ? state.getMissilePodLPitch() : state.getMissilePodRPitch()));
            }
        } else if (heaven && group.startsWith("launch_hatch_")) {
            boolean left = group.endsWith("_l");
            double open = DnvVehicleTransitionTimeline.hatchOpenProgress(
                    state.isPhaseTwo(), state.isTransitioning(), state.getTransitionTick());
            aroundY(matrix, p.get("LAUNCH_HATCH_" + (left ? "L" : "R") + "_X"), p.get("LAUNCH_HATCH_Y"),
                    p.get("LAUNCH_HATCH_Z"), (left ? 95 : -95) * open);
        }
        return matrix;
    }

    /**
     * JOML translate and rotate post-multiply, so each call rotates about the pivot in the space
     * left by the earlier calls.
     */
    private static void aroundY(Matrix4d matrix, double x, double y, double z, double angle) {
        matrix.translate(x, y, z).rotateY(Math.toRadians(angle)).translate(-x, -y, -z);
    }

    private static void aroundX(Matrix4d matrix, double x, double y, double z, double angle) {
        matrix.translate(x, y, z).rotateX(Math.toRadians(angle)).translate(-x, -y, -z);
    }

    /**
     * Both resources must exist. Any failure, including a digest mismatch, a missing JSON key or a
     * bad vector, is rethrown naming the namespace.
     */
    private static Model load(String namespace) {
        String root = "/assets/" + namespace + "/meshes/" + namespace;
        try (InputStream input = DnvTrackedBossHull.class.getResourceAsStream(root + "_collision.json");
             InputStream mesh = DnvTrackedBossHull.class.getResourceAsStream(root + ".shm")) {
            if (input == null || mesh == null) {
                throw new IllegalStateException("Missing tracked BOSS shape");
            }
            JsonObject json = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // HexFormat.of() yields lowercase hex and equals is case-sensitive, so mesh_sha256
            // must be stored in lowercase.
            if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(mesh.readAllBytes()))
                    .equals(json.get("mesh_sha256").getAsString())) {
                throw new IllegalStateException("Mesh/collider identity mismatch");
            }
            Map<String, Double> pivots = new HashMap<>();
            json.getAsJsonObject("pivots").entrySet()
                    .forEach(entry -> pivots.put(entry.getKey(), entry.getValue().getAsDouble()));
            List<Box> boxes = new ArrayList<>();
            for (JsonElement value : json.getAsJsonArray("boxes")) {
                JsonObject box = value.getAsJsonObject();
                boxes.add(new Box(box.get("group").getAsString(), vector(box, "center"), vector(box, "half")));
            }
            // Allows 1 to 16 boxes.
            if (boxes.isEmpty() || boxes.size() > 16) {
                throw new IllegalStateException("Tracked shape budget");
            }
            return new Model(List.copyOf(boxes), Map.copyOf(pivots));
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot load " + namespace + " collision model", failure);
        }
    }

    /**
     * Reads the first three elements. It rejects NaN or infinite values, and for half any axis at
     * or below zero.
     */
    private static Vector3d vector(JsonObject object, String key) {
        JsonArray array = object.getAsJsonArray(key);
        Vector3d v = new Vector3d(array.get(0).getAsDouble(), array.get(1).getAsDouble(),
                array.get(2).getAsDouble());
        if (!v.isFinite() || (key.equals("half") && Math.min(v.x, Math.min(v.y, v.z)) <= 0.0)) {
            throw new IllegalStateException("Invalid shape vector");
        }
        return v;
    }
}

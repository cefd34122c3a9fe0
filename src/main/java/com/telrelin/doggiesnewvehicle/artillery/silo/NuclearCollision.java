/*
 * Builds world-space collision boxes for three shapes from box lists loaded once, when the class
 * initializes. The silo's boxes are posed by an animation sampled at a frame, and the other two
 * shapes are posed only by yaw and pitch. Each query runs the local boxes through a rotation
 * matrix, takes the axis-aligned bounds of each result and shifts them by an origin. The resulting
 * lists can be merged with envelope. They can also be tested against an obstacle with sweep, which
 * gives the fraction of a move made before first touch, and that fraction can be passed to contact
 * to find the touching point.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class NuclearCollision {
    /**
     * One local-space box tagged with the animation group whose matrix poses it in silo; the other
     * two lists also carry a group, but their queries ignore it.
     */
    private record Piece(int group, AABB box) {
    }

    private static final List<Piece> SILO;
    private static final List<Piece> MISSILE;
    private static final List<Piece> DOGEGG;
    private static final NuclearMotion MOTION;

    static {
        // The try block closes all three streams. A missing resource, a malformed file or a failed
        // budget check throws here, and the JVM reports it as an ExceptionInInitializerError,
        // leaving the class unusable.
        try (
                InputStream input = NuclearCollision.class.getResourceAsStream("/data/doggiesnewvehicle/nuclear/collision.json");
                InputStream animation = NuclearCollision.class.getResourceAsStream("/assets/doggiesnewvehicle/meshes/nuclear_motion.nsm");
                InputStream egg = NuclearCollision.class.getResourceAsStream("/data/doggiesnewvehicle/nuclear/dogegg_collision.json")
        ) {
            if (input == null || animation == null || egg == null) {
                throw new IllegalStateException("Missing silo collision data");
            }
            JsonObject data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            SILO = parse(data.getAsJsonArray("silo"), 768);
            MISSILE = parse(data.getAsJsonArray("missile"), 64);
            DOGEGG = parse(JsonParser.parseReader(new InputStreamReader(egg, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("missile"), 12);
            MOTION = NuclearMotion.parse(animation.readAllBytes());
        } catch (IOException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    /**
     * Turns a JSON array of pieces into an immutable list holding between one and limit entries.
     * Each piece needs an integer group and six finite bounds, read as minX, minY, minZ, maxX,
     * maxY, maxZ, with every min strictly below its max, so a flat or inverted box is rejected.
     */
    private static List<Piece> parse(JsonArray values, int limit) {
        if (values.isEmpty() || values.size() > limit) {
            throw new IllegalArgumentException("Collision budget");
        }
        List<Piece> result = new ArrayList<>();
        for (JsonElement value : values) {
            JsonObject piece = value.getAsJsonObject();
            JsonArray bounds = piece.getAsJsonArray("bounds");
            if (bounds.size() != 6) {
                throw new IllegalArgumentException("Collision bounds");
            }
            double[] values6 = new double[6];
            for (int i = 0; i < 6; i++) {
                values6[i] = bounds.get(i).getAsDouble();
                if (!Double.isFinite(values6[i])) {
                    throw new IllegalArgumentException("Non-finite bounds");
                }
            }
            if (values6[0] >= values6[3] || values6[1] >= values6[4] || values6[2] >= values6[5]) {
                throw new IllegalArgumentException("Empty collision piece");
            }
            result.add(new Piece(piece.get("group").getAsInt(), new AABB(
                    values6[0], values6[1], values6[2], values6[3], values6[4], values6[5])));
        }
        return List.copyOf(result);
    }

    private NuclearCollision() {
    }

    public static List<AABB> silo(double frame, float yaw, Vec3 origin) {
        // The yaw is negated before rotating about Y. Because each group's sampled matrix is
        // multiplied on the right, this body rotation is applied after the animation.
        Matrix4f body = new Matrix4f().rotateY((float) Math.toRadians(-yaw));
        // Filled lazily during one call, so a group's pose is sampled only once however many
        // pieces share it; every group index must be below the motion's group count.
        Matrix4f[] groups = new Matrix4f[MOTION.groupCount()];
        List<AABB> result = new ArrayList<>(SILO.size());
        for (Piece piece : SILO) {
            int group = piece.group;
            if (groups[group] == null) {
                groups[group] = new Matrix4f(body).mul(MOTION.sample(group, (float) frame));
            }
            result.add(transform(piece.box, groups[group]).move(origin));
        }
        return List.copyOf(result);
    }

    public static List<AABB> missile(float yaw, float pitch, Vec3 origin) {
        // JOML appends each rotation on the right, so a point is first tilted about X by pitch
        // plus 90 degrees and then turned about Y by the negated yaw; at pitch -90 there is no
        // tilt.
        Matrix4f pose = new Matrix4f()
                .rotateY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch + 90));
        return MISSILE.stream().map(piece -> transform(piece.box, pose).move(origin)).toList();
    }

    public static List<AABB> dogEgg(float yaw, float pitch, Vec3 origin) {
        Matrix4f pose = new Matrix4f()
                .rotateY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch + 90));
        return DOGEGG.stream().map(piece -> transform(piece.box, pose).move(origin)).toList();
    }

    /**
     * Runs all eight corners through the matrix, picking min or max per axis from bits 0, 1 and 2
     * of i (i = 5 takes maxX, minY, maxZ). It returns their axis-aligned bounds, which enclose the
     * rotated box and can be larger than it; coordinates pass through float precision.
     */
    private static AABB transform(AABB box, Matrix4f matrix) {
        double x0 = Double.POSITIVE_INFINITY;
        double y0 = x0;
        double z0 = x0;
        double x1 = Double.NEGATIVE_INFINITY;
        double y1 = x1;
        double z1 = x1;
        Vector3f point = new Vector3f();
        for (int i = 0; i < 8; i++) {
            point.set(
                    (float) ((i & 1) == 0 ? box.minX : box.maxX),
                    (float) ((i & 2) == 0 ? box.minY : box.maxY),
                    (float) ((i & 4) == 0 ? box.minZ : box.maxZ)
            );
            matrix.transformPosition(point);
            x0 = Math.min(x0, point.x); y0 = Math.min(y0, point.y); z0 = Math.min(z0, point.z);
            x1 = Math.max(x1, point.x); y1 = Math.max(y1, point.y); z1 = Math.max(z1, point.z);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    /**
     * Smallest box holding every box in the list; an empty list makes get(0) throw.
     */
    public static AABB envelope(List<AABB> boxes) {
        AABB result = boxes.get(0);
        for (int i = 1; i < boxes.size(); i++) {
            result = result.minmax(boxes.get(i));
        }
        return result;
    }

    /**
     * Returns the smallest fraction of motion any box in body can travel before touching obstacle.
     * The result is 0 if a box already intersects it, and positive infinity if no box meets it or
     * motion is zero. Each box is reduced to its center by inflating the obstacle by the box's
     * half sizes and clipping the center's path against that. Example: a box of width 1 centered
     * at x=0, an obstacle starting at x=2 and motion (4,0,0) give an inflated face at 1.5, so the
     * fraction is 1.5/4 = 0.375.
     */
    public static double sweep(List<AABB> body, Vec3 motion, AABB obstacle) {
        double nearest = Double.POSITIVE_INFINITY;
        for (AABB box : body) {
            if (box.intersects(obstacle)) {
                return 0;
            }
            Vec3 center = box.getCenter();
            AABB expanded = obstacle.inflate(
                    box.getXsize() / 2, box.getYsize() / 2, box.getZsize() / 2);
            Optional<Vec3> hit = expanded.clip(center, center.add(motion));
            if (hit.isPresent() && motion.lengthSqr() > 0) {
                nearest = Math.min(nearest, center.distanceTo(hit.get()) / motion.length());
            }
        }
        return nearest;
    }

    /**
     * Finds the point on obstacle nearest to the moved centers of the boxes that hit at fraction,
     * normally the value sweep returned for the same body, motion and obstacle; it returns null
     * when no box matches.
     */
    public static Vec3 contact(List<AABB> body, Vec3 motion, AABB obstacle, double fraction) {
        Vec3 closest = null;
        double distance = Double.POSITIVE_INFINITY;
        for (AABB box : body) {
            // Only boxes whose own sweep hits at this fraction touch the obstacle.
            if (Math.abs(NuclearCollision.sweep(List.of(box), motion, obstacle) - fraction) > 1.0e-7) {
                continue;
            }
            // Clamping the moved center into the obstacle on each axis yields the obstacle's
            // closest point to that center.
            Vec3 center = box.getCenter().add(motion.scale(fraction));
            Vec3 point = new Vec3(
                    Math.max(obstacle.minX, Math.min(obstacle.maxX, center.x)),
                    Math.max(obstacle.minY, Math.min(obstacle.maxY, center.y)),
                    Math.max(obstacle.minZ, Math.min(obstacle.maxZ, center.z)));
            if (point.distanceToSqr(center) < distance) {
                distance = point.distanceToSqr(center);
                closest = point;
            }
        }
        return closest;
    }
}

// Stand-in for Superb Warfare's OBB: an oriented box (centre, half extents, rotation, part) with SAT collision and ray clip.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import java.util.Optional;

public class OBB {
    public Vector3d center;
    private Vector3d extents;
    private Quaterniond rotation;
    public Part part;

    public OBB(Vector3d center, Vector3d extents, Quaterniond rotation, Part part) {
        this.center = center;
        this.extents = extents;
        this.rotation = rotation;
        this.part = part;
    }

    public enum Part {
        EMPTY, BODY, TURRET, COLLISION, INTERACTIVE, WHEEL_LEFT, WHEEL_RIGHT, MAIN_ENGINE, SUB_ENGINE
    }

    public Vector3d extents() {
        return extents;
    }

    public Quaterniond rotation() {
        return rotation;
    }

    public void setCenter(Vector3d center) {
        this.center = center;
    }

    public void setExtents(Vector3d extents) {
        this.extents = extents;
    }

    public void updateRotation(Quaterniond rotation) {
        this.rotation = rotation;
    }

    /** The box's three local unit axes in world space. */
    public Vector3d[] getAxes() {
        return new Vector3d[]{
                rotation.transform(new Vector3d(1, 0, 0)),
                rotation.transform(new Vector3d(0, 1, 0)),
                rotation.transform(new Vector3d(0, 0, 1))
        };
    }

    public OBB move(Vec3 offset) {
        return new OBB(new Vector3d(center).add(offset.x, offset.y, offset.z), new Vector3d(extents),
                new Quaterniond(rotation), part);
    }

    public OBB inflate(double amount) {
        return new OBB(new Vector3d(center), new Vector3d(extents).add(amount, amount, amount),
                new Quaterniond(rotation), part);
    }

    private Vector3d toLocal(double x, double y, double z) {
        Vector3d local = new Vector3d(x, y, z).sub(center);
        return new Quaterniond(rotation).conjugate().transform(local);
    }

    public boolean contains(Vec3 point) {
        Vector3d local = toLocal(point.x, point.y, point.z);
        return Math.abs(local.x) <= extents.x && Math.abs(local.y) <= extents.y && Math.abs(local.z) <= extents.z;
    }

    /** First point where the segment from..to enters the box, if it does. */
    public Optional<Vector3d> clip(Vector3d from, Vector3d to) {
        Vector3d start = toLocal(from.x, from.y, from.z);
        Vector3d end = toLocal(to.x, to.y, to.z);
        double[] s = {start.x, start.y, start.z};
        double[] d = {end.x - start.x, end.y - start.y, end.z - start.z};
        double[] e = {extents.x, extents.y, extents.z};
        double enter = 0, exit = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (s[i] < -e[i] || s[i] > e[i]) return Optional.empty();
            } else {
                double t1 = (-e[i] - s[i]) / d[i];
                double t2 = (e[i] - s[i]) / d[i];
                enter = Math.max(enter, Math.min(t1, t2));
                exit = Math.min(exit, Math.max(t1, t2));
                if (enter > exit) return Optional.empty();
            }
        }
        return Optional.of(new Vector3d(to).sub(from).mul(enter).add(from));
    }

    public static Vector3d vec3ToVector3d(Vec3 vec) {
        return new Vector3d(vec.x, vec.y, vec.z);
    }

    public static Vec3 vector3dToVec3(Vector3d vec) {
        return new Vec3(vec.x, vec.y, vec.z);
    }

    public static AABB getWorldAABB(OBB obb) {
        Vector3d[] axes = obb.getAxes();
        double[] half = {obb.extents.x, obb.extents.y, obb.extents.z};
        double rx = 0, ry = 0, rz = 0;
        for (int i = 0; i < 3; i++) {
            rx += Math.abs(axes[i].x) * half[i];
            ry += Math.abs(axes[i].y) * half[i];
            rz += Math.abs(axes[i].z) * half[i];
        }
        Vector3d c = obb.center;
        return new AABB(c.x - rx, c.y - ry, c.z - rz, c.x + rx, c.y + ry, c.z + rz);
    }

    private static OBB fromAABB(AABB box) {
        Vec3 c = box.getCenter();
        return new OBB(new Vector3d(c.x, c.y, c.z),
                new Vector3d(box.getXsize() / 2, box.getYsize() / 2, box.getZsize() / 2), new Quaterniond(), Part.EMPTY);
    }

    public static boolean isColliding(OBB a, OBB b) {
        return separation(a, b) != null;
    }

    public static boolean isColliding(OBB obb, AABB box) {
        return separation(obb, fromAABB(box)) != null;
    }

    /** Minimum translation that pushes the OBB out of the AABB, or null when they do not overlap. */
    public static Vector3d computeObbAabbMtv(OBB obb, AABB box) {
        return separation(obb, fromAABB(box));
    }

    private static double radius(OBB box, Vector3d[] axes, Vector3d axis) {
        return Math.abs(axes[0].dot(axis)) * box.extents.x
                + Math.abs(axes[1].dot(axis)) * box.extents.y
                + Math.abs(axes[2].dot(axis)) * box.extents.z;
    }

    /** Separating axis test; returns the smallest push of a out of b, or null when separated. */
    private static Vector3d separation(OBB a, OBB b) {
        Vector3d[] axesA = a.getAxes();
        Vector3d[] axesB = b.getAxes();
        Vector3d[] candidates = new Vector3d[15];
        int n = 0;
        for (Vector3d axis : axesA) candidates[n++] = axis;
        for (Vector3d axis : axesB) candidates[n++] = axis;
        for (Vector3d u : axesA) for (Vector3d v : axesB) candidates[n++] = u.cross(v, new Vector3d());
        Vector3d delta = new Vector3d(a.center).sub(b.center);
        double best = Double.MAX_VALUE;
        Vector3d bestAxis = null;
        for (Vector3d candidate : candidates) {
            double length = candidate.length();
            if (length < 1.0E-9) continue;
            Vector3d axis = new Vector3d(candidate).div(length);
            double distance = delta.dot(axis);
            double overlap = radius(a, axesA, axis) + radius(b, axesB, axis) - Math.abs(distance);
            if (overlap < 0) return null;
            if (overlap < best) {
                best = overlap;
                bestAxis = distance < 0 ? axis.negate() : axis;
            }
        }
        return bestAxis == null ? new Vector3d() : bestAxis.mul(best);
    }
}

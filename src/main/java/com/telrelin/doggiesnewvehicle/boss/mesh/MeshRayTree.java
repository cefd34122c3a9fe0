/*
 * Builds a bounding-box tree over a flat triangle stream and answers whether the segment between
 * two points crosses any triangle. The constructor reads a position from each 8-float vertex.
 * build splits triangles at the median centroid along the longest box axis until leaves hold at
 * most 8. intersects walks the tree with a slab test on each box before a per-triangle test. The
 * segment is parametrised from 0 at from to 1 at to, and every test uses that range.
 */
package com.telrelin.doggiesnewvehicle.boss.mesh;

import java.util.Arrays;
import java.util.Comparator;

final class MeshRayTree {
    private record Triangle(MothershipRig.V a, MothershipRig.V b, MothershipRig.V c) {}
    private record Node(MothershipRig.V min, MothershipRig.V max, Node left, Node right, Triangle[] leaf) {}

    /**
     * Null only when the stream holds no whole triangle, in which case intersects is always false.
     */
    private final Node root;

    MeshRayTree(float[] stream) {
        // 8 floats per vertex, 3 vertices per triangle.
        Triangle[] triangles = new Triangle[stream.length / 24];
        // Floats after the last whole 24-float group are ignored by the division above.
        for (int index = 0; index < triangles.length; index++) {
            int i = index * 24;
            triangles[index] = new Triangle(v(stream, i), v(stream, i + 8),
                    v(stream, i + 16));
        }
        root = build(triangles);
    }

    /** Returns true for any mesh face strictly between the two endpoints. */
    boolean intersects(MothershipRig.V from, MothershipRig.V to) {
        // direction is left unnormalised, so parameter 1 lands exactly on to.
        MothershipRig.V direction = to.sub(from);
        return hit(root, from, direction);
    }

    private static Node build(Triangle[] triangles) {
        if (triangles.length == 0) return null;
        double[] minimum = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] maximum = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Triangle triangle : triangles) for (MothershipRig.V vertex : new MothershipRig.V[]{
                triangle.a, triangle.b, triangle.c}) for (int axis = 0; axis < 3; axis++) {
            minimum[axis] = Math.min(minimum[axis], at(vertex, axis));
            maximum[axis] = Math.max(maximum[axis], at(vertex, axis));
        }
        MothershipRig.V min = new MothershipRig.V(minimum[0], minimum[1], minimum[2]);
        MothershipRig.V max = new MothershipRig.V(maximum[0], maximum[1], maximum[2]);
        // Eight or fewer triangles stay together in one leaf with their bounding box.
        if (triangles.length <= 8) return new Node(min, max, null, null, triangles);
        int axis = 0;
        for (int i = 1; i < 3; i++) if (maximum[i] - minimum[i] > maximum[axis] - minimum[axis]) axis = i;
        final int selectedAxis = axis;
        // Sorts the given array in place by centroid on the longest axis; the two halves are
        // copies, so the children never share an array.
        Arrays.sort(triangles, Comparator.comparingDouble(t -> (at(t.a, selectedAxis)
                + at(t.b, selectedAxis) + at(t.c, selectedAxis)) / 3.0));
        // e.g. 9 triangles split into 4 and 5, so with more than 8 both children are non-empty.
        int middle = triangles.length / 2;
        return new Node(min, max, build(Arrays.copyOfRange(triangles, 0, middle)),
                build(Arrays.copyOfRange(triangles, middle, triangles.length)), null);
    }

    private static boolean hit(Node node, MothershipRig.V origin, MothershipRig.V direction) {
        if (node == null) return false;
        // The window starts as the whole segment [0, 1], and each axis slab narrows it.
        double near = 0, far = 1;
        for (int axis = 0; axis < 3; axis++) {
            double delta = at(direction, axis), position = at(origin, axis);
            // Boxes are padded by 1e-7 so zero-thickness boxes from axis-aligned faces are still
            // entered.
            double low = at(node.min, axis) - 1e-7, high = at(node.max, axis) + 1e-7;
            // A segment parallel to this slab passes only if its fixed coordinate lies inside it.
            if (Math.abs(delta) < 1e-12) {
                if (position < low || position > high) return false;
            } else {
                double a = (low - position) / delta, b = (high - position) / delta;
                near = Math.max(near, Math.min(a, b));
                far = Math.min(far, Math.max(a, b));
                if (near > far) return false;
            }
        }
        // Inner node: test left, then right, stopping at the first hit.
        if (node.leaf == null) return hit(node.left, origin, direction) || hit(node.right, origin, direction);
        for (Triangle t : node.leaf) {
            // Möller-Trumbore test: u and v are the barycentric weights of the crossing, and a
            // near-zero det means the segment runs parallel to the face, so it is skipped.
            MothershipRig.V edgeA = t.b.sub(t.a), edgeB = t.c.sub(t.a);
            MothershipRig.V p = direction.cross(edgeB);
            double det = edgeA.dot(p);
            if (Math.abs(det) < 1e-10) continue;
            double inverse = 1 / det;
            MothershipRig.V offset = origin.sub(t.a);
            double u = inverse * offset.dot(p);
            if (u < 0 || u > 1) continue;
            MothershipRig.V q = offset.cross(edgeA);
            double v = inverse * direction.dot(q);
            if (v < 0 || u + v > 1) continue;
            double distance = inverse * edgeB.dot(q);
            // The crossing must lie strictly inside the segment with a 1e-7 margin, so faces
            // touching either endpoint do not count; e.g. 0.5 counts, 0 or 1 does not.
            if (distance > 1e-7 && distance < 1 - 1e-7) return true;
        }
        return false;
    }
    private static MothershipRig.V v(float[] data, int i) {
        return new MothershipRig.V(data[i], data[i + 1], data[i + 2]);
    }
    /**
     * Maps axis 0, 1, 2 to x, y, z so the build and slab loops can iterate over axes.
     */
    private static double at(MothershipRig.V vector, int axis) {
        return axis == 0 ? vector.x() : axis == 1 ? vector.y() : vector.z();
    }
}

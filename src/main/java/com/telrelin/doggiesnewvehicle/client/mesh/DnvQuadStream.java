/*
 * Turns a triangle vertex stream into four-vertex quads and memoizes the result per input array.
 * When a triangle shares an edge with the next one, the two are merged; a lone triangle is padded
 * instead. quads is the entry point, and convert does the pairing through mergeCorners, which
 * compares vertices with same.
 */
package com.telrelin.doggiesnewvehicle.client.mesh;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/** Reconstructs compact quads from triangle streams and caches the result per stream. */
public final class DnvQuadStream {
    private static final int VERTEX_STRIDE = DnvTurretMesh.FLOATS_PER_VERTEX;
    private static final int TRIANGLE_STRIDE = VERTEX_STRIDE * 3;
    private static final int QUAD_STRIDE = VERTEX_STRIDE * 4;
    /**
     * Keyed by array identity, since arrays do not override equals. The returned array is shared
     * by every caller that passes the same input array.
     */
    private static final Map<float[], float[]> CACHE = new WeakHashMap<>();

    private DnvQuadStream() {
    }

    public static float[] quads(float[] triangles) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(triangles, DnvQuadStream::convert);
        }
    }

    static float[] convert(float[] triangles) {
        if (triangles.length % TRIANGLE_STRIDE != 0)
            throw new IllegalArgumentException("Incomplete triangle stream");
        // An empty stream is returned as is, not copied.
        if (triangles.length == 0) return triangles;
        // Sized for the worst case, where no triangle pairs and each grows from three to four
        // vertices; it is trimmed at the end.
        float[] result = new float[triangles.length / TRIANGLE_STRIDE * QUAD_STRIDE];
        int used = 0;
        for (int first = 0; first < triangles.length; first += TRIANGLE_STRIDE) {
            int second = first + TRIANGLE_STRIDE;
            int[] merge = second < triangles.length ? mergeCorners(triangles, first, second) : null;
            if (merge != null) {
                for (int corner : merge) {
                    System.arraycopy(triangles, corner, result, used, VERTEX_STRIDE);
                    used += VERTEX_STRIDE;
                }
                // Also skips the partner triangle, so two merged triangles consume six input
                // vertices and emit four.
                first = second;
            } else {
                System.arraycopy(triangles, first, result, used, TRIANGLE_STRIDE);
                used += TRIANGLE_STRIDE;
                // An unpaired triangle becomes a degenerate quad by repeating its third vertex.
                System.arraycopy(triangles, first + VERTEX_STRIDE * 2, result, used, VERTEX_STRIDE);
                used += VERTEX_STRIDE;
            }
        }
        return Arrays.copyOf(result, used);
    }

    /**
     * Tries each rotation of the first triangle, skipping it if any two corners are equal. The
     * second triangle must run before then after, crossing the shared edge opposite to the first's
     * winding, and its third vertex must be new. The result comes back in quad order.
     */
    private static int[] mergeCorners(float[] stream, int first, int second) {
        for (int unique = 0; unique < 3; unique++) {
            int before = first + ((unique + 2) % 3) * VERTEX_STRIDE;
            int middle = first + unique * VERTEX_STRIDE;
            int after = first + ((unique + 1) % 3) * VERTEX_STRIDE;
            if (same(stream, before, middle)
                    || same(stream, middle, after)
                    || same(stream, before, after)) continue;
            for (int start = 0; start < 3; start++) {
                int nextBefore = second + start * VERTEX_STRIDE;
                int nextAfter = second + ((start + 1) % 3) * VERTEX_STRIDE;
                int nextUnique = second + ((start + 2) % 3) * VERTEX_STRIDE;
                if (same(stream, before, nextBefore)
                        && same(stream, after, nextAfter)
                        && !same(stream, nextUnique, middle)
                        && !same(stream, nextUnique, before)
                        && !same(stream, nextUnique, after))
                    return new int[] {before, middle, after, nextUnique};
            }
        }
        return null;
    }

    /**
     * Compares every float of the vertex bitwise, so 0.0 and -0.0 count as different.
     */
    private static boolean same(float[] stream, int left, int right) {
        for (int index = 0; index < VERTEX_STRIDE; index++)
            if (Float.floatToRawIntBits(stream[left + index])
                    != Float.floatToRawIntBits(stream[right + index])) return false;
        return true;
    }
}

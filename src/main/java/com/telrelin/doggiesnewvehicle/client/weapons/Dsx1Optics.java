/*
 * Derives a lens box from glass mesh vertices and builds matrices that carry that box towards the
 * centre of the projected view as aim-down-sights progress rises. from() scans the triangles
 * twice: once for the z range, and once for the x/y bounds of the rear face. correction() computes
 * a blended camera-space pose from a reference matrix and a projection. renderCorrection() feeds
 * it the modelView-premultiplied reference, may push the result back past the near plane using the
 * animated pose, and re-expresses it in the space before modelView.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * x and y are the centre of the rear face and rearZ and frontZ are the largest and smallest vertex
 * z. halfWidth and halfHeight are half the rear face's extents, all in the glass part's
 * coordinates.
 */
public record Dsx1Optics(float x, float y, float rearZ, float frontZ,
                         float halfWidth, float halfHeight) {

    /**
     * Returns null for a missing or empty part, a rear face that collapses to a line or point, or
     * a part with no depth, so callers must handle a null lens.
     */
    public static Dsx1Optics from(Dsx1Mesh.Part glass) {
        if (glass == null || glass.triangles() == 0) {
            return null;
        }
        // Vertex i's z is read as value(i, 2); the most positive z becomes rearZ and the most
        // negative frontZ, matching the -z forward axis used in correction().
        float rearZ = -Float.MAX_VALUE;
        float frontZ = Float.MAX_VALUE;
        for (int i = 0; i < glass.triangles() * 3; i++) {
            rearZ = Math.max(rearZ, glass.value(i, 2));
            frontZ = Math.min(frontZ, glass.value(i, 2));
        }
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i < glass.triangles() * 3; i++) {
            if (Math.abs(glass.value(i, 2) - rearZ) > 1.0E-5F) {
                continue;
            }
            minX = Math.min(minX, glass.value(i, 0));
            maxX = Math.max(maxX, glass.value(i, 0));
            minY = Math.min(minY, glass.value(i, 1));
            maxY = Math.max(maxY, glass.value(i, 1));
        }
        if (!(maxX > minX && maxY > minY && rearZ > frontZ)) {
            return null;
        }
        return new Dsx1Optics((minX + maxX) * .5F, (minY + maxY) * .5F,
                rearZ, frontZ, (maxX - minX) * .5F, (maxY - minY) * .5F);
    }

    /** Depth just in front of the front scope face. */
    public float reticleZ() {
        return frontZ + 0.006F;
    }

    /** Reticle size scaled from the smaller half-extent of the lens. */
    public float reticleSize() {
        return 0.86F * Math.min(halfWidth, halfHeight) * 1024.0F / 178.0F;
    }

    public Matrix4f renderCorrection(Matrix4fc modelView, Matrix4fc reference,
                                     Matrix4fc projection, double ads) {
        return renderCorrection(modelView, reference, reference, projection, ads);
    }

    /** Corrects camera-facing vertices whose animated model matrix differs from the reference pose. */
    public Matrix4f renderCorrection(Matrix4fc modelView, Matrix4fc reference,
                                     Matrix4fc actual, Matrix4fc projection, double ads) {
        // Non-finite input, ads of zero or less, or a singular modelView (inverted below) yields
        // the identity, leaving the model where it is.
        if (!Double.isFinite(ads) || ads <= 0.0
                || !finite(modelView) || !finite(reference) || !finite(actual)
                || !finite(projection)
                || Math.abs(modelView.determinant()) < 1.0E-8F) {
            return new Matrix4f();
        }

        Matrix4f cameraReference = new Matrix4f(modelView).mul(reference);
        Matrix4f cameraCorrection = correction(cameraReference, projection, ads);
        // For a standard perspective matrix this is the near distance: m32 = 2fn/(n-f) and m22 - 1
        // = 2f/(n-f), so the ratio is n.
        float near = projection.m32() / (projection.m22() - 1.0F);
        // A non-finite or non-positive near, or m23 not close to -1 (an orthographic projection
        // has m23 = 0), skips the retreat.
        if (!Float.isFinite(near) || near <= 0.0F || projection.m23() >= -.5F) {
            // Conjugating by modelView turns the camera-space correction into one applied before
            // modelView, so the caller's modelView stays in the chain.
            return new Matrix4f(modelView).invert().mul(cameraCorrection).mul(modelView);
        }

        // The view-specific animated model can pass the Minecraft near plane even when the
        // neutral reference does not. Retreat just enough to keep every scope vertex visible.
        Matrix4f cameraActual = new Matrix4f(cameraCorrection).mul(modelView).mul(actual);
        float nearest = -Float.MAX_VALUE;
        for (float z : new float[]{rearZ, frontZ})
            for (int sx : new int[]{-1, 1})
                for (int sy : new int[]{-1, 1}) {
                    Vector3f point = cameraActual.transformPosition(new Vector3f(
                            x + sx * halfWidth, y + sy * halfHeight, z));
                    nearest = Math.max(nearest, point.z);
                }
        // Each corner must sit at z <= -(near + 0.008). Example: near 0.05 and nearest -0.04 give
        // retreat 0.018, while a nearest of -0.1 gives 0.
        float retreat = Math.max(0.0F, near + 0.008F + nearest);
        // Moves along the same ray (m20/m00, m21/m11, -1) that correction() aims at, so the lens
        // keeps its screen position while backing away.
        cameraCorrection.m30(cameraCorrection.m30()
                + retreat * projection.m20() / projection.m00());
        cameraCorrection.m31(cameraCorrection.m31()
                + retreat * projection.m21() / projection.m11());
        cameraCorrection.m32(cameraCorrection.m32() - retreat);
        return new Matrix4f(modelView).invert().mul(cameraCorrection).mul(modelView);
    }

    /**
     * Returns the correction that moves the scope from the reference pose towards the centre
     * of the projected view, blended by the aim-down-sights progress.
     */
    public Matrix4f correction(Matrix4fc reference, Matrix4fc projection, double ads) {
        if (!Double.isFinite(ads) || ads <= 0.0 || !finite(reference)
                || !finite(projection)
                || Math.abs(reference.determinant()) < 1.0E-8F
                || Math.abs(projection.m11()) < .001F
                || Math.abs(projection.m00()) < .001F) {
            return new Matrix4f();
        }

        // ads is doubled and clamped, so the move completes at ads 0.5, and is then eased with
        // smoothstep. Example: ads 0.1 gives 0.2, eased to 0.04 * 2.6 = 0.104.
        float blend = (float) Math.min(1.0, ads * 2.0);
        blend = blend * blend * (3.0F - 2.0F * blend);
        Vector3f centre = reference.transformPosition(new Vector3f(x, y, rearZ));
        Vector3f forward = reference.transformDirection(new Vector3f(0, 0, -1)).normalize();
        Vector3f up = reference.transformDirection(new Vector3f(0, 1, 0));
        // This is the ray through the projection's centre in camera space; a symmetric projection
        // has m20 = m21 = 0, giving (0, 0, -1).
        Vector3f ray = new Vector3f(projection.m20() / projection.m00(),
                projection.m21() / projection.m11(), -1.0F);
        Vector3f direction = new Vector3f(ray).normalize();

        Quaternionf aim = new Quaternionf().rotationTo(forward, direction);
        aim.transform(up);
        up.fma(-up.dot(direction), direction).normalize();
        // right has no y component, so targetUp is the ray's level up, which is (0, 1, 0) for ray
        // (0, 0, -1). roll is the signed angle about the ray from the rotated up to targetUp.
        Vector3f right = new Vector3f(1, 0, ray.x).normalize();
        Vector3f targetUp = new Vector3f(right).cross(direction).normalize();
        float roll = (float) Math.atan2(direction.dot(new Vector3f(up).cross(targetUp)), up.dot(targetUp));
        Quaternionf targetRotation = new Quaternionf().rotationAxis(roll, direction).mul(aim);

        Vector3f extentX = reference.transformDirection(new Vector3f(halfWidth, 0, 0));
        Vector3f extentY = reference.transformDirection(new Vector3f(0, halfHeight, 0));
        targetRotation.transform(extentX);
        targetRotation.transform(extentY);
        float radiusY = Math.abs(projection.m11() * extentX.y + projection.m21() * extentX.z)
                + Math.abs(projection.m11() * extentY.y + projection.m21() * extentY.z);
        float radiusX = Math.abs(projection.m00() * extentX.x + projection.m20() * extentX.z)
                + Math.abs(projection.m00() * extentY.x + projection.m20() * extentY.z);
        // Fit both projected axes of the lens inside the viewport after the roll.
        float depthMargin = Math.abs(extentX.z) + Math.abs(extentY.z);
        Vector3f span = reference.transformDirection(new Vector3f(0, 0, frontZ - rearZ));
        targetRotation.transform(span);
        // Projected half-size is about radius / distance, so dividing by 0.72 and 0.76 gives the
        // depth at which the lens spans those fractions vertically and horizontally. The z extents
        // and lens depth are added, with 0.025 as the floor.
        float distance = Math.max(.025F,
                depthMargin + Math.max(radiusY / .72F, radiusX / .76F) - span.z);

        // At blend 0 the target is the centre and the rotation is the identity, so the matrix is
        // the identity. At blend 1 the rear centre lands on the ray at that distance, fully
        // rotated about itself.
        Vector3f target = new Vector3f(centre).lerp(new Vector3f(ray).mul(distance), blend);
        Quaternionf rotation = new Quaternionf().slerp(targetRotation, blend);
        return new Matrix4f().translation(target).rotate(rotation)
                .translate(-centre.x, -centre.y, -centre.z);
    }

    private static boolean finite(Matrix4fc matrix) {
        return Float.isFinite(matrix.m00()) && Float.isFinite(matrix.m01())
                && Float.isFinite(matrix.m02()) && Float.isFinite(matrix.m03())
                && Float.isFinite(matrix.m10()) && Float.isFinite(matrix.m11())
                && Float.isFinite(matrix.m12()) && Float.isFinite(matrix.m13())
                && Float.isFinite(matrix.m20()) && Float.isFinite(matrix.m21())
                && Float.isFinite(matrix.m22()) && Float.isFinite(matrix.m23())
                && Float.isFinite(matrix.m30()) && Float.isFinite(matrix.m31())
                && Float.isFinite(matrix.m32()) && Float.isFinite(matrix.m33());
    }
}

/*
 * Computes the position and normal matrices for one model part, writing into reused fields so that
 * a frame allocates no new matrices per part.
 */
package com.telrelin.libertad.client;

import com.telrelin.libertad.naval.MountGeometry;
import com.telrelin.libertad.ship.ShipModel;

import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;

final class ShipRenderPose {
    final Matrix4f position = new Matrix4f();
    final Matrix3f normal = new Matrix3f();
    private final Matrix4d part = new Matrix4d();
    private final Matrix4f local = new Matrix4f();
    private final Matrix3f inverseNormal = new Matrix3f();

    void update(
            ShipModel model,
            Matrix4d transform,
            Matrix4f base,
            Matrix3f baseNormal,
            int index,
            MountGeometry.Angles angles,
            double propellerAngle) {
        if (index == 0) {
            local.set(transform);
        } else {
            // Parts from 53 on use anti-aircraft mount (index - 53) / 2 with the odd-offset flag,
            // parts 49 to 52 use the propeller spin, and the rest use the model's mount transform.
            Matrix4d oriented = index >= 53
                    ? model.aaTransform(
                            model.aaMounts.get((index - 53) / 2),
                            angles,
                            (index - 53) % 2 == 1)
                    : index >= 49
                            ? model.propellerTransform(index, propellerAngle)
                            : model.transform(index, angles);
            // The product is written into part, which leaves the caller's transform unchanged for
            // later parts.
            local.set(transform.mul(oriented, part));
        }
        base.mul(local, position);
        // The inverse transpose keeps normals perpendicular to their surfaces when the part
        // transform scales unevenly.
        baseNormal.mul(inverseNormal.set(local).invert().transpose(), normal);
    }
}

// Stand-in for Minecraft's Transformation: a real affine matrix with compose and vertex transforms.
package com.mojang.math;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class Transformation {
    private static final Transformation IDENTITY = new Transformation(new Matrix4f());

    private final Matrix4f matrix;

    public Transformation(Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public static Transformation identity() {
        return IDENTITY;
    }

    public Transformation compose(Transformation other) {
        return new Transformation(new Matrix4f(matrix).mul(other.matrix));
    }

    public boolean isIdentity() {
        return matrix.equals(new Matrix4f());
    }

    public Transformation blockCenterToCorner() {
        Matrix4f result = new Matrix4f().translation(0.5F, 0.5F, 0.5F).mul(matrix).translate(-0.5F, -0.5F, -0.5F);
        return new Transformation(result);
    }

    public void transformPosition(Vector4f position) {
        matrix.transform(position);
    }

    public void transformNormal(Vector3f normal) {
        Matrix3f normalMatrix = new Matrix3f(matrix);
        if (Math.abs(normalMatrix.determinant()) > 1.0E-12F) {
            normalMatrix.invert().transpose();
        }
        normalMatrix.transform(normal);
        if (normal.lengthSquared() > 0.0F) {
            normal.normalize();
        }
    }
}

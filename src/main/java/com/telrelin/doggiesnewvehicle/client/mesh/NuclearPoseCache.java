/*
 * Keeps one position matrix and one normal matrix per group of the bound NuclearMotion. A group is
 * re-sampled only when asked for a different frame than last time. prepare must bind a non-null
 * motion before position is called.
 */
package com.telrelin.doggiesnewvehicle.client.mesh;

import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearMotion;

import java.util.Arrays;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Caches per-group pose samples of a nuclear motion clip, resampling only when the frame changes. */
public final class NuclearPoseCache {
    private NuclearMotion motion;
    private NuclearMotion.Sampler sampler;
    private float[] frames;
    private Matrix4f[] positions;
    private Matrix3f[] normals;

    /** Binds a motion clip and invalidates samples from any previous clip. */
    public void prepare(NuclearMotion next) {
        if (motion == next) return;
        if (next == null) {
            motion = null;
            sampler = null;
            frames = null;
            positions = null;
            normals = null;
            return;
        }
        motion = next;
        sampler = next.sampler();
        frames = new float[next.groupCount()];
        // NaN compares unequal to every frame, so each group's first position call always samples.
        Arrays.fill(frames, Float.NaN);
        positions = new Matrix4f[frames.length];
        normals = new Matrix3f[frames.length];
    }

    public Matrix4f position(int group, float frame) {
        // Matrices are allocated once per group and then overwritten in place, so a returned
        // matrix changes on that group's next sample.
        if (frames[group] != frame) {
            if (positions[group] == null) {
                positions[group] = new Matrix4f();
                normals[group] = new Matrix3f();
            }
            sampler.sample(group, frame, positions[group]);
            // The inverse transpose of the upper 3x3 keeps normals perpendicular under non-uniform
            // scale.
            normals[group].set(positions[group]).invert().transpose();
            frames[group] = frame;
        }
        return positions[group];
    }

    public Matrix3f normal(int group) {
        // Null until position has been called for this group, and holds the normal for the most
        // recently sampled frame.
        return normals[group];
    }
}

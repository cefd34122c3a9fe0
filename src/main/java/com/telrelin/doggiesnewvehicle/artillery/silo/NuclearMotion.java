/*
 * Parses a binary stream of per-frame 4x4 transforms for several groups and samples them at
 * fractional frames. Parsing checks header, shape and frame numbering, then the constructor splits
 * each matrix's 3x3 part into a rotation and a stretch. Sampling interpolates translation
 * linearly, rotation by slerp and stretch linearly, then rebuilds the matrix; Sampler does the
 * same into caller-supplied storage with reused scratch objects.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NuclearMotion {
    private final Matrix4f[][] samples;
    private final Quaternionf[][] rotations;
    private final Matrix3f[][] stretches;

    /**
     * Precomputes per-frame rotation quaternions and stretch matrices aligned with samples;
     * consecutive equal frames share one matrix instance and reuse the previous decomposition.
     */
    private NuclearMotion(Matrix4f[][] samples) {
        this.samples = samples;
        rotations = new Quaternionf[samples.length][];
        stretches = new Matrix3f[samples.length][];
        for (var g = 0; g < samples.length; g++) {
            rotations[g] = new Quaternionf[samples[g].length];
            stretches[g] = new Matrix3f[samples[g].length];
            for (var frame = 0; frame < samples[g].length; frame++) {
                if (frame > 0 && samples[g][frame].equals(samples[g][frame - 1])) {
                    samples[g][frame] = samples[g][frame - 1];
                    rotations[g][frame] = rotations[g][frame - 1];
                    stretches[g][frame] = stretches[g][frame - 1];
                    continue;
                }
                var linear = new Matrix3f(samples[g][frame]);
                // A determinant at or below 1e-8 means a singular or mirrored basis, which has no
                // proper rotation factor.
                if (linear.determinant() <= 1.0E-8F) {
                    throw new IllegalArgumentException("Singular or reflected motion");
                }
                // Polar decomposition: iterate towards the closest rotation, the rest is stretch.
                var rotation = new Matrix3f(linear);
                // Each step averages the matrix with its inverse transpose, stopping after 32
                // steps or when successive results agree within 1e-6.
                for (var step = 0; step < 32; step++) {
                    var next = new Matrix3f(rotation)
                            .invert()
                            .transpose()
                            .add(rotation)
                            .scale(0.5F);
                    var converged = next.equals(rotation, 1.0E-6F);
                    rotation = next;
                    if (converged) {
                        break;
                    }
                }
                rotations[g][frame] = rotation
                        .getNormalizedRotation(new Quaternionf())
                        .normalize();
                // Stretch is the rotation transposed times the original, so rotation times stretch
                // gives back the linear part.
                stretches[g][frame] = new Matrix3f(rotation).transpose().mul(linear);
            }
        }
    }

    public int groupCount() {
        return samples.length;
    }

    public static NuclearMotion parse(byte[] bytes) {
        if (bytes.length > 18_900_000) {
            throw new IllegalArgumentException("Motion budget exceeded");
        }
        var buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // "NSM1" magic followed by format version 1
        if (buffer.getInt() != 0x314D534E || buffer.getInt() != 1) {
            throw new IllegalArgumentException("Invalid NSM1");
        }
        var groups = buffer.getInt();
        var frames = buffer.getInt();
        // After the 16-byte header the payload must be exactly one float per frame number plus 16
        // floats per group frame; 2 groups by 3 frames need 3*4 + 2*3*64 = 396 bytes.
        if (groups < 1 || groups > 96 || frames < 2 || frames > 3072
                || buffer.remaining() != frames * 4 + groups * frames * 64) {
            throw new IllegalArgumentException("Invalid motion shape");
        }
        for (var frame = 0; frame < frames; frame++) {
            // Frame numbers start at 1 and must increase by exactly one.
            if (buffer.getFloat() != frame + 1) {
                throw new IllegalArgumentException("Non-contiguous motion");
            }
        }
        var data = new Matrix4f[groups][frames];
        for (var g = 0; g < groups; g++) {
            for (var frame = 0; frame < frames; frame++) {
                // Each matrix is 16 finite floats, passed to Matrix4f.set(float[]) in stored
                // order.
                var values = new float[16];
                for (var i = 0; i < values.length; i++) {
                    values[i] = buffer.getFloat();
                    if (!Float.isFinite(values[i])) {
                        throw new IllegalArgumentException("Invalid matrix");
                    }
                }
                data[g][frame] = new Matrix4f().set(values);
            }
        }
        return new NuclearMotion(data);
    }

    /**
     * Frames are numbered from 1, so frame 1 hits the first sample; with 10 frames, frame 3.25
     * gives cursor 2.25 and blends samples 2 and 3 with weight 0.25, while frames past either end
     * clamp to the first or last sample.
     */
    public Matrix4f sample(int group, float frame) {
        if (group < 0 || group >= samples.length || !Float.isFinite(frame)) {
            throw new IllegalArgumentException("Invalid motion sample");
        }
        var cursor = Mth.clamp(frame - 1F, 0F, samples[group].length - 1);
        var lower = (int) cursor;
        var upper = Math.min(lower + 1, samples[group].length - 1);
        var fraction = cursor - lower;
        var left = samples[group][lower];
        // Whole frames return a copy of the stored matrix, skipping the decompose-and-rebuild
        // round trip.
        if (fraction == 0F) {
            return new Matrix4f(left);
        }
        var right = samples[group][upper];
        var position = left.getTranslation(new Vector3f())
                .lerp(right.getTranslation(new Vector3f()), fraction);
        var rotation = new Quaternionf(rotations[group][lower])
                .slerp(rotations[group][upper], fraction);
        var stretch = new Matrix3f(stretches[group][lower])
                .lerp(stretches[group][upper], fraction);
        // The blended linear part is rotation times stretch, matching how the constructor split
        // it.
        var linear = new Matrix3f().rotation(rotation).mul(stretch);
        return new Matrix4f().set(linear).setTranslation(position);
    }

    public Sampler sampler() {
        return new Sampler();
    }

    /**
     * Holds scratch vectors and matrices reused on every call, so one Sampler must not be used by
     * two threads at once; each result is written into destination, which is also returned.
     */
    public final class Sampler {
        private final Vector3f position = new Vector3f();
        private final Vector3f nextPosition = new Vector3f();
        private final Quaternionf rotation = new Quaternionf();
        private final Matrix3f stretch = new Matrix3f();
        private final Matrix3f linear = new Matrix3f();

        public Matrix4f sample(int group, float frame, Matrix4f destination) {
            if (group < 0 || group >= samples.length || !Float.isFinite(frame)) {
                throw new IllegalArgumentException("Invalid motion sample");
            }
            var cursor = Mth.clamp(frame - 1F, 0F, NuclearMotion.this.samples[group].length - 1);
            var lower = (int) cursor;
            var upper = Math.min(lower + 1, NuclearMotion.this.samples[group].length - 1);
            var fraction = cursor - lower;
            var left = NuclearMotion.this.samples[group][lower];
            if (fraction == 0F) {
                return destination.set(left);
            }
            var right = NuclearMotion.this.samples[group][upper];
            left.getTranslation(position).lerp(right.getTranslation(nextPosition), fraction);
            rotation.set(NuclearMotion.this.rotations[group][lower])
                    .slerp(NuclearMotion.this.rotations[group][upper], fraction);
            stretch.set(NuclearMotion.this.stretches[group][lower])
                    .lerp(NuclearMotion.this.stretches[group][upper], fraction);
            linear.rotation(rotation).mul(stretch);
            return destination.set(linear).setTranslation(position);
        }
    }
}

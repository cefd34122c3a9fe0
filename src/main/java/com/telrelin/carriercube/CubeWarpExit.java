/*
 * Emits the vertices of the exit warp effect for a given age in ticks. Nothing is drawn outside 0
 * ≤ age < 40. Over the first 14 ticks, two tapering octagonal streaks along Z shrink and fade.
 * Over the first 20 ticks, an octagonal ring widens from radius 5 to 40, and it fades out by tick
 * 32. Every shape is written as groups of four corner vertices through the sink. The timings are
 * eased by smooth().
 */
package com.telrelin.carriercube;

import com.telrelin.doggiesnewvehicle.fx.DnvJetMesh;

import net.minecraft.util.Mth;

/** The dimension-exit warp effect: fading streaks along Z and a widening octagonal
 *  ring, both centred at the jet section's y = 16. */
final class CubeWarpExit {

    private CubeWarpExit() {}

    static void draw(DnvJetMesh.Sink sink, double age) {
        if (age < 0D || age >= 40D) return;
        // shut falls from 1 to 0 over the first 14 ticks. For example, at age 7 it is 0.5, so the
        // streaks recede to (2 + 21.5) × 1.8 = 42.3.
        double shut = 1D - smooth(age / 14D);
        if (shut > 0D) {
            double recede = (2D + 43D * shut) * 1.8D;
            // The first streak is bluish and mostly opaque. The second, wider streak is orange and
            // fainter, and sits at 80% of the first one's depth.
            streak(sink, recede, 2.4D * shut + 0.15D, 0.2D, 0.72F, 0.9F, 1F, (float) (0.7D * shut));
            streak(sink, recede * 0.8D, 4.5D * shut + 0.2D, 0.7D, 1F, 0.61F, 0.2F, (float) (0.25D * shut));
        }
        double fade = 1D - smooth(age / 32D);
        // The inner ring radius eases from 5 to 40 over 20 ticks. The outer edge adds 1.4 plus up
        // to 2 more while the fade lasts.
        double gate = 5D + 35D * smooth(age / 20D);
        double outer = gate + 1.4D + fade * 2D;
        // Each octagon side emits its two inner corners and then its two outer corners in reverse
        // order. Alpha is set only on the inner edge, so the ring fades out radially.
        for (int edge = 0; edge < 8; edge++) {
            corner(sink, edge, gate, 0D, 0.75F, 0.9F, 1F, (float) (0.65D * fade));
            corner(sink, edge + 1, gate, 0D, 0.75F, 0.9F, 1F, (float) (0.65D * fade));
            corner(sink, edge + 1, outer, 0D, 1F, 0.68F, 0.25F, 0F);
            corner(sink, edge, outer, 0D, 1F, 0.68F, 0.25F, 0F);
        }
    }

    /** One of eight octagon corners around the Z axis, centred at y = 16. */
    private static void corner(DnvJetMesh.Sink sink, int slice, double radius, double z,
                               float r, float g, float b, float a) {
        // Slice 8 maps to an angle of 2π, which lands back on slice 0, so slice + 1 closes the
        // octagon.
        double theta = slice * Math.PI / 4D;
        sink.vertex(radius * Math.cos(theta), 16D + radius * Math.sin(theta), z, r, g, b, a);
    }

    /** A tapering octagonal tube from -depth to +depth, fading out toward +Z. */
    private static void streak(DnvJetMesh.Sink sink, double depth, double nearRadius, double farRadius,
                               float r, float g, float b, float a) {
        // Each side runs from the near end at -depth, which carries the given alpha, to the far
        // end at +depth, which has alpha 0.
        for (int slice = 0; slice < 8; slice++) {
            corner(sink, slice, nearRadius, -depth, r, g, b, a);
            corner(sink, slice + 1, nearRadius, -depth, r, g, b, a);
            corner(sink, slice + 1, farRadius, depth, r, g, b, 0F);
            corner(sink, slice, farRadius, depth, r, g, b, 0F);
        }
    }

    /** Smoothstep of {@code x} clamped to 0..1. */
    private static double smooth(double x) {
        // The input is clamped so ages past each phase stay at 1. For example, smooth(0.5) = 0.5
        // and smooth(0.25) ≈ 0.156.
        double t = Mth.clamp(x, 0D, 1D);
        return t * t * (3D - 2D * t);
    }
}

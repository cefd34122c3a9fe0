/*
 * For a frame number, gives the deck lift height, the stowed plane's height and the plane's taxi
 * distance, all shaped by one easing curve. planePosition adds these to the rail point from
 * CubeGeometry.
 */
package com.telrelin.carriercube;

import net.minecraft.world.phys.Vec3;

/** Timeline of the deck lift and taxi used to stow a plane. */
final class CubeDeckStow {
    static final double DROP = 6.6266001858711245;
    static final double TAXI = 16.719500468969347;
    static final int LOWER = 55;
    static final int HOLD = 3;
    static final int TAXI_END = 111;
    static final int TOTAL = 156;

    /** Piecewise cubic easing over [0, 1], symmetric about 0.5, with zero speed at both ends. */
    static double ease(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        if (value > 0.5) {
            return 1.0 - ease(1.0 - value);
        }
        if (value < 1.0 / 6.0) {
            // The pieces meet: at 1/6 both give about 0.0417, at 1/3 both give 0.25, and at 0.5
            // the value is 0.5.
            return 9.0 * value * value * value;
        }
        return value < 1.0 / 3.0
                ? 1.5 * value - 0.25 + 9.0 * (1.0 / 3.0 - value) * (1.0 / 3.0 - value) * (1.0 / 3.0 - value)
                : 1.5 * value - 0.25;
    }

    static double platformHeight(int frame) {
        // The platform lowers over frames 0 to 55, then rises from frame 111 over 45 frames and is
        // back at 0 by frame 156, TOTAL.
        return -DROP * (ease(frame / 55.0) - ease((frame - 111) / 45.0));
    }

    static double planeHeight(int frame) {
        // Unlike the platform, the plane stays lowered after frame 55.
        return -DROP * ease(frame / 55.0);
    }

    static double forwardOffset(int frame) {
        // Taxi starts after lowering plus the hold, at frame 58, and ends 53 frames later at 111,
        // TAXI_END.
        return TAXI * ease((frame - LOWER - HOLD) / 53.0);
    }

    static Vec3 planePosition(Vec3 center, Vec3 bearing, int frame) {
        return CubeGeometry.rail(center, bearing, 0).add(bearing.scale(forwardOffset(frame))).add(0.0, planeHeight(frame), 0.0);
    }

    private CubeDeckStow() {}
}

/*
 * Holds the fixed sizes of the carrier hull and its aircraft and derives the launch motion from
 * them. railFraction maps launch ticks 0..72 to an eased 0..1 share of a fixed rail length. rail
 * turns that share into a world point, and the distance moved in the last tick becomes the
 * departure speed. The other methods build unit headings, test capture range against the rail end,
 * and make axis-aligned boxes for collision and search queries.
 */
package com.telrelin.carriercube;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared geometry of the carrier hull and its aircraft. */
final class CubeGeometry {
    static final float SHIP_SCALE = 0.85F;
    static final double DECK = 16.91500047445297;
    static final double HALF_WIDTH = 17.68850049614906;
    static final double HALF_LENGTH = 56.5930015873909;
    static final double HALF_AIRCRAFT = 6.51;
    static final int LAUNCH_TICKS = 72, TAKEOFF_BLEND_TICKS = 16;
    static final double FLIGHT_SPEED = 2.0833333333333335, MIN_JET_CAPTURE_SPEED = .12, PARKED = -18.521500519514085;
    private static final double RAIL_EXPONENT = 1.95;
    private static final double TAKEOFF_LIFT = .48;
    /**
     * This is the distance covered in the final rail tick, because railFraction(72) is exactly 1.
     * TAKEOFF_SPEED reads this field, so it must stay declared after it: non-constant static
     * fields initialise in textual order.
     */
    static final double LAST_RAIL_STEP = 75.11450210690498 * (1 - railFraction(LAUNCH_TICKS - 1));

    /**
     * Computes (e^u − 1 − u), normalised so that t = 0 gives 0 and t = 72 gives 1, rising slowly
     * and then fast. At t = 36, u = 0.975 and the share is about 0.676 / 4.079 ≈ 0.17.
     */
    private static double railFraction(int t) {
        double u = RAIL_EXPONENT * t / LAUNCH_TICKS;
        return (Math.expm1(u) - u) / (Math.expm1(RAIL_EXPONENT) - RAIL_EXPONENT);
    }
    /** Snaps a yaw to the nearest quarter turn. */
    static float cardinal(float yaw) { return Math.floorMod(Math.round(yaw / 90), 4) * 90; }
    /**
     * This is the length of departureVelocity for a unit heading: the last rail step combined with
     * the vertical lift.
     */
    static final double TAKEOFF_SPEED = Math.hypot(LAST_RAIL_STEP, TAKEOFF_LIFT);
    static final int CAPTURE_RADIUS = 256;

    /** Shifts the hull height so that the deck lands on a whole block level. */
    static double alignedHullY(double visibleY) {
        // Example: visible Y 64.3 gives floor(64.3 + 16.915 + 0.5) = 81, so the hull sits at 81 −
        // DECK and the deck lands exactly on 81.
        return Math.floor(visibleY + DECK + .5) - DECK;
    }

    static Vec3 forward(float yaw) {
        // Exact quarter turns get exact axis vectors, so positions pick up no trig rounding. Yaw 0
        // faces +Z and yaw 90 faces −X, matching directionFromRotation.
        if (yaw % 90 != 0) return Vec3.directionFromRotation(0, yaw);
        return switch (Math.floorMod(Math.round(yaw / 90), 4)) {
            case 0 -> new Vec3(0, 0, 1);
            case 1 -> new Vec3(-1, 0, 0);
            case 2 -> new Vec3(0, 0, -1);
            default -> new Vec3(1, 0, 0);
        };
    }
    static Vec3 rail(Vec3 hull, Vec3 forward, int t) {
        // The offset along the heading starts at PARKED on tick 0 and reaches PARKED plus the full
        // rail length on tick 72.
        double s = PARKED + 75.11450210690498 * railFraction(t);
        return hull.add(forward.scale(s)).add(0, 16.94500047445297, 0);
    }
    static Vec3 departureVelocity(Vec3 forward) {
        return forward.scale(LAST_RAIL_STEP).add(0, TAKEOFF_LIFT, 0);
    }

    /** Interpolates the speed limit between cruise and take-off speed over the blend ticks. */
    static double flightLimit(int takeoff) {
        return FLIGHT_SPEED + (TAKEOFF_SPEED - FLIGHT_SPEED) * takeoff / TAKEOFF_BLEND_TICKS;
    }
    /** Distance from the aircraft to the end of the launch rail. */
    static double bowDistance(Vec3 hull, Vec3 forward, Vec3 aircraft) {
        return aircraft.distanceTo(rail(hull, forward, LAUNCH_TICKS));
    }
    static boolean canCapture(Vec3 hull, Vec3 forward, Vec3 aircraft) {
        // The test is inclusive, so an aircraft exactly 256 blocks from the rail end can still be
        // captured.
        return bowDistance(hull, forward, aircraft) <= CAPTURE_RADIUS;
    }
    static AABB aircraftEnvelope(Vec3 bottom) {
        double r = 6.81;
        return new AABB(bottom.x - r, bottom.y - .25, bottom.z - r,
                bottom.x + r, bottom.y + 4.25, bottom.z + r);
    }
    static AABB aircraftSweep(Vec3 from, Vec3 to) {
        // Both boxes are the same size, so their union contains every box along a straight move
        // between the two points.
        return aircraftEnvelope(from).minmax(aircraftEnvelope(to));
    }

    /** Axis-aligned box around the hull turned to the given yaw. */
    static AABB headingEnvelope(Vec3 bottom, float yaw) {
        double radians = Math.toRadians(yaw);
        // These are the half extents of the rotated hull rectangle: at yaw 0 the width lies along
        // X and the length along Z, and at yaw 90 they swap.
        double hx = Math.abs(Math.cos(radians)) * HALF_WIDTH + Math.abs(Math.sin(radians)) * HALF_LENGTH;
        double hz = Math.abs(Math.sin(radians)) * HALF_WIDTH + Math.abs(Math.cos(radians)) * HALF_LENGTH;
        return new AABB(bottom.x - hx, bottom.y, bottom.z - hz,
                bottom.x + hx, bottom.y + 23.88500066995621, bottom.z + hz);
    }
    /** Box that contains the hull at any heading. */
    static AABB hullEnvelope(Vec3 bottom) {
        // The half-diagonal reaches every hull corner at any rotation, so this box is never
        // smaller than headingEnvelope.
        double r = Math.hypot(HALF_WIDTH, HALF_LENGTH);
        return new AABB(bottom.x - r, bottom.y, bottom.z - r, bottom.x + r, bottom.y + 23.88500066995621, bottom.z + r);
    }
}

/*
 * Chooses the next patrol leg as a pure function of position, home, a measured minimum height and
 * three random draws. The leg goes 10 to 15 blocks in a random direction, and is redirected toward
 * home when that point would leave a 30-block radius. It also carries a clearance target inside a
 * 30 to 40 band.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.telrelin.doggiesnewvehicle.boss.mesh.MothershipRig;

public final class MothershipPatrol {
    public static final double HOME_RADIUS = 30.0;
    public static final int LEG_TIMEOUT = 20 * 60;

    private MothershipPatrol() {}

    public record Leg(MothershipRig.V destination, double clearance) {}

    /**
     * Every leg is derived deterministically from the current position and the supplied uniform draws.
     */
    public static Leg choose(MothershipRig.V current, MothershipRig.V home, double minY,
                             double lateral, double distances, double altitudes) {
        // Each draw is clamped to [0,1] by unit; a non-finite draw becomes 0.5.
        double horizontal = 10.0 + 5.0 * unit(distances);
        double angle = unit(lateral) * Math.PI * 2.0;
        double x = current.x() + Math.cos(angle) * horizontal;
        double z = current.z() + Math.sin(angle) * horizontal;
        // An out-of-radius point is replaced by a point the same distance straight toward home.
        // That point can still lie outside the radius when the ship is far away.
        if (Math.hypot(x - home.x(), z - home.z()) > HOME_RADIUS) {
            angle = Math.atan2(home.z() - current.z(), home.x() - current.x());
            x = current.x() + Math.cos(angle) * horizontal;
            z = current.z() + Math.sin(angle) * horizontal;
        }

        double bottom = 30.0;
        double top = 40.0;
        double fallback = 35.0;
        // minY is clamped into [30,40]; a non-finite minY becomes 35.
        double clearance = Double.isFinite(minY) ? Math.max(bottom, Math.min(top, minY)) : fallback;
        // Example: clearance 32 goes upward with room 8, so rise is 5 to 8 and the target is 37 to
        // 40. Clearance 35 has room 5, so the rise is always 5. Clearance 38 goes down to 30 to
        // 33.
        boolean upward = clearance <= (bottom + top) / 2.0;
        double room = upward ? top - clearance : clearance - bottom;
        double rise = 5.0 + unit(altitudes) * (Math.min(10.0, room) - 5.0);
        // The destination keeps the current y; the height goal travels only in clearance.
        return new Leg(new MothershipRig.V(x, current.y(), z), clearance + (upward ? rise : -rise));
    }

    private static double unit(double value) {
        return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0.5;
    }
}

/*
 * Picks a unit heading toward a desired vector, turning 45 or 90 degrees when the caller's
 * clearance test rejects the straight path. It keeps a detour on the same side for 60 ticks so the
 * ship doesn't flip back and forth. halfExtents gives the padded XZ footprint of a yawed
 * rectangle.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.telrelin.doggiesnewvehicle.boss.mesh.MothershipRig;

import java.util.function.Predicate;

public final class MothershipNavigation {
    /**
     * 0 means heading straight; 1 or −1 is the sign of the last accepted turn.
     */
    private int side;
    private long detourUntil;

    public MothershipRig.V choose(long tick, MothershipRig.V desired, Predicate<MothershipRig.V> clear) {
        double length = desired.length();
        // A near-zero request returns a zero vector and leaves the detour state untouched.
        if (length < 1.0e-7) return new MothershipRig.V(0, 0, 0);
        MothershipRig.V direct = desired.scale(1.0 / length);
        // While a detour window is open, the direct heading isn't tried even if it is clear.
        if (!(side != 0 && tick < detourUntil) && clear.test(direct)) {
            side = 0;
            return direct;
        }
        // Try 45 and 90 degree turns, preferring the side of the current detour.
        int preferred = side == 0 ? 1 : side;
        // With side −1 the order is −45, −90, 45, 90, so the current side is tried first.
        for (double yaw : new double[]{45 * preferred, 90 * preferred, -45 * preferred, -90 * preferred}) {
            MothershipRig.V candidate = MothershipRig.yaw(direct, yaw);
            if (clear.test(candidate)) {
                int newSide = yaw > 0 ? 1 : -1;
                // The 60-tick window restarts only on a side change or after it lapses. Continuing
                // on the same side inside the window doesn't extend it.
                if (newSide != side || tick >= detourUntil) detourUntil = tick + 60;
                side = newSide;
                return candidate;
            }
        }
        // Every candidate is blocked: return zero and keep side and timer.
        return new MothershipRig.V(0, 0, 0);
    }

    /** XZ half-extents of a body after yawing, padded by a quarter block. */
    public static double[] halfExtents(double width, double length, double yaw) {
        double radians = Math.toRadians(yaw);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        double collisionPadding = 0.25;
        // Example: width 2, length 4, yaw 90 gives cos 0 and sin 1, so the result is {2.25, 1.25}.
        return new double[]{(width * cos + length * sin) / 2.0 + collisionPadding,
                (width * sin + length * cos) / 2.0 + collisionPadding};
    }
}

package com.telrelin.doggiesnewvehicle.boss;

import net.minecraft.world.phys.Vec3;

/** Precomputed flight table of a Mothership launcher rocket whose speed and fall grow three percent per tick. */
public final class MothershipRocketAim {
    /**
     * TRAVEL and DROP hold cumulative distance and fall after each tick, with index 0 at the
     * muzzle.
     */
    private static final int LIFE = 80;
    private static final double[] TRAVEL = new double[LIFE + 1];
    private static final double[] DROP = new double[LIFE + 1];

    static {
        double speed = 2.5;
        double gravity = 0;
        for (int tick = 1; tick <= LIFE; tick++) {
            TRAVEL[tick] = TRAVEL[tick - 1] + speed;
            DROP[tick] = DROP[tick - 1] + gravity;
            // Fall speed gains gravity every tick; both speeds grow after the second tick.
            gravity += 0.015F;
            if (tick > 2) {
                speed *= 1.03;
                gravity *= 1.03;
            }
        }
    }

    private MothershipRocketAim() {}

    /** Unit launch vector for a target near a rocket emitted from {@code muzzle}. */
    public static Vec3 direction(Vec3 muzzle, Vec3 target) {
        if (!finite(muzzle) || !finite(target)) return Vec3.ZERO;
        Vec3 naive = target.subtract(muzzle);
        if (naive.lengthSqr() < 1.0e-8) return Vec3.ZERO;

        // Two passes: aim above the target by the drop at the straight distance, then recompute
        // the drop for that raised point's distance.
        double drop = dropAt(naive.length());
        Vec3 adjusted = target.add(0, drop, 0);
        drop = dropAt(adjusted.distanceTo(muzzle));
        return target.add(0, drop, 0).subtract(muzzle).normalize();
    }

    private static double dropAt(double distance) {
        // Past the rocket's whole travel the final drop is used rather than extrapolating.
        if (distance >= TRAVEL[LIFE]) return DROP[LIFE];
        int lo = 0;
        int hi = LIFE;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (TRAVEL[mid] < distance) lo = mid;
            else hi = mid;
        }
        // Linear interpolation between the two ticks around the distance; TRAVEL rises strictly,
        // so the divisor is never zero.
        double fraction = (distance - TRAVEL[lo]) / (TRAVEL[hi] - TRAVEL[lo]);
        return DROP[lo] + fraction * (DROP[hi] - DROP[lo]);
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}

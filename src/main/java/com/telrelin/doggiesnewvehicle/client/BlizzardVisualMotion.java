/*
 * Pure helpers for a hover bob offset and a thrust level, both zero on non-finite input.
 */
package com.telrelin.doggiesnewvehicle.client;

public final class BlizzardVisualMotion {
    private BlizzardVisualMotion() {
    }

    public static double bob(double tick, double speed, boolean powered) {
        if (!powered || !Double.isFinite(tick) || !Double.isFinite(speed)) {
            return 0.0D;
        }
        // Sine with a 120-tick period; speed 0.2 halves the 0.03 amplitude.
        return 0.03D * Math.sin(tick * Math.PI / 60.0D)
                / (1.0D + Math.max(0.0D, speed) * 5.0D);
    }

    public static double thrust(double speed, double vertical, boolean lift) {
        if (!Double.isFinite(speed) || !Double.isFinite(vertical)) {
            return 0.0D;
        }
        // Lift, vertical 0.1, speed 0.2 gives 0.38+0.2+0.16=0.74, capped at 1.
        return Math.min(1.0D, (lift ? 0.38D + Math.max(0.0D, vertical) * 2.0D : 0.0D)
                + Math.abs(speed) * 0.80D);
    }
}

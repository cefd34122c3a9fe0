/*
 * Pure functions that clamp an aim-down-sights fraction to 0–1, treating non-finite input as 0,
 * and turn it into first-person scale factors that shrink while aiming.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

/** Pure first-person pose equations. */
public final class Dsx1ViewPose {
    private Dsx1ViewPose() {}

    /**
     * Doubling before the clamp means the minimum of 0.015 is already reached at ads 0.5.
     */
    public static float depthScale(double ads) {
        return (float) (1.0 - .985 * Math.min(1, unit(ads) * 2));
    }

    public static double ads(double zoomPos, boolean draw, double drawTime) {
        return unit(zoomPos);
    }

    /**
     * At full ADS, rotation keeps 0.08 of its strength and translation 0.18.
     */
    public static float actionRotation(double ads) {
        return (float) (1.0 - .92 * unit(ads));
    }

    public static float actionTranslation(double ads) {
        return (float) (1.0 - .82 * unit(ads));
    }

    private static double unit(double value) {
        return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0.0;
    }
}

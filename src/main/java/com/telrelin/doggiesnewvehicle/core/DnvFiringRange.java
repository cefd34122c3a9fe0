/*
 * Finds the nearest horizontal distance at which a projectile at the given speed and gravity can
 * reach a height difference, using the top elevation limit for targets level or above and the
 * bottom limit for targets below. The result is clamped to the range from fallback to maxRange,
 * and invalid inputs return fallback.
 */
package com.telrelin.doggiesnewvehicle.core;

public final class DnvFiringRange {
    private DnvFiringRange() {
    }

    public static double minimum(double height, double speed, double gravity,
                                 double minDeg, double maxDeg, double fallback, double maxRange) {
        if (!Double.isFinite(height) || !Double.isFinite(speed) || speed <= 0
                || !Double.isFinite(gravity) || gravity < 0) {
            return fallback;
        }
        double theta = Math.toRadians(height >= 0 ? maxDeg : minDeg);
        double tangent = Math.tan(theta);
        // The coefficient a in the trajectory y = x·tanθ − a·x².
        double parabola = gravity / (2.0 * speed * speed * Math.pow(Math.cos(theta), 2));
        double distance;
        // With almost no gravity the path is a straight line, so distance is height over tanθ.
        if (parabola < 1.0e-12) {
            distance = height / tangent;
        } else {
            // Solves a·x² − tanθ·x + height = 0; a negative discriminant means the height is out
            // of reach.
            double discriminant = tangent * tangent - 4.0 * parabola * height;
            if (discriminant < 0) {
                return maxRange;
            }
            double root = Math.sqrt(discriminant);
            // Above the launcher it takes the near root, written as 2h/(tanθ+√D) to avoid
            // cancellation; below it, the far root.
            distance = height >= 0
                    ? 2.0 * height / (tangent + root)
                    : (tangent + root) / (2.0 * parabola);
        }
        return Double.isFinite(distance)
                ? Math.max(fallback, Math.min(maxRange, distance))
                : maxRange;
    }
}

/*
 * Stateless hover flight maths. orbitGoal places a target on a 10-unit circle around an anchor,
 * advancing 0.018 rad per tick, with the height held 8 above ground plus a 0.35 bob. nextMotion
 * damps the current velocity and nudges it toward that goal. chooseUnobstructed reduces a blocked
 * motion to a single horizontal axis, or to zero.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Objects;
import java.util.function.Predicate;

/** Fixed-step hover flight equations; callers provide all inputs. */
public final class DnvHoverFlightPolicy {
    public record Point(double x, double y, double z) {}

    private static final double ORBIT_RADIUS = 10.0;
    private static final double ORBIT_RADIANS_PER_TICK = 0.018;
    private static final double HOVER_HEIGHT = 8.0;
    private static final double BOB_HEIGHT = 0.35;
    private static final double BOB_RADIANS_PER_TICK = 0.055;

    private DnvHoverFlightPolicy() {}

    public static Point orbitGoal(double anchorX, double anchorZ, int tick,
                                  int targetGroundY, int minBuildY, int maxBuildY) {
        double angle = tick * ORBIT_RADIANS_PER_TICK;
        double x = anchorX + ORBIT_RADIUS * Math.cos(angle);
        double z = anchorZ + ORBIT_RADIUS * Math.sin(angle);
        double y = targetGroundY + HOVER_HEIGHT
                + BOB_HEIGHT * Math.sin(tick * BOB_RADIANS_PER_TICK);
        // Keeps the goal between 2 above the lowest build height and 4 below the highest.
        return new Point(x, clamp(y, minBuildY + 2.0, maxBuildY - 4.0), z);
    }

    public static Point nextMotion(Point position, Point velocity, Point goal) {
        return new Point(
                axis(velocity.x, goal.x - position.x, 0.16),
                axis(velocity.y, goal.y - position.y, 0.12),
                axis(velocity.z, goal.z - position.z, 0.16));
    }

    /**
     * The planned point is a motion vector; the blocked fallbacks keep its vertical part and drop
     * one horizontal axis, trying the larger one first (x on a tie).
     */
    public static Point chooseUnobstructed(Point planned,
                                           Predicate<Point> traversable) {
        Objects.requireNonNull(planned, "planned");
        Objects.requireNonNull(traversable, "traversable");
        if (traversable.test(planned)) return planned;
        Point xCandidate = new Point(planned.x, planned.y, 0.0);
        Point zCandidate = new Point(0.0, planned.y, planned.z);
        Point first = Math.abs(planned.x) >= Math.abs(planned.z) ? xCandidate : zCandidate;
        Point second = first == xCandidate ? zCandidate : xCandidate;
        if (traversable.test(first)) return first;
        // When neither single-axis move is traversable the craft stops completely, including
        // vertically.
        return traversable.test(second) ? second : new Point(0.0, 0.0, 0.0);
    }

    private static double axis(double velocity, double error, double maxSpeed) {
        // For example, an error of 10 wants 0.25, which is capped to 0.045; a velocity of 0.1 then
        // becomes 0.08 + 0.045 = 0.125, under the 0.16 cap.
        double desired = clamp(error * 0.025, -0.045, 0.045);
        return clamp(velocity * 0.8 + desired, -maxSpeed, maxSpeed);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}

/*
 * Places 58 track shoes on a closed loop made of two straight runs joined by half-circles of
 * radius PATH_RADIUS around the rear and front wheel centres. shoePose spaces the shoes evenly by
 * arc length and shifts them all by the phase. atDistance wraps any distance into one perimeter
 * and returns a height, a z position and a pitch for that point.
 */
package com.telrelin.doggiesnewvehicle.boss;

/** Closed constant-arc-length loop for the running gear's track shoes. */
public final class DnvBossRunningGear {
    public static final int SHOE_COUNT = 58;
    public static final float PHASE_PERIOD = 29.0F;

    public static final double HALF_WIDTH = 1.7925D;
    public static final double WHEEL_Y = 0.719814D;
    public static final double FRONT_Z = 2.033866D;
    public static final double REAR_Z = -2.33907D;
    public static final double WHEEL_RADIUS = 0.641715D;
    public static final double PATH_RADIUS = 0.675D;
    public static final double STRAIGHT = 4.372936D;
    /**
     * Two straights plus one full circle: 2 × 4.372936 + 2π × 0.675.
     */
    public static final double PERIMETER = 12.987022082346222D;
    /**
     * PERIMETER / 29, so a phase of 29 carries each shoe one full lap, and one phase equals two
     * shoe spacings.
     */
    public static final double PHASE_DISTANCE = 0.4478283476671111D;
    /** Wheel rotation matching one phase of track travel. */
    public static final float WHEEL_DEGREES_PER_PHASE = (float) Math.toDegrees(0.6978617418435148D);
    public static final double SHOE_WIDTH = 0.68D;
    public static final double SHOE_THICKNESS = 0.040D;
    public static final double SHOE_LENGTH = 0.21495760688021331D;

    private DnvBossRunningGear() {
    }

    public record Pose(double y, double z, double pitchRadians) {
    }

    public static Pose shoePose(int index, double phase) {
        return atDistance(index * PERIMETER / SHOE_COUNT + phase * PHASE_DISTANCE);
    }

    public static Pose atDistance(double distance) {
        // Wraps into [0, PERIMETER) even for negative input; e.g. -1 becomes about 11.987.
        double s = distance - Math.floor(distance / PERIMETER) * PERIMETER;
        // Lower run, one path radius below the wheel centres, heading from FRONT_Z toward the
        // rear.
        if (s < STRAIGHT) {
            return new Pose(WHEEL_Y - PATH_RADIUS, FRONT_Z - s, 0.0D);
        }
        s -= STRAIGHT;
        double bottomArc = Math.PI * PATH_RADIUS;
        // Rear half-circle: angle 0 to π lifts the shoe from the lower run to the upper run, with
        // the pitch following the angle.
        if (s < bottomArc) {
            double angle = s / PATH_RADIUS;
            return new Pose(
                    WHEEL_Y - PATH_RADIUS * Math.cos(angle),
                    REAR_Z - PATH_RADIUS * Math.sin(angle),
                    angle);
        }
        s -= bottomArc;
        if (s < STRAIGHT) {
            // Upper run heading forward, with the shoe flipped by π.
            return new Pose(WHEEL_Y + PATH_RADIUS, REAR_Z + s, Math.PI);
        }
        s -= STRAIGHT;
        // Front half-circle bringing the shoe back down, with the pitch going from π to 2π.
        double angle = s / PATH_RADIUS;
        return new Pose(WHEEL_Y + PATH_RADIUS * Math.cos(angle),
                FRONT_Z + PATH_RADIUS * Math.sin(angle), Math.PI + angle);
    }
}

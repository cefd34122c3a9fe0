/*
 * Computes a missile's course without touching the world. stage moves CLIMB to TRANSFER at cruise
 * height and TRANSFER to DIVE within the terminal horizontal distance. velocity steers toward an
 * aim point that depends on the stage, at a speed that grows with age, and chunks lists the chunks
 * a step passes through. Point rejects non-finite coordinates, so a NaN or infinity produced along
 * the way throws instead of spreading.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.LinkedHashSet;
import java.util.Set;

/** Pure flight model: climb, transfer at cruise altitude, then dive onto the target. */
public final class NuclearFlight {
    public enum Stage { CLIMB, TRANSFER, DIVE }

    public record Point(double x, double y, double z) {
        public Point {
            if (!(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)))
                throw new IllegalArgumentException("Non-finite flight");
        }
        public Point add(Point b) { return new Point(x + b.x, y + b.y, z + b.z); }
        public Point scale(double n) { return new Point(x * n, y * n, z * n); }
        public double distance(Point b) {
            return Math.sqrt(Math.pow(x - b.x, 2) + Math.pow(y - b.y, 2) + Math.pow(z - b.z, 2));
        }
    }

    private NuclearFlight() {
    }

    public static Stage stage(Point position, Point target, Stage current, NuclearRules rules) {
        // Both checks run in one call, so a missile already at height and within range goes from
        // CLIMB straight to DIVE; no stage is left in reverse.
        if (current == Stage.CLIMB && position.y >= altitude(target, rules) - 1.0e-6D) current = Stage.TRANSFER;
        if (current == Stage.TRANSFER && Math.hypot(target.x - position.x, target.z - position.z) <= rules.terminalDistance())
            current = Stage.DIVE;
        return current;
    }

    private static double altitude(Point target, NuclearRules rules) {
        // Cruise height is never less than 128 above the target.
        return Math.max(rules.cruiseAltitude(), target.y + 128.0D);
    }

    /** Exponentially growing speed, scaled so the first exit ticks cover the exit rise, capped at the max speed. */
    public static double speed(int age, NuclearRules rules) {
        if (age < 0) throw new IllegalArgumentException("Negative flight age");
        double rate = rules.accelerationRate();
        // initial makes the first n = exitTicks steps, initial · (e^(rate·n) − 1) / (e^rate − 1),
        // sum to exitRise; capping the exponent at log(maxSpeed / initial) keeps the result at or
        // below maxSpeed.
        double initial = rules.exitRise() * Math.expm1(rate)
                / Math.expm1(rate * rules.exitTicks());
        return initial * Math.exp(Math.min(rate * age, Math.log(rules.maxSpeed() / initial)));
    }

    /** Zero horizontal motion keeps the current facing. */
    public static float yaw(Point velocity, float previous) {
        return Math.hypot(velocity.x, velocity.z) < 1.0e-8D ? previous
                : (float) -Math.toDegrees(Math.atan2(velocity.x, velocity.z));
    }

    public static Point velocity(Point position, Point target, int age, Stage stage, NuclearRules rules) {
        Point aim = switch (stage) {
            case CLIMB -> new Point(position.x, altitude(target, rules), position.z);
            case TRANSFER -> new Point(target.x, altitude(target, rules), target.z);
            case DIVE -> target;
        };
        Point direction = new Point(aim.x - position.x, aim.y - position.y, aim.z - position.z);
        double length = direction.distance(new Point(0.0D, 0.0D, 0.0D));
        if (length < 1.0e-8D) return new Point(0.0D, 0.0D, 0.0D);
        double speed = speed(age, rules);
        // Clipping to length ends the step exactly on the aim point instead of overshooting it.
        return direction.scale(Math.min(speed, length) / length);
    }

    /** Returns the chunks crossed by one step, plus the next step's chunk while fewer than three are listed. */
    public static Set<Long> chunks(Point position, Point velocity) {
        LinkedHashSet<Long> result = new LinkedHashSet<>();
        int x = (int) Math.floor(position.x / 16.0D), z = (int) Math.floor(position.z / 16.0D);
        int endX = (int) Math.floor((position.x + velocity.x) / 16.0D);
        int endZ = (int) Math.floor((position.z + velocity.z) / 16.0D);
        result.add(chunk(x, z));
        int dx = velocity.x > 0.0D ? 1 : velocity.x < 0.0D ? -1 : 0;
        int dz = velocity.z > 0.0D ? 1 : velocity.z < 0.0D ? -1 : 0;
        // tx and tz hold the step fraction at which the next x or z chunk border is crossed,
        // advancing by 16 / |v| per chunk; an axis with no motion never crosses.
        double tx = dx == 0 ? Double.POSITIVE_INFINITY
                : ((dx > 0 ? (x + 1) * 16.0D : x * 16.0D) - position.x) / velocity.x;
        double tz = dz == 0 ? Double.POSITIVE_INFINITY
                : ((dz > 0 ? (z + 1) * 16.0D : z * 16.0D) - position.z) / velocity.z;
        while (x != endX || z != endZ) {
            if (tx < tz) { x += dx; tx += 16.0D / Math.abs(velocity.x); }
            else if (tz < tx) { z += dz; tz += 16.0D / Math.abs(velocity.z); }
            else { x += dx; z += dz; tx += 16.0D / Math.abs(velocity.x); tz += 16.0D / Math.abs(velocity.z); }
            result.add(chunk(x, z));
            if (result.size() > 3) throw new IllegalArgumentException("Flight step exceeds rolling chunk budget");
        }
        long prediction = chunk((int) Math.floor((position.x + 2.0D * velocity.x) / 16.0D),
                (int) Math.floor((position.z + 2.0D * velocity.z) / 16.0D));
        // If the chunk two steps ahead is already listed, the set is unchanged.
        if (result.size() < 3) result.add(prediction);
        return Set.copyOf(result);
    }

    /**
     * Same layout as ChunkPos.asLong: x in the low 32 bits, z in the high 32.
     */
    private static long chunk(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }

    public static boolean withinRange(Point origin, Point target, NuclearRules rules) {
        // Full 3D distance, so height difference counts toward the range.
        return origin.distance(target) <= rules.coordinateRange();
    }
}

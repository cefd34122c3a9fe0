/*
 * Turns the doomsday Update and a wish to move into a per-tick speed. While firing, the ship is
 * pinned at the firing pose. Otherwise it ramps from rest to 0.05 blocks per tick over 100 ticks.
 */
package com.telrelin.doggiesnewvehicle.boss;

/**
 * Exponential acceleration to cruise speed. */
public final class MothershipFlight {
    public static final double MAX_BLOCKS_PER_TICK = 0.05D;
    public static final int ACCELERATION_TICKS = 100;
    private static final double CURVE = 3.0D;
    private static final double CURVE_SCALE = Math.expm1(CURVE);

    public record Motion(double blocksPerTick, MothershipDoomsday.Pose fixedPose) {
        public boolean locked() { return fixedPose != null; }
    }

    private long started = -1L;
    private long lastTick = -1L;
    private Motion current = new Motion(0.0D, null);

    public static double speedAt(long elapsedTicks) {
        if (elapsedTicks <= 0L) return 0.0D;
        if (elapsedTicks >= ACCELERATION_TICKS) return MAX_BLOCKS_PER_TICK;
        // The curve starts slow and steepens: at 50 ticks, 0.05 * expm1(1.5) / expm1(3) gives
        // about 0.0091, or 18% of cruise.
        return MAX_BLOCKS_PER_TICK * Math.expm1(CURVE * elapsedTicks / ACCELERATION_TICKS) / CURVE_SCALE;
    }

    public Motion advance(long now, boolean wantsMovement, MothershipDoomsday.Update weapon) {
        if (now < 0L || weapon == null || weapon.movementLocked() && weapon.firingPose() == null)
            throw new IllegalArgumentException("Missing tick or weapon pose");
        // An earlier tick returns the last Motion unchanged.
        if (now < lastTick) return current;
        lastTick = now;
        if (weapon.movementLocked()) {
            started = -1L;
            return current = new Motion(0.0D, weapon.firingPose());
        }
        if (!wantsMovement) {
            started = -1L;
            return current = new Motion(0.0D, null);
        }
        // Stopping or firing resets started, so movement resumes from zero speed on its first
        // tick.
        if (started < 0L) started = now;
        return current = new Motion(speedAt(now - started), null);
    }
}

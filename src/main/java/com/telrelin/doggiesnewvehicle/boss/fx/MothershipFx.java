/*
 * Turns an effect tick into a presentation sample for the mothership doomsday effect: a 100-tick
 * lock, a 160-tick charge ramp, a firing window and a cool-down, each giving charge, beam, heat
 * and a thrust scaled from the clamped throttle. sampleAbort reuses sample at a tick capped before
 * firing and fades the result out over 30 ticks. detail buckets squared viewer distance, and
 * damage timing is passed on to MothershipDoomsday.
 */
package com.telrelin.doggiesnewvehicle.boss.fx;

import com.telrelin.doggiesnewvehicle.boss.MothershipDoomsday;

/**
 * Client presentation timing for the mothership doomsday effect: lock, charge, fire, cool-down and
 * abort fade-out, plus distance-based detail selection.
 */
public final class MothershipFx {
    public static final int CHARGE_TICKS = 260;
    public static final int FIRE_TICKS = 100;
    public static final int COOL_TICKS = 100;
    public static final int TOTAL_TICKS = 460;
    public static final int MAX_NOZZLES = 10;
    public static final double MAX_LENGTH = 512.0D;
    public static final int MAX_VERTICES = 8_192;
    public static final double ORB_RADIUS = 6.0D;
    public static final int TERMINAL_TICKS = 80;

    public enum Phase { IDLE, CHARGE, LOCK, FIRE, COOL, DONE, ABORT }
    public enum Detail { NEAR, FAR, HIDDEN }

    public record Sample(
        Phase phase,
        double charge,
        double beam,
        double heat,
        double thrust
    ) {}

    private MothershipFx() {}

    public static Sample sample(double tick, double persistentThrottle) {
        double throttle = clamp(persistentThrottle);
        if (!Double.isFinite(tick) || tick < 0.0D)
            return new Sample(Phase.IDLE, 0, 0, 0, throttle);
        if (tick < CHARGE_TICKS) {
            // The first 100 ticks are the lock phase; charge forms over the remaining 160.
            if (tick < 100.0D)
                return new Sample(Phase.LOCK, 0, 0, 0, throttle);
            // At tick 180, (180 − 100) / 160 = 0.5 and smooth(0.5) = 0.5, so thrust becomes 0.725
            // × throttle.
            double t = smooth((tick - 100.0D) / 160.0D);
            return new Sample(Phase.CHARGE, t, 0, 0, throttle * (1.0D - 0.55D * t));
        }
        double firing = tick - CHARGE_TICKS;
        // The test is inclusive, so tick 360 still fires and cooling only begins after it.
        if (firing <= FIRE_TICKS) {
            // Beam ramps from a quarter to full power over the first three ticks of firing.
            double power = 0.25D
                + 0.75D * smooth(firing / 3.0D);
            return new Sample(Phase.FIRE, 1, power, power, throttle * 0.45D);
        }
        double cooling = firing - FIRE_TICKS;
        // Heat falls from just under 1 toward 0, and the DONE phase starts at tick 460.
        if (cooling < COOL_TICKS)
            return new Sample(Phase.COOL, 0, 0, 1.0D - smooth(cooling / (double) COOL_TICKS),
                throttle);
        return new Sample(Phase.DONE, 0, 0, 0, throttle);
    }

    /**
     * Fades out an interrupted effect over 30 ticks, frozen at the state it had reached before firing.
     */
    public static Sample sampleAbort(double interruptedTick, double abandonmentAge,
        double persistentThrottle) {
        // Any non-finite or negative input, or an abandonment age of 30 or more, ends the effect
        // with no visuals.
        if (!Double.isFinite(interruptedTick) || interruptedTick < 0.0D
            || !Double.isFinite(abandonmentAge) || abandonmentAge < 0.0D
            || abandonmentAge >= 30.0D)
            return new Sample(Phase.DONE, 0, 0, 0, clamp(persistentThrottle));
        // Capping at tick 259 keeps the frozen state in lock or charge, so an abort never shows a
        // beam.
        Sample frozen = sample(Math.min(interruptedTick, CHARGE_TICKS - 1.0D), persistentThrottle);
        double t = abandonmentAge / 30.0D;
        double visibility = 1.0D - smooth(t);
        // Interrupted at tick 50, smooth(0.5) = 0.5 gives heat 0.12. From tick 100 on, heat
        // reaches 1 at full charge.
        double heat = interruptedTick < 100.0D
            ? 0.06D + 0.12D * smooth(interruptedTick / 100.0D)
            : 0.18D + 0.82D * frozen.charge();
        return new Sample(Phase.ABORT, frozen.charge() * visibility, 0, heat * visibility,
            clamp(persistentThrottle));
    }

    public static Detail detail(double squaredDistance) {
        // 65536 is 256 squared, so a distance of 256 or more hides the effect, and a distance
        // under 96 shows near detail.
        if (!Double.isFinite(squaredDistance) || squaredDistance < 0.0D
            || squaredDistance >= 65536.0D)
            return Detail.HIDDEN;
        return squaredDistance < 96.0D * 96.0D ? Detail.NEAR : Detail.FAR;
    }

    public static double length(double raw) { return Double.isFinite(raw) ? Math.max(0, Math.min(MAX_LENGTH, raw)) : 0; }
    public static double clamp(double value) { return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0; }
    /**
     * Cubic smoothstep on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
     */
    public static double smooth(double value) { double x = clamp(value); return x * x * (3 - 2 * x); }
    public static int damageTick(int index) { return MothershipDoomsday.damageTick(index); }
    public static int hitsDue(double age) { return MothershipDoomsday.hitsDue(age); }
}

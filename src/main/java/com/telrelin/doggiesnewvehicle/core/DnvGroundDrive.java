/*
 * Turns a tactical intent and the current pose into throttle, steering and brake each tick,
 * keeping its own state across calls. It remembers the last position to measure progress and
 * stalls, plus the detour heading, the reverse counters and a scan timer. Every fourth tick, on a
 * new collision, or when the stall watchdog fires, it probes terrain on the planned heading. It
 * then picks a 75° detour on the preferred side or the other side, falls back to a 20-tick reverse
 * at most twice, and otherwise marks itself blocked. reset clears everything and runs on stop,
 * when airborne, or after a jump of more than 2 units.
 */
package com.telrelin.doggiesnewvehicle.core;

/** Per-entity drive controller with obstacle detours, reverse recovery and stall detection. */
public final class DnvGroundDrive {
    public record Input(DnvAutonomyCore.ActionIntent intent, float yaw, float goalYaw, double x, double z,
                        double remainingDistance, boolean grounded, boolean collision, boolean reposition) {}
    public record Control(float throttle, float steering, boolean brake) {}
    @FunctionalInterface public interface Terrain { boolean clear(float yaw, double distance); }

    private float detourYaw, previousThrottle; private boolean detouring, blocked, initialized, wasColliding;
    private int scanDelay, reverseTicks, reverseAttempts, stalledTicks, side = 1;
    private double lastX, lastZ, detourTravel;

    public Control command(Input in, Terrain terrain) {
        // A negative cruise means driving backward, which also flips the probe behind the vehicle.
        float cruise = switch (in.intent().state()) {
            case APPROACHING -> 1.0f; case RETREATING -> -0.65f;
            case REPOSITIONING -> 0.52f; case PATROLLING -> 0.58f; default -> 0f;
        };
        boolean invalidSample = !Float.isFinite(in.yaw()) || !Float.isFinite(in.goalYaw())
                || !Double.isFinite(in.x()) || !Double.isFinite(in.z()) || !Double.isFinite(in.remainingDistance());
        // A hard stop or a non-finite sample brakes, while an intent with zero cruise just
        // releases the controls.
        if (cruise == 0 || in.intent().hardStop() || invalidSample) {
            reset();
            return new Control(0, 0, in.intent().hardStop() || invalidSample);
        }
        if (!in.grounded()) {
            reset();
            return new Control(0, 0, false);
        }

        double moved = initialized ? Math.hypot(in.x() - lastX, in.z() - lastZ) : 0;
        // A jump of more than 2 units is treated as a teleport; reset clears initialized, so this
        // jump counts toward neither detour travel nor stall detection.
        if (moved > 2.0) reset();
        if (initialized) {
            // Capped at 0.5 per tick so a single large step cannot end a detour early.
            detourTravel += Math.min(moved, 0.5);
            // Counts ticks with real throttle (above 0.1) but under 0.005 of movement, and stops
            // at 20, which fires the watchdog below.
            stalledTicks = Math.abs(previousThrottle) > 0.1f && moved < 0.005 ? Math.min(20, stalledTicks + 1) : 0;
        }
        initialized = true;
        lastX = in.x(); lastZ = in.z();

        // While repositioning, the goal is offset 38° toward the current preferred side.
        float direct = in.goalYaw() + (in.reposition() ? side * 38f : 0f);
        double probe = cruise < 0 ? -2.0 : 3.0;
        boolean collisionEdge = in.collision() && !wasColliding;
        wasColliding = in.collision();
        boolean watchdogExpired = stalledTicks == 20;
        // scanDelay starts at 0 after reset, so the first tick always scans; otherwise it scans
        // once every 4 ticks.
        if (--scanDelay <= 0 || collisionEdge || watchdogExpired) {
            scanDelay = 4; if (watchdogExpired) stalledTicks = 0; blocked = false;
            if (reverseTicks > 0) {
                // While reversing, only the space behind is checked, and an obstruction cancels
                // the reverse and leaves the vehicle blocked.
                blocked = !terrain.clear(in.yaw(), -2.0); if (blocked) reverseTicks = 0;
            } else {
                // A detour ends only after at least 3 units of travel and only once the direct
                // heading probes clear.
                if (detouring && detourTravel >= 3.0 && terrain.clear(direct, probe)) detouring = false;
                float candidate = detouring ? detourYaw : direct;
                if (collisionEdge || watchdogExpired || !terrain.clear(candidate, probe)) chooseDetour(in.yaw(), direct, probe, terrain);
                else if (!detouring) reverseAttempts = 0;
            }
        }
        if (reverseTicks > 0) {
            // Setting scanDelay to 0 forces a fresh scan on the very next tick after the reverse
            // ends.
            reverseTicks--; if (reverseTicks == 0) scanDelay = 0;
            previousThrottle = -0.35f;
            return new Control(-0.35f, 0, false);
        }

        float goal = detouring ? detourYaw : direct;
        float error = wrap(goal - in.yaw());
        // There is a 1° deadband, and full lock is reached at 18° of error.
        float steering = Math.abs(error) < 1.0f ? 0f : clamp(error / 18.0f, -1f, 1f);
        // Full throttle within 10° of error, none beyond 55°; for example 32.5° gives 0.5.
        float alignment = clamp((55f - Math.abs(error)) / 45f, 0f, 1f);
        float throttle = cruise * alignment;
        if (in.intent().state() == DnvAutonomyCore.TacticalState.PATROLLING) {
            // Slow down when nearing the patrol waypoint.
            throttle *= clamp((float) ((in.remainingDistance() - 2.5) / 3.0), 0f, 1f);
        }
        if (blocked || in.collision()) { throttle = 0f; }
        previousThrottle = throttle;
        return new Control(throttle, blocked ? 0f : steering, blocked || in.collision());
    }

    private void chooseDetour(float yaw, float direct, double probe, Terrain terrain) {
        // The preferred side is re-aimed toward the goal only when a new detour starts and the
        // goal is more than 1° off.
        if (!detouring) { float directTurn = wrap(direct - yaw); if (Math.abs(directTurn) > 1) side = directTurn > 0 ? 1 : -1; }
        float candidate = yaw + side * 75f; if (!terrain.clear(candidate, probe)) {
            candidate = yaw - side * 75f; if (!terrain.clear(candidate, probe)) {
                // Reversing is tried only when probing forward, fewer than twice since the last
                // good heading, and with clear space behind.
                if (probe > 0 && reverseAttempts < 2 && terrain.clear(yaw, -2.0)) { reverseTicks = 20; reverseAttempts++; }
                else blocked = true;
                return;
            }
            // The side is flipped so later detours first try the side that worked.
            side = -side;
        }
        detourYaw = wrap(candidate); detouring = true; detourTravel = 0; reverseAttempts = 0;
    }

    public void reset() {
        previousThrottle = 0f; detouring = blocked = initialized = wasColliding = false;
        scanDelay = reverseTicks = reverseAttempts = stalledTicks = 0;
        detourTravel = 0; side = 1;
    }
    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Maps any angle into [-180, 180); for example 190 becomes -170.
     */
    private static float wrap(float degrees) { return (float) (degrees - Math.floor((degrees + 180.0) / 360.0) * 360.0); }
}

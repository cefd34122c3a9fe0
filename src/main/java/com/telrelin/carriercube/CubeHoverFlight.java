/*
 * Turns held key bits into a smoothed hover velocity and turn rate, keeping both between calls.
 * input stores the bits; step and turn, called each tick, then ease toward the targets those bits
 * select.
 */
package com.telrelin.carriercube;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Hover flight velocity driven by the pilot's key input. */
final class CubeHoverFlight {
    private static final double HORIZONTAL_SPEED = 1 / 6D, VERTICAL_SPEED = 1 / 9D, ACCELERATION = .055;
    private Vec3 velocity;
    private short keys;
    private float turnRate;

    CubeHoverFlight(Vec3 velocity) { this.velocity = velocity; }

    void input(short keys) { this.keys = keys; }

    Vec3 step(float yaw) {
        // Bits 4 and 8 drive horizontal motion, and bits 16 and 32 drive vertical motion. With
        // neither horizontal key held, the scaled heading is zero, so there is no horizontal
        // target.
        Vec3 target = heading(yaw).scale(axis(4, 8)).normalize().scale(HORIZONTAL_SPEED)
                .add(0, axis(16, 32) * VERTICAL_SPEED, 0);
        Vec3 delta = target.subtract(velocity);
        // 0.003025 is 0.055 squared, so velocity snaps to the target once it is within one
        // acceleration step instead of overshooting.
        velocity = delta.lengthSqr() <= 0.003025 ? target : velocity.add(delta.normalize().scale(ACCELERATION));
        return velocity;
    }

    float turn() {
        // Approaches ±2.2 by 0.24 per call, so it reaches the full rate from rest in 10 calls.
        turnRate = Mth.approach(turnRate, 2.2F * axis(2, 1), 0.24F);
        return turnRate;
    }
    Vec3 velocity() { return velocity; }
    void stop() { velocity = Vec3.ZERO; }
    static Vec3 heading(float yaw) { return Vec3.directionFromRotation(0, yaw); }

    private int axis(int positive, int negative) {
        // Gives +1 for the positive bit, −1 for the negative bit, and 0 for neither or both.
        return Integer.compare(keys & positive, 0) - Integer.compare(keys & negative, 0);
    }
}

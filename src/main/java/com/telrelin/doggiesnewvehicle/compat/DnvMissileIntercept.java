/*
 * Computes one tick of steering for a homing rocket from its position, velocity and facing and the
 * target's position and velocity. plan asks interceptTime when a projectile at MAX_SPEED would
 * meet the target and aims at where the target will be then. Within 12 blocks it switches to a
 * terminal direction that adds the target velocity to 0.65 of the offset. It also derives a turn
 * cap and a speed that is reduced close in and on sharp turns. No state is kept between calls.
 */
package com.telrelin.doggiesnewvehicle.compat;

import net.minecraft.world.phys.Vec3;

/** 为追踪火箭弹计算拦截方向、转向上限和速度；近距离时改用终段方向并限制速度。 */
public final class DnvMissileIntercept {
    public static final double MAX_SPEED = 4.0D;

    private DnvMissileIntercept() {
    }

    public record Steering(Vec3 direction, float turnDegrees, double speed) {
    }

    public static Steering plan(Vec3 position, Vec3 velocity, Vec3 currentDirection, Vec3 targetPosition,
            Vec3 targetVelocity, int terminalCooldown) {
        // A non-finite target velocity is treated as stationary so NaN cannot reach the direction
        // or speed.
        Vec3 safeTargetVelocity = finite(targetVelocity) ? targetVelocity : Vec3.ZERO;
        Vec3 relative = targetPosition.subtract(position);
        double distance = relative.length();
        double intercept = interceptTime(relative, safeTargetVelocity, MAX_SPEED);
        Vec3 intercepting = relative.add(safeTargetVelocity.scale(intercept)).normalize();
        Vec3 terminal = safeTargetVelocity.add(relative.scale(0.65D));
        Vec3 desired = intercepting;
        if (distance < 12.0D) {
            desired = terminal.normalize();
        }
        // When the desired vector collapses to zero, as when the target is at the rocket's
        // position, the current facing is kept.
        if (desired.lengthSqr() < 1.0E-10D) {
            desired = currentDirection;
        }
        // The turn cap starts at 1.5 degrees and grows 0.75 per cooldown tick, counting cooldown
        // below 1 as 1, up to 24: a cooldown of 10 gives 1.5 + 7.5 = 9 degrees.
        float maxTurn = Math.min(24.0F, 1.5F + Math.max(1, terminalCooldown) * 0.75F);
        // The dot product is clamped to [-1, 1] so rounding cannot make acos return NaN.
        double angle = Math.acos(Math.max(-1.0D, Math.min(1.0D,
                currentDirection.normalize().dot(desired))));
        // Speed rises 0.25 per call from the current speed, floored at 0.25 and capped at 4: a
        // velocity of 1.0 gives 1.25, and a stationary rocket gives 0.5.
        double speed = Math.min(MAX_SPEED, Math.max(0.25D, velocity.length()) + 0.25D);
        if (distance < 12.0D) {
            // In the terminal phase, speed is held to the terminal vector's length, but never
            // below 0.08.
            speed = Math.min(speed, Math.max(0.08D, terminal.length()));
        }
        // Beyond 10 degrees off course, speed is limited to distance times the turn cap in radians
        // times 0.6, plus target speed: at 20 blocks with a 9 degree cap that is about 1.88 plus
        // the target's speed.
        if (angle > Math.toRadians(10.0D)) {
            double turnSpeedLimit = Math.max(0.08D, distance * Math.toRadians(maxTurn) * 0.6D
                    + safeTargetVelocity.length());
            speed = Math.min(speed, turnSpeedLimit);
        }
        return new Steering(desired, maxTurn, speed);
    }

    /**
     * Solves |relative + v·t| = s·t, which is (|v|² − s²)t² + 2(relative·v)t + |relative|² = 0,
     * and takes the smallest positive root. The linear form is used when the t² term is near zero,
     * and distance divided by speed is the fallback. The result is clamped to [0, 40]. Example:
     * relative (8,0,0), stationary target, s = 4 gives roots 2 and −2, so the time is 2.
     */
    static double interceptTime(Vec3 relative, Vec3 targetVelocity, double projectileSpeed) {
        double quadraticA = targetVelocity.lengthSqr() - projectileSpeed * projectileSpeed;
        double quadraticB = 2.0D * relative.dot(targetVelocity);
        double quadraticC = relative.lengthSqr();
        double time = Math.sqrt(quadraticC) / projectileSpeed;
        double discriminant = quadraticB * quadraticB - 4.0D * quadraticA * quadraticC;
        if (Math.abs(quadraticA) < 1.0E-8D) {
            if (quadraticB < -1.0E-8D) {
                time = -quadraticC / quadraticB;
            }
        } else if (discriminant >= 0.0D) {
            double root = Math.sqrt(discriminant);
            double first = (-quadraticB - root) / (2.0D * quadraticA);
            double second = (-quadraticB + root) / (2.0D * quadraticA);
            if (first > 0.0D && second > 0.0D) {
                time = Math.min(first, second);
            } else if (first > 0.0D) {
                time = first;
            } else if (second > 0.0D) {
                time = second;
            }
        }
        return Math.max(0.0D, Math.min(40.0D, time));
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}

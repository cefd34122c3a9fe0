/*
 * Emits client-side smoke from two funnel outlets at a rate set by the ship's forward movement
 * over the last tick. tick measures that movement, gates emission by interval, then puffs once per
 * outlet with one shared drift velocity.
 */
package com.telrelin.libertad.ship;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;

/**
 * Client-side exhaust for the two funnels.
 */
final class FunnelExhaust {
    static final SimpleParticleType SMOKE = ParticleTypes.CAMPFIRE_COSY_SMOKE;

    // Funnel outlet positions in ship-model space.
    private static final Vec3 FORE = new Vec3(0.0D, 12.24D, 12.85D);
    private static final Vec3 AFT = new Vec3(0.0D, 12.24D, -23.37D);

    private FunnelExhaust() {
    }

    static void tick(LibertadEntity ship) {
        if (!ship.level().isClientSide || ship.isRemoved() || ship.isWreck()) {
            return;
        }
        double yaw = Math.toRadians(ship.getYRot());
        double dx = ship.getX() - ship.xo;
        double dz = ship.getZ() - ship.zo;
        double forward = forwardMotion(dx, dz, yaw);
        int interval = interval(forward);
        // Adding the entity id shifts each ship's phase, so equally fast ships do not puff on the
        // same ticks.
        if (interval == 0 || (ship.tickCount + ship.getId()) % interval != 0) {
            return;
        }
        Matrix4d transform = ship.getVehicleTransform(1.0F);
        // Drift caps at 0.065, reached at speed 0.5; speed 0.3 gives 0.039. The vector (sin, -cos)
        // points against the heading, so smoke trails astern.
        double drift = Math.min(0.065D, forward * 0.13D);
        double vx = Math.sin(yaw) * drift;
        double vz = -Math.cos(yaw) * drift;
        puff(ship, ShipModel.point(transform, FORE), vx, vz);
        puff(ship, ShipModel.point(transform, AFT), vx, vz);
    }

    static double forwardMotion(double dx, double dz, double yaw) {
        // Jumps larger than one block (or NaN) count as no motion.
        if (!(dx * dx + dz * dz <= 1.0D)) {
            return 0.0D;
        }
        // Projects the step onto the heading (-sin yaw, cos yaw); reversing yields a negative
        // value, which interval turns into no smoke.
        return -dx * Math.sin(yaw) + dz * Math.cos(yaw);
    }

    static int interval(double forwardSpeed) {
        // The negated test also maps NaN to 0. For example, speed 0.3 puffs every 4 ticks.
        if (!(forwardSpeed >= 0.025D)) {
            return 0;
        }
        if (forwardSpeed >= 0.45D) {
            return 3;
        }
        if (forwardSpeed >= 0.2D) {
            return 4;
        }
        return 6;
    }

    private static void puff(LibertadEntity ship, Vec3 source, double vx, double vz) {
        RandomSource random = ship.getRandom();
        ship.level().addParticle(
            SMOKE,
            source.x + (random.nextDouble() - 0.5D) * 0.32D,
            source.y,
            source.z + (random.nextDouble() - 0.5D) * 0.32D,
            vx,
            0.08D + random.nextDouble() * 0.04D,
            vz);
    }
}

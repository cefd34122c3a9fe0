/*
 * Caps a movement's horizontal speed using its direction relative to the ship's heading, leaving
 * vertical motion unchanged.
 */
package com.telrelin.libertad.ship;

import net.minecraft.world.phys.Vec3;

final class ShipTravelLimits {
    static final double WATER_FORWARD = 0.8231111111111111;

    private ShipTravelLimits() {
    }

    static Vec3 limit(Vec3 movement, float yaw, boolean afloat) {
        double direction = Math.toRadians(yaw);
        double forward = movement.x * -Math.sin(direction) + movement.z * Math.cos(direction);
        // Any backward component caps the whole horizontal speed at 0.10. Forward movement is
        // capped at WATER_FORWARD afloat and 0.4 otherwise.
        double maximum = forward < 0.0 ? 0.10 : afloat ? WATER_FORWARD : 0.4;
        double speed = movement.horizontalDistance();
        if (speed <= maximum) return movement;
        // Scales x and z together, so direction is kept. For example, (0,0,1) at yaw 0 on land
        // becomes (0,0,0.4).
        return new Vec3(movement.x * maximum / speed, movement.y, movement.z * maximum / speed);
    }
}

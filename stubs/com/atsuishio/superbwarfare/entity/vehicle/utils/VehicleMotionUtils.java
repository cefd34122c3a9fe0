// Stand-in for Superb Warfare's VehicleMotionUtils: movement of a vehicle's OBBs against block collision boxes.
package com.atsuishio.superbwarfare.entity.vehicle.utils;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.List;

public final class VehicleMotionUtils {
    private VehicleMotionUtils() {
    }

    /** Applies the motion one axis at a time (y, x, z), dropping an axis whose move would push a box into a block it does not already overlap. */
    public static Vec3 resolveObbWorldCollision(VehicleEntity vehicle, Vec3 movement, List<OBB> obbs) {
        if (obbs.isEmpty()) return movement;
        double x = 0, y = 0, z = 0;
        if (movement.y != 0 && clear(vehicle, obbs, new Vec3(0, movement.y, 0))) y = movement.y;
        if (movement.x != 0 && clear(vehicle, obbs, new Vec3(movement.x, y, 0))) x = movement.x;
        if (movement.z != 0 && clear(vehicle, obbs, new Vec3(x, y, movement.z))) z = movement.z;
        return new Vec3(x, y, z);
    }

    private static boolean clear(VehicleEntity vehicle, List<OBB> obbs, Vec3 offset) {
        for (OBB obb : obbs) {
            OBB moved = obb.move(offset);
            AABB bounds = OBB.getWorldAABB(moved);
            for (VoxelShape shape : vehicle.level().getBlockCollisions(vehicle, bounds)) {
                for (AABB block : shape.toAabbs()) {
                    if (OBB.isColliding(moved, block) && !OBB.isColliding(obb, block)) return false;
                }
            }
        }
        return true;
    }

    public static void collideBlocks(VehicleEntity vehicle) {
    }
}

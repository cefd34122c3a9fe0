// Stand-in for Superb Warfare's VehicleVecUtils: angles of a vector and how deep an entity stands in fluid.
package com.atsuishio.superbwarfare.entity.vehicle.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VehicleVecUtils {
    private VehicleVecUtils() {
    }

    /** Heading of the vector in degrees, atan2(x, z) (the negated Minecraft yaw). */
    public static double getYRotFromVector(Vec3 vec) {
        return Math.toDegrees(Math.atan2(vec.x, vec.z));
    }

    /** Elevation of the vector in degrees, positive upward. */
    public static double getXRotFromVector(Vec3 vec) {
        double horizontal = Math.sqrt(vec.x * vec.x + vec.z * vec.z);
        return Math.toDegrees(Math.atan2(vec.y, horizontal));
    }

    /** Height of the entity's box below the top of the fluid in its centre column. */
    public static double getSubmergedHeight(Entity entity) {
        AABB box = entity.getBoundingBox();
        Vec3 center = box.getCenter();
        double top = box.minY;
        for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
            if (!entity.level().getFluidState(BlockPos.containing(center.x, y, center.z)).isEmpty()) {
                top = Math.min(box.maxY, y + 1);
            }
        }
        return Math.max(0, top - box.minY);
    }
}

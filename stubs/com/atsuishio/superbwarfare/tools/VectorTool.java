// Stand-in for Superb Warfare's VectorTool: vector angle, spread and interpolation helpers.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class VectorTool {
    public static final VectorTool INSTANCE = new VectorTool();

    /** Angle in degrees between two vectors (0 when either is zero). */
    public static double calculateAngle(Vec3 a, Vec3 b) {
        double lengths = a.length() * b.length();
        if (lengths < 1.0E-12) return 0;
        double cos = Math.max(-1, Math.min(1, a.dot(b) / lengths));
        return Math.toDegrees(Math.acos(cos));
    }

    /** The entity's box centre interpolated between its previous and current position. */
    public static Vec3 lerpGetEntityBoundingBoxCenter(Entity entity, float partialTick) {
        AABB box = entity.getBoundingBox();
        Vec3 offset = entity.getPosition(partialTick).subtract(entity.position());
        return box.getCenter().add(offset);
    }

    /** The vector turned randomly by up to about the given spread (gaussian, as projectiles jitter). */
    public Vec3 randomSpreadVec(RandomSource random, Vec3 vec, double spread) {
        Vec3 unit = vec.normalize();
        double scale = 0.0172275 * spread;
        Vec3 jittered = unit.add(random.nextGaussian() * scale, random.nextGaussian() * scale, random.nextGaussian() * scale);
        return jittered.normalize().scale(vec.length());
    }
}

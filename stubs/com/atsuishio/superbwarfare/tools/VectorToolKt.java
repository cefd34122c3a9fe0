// Stand-in for Superb Warfare's VectorTool.kt file functions.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.phys.Vec3;

import java.util.concurrent.ThreadLocalRandom;

public final class VectorToolKt {
    private VectorToolKt() {
    }

    /** Angle in degrees between two vectors. */
    public static double angleTo(Vec3 a, Vec3 b) {
        return VectorTool.calculateAngle(a, b);
    }

    /** A random point within the given horizontal radius of the centre. */
    public static Vec3 randomPos(Vec3 center, int radius) {
        if (radius <= 0) return center;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double angle = random.nextDouble() * Math.PI * 2;
        double distance = Math.sqrt(random.nextDouble()) * radius;
        return center.add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
    }

    /** Screen position of a world point; with no client camera here the point is reported behind the viewer (z = -1). */
    public static Vec3 worldToScreen(Vec3 point) {
        return new Vec3(0, 0, -1);
    }
}

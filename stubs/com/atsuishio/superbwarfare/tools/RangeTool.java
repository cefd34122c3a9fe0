// Stand-in for Superb Warfare's RangeTool: ballistic lead aim for projectiles with gravity (per-tick velocity and drop).
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.phys.Vec3;

public final class RangeTool {
    private RangeTool() {
    }

    /**
     * Unit direction to fire at speed velocity (blocks/tick) under gravity (blocks/tick²) to hit a target moving at
     * targetVelocity. Uses the low arc and refines the flight time three times; when the target is out of reach
     * it returns the direction straight at the predicted point.
     */
    public static Vec3 calculateFiringSolution(Vec3 source, Vec3 target, Vec3 targetVelocity, double velocity, double gravity) {
        Vec3 predicted = target;
        Vec3 solution = target.subtract(source).normalize();
        for (int i = 0; i < 3; i++) {
            Vec3 launch = TrajectoryCalculator.calculateLaunchVector(source, predicted, velocity, gravity, true);
            Vec3 offset = predicted.subtract(source);
            if (launch == null) return offset.normalize();
            solution = launch.normalize();
            double horizontalSpeed = velocity * Math.sqrt(solution.x * solution.x + solution.z * solution.z);
            double horizontal = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
            double time = horizontalSpeed > 1.0E-9 ? horizontal / horizontalSpeed : offset.length() / Math.max(velocity, 1.0E-9);
            predicted = target.add(targetVelocity.scale(time));
        }
        return solution;
    }
}

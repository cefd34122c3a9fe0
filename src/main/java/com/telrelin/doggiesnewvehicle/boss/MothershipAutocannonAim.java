/*
 * Finds the aim point that leads an autocannon shell onto a moving target. Horizontal motion is
 * capped at length 1 per tick, and flight time starts as distance/6, capped at 40 ticks. Eight
 * rounds then refine it by adding horizontal lead and upward gravity compensation.
 */
package com.telrelin.doggiesnewvehicle.boss;

import net.minecraft.world.phys.Vec3;

public final class MothershipAutocannonAim {
    public static final float SPEED = 6.0F;
    public static final float GRAVITY = 0.05F;
    public static final int LIFE = 40;

    private MothershipAutocannonAim() {
    }

    public static Vec3 point(Vec3 muzzle, Vec3 center, Vec3 motion) {
        Vec3 velocity = new Vec3(motion.x, 0.0, motion.z);
        if (velocity.lengthSqr() > 1.0) {
            velocity = velocity.normalize();
        }
        double time = Math.min(LIFE, center.distanceTo(muzzle) / SPEED);
        Vec3 aim = center;
        for (int i = 0; i < 8; i++) {
            int ticks = (int) Math.floor(time);
            // Sums gravity over whole ticks plus the fractional tick; e.g. time 3.5 → 0.05*(3+1.5)
            // = 0.225 raised.
            double drop = GRAVITY * (ticks * (ticks - 1) * 0.5 + ticks * (time - ticks));
            aim = center.add(velocity.scale(time)).add(0.0, drop, 0.0);
            time = Math.min(LIFE, aim.distanceTo(muzzle) / SPEED);
        }
        return aim;
    }
}

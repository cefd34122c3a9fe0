// Stand-in for Superb Warfare's DamageHandler: applies damage to an entity.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class DamageHandler {
    private DamageHandler() {
    }

    public static boolean doDamage(Entity target, DamageSource source, float amount) {
        return target != null && target.hurt(source, amount);
    }
}

// Stand-in for Superb Warfare's DamageHandler.kt file functions: damage that ignores the hurt cooldown.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class DamageHandlerKt {
    private DamageHandlerKt() {
    }

    public static boolean forceHurt(Entity target, DamageSource source, float amount) {
        if (target == null) return false;
        target.invulnerableTime = 0;
        return target.hurt(source, amount);
    }
}

// Stand-in for Superb Warfare's GunEventHandler: per-tick gun state update (reload countdown).
package com.atsuishio.superbwarfare.event;

import com.atsuishio.superbwarfare.data.gun.GunData;
import net.minecraft.world.entity.Entity;

public final class GunEventHandler {
    private GunEventHandler() {
    }

    public static void gunTick(Entity entity, GunData data, boolean player, double movementTracker) {
        data.tick(entity);
    }
}

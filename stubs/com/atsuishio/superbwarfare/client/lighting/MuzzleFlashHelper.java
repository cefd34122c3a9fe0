// Stand-in for Superb Warfare's MuzzleFlashHelper: muzzle flash lighting (spawns nothing here).
package com.atsuishio.superbwarfare.client.lighting;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import net.minecraft.world.phys.Vec3;

public final class MuzzleFlashHelper {
    private MuzzleFlashHelper() {
    }

    public record Flash(float size, int life) {
    }

    public static Flash calculateFromGunData(GunData data) {
        double damage = data.get(GunProp.EXPLOSION_DAMAGE);
        return new Flash((float) Math.min(4, 1 + damage / 100), 2);
    }

    public static void spawnFlashCone(Vec3 position, Vec3 direction, Flash flash) {
    }
}

/*
 * Hooks that gate native projectile shots. Client fire permission and sound deferral default to
 * permissive, and releaseNativeFire does nothing by default. On the server, admitNativeProjectile
 * decides whether a spawned projectile is admitted, and nativeProjectileAccepted reports that
 * outcome for the same parameters.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface DnvNativeShotAdmission {
    default boolean deferNativeClientSound() {
        return false;
    }

    default boolean permitsNativeClientFire(Entity operator, Entity lockedTarget, boolean locked,
                                            GunData gun) {
        return true;
    }

    default void releaseNativeFire(Entity operator) {
    }

    boolean admitNativeProjectile(ServerLevel level, Entity projectile, ShootParameters packetParameters);

    boolean nativeProjectileAccepted(ShootParameters packetParameters);
}

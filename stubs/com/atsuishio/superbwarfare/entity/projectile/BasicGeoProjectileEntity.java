// Stand-in for Superb Warfare's BasicGeoProjectileEntity: a projectile drawn from a geometry model, hidden for its first ticks.
package com.atsuishio.superbwarfare.entity.projectile;

public interface BasicGeoProjectileEntity {
    default int getHiddenTicks() {
        return 0;
    }
}

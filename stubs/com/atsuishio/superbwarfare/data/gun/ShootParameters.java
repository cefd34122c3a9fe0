// Stand-in for Superb Warfare's ShootParameters: everything one gun shot needs.
package com.atsuishio.superbwarfare.data.gun;

import net.minecraft.world.entity.Entity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

public class ShootParameters {
    public final Entity ammoSupplier;
    public final Entity shooter;
    public final ServerLevel level;
    public final Vec3 shootPosition;
    public final Vec3 shootDirection;
    public final GunData data;
    public final double spread;
    public final boolean zoom;
    public final UUID targetEntityUUID;
    public final Vec3 targetPos;

    public ShootParameters(Entity ammoSupplier, Entity shooter, ServerLevel level, Vec3 shootPosition, Vec3 shootDirection,
                           GunData data, double spread, boolean zoom, UUID targetEntityUUID, Vec3 targetPos) {
        this.ammoSupplier = ammoSupplier;
        this.shooter = shooter;
        this.level = level;
        this.shootPosition = shootPosition;
        this.shootDirection = shootDirection;
        this.data = data;
        this.spread = spread;
        this.zoom = zoom;
        this.targetEntityUUID = targetEntityUUID;
        this.targetPos = targetPos;
    }
}

/*
 * Adapts one seated player on one ship to the SalvoControl.NativeGuns contract, so salvo logic can
 * query and fire the ship's SuperbWarfare guns. Every component is fixed at construction except
 * the control, which is re-read from currentControl on each check. A salvo therefore loses
 * authority as soon as the supplier returns a different control. Firing runs readyGun, then the
 * master check, then WorldAdmission.admit, while line-of-fire checks go straight to
 * WorldAdmission.clear, so all world effects pass through WorldAdmission.
 */
package com.telrelin.libertad.compat.sbw;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.libertad.naval.MountGeometry;
import com.telrelin.libertad.naval.SalvoControl;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/**
 * Thin adapter from this mount's ports to SuperbWarfare's fire contract.
 * 将挂载端口接入 SuperbWarfare 射击契约的薄粘合层。
 */
public record SbwGunPort(
        EntityType<? extends VehicleEntity> libertadType,
        VehicleEntity ship,
        ServerPlayer player,
        int seat,
        Supplier<SalvoControl.Control> currentControl,
        WorldAdmission world) implements SalvoControl.NativeGuns {

    /**
     * Rejects null references up front. The seat is not range-checked, so a seat index the ship
     * never reports just makes isCurrentMaster return false.
     */
    public SbwGunPort {
        Objects.requireNonNull(libertadType);
        Objects.requireNonNull(ship);
        Objects.requireNonNull(player);
        Objects.requireNonNull(currentControl);
        Objects.requireNonNull(world);
    }

    @Override
    public boolean isCurrentMaster(SalvoControl.Control request) {
        // Short-circuits in order: a null request or a non-server level fails before the thread
        // test, and the thread test guards every entity read after it. The request counts only if
        // it names this player and equals the supplier's current control, and the player is alive,
        // not spectating, and riding this exact ship of the expected type in the given seat.
        return request != null
                && ship.level() instanceof ServerLevel level
                && (level.getServer().isSameThread()
                && ship.getType() == libertadType && player.level() == level && !ship.isRemoved() && !ship.isWreck()
                && player.isAlive() && !player.isSpectator() && player.getVehicle() == ship
                && ship.getSeatIndex(player) == seat && player.getUUID().equals(request.player())
                && request.equals(currentControl.get()));
    }

    @Override
    public boolean ready(String gunId) {
        return readyGun(gunId) != null;
    }

    @Override
    public boolean clear(MountGeometry.BarrelPose pose) {
        return world.clear(ship, pose);
    }

    @Override
    public boolean tryFire(MountGeometry.BarrelPose pose) {
        GunData gun = readyGun(pose.gunId());
        // Readiness is checked before mastership, so an unknown or unready gun never reaches
        // admit. The control is taken fresh from the supplier rather than from the caller.
        return gun != null && isCurrentMaster(currentControl.get())
                && world.admit(ship, player, gun, pose);
    }

    private GunData readyGun(String gunId) {
        GunData gun = ship.getGunDataMap().get(gunId);
        // A gun is ready only if it exists in the ship's map, fires exactly one projectile per
        // shot, and can shoot with the ship's own ammo supplier; in every other case the result is
        // null.
        return gun != null && gun.get(GunProp.PROJECTILE_AMOUNT) == 1 && gun.canShoot(ship.getAmmoSupplier())
                ? gun : null;
    }

    /**
     * World operations the port delegates: checking a barrel's line and admitting a shot.
     * 端口委托出去的世界操作：检查炮管射线与接受一次射击。
     */
    public interface WorldAdmission {
        boolean clear(VehicleEntity ship, MountGeometry.BarrelPose pose);

        boolean admit(VehicleEntity ship, ServerPlayer passenger, GunData gun, MountGeometry.BarrelPose pose);
    }
}

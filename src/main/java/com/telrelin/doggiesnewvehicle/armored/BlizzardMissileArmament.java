/*
 * Runs the one-shot launch of the "ClearingMissile" weapon from a `DnvBlizzardEntity`, split
 * across a queued piece of work. `fire` checks readiness, records the operator and sets `queued`,
 * then calls `tank.submitMissile`. The wrapper from `guard` checks everything again when it runs
 * and sets `executing` around the work. Only while that flag is set will `admit` take a
 * `DnvBlizzardMissile` whose shoot parameters exactly match the tank's current muzzle, and add it
 * to the level. After an accepted launch the wrapper plays the firing effects and starts the
 * missile view. `clearQueue` then resets all per-shot state, so only one shot can be reserved at a
 * time.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.network.message.receive.VehicleShootClientMessage;
import com.atsuishio.superbwarfare.tools.MinecraftUtil;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class BlizzardMissileArmament {
    private final DnvBlizzardEntity tank;
    private ServerPlayer operator;
    private boolean queued;
    private boolean executing;
    private boolean attempted;
    private boolean accepted;
    private ShootParameters active;
    private DnvBlizzardMissile missile;
    private UUID targetId;

    BlizzardMissileArmament(DnvBlizzardEntity tank) {
        this.tank = tank;
    }

    /**
     * A shot already reserved blocks a new one until `clearQueue` runs.
     */
    boolean ready(LivingEntity actor) {
        return !queued && readyNow(actor);
    }

    private boolean readyNow(LivingEntity actor) {
        GunData gun = tank.getGunData("ClearingMissile");
        // Requires the actor to be the first passenger and a server player, weapon slot 0 to be
        // set to 1, and the gun to fire exactly one projectile with ammo available.
        return actor instanceof ServerPlayer && actor == tank.getFirstPassenger() && tank.driverReady()
            && tank.getWeaponIndex(0) == 1 && gun != null && gun.get(GunProp.PROJECTILE_AMOUNT) == 1 && gun.canShoot(tank.getAmmoSupplier());
    }

    void fire(LivingEntity actor, String requestedWeapon, UUID requestedTarget) {
        // A null `requestedWeapon` is accepted. Any other name must be "ClearingMissile".
        if (!(tank.level() instanceof ServerLevel) || !ready(actor) ||
            requestedWeapon != null && !requestedWeapon.equals("ClearingMissile") || !clear()) {
            return;
        }
        // `admit` later requires `p.targetEntityUUID` to equal this value, so with it cleared only
        // launches with a null target match.
        this.targetId = null;
        this.operator = (ServerPlayer) actor;
        this.queued = true;
        this.attempted = false;
        this.accepted = false;
        try {
            tank.submitMissile(actor, targetId);
        } catch (RuntimeException error) {
            clearQueue();
            throw error;
        }
    }

    Runnable guard(Runnable work) {
        // Captures the operator at wrap time. A wrapper left over from an earlier reservation then
        // finds a different or null operator and returns without clearing the current one.
        ServerPlayer player = operator;
        return () -> {
            if (!queued || executing || operator != player) {
                return;
            }
            try {
                // The queued work runs later; revalidate before creating any state.
                if (!readyNow(player) || !clear() || tank.isRemoved()) {
                    return;
                }
                // Read before the work runs, so the client message reports the index from before
                // this shot, whatever the work or `afterShoot` then changes.
                int fireIndex = tank.getGunData("ClearingMissile").fireIndex.get();
                executing = true;
                work.run();
                if (accepted) {
                    GunData gun = tank.getGunData("ClearingMissile");
                    tank.afterShoot(gun, tank.getShootVec("ClearingMissile", 1f));
                    tank.playShootSound3p(player, "ClearingMissile");
                    MinecraftUtil.sendPacketToAll(new VehicleShootClientMessage(player.getUUID(), tank.getUUID(), fireIndex, "ClearingMissile"));
                }
                if (accepted && missile != null && !missile.isRemoved()) {
                    tank.advanceMissilePort();
                    tank.beginTv(player, missile);
                }
            } finally {
                // Runs after every path past the first check, including the revalidation returns
                // and exceptions, so each reservation is released exactly once.
                clearQueue();
            }
        };
    }

    boolean admit(ServerLevel level, Entity entity, ShootParameters p) {
        // Beyond the state checks, the entity must be at the shoot position, and that position and
        // direction must match the tank's current muzzle. Each comparison uses a squared tolerance
        // of 1e-10, which is about 1e-5 blocks.
        if (!executing || attempted || !(entity instanceof DnvBlizzardMissile guided) ||
            level != tank.level() || level.getEntity(tank.getUUID()) != tank || !readyNow(operator) ||
            p.shooter != operator || p.data != tank.getGunData("ClearingMissile") ||
            p.ammoSupplier != tank.getAmmoSupplier() || !Objects.equals(p.targetEntityUUID, targetId) ||
            !clear() ||
            entity.position().distanceToSqr(p.shootPosition) > 1e-10 ||
            tank.getShootPos("ClearingMissile", 1f).distanceToSqr(p.shootPosition) > 1e-10 ||
            tank.getShootVec("ClearingMissile", 1f).distanceToSqr(p.shootDirection) > 1e-10) {
            return false;
        }
        // Set before `addFreshEntity`, so a second call in the same run is refused even if this
        // spawn fails.
        attempted = true;
        active = p;
        missile = guided;
        guided.setOwner(operator);
        guided.bind(tank, UUID.randomUUID());
        accepted = level.addFreshEntity(guided);
        return accepted;
    }

    /**
     * Compares by identity. Only the same `ShootParameters` object passed to a successful `admit`
     * matches.
     */
    boolean accepted(ShootParameters p) {
        return p == active && attempted && accepted;
    }

    void queueResult(boolean enqueued) {
        if (!enqueued) {
            // A rejected queue insertion never calls the work, so it releases its own reservation.
            clearQueue();
        }
    }

    private void clearQueue() {
        executing = false;
        queued = false;
        active = null;
        operator = null;
        missile = null;
        targetId = null;
    }

    boolean clear() {
        // The path runs from the turret pivot to 0.3 past the muzzle along the shoot direction. It
        // must be inside loaded, in-bounds chunks and hit no block collider, with fluids ignored.
        Vec3 pivot = BlizzardRig.point(tank.groupTransform("Turret", 1f), BlizzardRig.INSTANCE.yaw);
        Vec3 muzzle = tank.getShootPos("ClearingMissile", 1f);
        Vec3 beyond = muzzle.add(tank.getShootVec("ClearingMissile", 1f).scale(0.3));
        return BlizzardLoadedPath.loaded(tank, pivot, beyond) && tank.level().clip(new ClipContext(pivot, beyond,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tank)).getType() == HitResult.Type.MISS;
    }
}

/*
 * Gates the vehicle's main gun on the server so that each shot fires at most one checked
 * projectile. fire records the operator and GunData, marks the shot as queued and starts the
 * native shot. The native pipeline then runs the work through guard's wrapper, which checks again
 * that the same operator and gun still hold. During that work, admit accepts only the matching
 * cannon shell and records whether the level spawned it. Every path ends in clearQueue, which
 * resets all of this state.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Project612Armament {
    private final DnvProject612Entity tank;
    private ServerPlayer operator;
    private GunData selected;
    /**
     * queued covers the span from fire until the guard finishes; executing covers the wrapped
     * work; attempted allows one admitted projectile per shot; accepted holds the spawn result.
     */
    private boolean queued;
    private boolean executing;
    private boolean attempted;
    private boolean accepted;
    private ShootParameters active;

    public Project612Armament(DnvProject612Entity tank) {
        this.tank = tank;
    }

    public boolean ready(LivingEntity actor) {
        return !queued && readyNow(actor);
    }

    private boolean readyNow(LivingEntity actor) {
        GunData gun = tank.getGunData("Main");
        return actor instanceof ServerPlayer && actor == tank.getFirstPassenger()
                && actor.isAlive() && !actor.isSpectator() && !tank.isRemoved() && !tank.isWreck()
                && tank.getWeaponIndex(0) == 0 && gun != null
                && gun.<Integer>get(GunProp.PROJECTILE_AMOUNT) == 1
                && gun.canShoot(tank.getAmmoSupplier());
    }

    public void fire(LivingEntity actor, String requested) {
        if (!(tank.level() instanceof ServerLevel) || !ready(actor)
                || requested != null && !requested.equals("Main") || !clear()) {
            return;
        }
        // ready has already required a ServerPlayer, so this cast holds.
        operator = (ServerPlayer) actor;
        selected = tank.getGunData("Main");
        queued = true;
        accepted = false;
        attempted = false;
        try {
            tank.submitNativeShot(actor);
        } catch (RuntimeException error) {
            clearQueue();
            throw error;
        }
    }

    public Runnable guard(Runnable work) {
        // The operator and gun are captured now; if a later clearQueue or fire has replaced them,
        // the wrapper does nothing.
        ServerPlayer player = operator;
        GunData gun = selected;
        return () -> {
            if (!queued || executing || operator != player || selected != gun) {
                return;
            }
            try {
                // Conditions are checked again, because the gun, seat or path may have changed
                // between queueing and running.
                if (!readyNow(player) || tank.getGunData("Main") != gun || !clear()) {
                    return;
                }
                executing = true;
                work.run();
                if (accepted) {
                    tank.afterShoot(gun, tank.getShootVec("Main", 1F));
                    tank.playShootSound3p(player, "Main");
                }
            } finally {
                // The state is always reset, so each queued shot runs its work at most once.
                clearQueue();
            }
        };
    }

    public boolean admit(ServerLevel level, Entity projectile, ShootParameters p) {
        // Only one projectile is admitted, while the guarded work runs, and it must exactly match
        // this shot: the same level, operator, GunData and ammo supplier, no target, a cannon
        // shell of that registry id, and a spawn position and direction within 1e-5 of the current
        // muzzle (squared distance 1e-10).
        if (!executing || attempted || level != tank.level()
                || level.getEntity(tank.getUUID()) != tank || !readyNow(operator)
                || selected != tank.getGunData("Main") || p.data != selected
                || p.shooter != operator || p.ammoSupplier != tank.getAmmoSupplier()
                || p.targetEntityUUID != null
                || !(projectile instanceof CannonShellEntity)
                || !"superbwarfare:cannon_shell".equals(BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType()).toString())
                || projectile.isRemoved() || projectile.level() != level || !clear()
                || projectile.position().distanceToSqr(p.shootPosition) > 1e-10
                || tank.getShootPos("Main", 1F).distanceToSqr(p.shootPosition) > 1e-10
                || tank.getShootVec("Main", 1F).distanceToSqr(p.shootDirection) > 1e-10) {
            return false;
        }
        attempted = true;
        active = p;
        // The projectile is tagged before it is added to the level.
        DnvTaggedProjectileArmor.mark(projectile, .9F);
        DnvPercentHits.mark(projectile, .08F);
        accepted = level.addFreshEntity(projectile);
        return accepted;
    }

    public boolean accepted(ShootParameters p) {
        // The parameters are compared by identity, so only the ShootParameters instance that admit
        // accepted returns true.
        return p == active && attempted && accepted;
    }

    public void queueResult(boolean enqueued) {
        if (!enqueued) {
            clearQueue();
        }
    }

    public void invalidate() {
        // While the work is running, only queued is cleared; the guard's finally block resets the
        // rest.
        if (executing) {
            queued = false;
            return;
        }
        clearQueue();
    }

    private void clearQueue() {
        accepted = false;
        attempted = false;
        executing = false;
        queued = false;
        active = null;
        operator = null;
        selected = null;
    }

    boolean clear() {
        Vec3 from = tank.firingPivot();
        // The ray runs from the pivot to 0.3 blocks past the muzzle; the path must be loaded and
        // must not hit any collider block.
        Vec3 to = tank.getShootPos("Main", 1F).add(tank.getShootVec("Main", 1F).scale(.3D));
        return BlizzardLoadedPath.loaded(tank, from, to) && tank.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tank)).getType() == HitResult.Type.MISS;
    }

}

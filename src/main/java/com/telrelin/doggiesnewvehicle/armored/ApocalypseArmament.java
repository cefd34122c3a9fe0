/*
 * Carries one shot of the tank's main guns, rockets or missiles through a native shot pipeline in
 * stages. fire validates driver, weapon, target lock and muzzle, then queues the shot. guard wraps
 * the native work and re-checks everything before running it. admit vets the spawned projectile
 * against the queued shot and spawns it, and accepted confirms it. The flags queued, executing,
 * attempted and accepted link these steps, clearQueue resets them, and per-group cooldowns are
 * saved as relative delays.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.network.message.receive.VehicleShootClientMessage;
import com.atsuishio.superbwarfare.tools.MinecraftUtil;
import com.telrelin.doggiesnewvehicle.artillery.ArtilleryPercentDamage;
import com.telrelin.doggiesnewvehicle.compat.DnvProjectileBlastEffects;
import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ApocalypseArmament {
    private final DnvApocalypseEntity tank;
    /**
     * Earliest game tick each of the three weapon groups may fire again, indexed by
     * getWeaponIndex(0).
     */
    private final long[] nextTrigger = new long[3];
    /**
     * The parameters admit accepted for the current shot; accepted() compares them by identity and
     * clearQueue nulls them.
     */
    private ShootParameters active;
    private ServerPlayer operator;
    private String weapon;
    /**
     * Set once admit tries to spawn, so one queued shot spawns at most one projectile.
     */
    private boolean attempted;
    /**
     * Result of addFreshEntity; guard applies post-shot effects, packet and cooldown only when it
     * is true.
     */
    private boolean accepted;
    /**
     * True from fire until guard finishes or the queue reports failure; it makes ready() false so
     * a second shot cannot queue meanwhile.
     */
    private boolean queued;
    /**
     * True only while guard runs the native work; admit refuses projectiles outside that window.
     */
    private boolean executing;
    /**
     * The locked target for group 2 shots, null otherwise; admit requires the packet's target to
     * equal it.
     */
    private UUID targetId;

    public ApocalypseArmament(DnvApocalypseEntity tank) {
        this.tank = tank;
    }

    public boolean ready(LivingEntity actor) {
        int group = tank.getWeaponIndex(0);
        GunData gun = tank.getGunData(0);
        return !queued && readyNow(actor, group, gun);
    }

    /**
     * Requires a live, non-spectating server player in the first seat, an intact tank, an elapsed
     * cooldown for the group and a single-projectile gun that can shoot from the tank's ammo.
     */
    private boolean readyNow(LivingEntity actor, int group, GunData gun) {
        return actor instanceof ServerPlayer && actor == tank.getFirstPassenger() && !actor.isSpectator() && actor.isAlive()
                && !tank.isWreck() && !tank.isRemoved()
                && group >= 0 && group < 3 && tank.level().getGameTime() >= nextTrigger[group]
                && gun != null
                && (Integer)gun.get(GunProp.PROJECTILE_AMOUNT) == 1
                && gun.canShoot(tank.getAmmoSupplier());
    }

    public void fire(LivingEntity actor, String requestedWeapon, UUID requestedTarget) {
        if (tank.level() instanceof ServerLevel && ready(actor)) {
            int group = tank.getWeaponIndex(0);
            String selected = tank.getGunName(0);
            // A requested weapon name that differs from the selected gun makes the call do
            // nothing.
            if (requestedWeapon != null && !requestedWeapon.equals(selected)) return;
            Entity target = group == 2 ? tank.targeting().locked((ServerPlayer)actor, requestedTarget) : null;
            // Parses as (group 2 with no locked target) or a pose that is not clear.
            if (group == 2 && target == null || !tank.poseClear()) return;
            Vec3 muzzle = tank.getShootPos(selected, 1.0F);
            if (!muzzleClear(selected, muzzle)) return;
            // guard and admit compare against these fields, so they are set before the shot is
            // submitted.
            weapon = selected; operator = (ServerPlayer)actor; targetId = target == null ? null : target.getUUID();
            attempted = false; accepted = false; queued = true;
            try {
                tank.submitNativeShot(actor, selected, targetId, target == null ? null : target.getBoundingBox().getCenter());
            } catch (RuntimeException shotFailure) {
                clearQueue(); throw shotFailure;
            }
        }
    }

    /**
     * Captures weapon, operator, group and gun when wrapping. The returned task runs only if that
     * same shot is still queued and not already executing. It re-checks readiness, pose, muzzle
     * and target lock, because these may have changed since fire.
     */
    public Runnable guard(Runnable nativeWork) {
        String selected = weapon; ServerPlayer actor = operator; int group = tank.getWeaponIndex(0); GunData gun = tank.getGunData(selected);
        return () -> {
            if (!queued || executing || weapon == null || !weapon.equals(selected) || operator != actor) return;
            // The finally clears the queue on every exit, including early returns and rejected
            // shots, so each queued shot is consumed once.
            try {
                if (tank.isRemoved() || !selected.equals(tank.getGunName(0)) || !readyNow(actor, group, gun) || !tank.poseClear()
                        || !muzzleClear(selected, tank.getShootPos(selected, 1.0F))) return;
                if (group == 2 && tank.targeting().locked(actor, targetId) == null) return;
                // fireIndex is read before the native work runs, so the client packet carries its
                // value from before this shot.
                executing = true; int fireIndex = gun.fireIndex.get(); nativeWork.run();
                if (!accepted) return;
                tank.afterShoot(gun, tank.getShootVec(selected, 1.0F)); tank.playShootSound3p(actor, selected);
                MinecraftUtil.sendPacketToAll(new VehicleShootClientMessage(actor.getUUID(), tank.getUUID(), fireIndex, selected));
                // The cooldown comes from ApocalypseMotion.fireInterval of the gun's RPM and is
                // set only for accepted shots.
                nextTrigger[group] = tank.level().getGameTime() + ApocalypseMotion.fireInterval((Integer)gun.get(GunProp.RPM));
                // Group 0 calls advanceMain and group 1 advanceRocket; group 2 calls neither.
                if (group == 0) tank.advanceMain(); else if (group == 1) tank.advanceRocket();
            } finally { clearQueue(); }
        };
    }

    /**
     * A false result from the queue attempt drops the pending shot; true leaves it for guard.
     */
    public void queueResult(boolean enqueued) { if (!enqueued) clearQueue(); }

    private void clearQueue() {
        queued = false; executing = false; active = null; operator = null; weapon = null; targetId = null;
    }

    /**
     * Takes only the first projectile while guard executes. Level, tank, operator, gun data, ammo
     * supplier and target must all match the queued shot by identity, and the gun must still fire
     * exactly one projectile.
     */
    public boolean admit(ServerLevel level, Entity projectile, ShootParameters parameters) {
        if (!executing || attempted || level != tank.level() || level.getEntity(tank.getUUID()) != tank || tank.isRemoved()
                || tank.isWreck()
                || operator != tank.getFirstPassenger() || !operator.isAlive() || operator.isSpectator()
                || tank.getGunData(0) != parameters.data || !tank.poseClear()
                || parameters.shooter != operator || parameters.ammoSupplier != tank.getAmmoSupplier()
                || !Objects.equals(targetId, parameters.targetEntityUUID)
                || (Integer)parameters.data.get(GunProp.PROJECTILE_AMOUNT) != 1
                || !parameters.data.canShoot(tank.getAmmoSupplier())) return false;
        if (tank.getWeaponIndex(0) == 2
                && tank.targeting().locked(operator, parameters.targetEntityUUID) == null) return false;
        // The projectile's registry id must equal the gun's projectile item id. Its position and
        // the packet's shoot position and direction must match the current muzzle within 1e-5
        // (squared 1e-10).
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType()).toString();
        if (!type.equals(((ProjectileInfo)parameters.data.get(GunProp.PROJECTILE)).getItemId())
                || projectile.isRemoved() || projectile.position().distanceToSqr(parameters.shootPosition) > 1.0e-10
                || tank.getShootPos(weapon, 1.0F).distanceToSqr(parameters.shootPosition) > 1.0e-10
                || tank.getShootVec(weapon, 1.0F).distanceToSqr(parameters.shootDirection) > 1.0e-10
                || !muzzleClear(weapon, parameters.shootPosition)) return false;
        // attempted is set before spawning, so a second projectile is refused even if this spawn
        // fails; tags are applied before the entity enters the world.
        attempted = true; active = parameters; decorate(weapon, projectile, parameters);
        accepted = level.addFreshEntity(projectile);
        return accepted;
    }

    /**
     * Chooses tags by weapon-name prefix. Main with ammo type 1 gets the AP profile and armour
     * value 0.6; other Main gets HE, plus a cannon blast when explosion damage is positive. Rocket
     * gets the rocket profile, blast and 0.2; Missiles gets 0.7; other names get no percent
     * profile.
     */
    static void decorate(String weapon, Entity projectile, ShootParameters parameters) {
        String profile = weapon.startsWith("Main") ? (parameters.data.selectedAmmoType.get() == 1 ? "apocalypse_ap" : "apocalypse_he")
                : weapon.startsWith("Rocket") ? "apocalypse_rocket" : weapon.equals("Missiles") ? "apocalypse_missile" : null;
        if (profile != null) DnvPercentHits.mark(projectile, ArtilleryPercentDamage.fraction(profile));
        if (weapon.startsWith("Rocket")) { DnvProjectileBlastEffects.rocket(projectile); DnvTaggedProjectileArmor.mark(projectile, 0.2F); }
        else if (weapon.startsWith("Main") && (Double)parameters.data.get(GunProp.EXPLOSION_DAMAGE) > 0.0D) DnvProjectileBlastEffects.cannon(projectile);
        if (weapon.startsWith("Main") && parameters.data.selectedAmmoType.get() == 1) DnvTaggedProjectileArmor.mark(projectile, 0.6F);
        if (weapon.equals("Missiles")) DnvTaggedProjectileArmor.mark(projectile, 0.7F);
    }

    /**
     * True only for the exact parameters object admit accepted; once clearQueue nulls active it
     * returns false.
     */
    public boolean accepted(ShootParameters parameters) { return active == parameters && attempted && accepted; }
    /**
     * Claims only requests from MainL or MainR. An out-of-range slot is claimed with no effect.
     * Any valid slot toggles the preferred ammo between 0 and 1 on the server, re-prepares reloads
     * and shows the driver HE or AP.
     */
    public boolean requestAmmo(GunData source, int slot) {
        if (source != tank.getGunData("MainL") && source != tank.getGunData("MainR")) return false;
        if (slot < 0 || slot > 1) return true;
        if (!tank.level().isClientSide) {
            tank.setPreferredAmmo(1 - tank.preferredAmmo()); prepareReloads();
            if (tank.getFirstPassenger() instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable("message.doggievehicle.apocalypse_ammo",
                        tank.preferredAmmo() == 0 ? "HE" : "AP"), true);
            }
        }
        return true;
    }

    /** Switches empty, non-reloading main guns to the preferred ammo type. */
    public void prepareReloads() {
        if (tank.level().isClientSide) return;
        for (String name : new String[]{"MainL", "MainR"}) {
            GunData gun = tank.getGunData(name);
            // A gun that still has ammo, is reloading or already uses the preferred type is
            // skipped, so a loaded magazine is not swapped here.
            if (gun == null || gun.ammo.get() > 0 || gun.reloading() || gun.selectedAmmoType.get() == tank.preferredAmmo()) continue;
            tank.modifyGunData(name, data -> {
                data.selectedAmmoType.set(tank.preferredAmmo()); data.nbtVersion.invalidateStructural();
                data.cachedBackupAmmo = -1;
            });
        }
    }

    /** Checks that the ray from the firing pivot to the muzzle is loaded and not blocked. */
    boolean muzzleClear(String name, Vec3 muzzle) {
        // fire, guard and admit all call this, so a blocked or unloaded barrel rejects the shot at
        // every stage.
        Vec3 pivot = tank.firingPivot(name);
        return ApocalypseTargeting.loadedRay(tank, pivot, muzzle) && tank.level().clip(new ClipContext(pivot, muzzle,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tank)).getType() == HitResult.Type.MISS;
    }

    /**
     * Stores the remaining cooldown relative to now, clamped to 0..1200 ticks. Example: trigger
     * 1050 at time 1000 saves 50.
     */
    public void save(CompoundTag data) {
        long now = tank.level().getGameTime();
        for (int i = 0; i < nextTrigger.length; i++) data.putInt("Trigger"+i, (int)Math.max(0L,
                Math.min(1200L, nextTrigger[i] - now)));
    }

    /**
     * Rebuilds absolute ticks from the saved delays with the same clamp and drops any pending
     * shot, since queue state is not saved.
     */
    public void load(CompoundTag data) {
        long now = tank.level().getGameTime();
        for (int i = 0; i < nextTrigger.length; i++) nextTrigger[i] = now + Math.max(0,
                Math.min(1200, data.getInt("Trigger"+i)));
        clearQueue();
    }
}

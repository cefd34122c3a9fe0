/*
 * Decides whether an auto-aiming tower should engage an armed interceptable projectile. hostile
 * compares the projectile's owner with the tower's owner, and threatening adds size, airborne and
 * clearance checks.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.world.saveddata.TDMSavedData;
import com.telrelin.doggiesnewvehicle.api.combat.DnvNuclearInterceptionTarget;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class NuclearAntiMissile {
    private NuclearAntiMissile() {
    }

    public static boolean hostile(AutoAimableEntity tower, Entity projectile) {
        if (!(projectile instanceof DnvNuclearInterceptionTarget interception)
                || !interception.armed() || projectile.isRemoved()
                || tower.level() != projectile.level()) return false;
        Entity owner = interception.interceptionOwner();
        LivingEntity defender = tower.getOwner();
        // Projectiles without an owner, towers without an owner and a tower's own projectiles are
        // never hostile.
        if (owner == null || defender == null || owner == defender) return false;
        // When team deathmatch is enabled for an owner who has a team, the projectile counts as
        // hostile even to allies.
        if (owner.getTeam() != null && TDMSavedData.Companion.enabledTDM(owner)) return true;
        return !owner.isAlliedTo(defender);
    }

    public static boolean threatening(AutoAimableEntity tower, Entity projectile,
                                      double missileWidth, Vec3 muzzle) {
        // The cheap checks run first. A projectile qualifies if either its width or its height
        // reaches missileWidth; a NaN, infinite or negative missileWidth rejects every projectile.
        return Double.isFinite(missileWidth) && missileWidth >= 0.0
                && !projectile.onGround()
                && (projectile.getBbWidth() >= missileWidth || projectile.getBbHeight() >= missileWidth)
                && hostile(tower, projectile) && tower.checkNoClip(projectile, muzzle);
    }
}

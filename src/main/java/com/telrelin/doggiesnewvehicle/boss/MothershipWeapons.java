/*
 * Static helpers that decide whether the mothership's weapon stations may fire at a target, fire
 * them, and produce its crash, falling and doomsday effects on the server. A caller first computes
 * an aim point with aimPoint, then fireSecondary uses that point for range, aim direction and
 * turret limits, but the target's box centre for the line-of-sight checks. Fire and doomsday
 * damage only go through when the target passes combat-policy and exclusion checks, and the ship
 * is never a valid target of itself. Every method that acts on the world does nothing unless the
 * ship is in a server level.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.projectile.RpgRocketStandardEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.tools.DamageHandler;
import com.atsuishio.superbwarfare.tools.OBB;
import com.atsuishio.superbwarfare.tools.ParticleTool;
import com.telrelin.doggiesnewvehicle.api.combat.DnvProjectileLifetime;
import com.telrelin.doggiesnewvehicle.boss.mesh.MothershipRig;
import com.telrelin.doggiesnewvehicle.combat.BossPercentDamage;
import com.telrelin.doggiesnewvehicle.combat.DnvDamageTypes;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatCoordinator;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatPolicyRuntime;
import com.telrelin.doggiesnewvehicle.compat.DnvProjectileBlastEffects;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetExclusions;
import com.telrelin.doggiesnewvehicle.core.DnvPercentHits;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;
import com.telrelin.noise.entity.NoiseLaserBoltEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Shared weapon validation and effect generation for the mothership boss.
 */
public final class MothershipWeapons {
    private MothershipWeapons() {
    }

    /**
     * The last argument tells the laser policy whether the target is a living entity or a vehicle;
     * sameLevel already rejects null targets and the ship itself.
     */
    public static boolean stationTargetAvailable(final Entity ship, final Entity target) {
        return sameLevel(ship, target) && DnvCombatPolicyRuntime.allowsBossLaserTarget(ship, target,
                target instanceof LivingEntity || target instanceof VehicleEntity);
    }

    /**
     * Spore-scent targets may only be engaged by the twin laser station.
     */
    public static boolean compatibleWithStation(final MothershipArmament.Station station, final Entity target) {
        return station.kind == MothershipArmament.Kind.TWIN_LASER || !DnvTargetExclusions.isSporeScent(target);
    }

    /**
     * Fires one shot from the given barrel of a secondary station and returns whether it was fired.
     */
    public static boolean fireSecondary(final MothershipArmament.Station station, final int barrel,
            final Entity ship, final Entity target, final Vec3 muzzle, final Vec3 aimPoint) {
        // Guards run in order, so the station and barrel bounds are checked before the station's
        // kind is read, and the twin laser is checked against the laser authorization while the
        // other kinds use the general boss authorization. A zero grace gives the strict range
        // check.
        if (!(ship.level() instanceof ServerLevel level) || station == null || barrel < 0
                || barrel >= station.kind.barrels || !compatibleWithStation(station, target)
                || !validTarget(ship, target, station.kind == MothershipArmament.Kind.TWIN_LASER)
                || !inStationRange(station, muzzle, aimPoint, 0)) {
            return false;
        }
        MothershipArmament.Kind kind = station.kind;
        // Line of sight is measured to the target's box centre, not to the aim point, so a led
        // autocannon shot still needs a clear path to where the target is now.
        Vec3 end = target.getBoundingBox().getCenter();
        double distance = end.distanceTo(muzzle);
        if (distance < 1.0E-6) {
            return false;
        }
        MothershipWorld.Trace trace = MothershipWorld.trace(ship, muzzle, end);
        // The shot is refused both when blocks stop the trace and when the trace ends more than
        // 0.001 blocks short of the centre, i.e. beyond a squared tolerance of 1.0E-6.
        if (trace.impact() || trace.end().distanceToSqr(end) > 1.0E-6) {
            return false;
        }
        // Any pickable, non-spectator entity other than the ship inside the line's box, widened by
        // 0.3, blocks the shot unless the nearest one hit is the target.
        EntityHitResult intercepted = ProjectileUtil.getEntityHitResult(level, ship, muzzle, end,
                new AABB(muzzle, end).inflate(0.3), entity -> entity != ship
                        && entity.isPickable() && !entity.isSpectator());
        if (intercepted != null && intercepted.getEntity() != target) {
            return false;
        }
        Vec3 direction = aimPoint.subtract(muzzle).normalize();
        // Normalizing a zero vector leaves it zero, so this rejects an aim point that coincides
        // with the muzzle.
        if (direction.lengthSqr() < 0.5) {
            return false;
        }
        // Yaw follows the convention where facing +Z is 0 degrees: a direction of (-1, 0, 0) gives
        // atan2(1, 0) = 90 degrees, from which the ship's yaw is subtracted to get the angle
        // relative to the hull. Elevation is the angle above the horizontal plane.
        double relativeYaw = Math.toDegrees(Math.atan2(-direction.x, direction.z)) - ship.getYRot();
        double elevation = Math.toDegrees(Math.atan2(direction.y, Math.hypot(direction.x, direction.z)));
        // The rig is looked up by the station's ordinal, so turret limits depend on the station's
        // position in its enum.
        if (!MothershipRig.get().permits(station.ordinal(), new MothershipRig.Angles(relativeYaw, elevation))) {
            return false;
        }
        // The autocannon round flies at speed 6 with no spread, light gravity and a 40 tick life,
        // and the result reports whether the level accepted the entity.
        if (kind == MothershipArmament.Kind.AUTOCANNON) {
            ProjectileEntity bullet = new ProjectileEntity(level);
            bullet.setPos(muzzle.x, muzzle.y, muzzle.z);
            bullet.setOwner(ship);
            bullet.setDamage(kind.damage);
            bullet.setExplosionDamage(kind.blastDamage);
            bullet.setExplosionRadius(kind.blastRadius);
            bullet.setHeadShot(1.0F);
            bullet.setLegShot(1.0F);
            bullet.setExplosionDestroy(true);
            bullet.setLife(40);
            bullet.setCustomGravity(0.05F);
            DnvTaggedProjectileArmor.mark(bullet, 0.1F);
            DnvPercentHits.mark(bullet, BossPercentDamage.fraction("ses_autocannon"));
            DnvProjectileLifetime.trackKinetic(bullet, bullet.getLife());
            bullet.shoot(direction.x, direction.y, direction.z, 6.0F, 0.0F);
            return level.addFreshEntity(bullet);
        }
        if (kind == MothershipArmament.Kind.HE_ROCKET) {
            // Rockets fly at speed 2.5 for 80 ticks; their lifetime is tracked after shoot,
            // whereas the autocannon round is tracked before it.
            RpgRocketStandardEntity rocket = new RpgRocketStandardEntity(
                    ModEntities.RPG_ROCKET_STANDARD.get(),
                    muzzle.x, muzzle.y, muzzle.z, level, kind.damage, kind.blastDamage, kind.blastRadius);
            rocket.setOwner(ship);
            rocket.setExplosionDestroy(true);
            rocket.setHeadShot(1.0F);
            rocket.setLegShot(1.0F);
            rocket.setLife(80);
            DnvProjectileBlastEffects.rocket(rocket);
            DnvTaggedProjectileArmor.mark(rocket, 0.2F);
            DnvPercentHits.mark(rocket, BossPercentDamage.fraction("ses_he_rocket"));
            rocket.shoot(direction.x, direction.y, direction.z, 2.5F, 0.0F);
            DnvProjectileLifetime.track(rocket, rocket.getLife());
            return level.addFreshEntity(rocket);
        }
        // Anything that is neither autocannon nor rocket is treated as the twin laser, which hits
        // at once instead of spawning a projectile.
        DamageSource damage = DnvDamageTypes.piercingLaser(level.registryAccess(), ship, ship,
                BossPercentDamage.fraction("ses_twin_laser"));
        if (!DnvBossLaserHit.apply(ship, target, damage, kind.damage)) {
            return false;
        }
        // The bolt is only a visual sized to the muzzle-to-target distance and lasting 3 ticks; if
        // it cannot be created the shot still counts as fired because the damage was already
        // applied.
        NoiseLaserBoltEntity light = com.telrelin.noise.init.ModEntities.LASER_BOLT.get()
                .create(level);
        if (light != null) {
            light.setPos(muzzle.x, muzzle.y, muzzle.z);
            light.setDeltaMovement(direction);
            light.setBeamLength((float) distance);
            light.setLifetime(3);
            level.addFreshEntity(light);
        }
        return true;
    }

    /** Returns the point a station aims at: autocannons lead the target, rockets use the rocket aim. */
    public static Vec3 aimPoint(final MothershipArmament.Station station, final Entity target, final Vec3 muzzle) {
        Vec3 center = target.getBoundingBox().getCenter();
        if (station.kind == MothershipArmament.Kind.AUTOCANNON) {
            return MothershipAutocannonAim.point(muzzle, center, target.getDeltaMovement());
        }
        if (station.kind == MothershipArmament.Kind.HE_ROCKET) {
            Vec3 direction = MothershipRocketAim.direction(muzzle, center);
            // The rocket aim direction is scaled by the straight-line distance, so the returned
            // point lies as far from the muzzle as the target centre but along the rocket's own
            // aim.
            return muzzle.add(direction.scale(center.distanceTo(muzzle)));
        }
        return center;
    }

    /**
     * Horizontal reach is the kind's range plus the grace, and vertical reach is 64 plus half the
     * grace: with grace 10 that is range + 10 blocks across and 69 blocks up or down. Non-finite
     * inputs or a negative grace always fail.
     */
    public static boolean inStationRange(final MothershipArmament.Station station, final Vec3 muzzle,
            final Vec3 aimPoint, final double grace) {
        if (station == null || !finite(muzzle) || !finite(aimPoint) || !Double.isFinite(grace) || grace < 0) {
            return false;
        }
        Vec3 relative = aimPoint.subtract(muzzle);
        return relative.horizontalDistance() <= station.kind.range + grace
                && Math.abs(relative.y) <= 64.0 + grace * 0.5;
    }

    public static void crashImpact(final Entity ship) {
        if (!(ship.level() instanceof ServerLevel level)) {
            return;
        }
        var hull = ship.getBoundingBox();
        // The blast point sits 0.75 blocks above the bottom of the hull, under its centre.
        Vec3 point = new Vec3(hull.getCenter().x, hull.minY + 0.75, hull.getCenter().z);
        double radius = 40.0;
        var source = level.damageSources().explosion(ship, ship);
        // The query box is a cube, so the distance check below trims it to a sphere of radius 40.
        for (Entity target : level.getEntities(ship, new AABB(point, point).inflate(radius), entity ->
                entity.isAlive() && !entity.isSpectator()
                        && !DnvCombatPolicyRuntime.isProtectedPlayerTarget(entity))) {
            Vec3 direction = target.getBoundingBox().getCenter().subtract(point);
            double distance = direction.length();
            if (distance < radius) {
                // Damage and knockback fall off linearly: a target 10 blocks away gets strength
                // 0.75, so 900 damage and a push of 1.35 outward plus 0.225 upward; at 40 blocks
                // or more nothing happens.
                double strength = 1.0 - distance / radius;
                DamageHandler.doDamage(target, source, (float) (1_200.0 * strength));
                Vec3 push = direction.normalize().scale(1.8 * strength)
                        .add(0.0, 0.3 * strength, 0.0);
                target.push(push.x, push.y, push.z);
            }
        }
        ParticleTool.spawnExplosionParticles(
                ParticleTool.particleTypeForRadius(42.0F), level, point.add(0.0, 2.0, 0.0));
    }

    public static void fallingExplosion(final VehicleEntity ship, final int age) {
        if (!(ship.level() instanceof ServerLevel level)) {
            return;
        }
        List<OBB> boxes = ship.getOBBs();
        if (boxes.isEmpty()) {
            return;
        }
        // The burst moves to the next box every 20 ticks and wraps around: with 3 boxes, age 45
        // picks box 2. floorMod keeps the index in bounds even for a negative age.
        var box = OBB.getWorldAABB(
                boxes.get(Math.floorMod(age / 20, boxes.size())));
        // The burst is placed above the box's centre, at 35 percent of its height.
        Vec3 point = box.getCenter().add(0.0, box.getYsize() * 0.35, 0.0);
        ParticleTool.spawnExplosionParticles(ParticleTool.ParticleType.MEDIUM, level, point);
    }

    public static void playStationSound(final MothershipArmament.Station station,
            final Entity ship, final Vec3 muzzle) {
        if (!(ship.level() instanceof ServerLevel level) || station == null || !finite(muzzle)) {
            return;
        }
        // Both switches cover every kind with no default, so adding a new kind requires a sound
        // and a volume here.
        DeferredHolder<SoundEvent, SoundEvent> sound = switch (station.kind) {
            case AUTOCANNON -> MothershipSounds.AUTOCANNON_FIRE;
            case HE_ROCKET -> MothershipSounds.ROCKET_FIRE;
            case TWIN_LASER -> MothershipSounds.LASER_FIRE;
        };
        float volume = switch (station.kind) {
            case AUTOCANNON -> 0.4F;
            case HE_ROCKET -> 0.7F;
            case TWIN_LASER -> 0.65F;
        };
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, sound.get(), SoundSource.HOSTILE, volume, 1.0F);
    }

    public static void playDoomsdayImpact(final Entity ship, final Vec3 impact,
            final MothershipDoomsday.Hit hit) {
        if (!(ship.level() instanceof ServerLevel level) || !finite(impact) || hit == null
                || !MothershipWorld.loaded(level, new AABB(impact, impact))) {
            return;
        }
        // The hit with ordinal 4 uses a fixed visual radius of 29.4 instead of its own blast
        // radius.
        double visualRadius = hit.ordinal() == 4 ? 29.4 : hit.blastRadius();
        ParticleTool.spawnExplosionParticles(
                ParticleTool.particleTypeForRadius((float) visualRadius), level, impact);
    }

    public static boolean doomsdayDamage(final Entity ship, final Entity target,
            final MothershipDoomsday.Hit hit, final boolean blast) {
        // Blast hits are screened with the general combat exclusion and direct hits with the laser
        // exclusion; only direct hits also need laser fire authorization.
        if (!(ship.level() instanceof ServerLevel level) || target == null || target == ship
                || target.level() != level || !target.isAlive() || target.isSpectator()
                || (blast ? DnvTargetExclusions.isUnavailableCombatTarget(target)
                        : DnvTargetExclusions.isUnavailableLaserTarget(target))
                || DnvCombatPolicyRuntime.isProtectedPlayerTarget(target)
                || (!blast && !validTarget(ship, target, true))) {
            return false;
        }
        // A spore-scent target hit directly takes the laser path with damage computed against a
        // maximum health of 0.
        if (!blast && DnvTargetExclusions.isSporeScent(target)) {
            return DnvBossLaserHit.apply(ship, target,
                    DnvDamageTypes.piercingLaser(level.registryAccess(), ship, ship), hit.directDamageAgainst(0.0));
        }
        float amount = hit.blastDamage();
        if (!blast) {
            // Direct damage scales with the target's maximum health; anything that is neither a
            // vehicle nor a living entity counts as 0.
            double maximumHealth = target instanceof VehicleEntity vehicle ? vehicle.getMaxHealth()
                    : target instanceof LivingEntity living ? living.getMaxHealth() : 0.0;
            amount = hit.directDamageAgainst(maximumHealth);
        }
        // Written as a negated comparison so that zero, negative and NaN amounts all return false
        // without applying damage.
        return !(amount <= 0.0F) && DamageHandler.doDamage(target, blast
                ? DnvDamageTypes.doomsdayBlast(level.registryAccess(), ship, ship)
                : DnvDamageTypes.piercingLaser(level.registryAccess(), ship, ship), amount);
    }

    private static boolean validTarget(final Entity ship, final Entity target) {
        return validTarget(ship, target, false);
    }

    /**
     * Allies of the ship are never valid, and the laser flag selects which coordinator
     * authorization must agree.
     */
    private static boolean validTarget(final Entity ship, final Entity target, final boolean laser) {
        return sameLevel(ship, target) && target.isAlive() && !ship.isAlliedTo(target)
                && (laser
                        ? DnvCombatCoordinator.fireAuthorizedBossLaser(ship, target)
                        : DnvCombatCoordinator.fireAuthorizedBoss(ship, target));
    }

    private static boolean sameLevel(final Entity ship, final Entity target) {
        return target != null && target != ship && target.level() == ship.level();
    }

    /**
     * A null vector counts as not finite, which lets callers use this one check as their null
     * guard too.
     */
    private static boolean finite(final Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}

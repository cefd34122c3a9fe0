/*
 * Decides which vehicle-fired projectiles get extra lifetime, chunk and water handling, and
 * answers the mixins that enforce these rules. mark runs on a new shot. It tags water-sensitive
 * shots, starts an expiry deadline through track, and puts HE or AP tags on small cannon shells
 * from light turrets. Anything carrying the expiry key or the DnvVlsOwned flag counts as managed,
 * and only managed projectiles are affected by the per-tick hooks. Each tick, beforeTick discards
 * expired projectiles first. Then stepLimit or limitSecondaryTrace cut movement and traces down to
 * the loaded fraction, and for water-sensitive shots also to the part before water entry.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.DamageHandlerKt;
import com.telrelin.doggiesnewvehicle.api.combat.DnvProjectileLifetime;
import com.telrelin.doggiesnewvehicle.api.combat.DnvProjectilePath;
import com.telrelin.doggiesnewvehicle.api.combat.DnvWaterEntry;
import com.telrelin.doggiesnewvehicle.core.DnvTaggedProjectileArmor;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Turret-source policy for native shell physics and lifetime. */
public final class DnvTurretShells {
    /**
     * Entity type paths under the doggievehicle namespace whose shots vehicleSource accepts; the
     * same path under any other namespace does not match.
     */
    private static final Set<String> TYPES = Set.of("m1_yunlong", "dragon_bofors_twin",
            "dragon_bofors_quad", "dragon_flak38", "dragon_flak88", "dragon_flak40",
            "50_changfeng_cannon", "storm_turret", "jingzhe_turret", "apocalypse",
            "apocalypse_ai", "project612");
    /**
     * Item id of a weapon whose bullets are tracked even when the shooter is not a listed vehicle.
     */
    private static final ResourceLocation DSX1 = ResourceLocation.fromNamespaceAndPath(
            "doggiesnewvehicle", "dsx1");
    /**
     * Persistent-data keys: EXPIRY holds the game-time deadline and also marks a projectile as
     * managed, HE flags a light HE shell, and DIRECT stores the UUID of the entity that shell hit
     * first.
     */
    private static final String EXPIRY = "DnvTurretShellExpiry", HE = "DnvLightHeShell",
            DIRECT = "DnvLightHeDirect";

    private DnvTurretShells() {}

    /**
     * True only for the three listed light mounts; a null host returns false, so callers may pass
     * a missing ammo supplier.
     */
    public static boolean lightTurret(Entity host) {
        if (host == null) return false;
        String id = EntityType.getKey(host.getType()).toString();
        return id.equals("doggievehicle:dragon_bofors_twin") || id.equals("doggievehicle:dragon_bofors_quad") || id.equals("doggievehicle:dragon_flak38");
    }

    public static void mark(Entity entity, ShootParameters shot) {
        // Water sensitivity applies to any doggievehicle VehicleEntity source, not only those in
        // TYPES, but only for these three projectile classes.
        boolean waterShot = shot.ammoSupplier instanceof VehicleEntity && EntityType.getKey(shot.ammoSupplier.getType()).getNamespace().equals("doggievehicle")
                && (entity instanceof ProjectileEntity || entity instanceof CannonShellEntity || entity instanceof SmallCannonShellEntity);
        if (waterShot) entity.getPersistentData().putBoolean("DnvWaterSensitive", true);
        // Bullets are tracked for water shots, for the listed item, or for listed turret sources;
        // the else branch handles other fast throwables, where the item check does not apply.
        if (entity instanceof ProjectileEntity bullet && (waterShot || DSX1.equals(BuiltInRegistries.ITEM.getKey(shot.data.item)) || vehicleSource(shot.ammoSupplier))) track(bullet);
        else if (entity instanceof FastThrowableProjectile shell && (waterShot || vehicleSource(shot.ammoSupplier))) {
            track(shell);
            // Shell-type tags go only to small cannon shells fired by light turrets, and shell
            // types other than HE and AP get no tag.
            if (shell instanceof SmallCannonShellEntity && lightTurret(shot.ammoSupplier)) {
                if ("HE".equals(shot.data.get(GunProp.SHELL_TYPE))) entity.getPersistentData().putBoolean(HE, true);
                else if ("AP".equals(shot.data.get(GunProp.SHELL_TYPE))) {
                    String mount = EntityType.getKey(shot.ammoSupplier.getType()).getPath();
                    // The dragon_flak38 mount gives AP rounds 0.05 tagged penetration, and the
                    // twin and quad Bofors mounts give 0.03.
                    float penetration = mount.equals("dragon_flak38") ? 0.05F : 0.03F;
                    DnvTaggedProjectileArmor.mark(entity, penetration);
                }
            }
        }
    }

    private static boolean vehicleSource(Entity source) {
        if (source == null) return false;
        ResourceLocation id = EntityType.getKey(source.getType());
        return id.getNamespace().equals("doggievehicle") && TYPES.contains(id.getPath());
    }

    /** Sets the expiry from the shell's remaining native life. */
    public static void track(FastThrowableProjectile shell) {
        // Example: life 200 with synced tick 30 leaves a 170-tick deadline; a negative synced tick
        // counts as 0, so the full life is used.
        deadline(shell, shell.getLife() - Math.max(0, shell.getSyncedTick()));
    }

    /** Sets the expiry from the bullet's native life. */
    public static void track(ProjectileEntity bullet) {
        deadline(bullet, bullet.getLife());
    }

    /**
     * Both track overloads pass through here, so the deadline is always counted from the current
     * game time.
     */
    private static void deadline(Entity projectile, long remaining) {
        DnvProjectileLifetime.track(projectile.getPersistentData(), projectile.level().getGameTime(), remaining);
    }

    /**
     * Returns the fraction of this tick's movement the projectile may make: 1.0 for client-side or
     * unmanaged projectiles, and 0 when no movement is allowed.
     */
    public static double stepLimit(Entity shell) {
        if (!(shell.level() instanceof ServerLevel level) || !managed(shell)) return 1.0;
        Vec3 from = shell.position(), to = from.add(shell.getDeltaMovement());
        double loaded = DnvProjectilePath.limit(level, from, to);
        // The water factor is measured only over the loaded part of the step and multiplies it, so
        // 0.5 loaded with 0.6 before water entry gives 0.3; when loaded is 0 the water check is
        // skipped.
        return shell.getPersistentData().getBoolean("DnvWaterSensitive") && loaded > 0 ? loaded * DnvWaterEntry.limit(level, shell, from, from.lerp(to, loaded)) : loaded;
    }

    /** Returns the part of the secondary ray that stays inside loaded chunks, or null if none does. */
    @Nullable
    public static Vec3 limitSecondaryTrace(Entity shell, Vec3 from, Vec3 motion) {
        // Unmanaged shells and client worlds get the ray back unchanged.
        if (!(shell.level() instanceof ServerLevel level) || !managed(shell)) return motion;
        double limit = DnvProjectilePath.limit(level, from, from.add(motion));
        if (limit > 0 && shell.getPersistentData().getBoolean("DnvWaterSensitive"))
            limit *= DnvWaterEntry.limit(level, shell, from, from.add(motion.scale(limit)));
        // A zero fraction yields null so the caller can skip the trace, and a full fraction
        // returns the same vector; a fraction of 0.4 turns a 10-block ray into a 4-block one.
        if (limit == 0) return null;
        return limit == 1 ? motion : motion.scale(limit);
    }

    /** Permits native blast work only while its entire damage sphere is loaded. */
    public static boolean blastAreaReady(Entity source, Vec3 point, float radius) {
        // Returns true for anything that is not a fast throwable, that runs client-side or that is
        // unmanaged; only managed server shells are checked against blastLoaded.
        return !(source instanceof FastThrowableProjectile shell) || !(shell.level() instanceof ServerLevel level)
                || !managed(shell) || DnvProjectilePath.blastLoaded(level, point, radius);
    }

    /**
     * Returns true when the projectile is gone and the caller should skip its native tick.
     */
    public static boolean beforeTick(Entity projectile) {
        if (projectile.level().isClientSide || !managed(projectile)) return false;
        var data = projectile.getPersistentData();
        // A managed shell without the expiry key can only be flagged DnvVlsOwned, and it gets a
        // deadline from its remaining life on its first managed tick.
        if (!data.contains(EXPIRY) && projectile instanceof FastThrowableProjectile shell) track(shell);
        // A projectile that is already removed is also reported, so its native tick is skipped;
        // the strict greater-than test means the deadline tick itself still runs.
        if (projectile.isRemoved() || projectile.level().getGameTime() > data.getLong(EXPIRY)) {
            projectile.discard();
            return true;
        }
        return false;
    }

    /**
     * The one test every hook uses: an expiry deadline, or the DnvVlsOwned flag set elsewhere.
     */
    public static boolean managed(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.contains(EXPIRY) || data.getBoolean("DnvVlsOwned");
    }

    /**
     * True for a shell whose AP impact DnvBlockDamagePolicy treats as deterministic and which
     * carries no explosion damage or radius.
     */
    public static boolean emptyApBlast(SmallCannonShellEntity shell) {
        return DnvBlockDamagePolicy.deterministicApImpact(shell) && shell.getExplosionDamage() <= 0
                && shell.getExplosionRadius() <= 0;
    }

    /** Applies a light HE shell's explosion damage once to the entity it hits directly. */
    public static void directHe(SmallCannonShellEntity shell, EntityHitResult hit) {
        // Returns early on the client side, for shells not flagged HE, for shells that already hit
        // an entity directly, and for shells with no explosion damage.
        if (shell.level().isClientSide || !shell.getPersistentData().getBoolean(HE)
                || shell.getPersistentData().hasUUID(DIRECT) || shell.getExplosionDamage() <= 0) return;
        Entity target = hit.getEntity();
        // The target is stored before the damage is applied, so a second hit by this shell returns
        // early and directHeTarget can recognize this entity later.
        shell.getPersistentData().putUUID(DIRECT, target.getUUID());
        DamageHandlerKt.forceHurt(target, ModDamageTypes.causeCustomExplosionDamage(
                shell.level().registryAccess(), shell, shell.getOwner()), shell.getExplosionDamage());
    }

    /**
     * True only when source holds a recorded direct-hit UUID equal to the target's; a null source
     * returns false.
     */
    public static boolean directHeTarget(Entity source, Entity target) {
        return source != null && source.getPersistentData().hasUUID(DIRECT)
                && source.getPersistentData().getUUID(DIRECT).equals(target.getUUID());
    }
}

/*
 * Decides whether projectiles and explosions from this group of mods may break blocks, and which
 * of them belong to it. Projectiles are tagged when they join the level or are fired. Ownership is
 * then checked through a marker, a shot compound or a class-name prefix, following the owner
 * chain. Explosions from owned sources are limited by the explosion-destroy config and the mob
 * griefing rule. Managed small shells also drop their direct-HE targets from the list of hit
 * entities.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.config.server.ExplosionConfig;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Block-damage policy for DNV-owned Superb Warfare projectiles and explosions. */
@SuppressWarnings("removal")
@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvBlockDamagePolicy {
    /**
     * Persistent-data keys. ORIGIN and SMALL_AP are booleans. NAVAL_SHOT must be a compound and
     * may carry BlockBlastRadius.
     */
    private static final String ORIGIN = "DnvBlockDamageOrigin", SMALL_AP = "DnvSmallApImpact",
            NAVAL_SHOT = "LibertadShot";

    private DnvBlockDamagePolicy() {}

    /**
     * Both the Superb Warfare explosion-destroy switch and terrainAllowed must allow it.
     */
    public static boolean allowed(Level level, Entity actor) {
        return ExplosionConfig.EXPLOSION_DESTROY.get()
                && terrainAllowed(level, actor);
    }

    /** Whether the mob griefing rule and the actor's grief permission allow terrain changes. */
    public static boolean terrainAllowed(Level level, Entity actor) {
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && (actor == null || EventHooks.canEntityGrief(level, actor));
    }

    /**
     * Follows owners at most eight links deep. The walk stops at a non-projectile, or at a
     * projectile that owns itself, so an owner cycle cannot loop forever.
     */
    public static boolean owned(Entity source) {
        for (int depth = 0; source != null && depth < 8; depth++) {
            String type = source.getClass().getName();
            if (source.getPersistentData().getBoolean(ORIGIN)
                    || source.getPersistentData().contains(NAVAL_SHOT, net.minecraft.nbt.Tag.TAG_COMPOUND)
                    || type.startsWith("com.telrelin.doggiesnewvehicle.")
                    || type.startsWith("com.telrelin.noise.")
                    || type.startsWith("com.telrelin.silentheaven.")) return true;
            if (!(source instanceof Projectile projectile)
                    || projectile.getOwner() == source) break;
            source = projectile.getOwner();
        }
        return false;
    }

    /**
     * Copies ownership onto the new projectile only; it never clears an existing mark.
     */
    public static void mark(Entity projectile, Entity host) {
        if (owned(host)) projectile.getPersistentData().putBoolean(ORIGIN, true);
    }

    /**
     * SMALL_AP is set only for a small cannon shell fired by a light turret with the "AP" shell
     * type.
     */
    public static void markShot(Entity projectile, ShootParameters shot) {
        mark(projectile, shot.ammoSupplier);
        if (projectile instanceof SmallCannonShellEntity
                && DnvTurretShells.lightTurret(shot.ammoSupplier)
                && "AP".equals(shot.data.get(GunProp.SHELL_TYPE))) {
            projectile.getPersistentData().putBoolean(SMALL_AP, true);
        }
    }

    /**
     * Needs both the AP flag and current ownership, so the flag alone is not enough.
     */
    public static boolean deterministicApImpact(Entity source) {
        return source.getPersistentData().getBoolean(SMALL_AP) && owned(source);
    }

    /**
     * Unowned sources keep their blocks, and disallowed owned ones lose them all. A radius of 0,
     * which is also what a missing compound reads as, keeps every loaded block. A radius of 3
     * keeps blocks whose centres lie within 9 squared blocks of the centre.
     */
    public static Collection<BlockPos> nativeBlastBlocks(Level level, Entity source, Vec3 center,
                                                         Collection<BlockPos> blocks) {
        if (!owned(source)) return blocks;
        if (!allowed(level, source)) return List.of();
        float radius = source.getPersistentData().getCompound(NAVAL_SHOT).getFloat("BlockBlastRadius");
        return blocks.stream().filter(pos -> level.hasChunkAt(pos)
                && (radius <= 0F || Vec3.atCenterOf(pos).distanceToSqr(center) <= radius * radius)).toList();
    }

    /**
     * Lowest priority, so it sees the owner that earlier handlers set. It runs on the server only.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide && event.getEntity() instanceof Projectile projectile) {
            mark(projectile, projectile.getOwner());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void detonate(ExplosionEvent.Detonate event) {
        // The entity filter applies to every managed shell whether or not it is owned, so it runs
        // before the ownership check.
        Entity source = event.getExplosion().getDirectSourceEntity();
        if (source instanceof SmallCannonShellEntity
                && DnvTurretShells.managed(source)) {
            event.getAffectedEntities().removeIf(target -> DnvTurretShells.directHeTarget(source, target));
        }
        if (!owned(source)) return;

        if (!allowed(event.getLevel(), source)) {
            event.getAffectedBlocks().clear();
        }
    }
}

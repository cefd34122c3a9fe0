/*
 * Removes Spore scent entities inside a sphere around a point, wrapping the removal in NeoForge
 * explosion start and detonate events so other listeners can cancel it or filter the targets,
 * without damaging blocks or spawning fire.
 */
package com.telrelin.doggiesnewvehicle.artillery.compat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class DnvSporeScent {
    private DnvSporeScent() {
    }

    /**
     * Both the exact class name and the registry key must agree, so a different entity that reuses
     * either one is not matched.
     */
    public static boolean matches(Entity entity) {
        return entity.getClass().getName().equals("com.Harbinger.Spore.Sentities.Utility.ScentEntity")
                && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().equals("spore:scent");
    }

    public static void clear(ServerLevel level, Entity source, Vec3 point, int radius) {
        // Only radii from 1 to 52 do anything; zero, negative or larger values return with nothing
        // removed.
        if (radius <= 0 || radius > 52) {
            return;
        }
        Explosion explosion = new Explosion(
                level,
                source,
                point.x(),
                point.y(),
                point.z(),
                radius,
                false,
                Explosion.BlockInteraction.KEEP
        );
        // A true result means a listener cancelled the explosion, so nothing is removed.
        if (EventHooks.onExplosionStart(level, explosion)) {
            return;
        }
        // The box is a cube, so the squared-distance test trims it to a sphere: with radius 4, a
        // box corner about 6.9 away gives 48 > 16 and is skipped.
        List<Entity> targets = new ArrayList<>(level.getEntities(
                (Entity) null,
                new AABB(point, point).inflate(radius),
                candidate -> matches(candidate)
                        && !candidate.isRemoved()
                        && candidate.position().distanceToSqr(point) <= radius * radius
        ));
        Set<Entity> allowed = new HashSet<>(targets);
        // Detonate listeners may drop targets; only entities from the original scan are removed.
        EventHooks.onExplosionDetonate(level, explosion, targets, radius);

        // Listeners may add duplicates or move entities, so each target is checked again and
        // removed once.
        Set<Entity> seen = new HashSet<>();
        for (Entity target : targets) {
            if (!allowed.contains(target) || !seen.add(target) || !matches(target) || target.isRemoved()
                    || target.level() != level
                    || target.position().distanceToSqr(point) > radius * radius) {
                continue;
            }
            target.discard();
        }
    }
}

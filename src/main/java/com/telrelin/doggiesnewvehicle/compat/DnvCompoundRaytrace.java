/*
 * Finds the nearest entity along a line segment, testing a compound collider against each of its
 * child boxes and any other entity against its single bounding box. Both pick and projectile rely
 * on intersection, which returns the nearest clip point over an entity's inflated boxes. Distances
 * are compared squared throughout.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.api.combat.DnvCompoundCollider;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Ray-targeting helpers that expose a compound collider's actual child boxes. */
public final class DnvCompoundRaytrace {
    private DnvCompoundRaytrace() {
    }

    /** Nearest entity hit along the ray; a candidate containing the start point wins outright. */
    public static EntityHitResult pick(
            Entity shooter, Vec3 start, Vec3 end, List<Entity> candidates, double closest) {
        // best is a squared distance that starts at the caller's closest, and 0 marks a candidate
        // containing the start point. With closest 25, a hit at squared distance 9 is selected and
        // best becomes 9, while a hit at 30 is ignored.
        double best = closest;
        Entity selected = null;
        Vec3 hit = null;
        for (Entity candidate : candidates) {
            double pickRadius = candidate.getPickRadius();
            Vec3 candidateHit = intersection(candidate, start, end, pickRadius);
            // A candidate containing the start is taken as long as best is not negative, with the
            // clip point as the hit, or the start itself when the ray clips none of its boxes.
            if (contains(candidate, start, pickRadius)) {
                if (best >= 0.0) {
                    selected = candidate;
                    hit = candidateHit == null ? start : candidateHit;
                    best = 0.0;
                }
                continue;
            }
            if (candidateHit == null) {
                continue;
            }
            double distance = start.distanceToSqr(candidateHit);
            if (distance < best || best == 0.0) {
                // A candidate that shares the shooter's root vehicle and that riders cannot
                // interact with never lowers best; it only becomes the selection while best is 0.
                if (candidate.getRootVehicle() == shooter.getRootVehicle() && !candidate.canRiderInteract()) {
                    if (best == 0.0) {
                        selected = candidate;
                        hit = candidateHit;
                    }
                    continue;
                }
                selected = candidate;
                hit = candidateHit;
                best = distance;
            }
        }
        return selected == null ? null : new EntityHitResult(selected, hit);
    }

    /** Nearest entity hit along a projectile's move; the hit point is kept only for compound colliders. */
    public static EntityHitResult projectile(Vec3 start, Vec3 end, List<Entity> candidates, float radius) {
        // Uses the caller's radius for every candidate instead of each entity's pick radius, and
        // has no start-inside case.
        double best = Double.MAX_VALUE;
        Entity selected = null;
        Vec3 hit = null;
        for (Entity candidate : candidates) {
            Vec3 candidateHit = intersection(candidate, start, end, radius);
            if (candidateHit == null) {
                continue;
            }
            double distance = start.distanceToSqr(candidateHit);
            if (distance < best) {
                best = distance;
                selected = candidate;
                hit = candidateHit;
            }
        }
        if (selected == null) {
            return null;
        }
        // Only compound colliders keep the exact clip point; other entities get a result
        // positioned at the entity itself.
        return selected instanceof DnvCompoundCollider
                ? new EntityHitResult(selected, hit)
                : new EntityHitResult(selected);
    }

    private static List<AABB> pieces(Entity entity) {
        return entity instanceof DnvCompoundCollider collider
                ? collider.dnv$collisionBoxes()
                : List.of(entity.getBoundingBox());
    }

    private static boolean contains(Entity entity, Vec3 point, double inflation) {
        for (AABB piece : pieces(entity)) {
            if (piece.inflate(inflation).contains(point)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no box is clipped; when two boxes are clipped at squared distances 4 and
     * 25, the point at 4 is returned.
     */
    private static Vec3 intersection(Entity entity, Vec3 start, Vec3 end, double inflation) {
        double best = Double.MAX_VALUE;
        Vec3 result = null;
        for (AABB piece : pieces(entity)) {
            Optional<Vec3> candidate = piece.inflate(inflation).clip(start, end);
            if (candidate.isPresent() && start.distanceToSqr(candidate.get()) < best) {
                result = candidate.get();
                best = start.distanceToSqr(result);
            }
        }
        return result;
    }
}

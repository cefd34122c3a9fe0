/*
 * Ray tests against entities for Blizzard weapons. Both queries collect filtered entities from the
 * segment's bounding box inflated by 0.25 and pass each one to clip. For vehicles, clip tests
 * every non-collision OBB part; for other entities it tests the bounding box grown by the pick
 * radius. piercing returns all hits sorted by distance from the start, and nearest returns the
 * single closest hit or null.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class BlizzardTrace {
    record Hit(Entity entity, Vec3 position) {
    }

    private BlizzardTrace() {
    }

    static List<Hit> piercing(Level level, Vec3 from, Vec3 end, Predicate<Entity> filter) {
        ArrayList<Hit> hits = new ArrayList<>();
        // Skips an entity that appears twice in the query, so it yields at most one hit.
        HashSet<Entity> seen = new HashSet<>();
        for (Entity entity : level.getEntities((Entity) null, new AABB(from, end).inflate(0.25), filter)) {
            if (!seen.add(entity)) continue;
            Hit hit = clip(entity, from, end);
            if (hit != null) {
                hits.add(hit);
            }
        }
        // Sorted by squared distance from the start, so the closest hit comes first.
        hits.sort(Comparator.comparingDouble(hit -> from.distanceToSqr(hit.position())));
        return hits;
    }

    static Hit nearest(Level level, Vec3 from, Vec3 end, Predicate<Entity> filter) {
        Hit nearest = null;
        // Starting from the full segment length squared means only hits short of the end count;
        // strict less-than keeps the first of two equally close hits.
        double distance = from.distanceToSqr(end);
        for (Entity entity : level.getEntities((Entity) null, new AABB(from, end).inflate(0.25), filter)) {
            Hit hit = clip(entity, from, end);
            if (hit != null && from.distanceToSqr(hit.position()) < distance) {
                distance = from.distanceToSqr(hit.position());
                nearest = hit;
            }
        }
        return nearest;
    }

    private static Hit clip(Entity entity, Vec3 from, Vec3 end) {
        Hit nearest = null;
        double distance = from.distanceToSqr(end);
        if (entity instanceof VehicleEntity vehicle) {
            for (OBB box : vehicle.getOBBs()) {
                // COLLISION parts are skipped, so vehicle hits come only from the other hitbox
                // parts.
                if (box.part == OBB.Part.COLLISION) continue;
                Optional<Vector3d> clipped = box.clip(new Vector3d(from.x, from.y, from.z), new Vector3d(end.x, end.y, end.z));
                // A start point inside a box counts as a hit at the start itself, at distance
                // zero, even when the segment never crosses a face.
                if (box.contains(from)) clipped = Optional.of(new Vector3d(from.x, from.y, from.z));
                if (clipped.isEmpty()) continue;
                Vector3d p = clipped.get();
                Vec3 hit = new Vec3(p.x, p.y, p.z);
                double candidate = from.distanceToSqr(hit);
                if (candidate < distance) {
                    distance = candidate;
                    nearest = new Hit(entity, hit);
                }
            }
        } else {
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            // As with OBBs, a start inside the box yields the start point as the hit.
            Optional<Vec3> clipped = box.contains(from) ? Optional.of(from) : box.clip(from, end);
            if (clipped.isPresent() && from.distanceToSqr(clipped.get()) < distance) {
                distance = from.distanceToSqr(clipped.get());
                nearest = new Hit(entity, clipped.get());
            }
        }
        return nearest;
    }
}

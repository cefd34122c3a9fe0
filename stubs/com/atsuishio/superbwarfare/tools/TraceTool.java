// Stand-in for Superb Warfare's TraceTool: entities whose boxes a segment passes through, nearest first.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public final class TraceTool {
    private TraceTool() {
    }

    public static class RayTraceResultEntity {
        private final Entity entity;
        private final Vec3 hitVec;

        public RayTraceResultEntity(Entity entity, Vec3 hitVec) {
            this.entity = entity;
            this.hitVec = hitVec;
        }

        public Entity getEntity() {
            return entity;
        }

        public Vec3 getHitVec() {
            return hitVec;
        }
    }

    /** Entities matching the filter whose bounding box the segment from..from+vector enters, sorted by distance. */
    public static List<RayTraceResultEntity> getEntitiesAlongVector(Level level, Vec3 from, Vec3 vector, Predicate<Entity> filter) {
        Vec3 to = from.add(vector);
        List<RayTraceResultEntity> results = new ArrayList<>();
        for (Entity entity : level.getEntities((Entity) null, new AABB(from, to).inflate(1.0), filter::test)) {
            AABB box = entity.getBoundingBox();
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            hit.ifPresent(point -> results.add(new RayTraceResultEntity(entity, point)));
        }
        results.sort(Comparator.comparingDouble(result -> result.getHitVec().distanceToSqr(from)));
        return results;
    }
}

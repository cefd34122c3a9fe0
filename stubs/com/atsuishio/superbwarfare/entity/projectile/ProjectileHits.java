// Stand-in helper of Superb Warfare's projectiles: what a projectile's path from start to end hits first.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import com.atsuishio.superbwarfare.world.phys.EntityResult;
import com.atsuishio.superbwarfare.world.phys.ExtendedEntityRayTraceResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

final class ProjectileHits {
    private ProjectileHits() {
    }

    /** The nearest entity or block the segment hits, or null. */
    static HitResult firstHit(Projectile self, Vec3 start, Vec3 end) {
        BlockHitResult block = self.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
        Vec3 stop = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        List<EntityResult> entities = entitiesOnPath(self, start, stop);
        if (!entities.isEmpty()) return new ExtendedEntityRayTraceResult(entities.get(0));
        return block.getType() == HitResult.Type.MISS ? null : block;
    }

    static boolean canHit(Projectile self, Entity entity) {
        if (entity == self || !entity.isAlive() || entity.isSpectator() || entity instanceof Projectile) return false;
        if (!(entity instanceof LivingEntity || entity instanceof VehicleEntity || entity.isPickable())) return false;
        Entity owner = self.getOwner();
        if (owner == null) return true;
        return entity != owner && entity.getRootVehicle() != owner.getRootVehicle();
    }

    /** Where the segment enters the entity: its OBBs for OBB vehicles, else its bounding box. */
    static EntityResult hitOf(Entity entity, Vec3 start, Vec3 end) {
        if (entity instanceof VehicleEntity vehicle && !vehicle.enableAABB()) {
            Vec3 best = null;
            for (OBB obb : vehicle.getOBBs()) {
                if (obb.part == OBB.Part.COLLISION) continue;
                Vec3 point = obb.contains(start) ? start : obb.clip(OBB.vec3ToVector3d(start), OBB.vec3ToVector3d(end))
                        .map(OBB::vector3dToVec3).orElse(null);
                if (point != null && (best == null || start.distanceToSqr(point) < start.distanceToSqr(best))) best = point;
            }
            return best == null ? null : new EntityResult(entity, best, false, false);
        }
        AABB box = entity.getBoundingBox();
        Optional<Vec3> hit = box.contains(start) ? Optional.of(start) : box.clip(start, end);
        return hit.map(point -> new EntityResult(entity, point, false, false)).orElse(null);
    }

    static List<EntityResult> entitiesOnPath(Projectile self, Vec3 start, Vec3 end) {
        List<EntityResult> results = new ArrayList<>();
        for (Entity entity : self.level().getEntities(self, new AABB(start, end).inflate(1.0), e -> canHit(self, e))) {
            EntityResult result = hitOf(entity, start, end);
            if (result != null) results.add(result);
        }
        results.sort(Comparator.comparingDouble(result -> result.getHitPos().distanceToSqr(start)));
        return results;
    }

    static void faceMotion(Entity self, Vec3 motion) {
        double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        if (motion.lengthSqr() < 1.0E-12) return;
        self.setYRot((float) Math.toDegrees(Math.atan2(-motion.x, motion.z)));
        self.setXRot((float) -Math.toDegrees(Math.atan2(motion.y, horizontal)));
    }
}

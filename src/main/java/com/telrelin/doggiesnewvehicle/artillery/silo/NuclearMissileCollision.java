/*
 * Sweeps a missile's body boxes along one tick's motion against block collision shapes and entity
 * boxes and returns the earliest hit fraction and contact point, using NuclearCollision for the
 * envelope, per-box sweep and contact.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.telrelin.doggiesnewvehicle.api.combat.DnvCompoundCollider;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Block and entity sweep for one missile step. */
final class NuclearMissileCollision {
    /**
     * loaded false means no test ran; fraction is infinite when nothing is hit, and contact is
     * then null.
     */
    record Result(boolean loaded, double fraction, Vec3 contact) { }

    private NuclearMissileCollision() {
    }

    /** Reports an unloaded result when the swept area is too large or its chunks are not loaded. */
    static Result sweep(ServerLevel world, NuclearMissileEntity missile, List<AABB> body, Vec3 motion, UUID silo) {
        AABB area = NuclearCollision.envelope(body).expandTowards(motion);
        BlockPos low = BlockPos.containing(area.minX, area.minY, area.minZ), high = BlockPos.containing(area.maxX, area.maxY, area.maxZ);
        long cells = (long) (high.getX() - low.getX() + 1) * (high.getY() - low.getY() + 1) * (high.getZ() - low.getZ() + 1);
        // At most 8192 cells: 20 × 20 × 20 = 8000 passes, but 21 × 21 × 21 = 9261 does not.
        if (cells > 8_192L || !world.hasChunksAt(low.getX(), low.getZ(), high.getX(), high.getZ()))
            return new Result(false, Double.POSITIVE_INFINITY, null);
        double nearest = Double.POSITIVE_INFINITY; AABB touched = null;
        CollisionContext context = CollisionContext.of(missile);
        for (BlockPos position : BlockPos.betweenClosed(low, high)) {
            // Cells outside build height have no blocks to test.
            if (position.getY() < world.getMinBuildHeight() || position.getY() >= world.getMaxBuildHeight()) continue;
            BlockState block = world.getBlockState(position);
            for (AABB shape : block.getCollisionShape(world, position, context).toAabbs()) {
                AABB obstacle = shape.move(position);
                double fraction = NuclearCollision.sweep(body, motion, obstacle);
                // Strict less-than keeps the first obstacle found on a tie.
                if (fraction < nearest) { nearest = fraction; touched = obstacle; }
            }
        }
        // getEntities already excludes the missile; the filter also skips the silo by UUID,
        // spectators and non-pickable entities.
        for (Entity target : world.getEntities(missile, area, e -> !e.getUUID().equals(silo) && !e.isSpectator() && e.isPickable())) {
            // Compound colliders are tested box by box instead of by one bounding box.
            List<AABB> targets = target instanceof DnvCompoundCollider c ? c.dnv$collisionBoxes() : List.of(target.getBoundingBox());
            for (AABB obstacle : targets) {
                double fraction = NuclearCollision.sweep(body, motion, obstacle);
                if (fraction < nearest) { nearest = fraction; touched = obstacle; }
            }
        }
        return new Result(true, nearest, touched == null ? null : NuclearCollision.contact(body, motion, touched, nearest));
    }
}

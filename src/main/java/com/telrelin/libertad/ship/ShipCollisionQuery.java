/*
 * Speeds up block collision for a ship in water. It gathers block shapes only around each hitbox's
 * swept path, when that is cheaper than one box around all of them. The shapes go to the library
 * resolver through the ship's collision cache fields for that single call. It otherwise falls back
 * to the library's own path.
 */
package com.telrelin.libertad.ship;

import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleMotionUtils;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ShipCollisionQuery {
    private ShipCollisionQuery() {}

    /**
     * Defers to the library for near-zero movement, when out of water, or when the cache is
     * already stamped with this tick. Each search box is the hitbox grown along the move, padded
     * by 0.5 and raised by step height plus 0.5.
     */
    static Vec3 resolve(LibertadEntity ship, Vec3 movement, List<OBB> obbs) {
        if (movement.lengthSqr() < 1.0E-7 || !ship.isInWater() || ship.blockCollisionCacheTick == ship.tickCount) {
            return VehicleMotionUtils.resolveObbWorldCollision(ship, movement, obbs);
        }

        List<AABB> searches = obbs.stream()
                .map(obb -> OBB.getWorldAABB(obb).expandTowards(movement).inflate(0.5)
                        .expandTowards(0.0, ship.maxUpStep() + 0.5, 0.0))
                .toList();
        AABB hull = searches.get(0);
        long worstQueryCost = 0L;
        for (AABB search : searches) {
            hull = hull.minmax(search);
            worstQueryCost += cost(search);
        }
        // Two 1-cell boxes far apart cost 27 each, 54 in total. A hull 20 blocks long costs 23*3*3
        // = 207, so the split query is used.
        if (worstQueryCost >= cost(hull)) {
            return VehicleMotionUtils.resolveObbWorldCollision(ship, movement, obbs);
        }

        List<AABB> shapes = boxes(ship.level(), ship, searches);
        // Six doubles per shape in the order minX, minY, minZ, maxX, maxY, maxZ; the stored count
        // is the array length, not the shape count.
        double[] coordinates = new double[shapes.size() * 6];
        int next = 0;
        for (AABB shape : shapes) {
            coordinates[next++] = shape.minX;
            coordinates[next++] = shape.minY;
            coordinates[next++] = shape.minZ;
            coordinates[next++] = shape.maxX;
            coordinates[next++] = shape.maxY;
            coordinates[next++] = shape.maxZ;
        }

        double[] previousCoordinates = ship.blockCollisionCoords;
        int previousCount = ship.blockCollisionCount;
        int previousTick = ship.blockCollisionCacheTick;
        // The fields are set only around the call and restored in finally even if it throws, so
        // the previous cache survives.
        try {
            ship.blockCollisionCoords = coordinates;
            ship.blockCollisionCount = coordinates.length;
            ship.blockCollisionCacheTick = ship.tickCount;
            return VehicleMotionUtils.resolveObbWorldCollision(ship, movement, obbs);
        } finally {
            ship.blockCollisionCoords = previousCoordinates;
            ship.blockCollisionCount = previousCount;
            ship.blockCollisionCacheTick = previousTick;
        }
    }

    /**
     * Keeps one shape per block position, so bounds that overlap do not duplicate blocks, and
     * returns boxes ordered by z, then y, then x.
     */
    static List<AABB> boxes(CollisionGetter level, Entity entity, List<AABB> bounds) {
        var blocks = new TreeMap<BlockPos, VoxelShape>(
                Comparator.comparingInt(Vec3i::getZ)
                        .thenComparingInt(Vec3i::getY)
                        .thenComparingInt(Vec3i::getX)
        );
        for (AABB bound : bounds) {
            var collisions = new BlockCollisions<>(level, entity, bound, false,
                    (pos, shape) -> Map.entry(pos.immutable(), shape));
            while (collisions.hasNext()) {
                var block = collisions.next();
                blocks.putIfAbsent(block.getKey(), block.getValue());
            }
        }
        return blocks.values().stream()
                .flatMap(shape -> shape.toAabbs().stream())
                .toList();
    }

    /**
     * Floor span plus 3 on each axis, multiplied: x from 0.2 to 1.8 gives 1 - 0 + 3 = 4.
     */
    static long cost(AABB bounds) {
        long cells = (long) (Math.floor(bounds.maxX) - Math.floor(bounds.minX) + 3.0);
        cells *= (long) (Math.floor(bounds.maxY) - Math.floor(bounds.minY) + 3.0);
        cells *= (long) (Math.floor(bounds.maxZ) - Math.floor(bounds.minZ) + 3.0);
        return cells;
    }
}

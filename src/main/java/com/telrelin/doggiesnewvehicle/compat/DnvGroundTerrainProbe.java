/*
 * Tells the ground drive whether a vehicle's footprint can move a given distance along a yaw. The
 * footprint is the world box of the collision OBB when one exists, otherwise the bounding box,
 * widened by 0.05 on each horizontal side. `clear` moves the box in thirds of the distance. Each
 * position must be loaded, inside the world border, and free of collisions either as it is or
 * after one step up, and must also be supported at nine ground points. World queries go through
 * `Space`; `EntitySpace` answers them from the vehicle's level.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.core.DnvGroundDrive;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DnvGroundTerrainProbe implements DnvGroundDrive.Terrain {
    private final AABB source;
    private final double stepHeight;
    private final Space space;

    public DnvGroundTerrainProbe(Entity vehicle) {
        this(footprint(vehicle), vehicle.maxUpStep(), new EntitySpace(vehicle));
    }

    private static AABB footprint(Entity entity) {
        return entity instanceof VehicleEntity vehicle && vehicle.getCollisionOBB() != null
                ? OBB.getWorldAABB(vehicle.getCollisionOBB()) : entity.getBoundingBox();
    }

    DnvGroundTerrainProbe(AABB source, double stepHeight, Space space) {
        this.source = source.inflate(0.050, 0, 0.050);
        this.stepHeight = stepHeight;
        this.space = space;
    }

    @Override public boolean clear(float yaw, double distance) {
        double radians = Math.toRadians(yaw);
        // Minecraft yaw: 0 faces +z and 90 faces -x, so yaw 90 with distance 3 gives dx -3, dz 0
        // and probes at 1, 2 and 3 blocks.
        double dx = -Math.sin(radians) * distance;
        double dz = Math.cos(radians) * distance;
        for (int step = 1; step <= 3; step++) {
            // Probe the path in three steps, allowing one step up when blocked, then check the ground below.
            AABB bounds = source.move(dx * step / 3.0, 0, dz * step / 3.0);
            if (!space.loaded(bounds) || !space.withinBorder(bounds)) return false;
            if (!space.clear(bounds)) {
                // Only this blocked third is raised; the next third starts again from the source
                // height, since it is moved from `source`.
                bounds = bounds.move(0, stepHeight, 0);
                if (!space.clear(bounds)) return false;
            }
            // A 3 by 3 grid inset 0.1 from the edges, tested at the box floor, which is the raised
            // floor after a step up.
            for (double x : new double[]{bounds.minX + 0.100, (bounds.minX + bounds.maxX) / 2, bounds.maxX - 0.100})
                for (double z : new double[]{bounds.minZ + 0.100, (bounds.minZ + bounds.maxZ) / 2, bounds.maxZ - 0.100})
                    if (!space.supported(x, bounds.minY, z)) return false;
        }
        return true;
    }

    interface Space {
        boolean loaded(AABB bounds);
        boolean withinBorder(AABB bounds);
        boolean clear(AABB bounds);
        boolean supported(double x, double y, double z);
    }

    private record EntitySpace(Entity vehicle) implements Space {
        @Override public boolean loaded(AABB bounds) {
            // Floored block coordinates shifted right by 4 give chunk coordinates; every chunk the
            // box overlaps must be loaded.
            for (int x = (int) Math.floor(bounds.minX) >> 4, max = (int) Math.floor(bounds.maxX) >> 4; x <= max; x++)
                for (int z = (int) Math.floor(bounds.minZ) >> 4, edge = (int) Math.floor(bounds.maxZ) >> 4; z <= edge; z++)
                    if (!vehicle.level().getChunkSource().hasChunk(x, z)) return false;
            return true;
        }

        @Override public boolean withinBorder(AABB bounds) { return vehicle.level().getWorldBorder().isWithinBounds(bounds); }
        @Override public boolean clear(AABB bounds) { return vehicle.level().noCollision(vehicle, bounds); }

        @Override public boolean supported(double x, double y, double z) {
            // Fluid just above the sample height counts as no support.
            if (!vehicle.level().getFluidState(BlockPos.containing(x, y + 0.050, z)).isEmpty()) return false;
            // Searches at most three blocks down; the first block with a collision shape decides,
            // and fluid on the way fails.
            for (int depth = 0; depth <= 2; depth++) {
                BlockPos pos = BlockPos.containing(x, y - 0.050, z).below(depth);
                if (!vehicle.level().getFluidState(pos).isEmpty()) return false;
                VoxelShape shape = vehicle.level().getBlockState(pos).getCollisionShape(vehicle.level(), pos);
                if (!shape.isEmpty()) {
                    // Support is accepted from 0.1 below the shape top to a 1.25 drop. At y 64.0
                    // with air at 63 and a full block at 62, the drop is 1.0 and passes; one more
                    // air block makes it 2.0 and fails.
                    double drop = y - (pos.getY() + shape.max(Direction.Axis.Y));
                    return drop >= -0.100 && drop <= 1.25;
                }
            }
            // None of the three blocks is solid, so there is no support.
            return false;
        }
    }
}

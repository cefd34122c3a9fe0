/*
 * Walks a projectile's horizontal path chunk by chunk and returns the fraction that stays in
 * entity-ticking chunks. It also checks that a blast's footprint is fully loaded. The ServerLevel
 * overloads only wrap the level in predicates for the core methods.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Shared XZ chunk-boundary limiting for projectile paths. */
public final class DnvProjectilePath {
    private DnvProjectilePath() {}

    private static final double EDGE_MARGIN = 1.0e-6;

    public static double limit(ServerLevel level, Vec3 start, Vec3 desiredEnd) {
        return limit(start, desiredEnd, (chunkX, chunkZ) -> level.isPositionEntityTicking(new BlockPos(chunkX << 4, 0, chunkZ << 4)));
    }

    /**
     * Checks that every chunk within twice the radius plus two blocks of the center (on each horizontal axis)
     * is loaded.
     */
    public static boolean blastLoaded(ServerLevel level, Vec3 center, float radius) {
        return blastLoaded(center, radius, (x, z) -> level.getChunkSource().getChunkNow(x, z) != null);
    }

    public static boolean blastLoaded(Vec3 center, float radius,
                                      BiPredicate<Integer, Integer> loaded) {
        // Summing the coordinates lets one finiteness test catch NaN or infinity in any of them;
        // bad radii fail outright.
        if (!Float.isFinite(radius) || radius < 0.0f || radius > 128.0f
                || !Double.isFinite(center.x + center.y + center.z)) return false;
        // Example: radius 4 at x=30 gives reach 10, so chunk x spans 20>>4=1 to 40>>4=2.
        double reach = 2.0 * radius + 2.0;
        int minX = Mth.floor(center.x - reach) >> 4;
        int maxX = Mth.floor(center.x + reach) >> 4;
        int minZ = Mth.floor(center.z - reach) >> 4;
        int maxZ = Mth.floor(center.z + reach) >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            if (!loaded.test(x, z)) return false;
        }
        return true;
    }

    public static double limit(Vec3 start, Vec3 desiredEnd, BiPredicate<Integer, Integer> entityTicking) {
        Vec3 motion = desiredEnd.subtract(start);
        // Bad coordinates or a move over 512 blocks return 0, so no travel is allowed.
        if (!Double.isFinite(start.x + start.y + start.z + desiredEnd.x + desiredEnd.y + desiredEnd.z)
                || motion.lengthSqr() > 262144.0) return 0.0;

        // Starting a hair behind start puts a point lying exactly on a chunk edge in the chunk it
        // is leaving.
        Vec3 segmentStart = start.subtract(motion.scale(EDGE_MARGIN));
        int currentX = Mth.floor(segmentStart.x) >> 4;
        int currentZ = Mth.floor(segmentStart.z) >> 4;
        double horizontalParamLimit = 1.0 + EDGE_MARGIN;
        int stepX = motion.x > 0.0 ? 1 : motion.x < 0.0 ? -1 : 0;
        int stepZ = motion.z > 0.0 ? 1 : motion.z < 0.0 ? -1 : 0;
        // Parametric t where the line meets the next edge on each axis. Example: start.x=10 moving
        // +20 gives nextX=0.3 and deltaX=0.8.
        double nextX = stepX == 0 ? Double.POSITIVE_INFINITY : ((currentX + (stepX > 0 ? 1 : 0)) * 16.0 - start.x) / motion.x;
        double nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY : ((currentZ + (stepZ > 0 ? 1 : 0)) * 16.0 - start.z) / motion.z;
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(motion.x);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(motion.z);
        double previous = 0.0;
        for (int guard = 0; guard < 68; guard++) {
            // An unticking chunk stops the path just before the edge where it was entered; a
            // failing first chunk gives 0.
            if (!entityTicking.test(currentX, currentZ)) return Math.max(0.0, previous - EDGE_MARGIN);
            double boundary = Math.min(nextX, nextZ);
            if (boundary > horizontalParamLimit) return 1.0;
            // At an exact corner both side chunks must tick too, so the path cannot slip
            // diagonally between unloaded chunks.
            if (nextX == nextZ && (!entityTicking.test(currentX + stepX, currentZ) || !entityTicking.test(currentX, currentZ + stepZ))) return Math.max(0.0, boundary - EDGE_MARGIN);
            previous = boundary;
            if (nextX <= boundary) { currentX += stepX; nextX += deltaX; }
            if (nextZ <= boundary) { currentZ += stepZ; nextZ += deltaZ; }
        }
        // Reached only after 68 steps without finishing.
        return 0.0;
    }
}

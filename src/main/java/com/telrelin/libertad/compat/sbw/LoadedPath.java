/*
 * Steps along the horizontal projection of a segment one 16-block chunk column at a time. For each
 * column it tracks the segment parameter t at which the next X or Z boundary is crossed. It
 * returns the t where the segment first enters a column the predicate rejects, pulled back by 1e-6
 * so the clipped end stays inside, or 1 if every column passes. Only start.y is used for the block
 * position tested.
 */
package com.telrelin.libertad.compat.sbw;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Walks the chunk columns a segment crosses and returns the fraction of the
 * segment that stays within entity-ticking chunks. */
public final class LoadedPath {
    /**
     * Caps the walk at the columns a 720-block diagonal can cross: 3 + ceil(1.414 × 45) = 67. A
     * longer path returns the t reached at the cap.
     */
    private static final int MAX_COLUMNS = 3 + (int) Math.ceil(
            Math.sqrt(2D) * 720D / 16D);

    private LoadedPath() {}

    public static double limit(ServerLevel level, Vec3 start, Vec3 end) {
        return limit(start, end, (x, z) -> level.isPositionEntityTicking(
                new BlockPos(x << 4, Mth.floor(start.y), z << 4)));
    }

    public static double limit(Vec3 start, Vec3 end,
            BiPredicate<Integer, Integer> activeChunk) {
        Vec3 delta = end.subtract(start);
        int x = Mth.floor(start.x) >> 4, z = Mth.floor(start.z) >> 4;
        int sx = delta.x > 0D ? 1 : delta.x < 0D ? -1 : 0;
        int sz = delta.z > 0D ? 1 : delta.z < 0D ? -1 : 0;
        // tx and tz are the t at the first X and Z column boundaries; dx and dz are the t needed
        // to cross one full column. An axis with no movement gets infinity and never steps.
        double tx = sx == 0 ? Double.POSITIVE_INFINITY
                : ((x + (sx > 0 ? 1 : 0)) * 16D - start.x) / delta.x;
        double tz = sz == 0 ? Double.POSITIVE_INFINITY
                : ((z + (sz > 0 ? 1 : 0)) * 16D - start.z) / delta.z;
        double dx = sx == 0 ? Double.POSITIVE_INFINITY : 16D / Math.abs(delta.x);
        double dz = sz == 0 ? Double.POSITIVE_INFINITY : 16D / Math.abs(delta.z);
        double t = 0D;

        for (int i = 0; i < MAX_COLUMNS; i++) {
            if (!activeChunk.test(x, z)) return Math.max(0D, t - 1.0E-6D);
            if (Math.min(tx, tz) > 1D) return 1D;
            t = Math.min(tx, tz);

            // On an exact corner crossing, both side neighbours must also pass, so the path cannot
            // slip diagonally between two inactive columns.
            if (Math.abs(tx - tz) <= 1.0E-7D
                    && (!activeChunk.test(x + sx, z)
                        || !activeChunk.test(x, z + sz))) {
                return Math.max(0D, t - 1.0E-6D);
            }
            if (tx <= t) { x += sx; tx += dx; }
            if (tz <= t) { z += sz; tz += dz; }
        }
        return Math.max(0D, t - 1.0E-6D);
    }
}

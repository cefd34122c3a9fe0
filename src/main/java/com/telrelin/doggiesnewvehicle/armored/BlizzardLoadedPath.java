/*
 * Decides whether a straight path through the world stays inside build height, the world border
 * and loaded chunks, and finds how far along such a path a projectile may travel. `loaded` checks
 * both endpoints against the level's height and border limits, then hands the XZ segment to
 * `chunks`. `chunks` walks every 16-block chunk column the segment crosses and asks a
 * caller-supplied predicate about each column. `clipStep` applies the same endpoint limits on the
 * server and turns the fraction from `DnvProjectilePath.limit` into an end point. There is no
 * state, so the methods can be called in any order.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.telrelin.doggiesnewvehicle.api.combat.DnvProjectilePath;

import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class BlizzardLoadedPath {
    private BlizzardLoadedPath() {
    }

    /**
     * True only when both endpoints are inside the height and border limits and `chunks` reports
     * every crossed column as loaded according to `level.hasChunk`.
     */
    static boolean loaded(Entity source, Vec3 from, Vec3 to) {
        Level level = source.level();
        for (Vec3 point : new Vec3[]{from, to}) {
            BlockPos pos = BlockPos.containing(point);
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
                return false;
            }
        }

        return chunks(from, to, level::hasChunk);
    }

    /**
     * Returns null when the level is not a `ServerLevel`, when an endpoint is out of bounds, or
     * when the fraction is exactly 0. A fraction of 1 returns `to` itself; any other fraction is
     * interpolated. For example, 0.25 from (0,0,0) to (8,0,0) gives (2,0,0).
     */
    @Nullable
    static Vec3 clipStep(Entity source, Vec3 from, Vec3 to) {
        if (!(source.level() instanceof ServerLevel level)) {
            return null;
        }
        BlockPos start = BlockPos.containing(from);
        BlockPos end = BlockPos.containing(to);
        if (level.isOutsideBuildHeight(start) || level.isOutsideBuildHeight(end) ||
            !level.getWorldBorder().isWithinBounds(start) || !level.getWorldBorder().isWithinBounds(end)) {
            return null;
        }
        double fraction = DnvProjectilePath.limit(level, from, to);
        return fraction == 0.0 ? null : fraction == 1.0 ? to : from.lerp(to, fraction);
    }

    /**
     * Rejects the segment before the walk if any coordinate is NaN or infinite, since one bad
     * value makes the whole sum non-finite. It also rejects segments longer than 512 blocks, which
     * keeps the walk inside the visit limit. A segment that starts and ends in the same column
     * tests only that one column.
     */
    static boolean chunks(Vec3 from, Vec3 to, BiPredicate<Integer, Integer> loaded) {
        if (!Double.isFinite(from.x + from.y + from.z + to.x + to.y + to.z) || from.distanceToSqr(to) > 512.0 * 512.0) {
            return false;
        }
        // `Math.floor` is needed rather than a plain cast so negative coordinates land in the
        // right chunk. For example, x = -1 gives chunk -1, where a cast would give 0.
        int x = (int) Math.floor(from.x / 16.0);
        int z = (int) Math.floor(from.z / 16.0);
        int endX = (int) Math.floor(to.x / 16.0);
        int endZ = (int) Math.floor(to.z / 16.0);
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        int stepX = Double.compare(dx, 0), stepZ = Double.compare(dz, 0);
        // `nextX` and `nextZ` are the fractions of the segment at which the next chunk boundary on
        // each axis is crossed. `spanX` and `spanZ` are the fractions needed to cross one whole
        // chunk. For example, from.x = 10 and dx = 40 give nextX = (16 − 10) / 40 = 0.15 and spanX
        // = 16 / 40 = 0.4. An axis with no movement is set to infinity so it never steps.
        double nextX = stepX == 0 ? Double.POSITIVE_INFINITY : ((x + (stepX > 0 ? 1 : 0)) * 16 - from.x) / dx;
        double nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY : ((z + (stepZ > 0 ? 1 : 0)) * 16 - from.z) / dz;
        double spanX = stepX == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dx);
        double spanZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dz);
        // Upper bound on the chunk columns visited by a ray of the permitted length.
        for (int visits = 0; visits < 68; visits++) {
            if (!loaded.test(x, z)) {
                return false;
            }
            if (x == endX && z == endZ) {
                return true;
            }
            // Each pass steps into whichever column boundary comes first along the segment. When
            // both boundaries come at the same fraction, the step is diagonal.
            if (nextX < nextZ) {
                x += stepX;
                nextX += spanX;
            } else if (nextZ < nextX) {
                z += stepZ;
                nextZ += spanZ;
            } else if (loaded.test(x + stepX, z) && loaded.test(x, z + stepZ)) {
                x += stepX;
                z += stepZ;
                nextX += spanX;
                nextZ += spanZ;
            } else {
                // The ray passes exactly through a corner; both side chunks must be loaded.
                return false;
            }
        }
        return false;
    }

}

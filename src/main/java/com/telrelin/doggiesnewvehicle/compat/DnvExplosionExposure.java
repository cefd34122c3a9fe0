/*
 * Estimates how exposed a hull entity is to an explosion, as the fraction of sample points on its
 * oriented boxes that have an unblocked line to the origin. `exposure` returns -1 for entities it
 * does not handle and 0 for a non-finite origin. Otherwise it passes `sample` a test that needs
 * both a ray through loaded chunks (`loadedRay`) and a block ray-cast that misses. `sample` tests
 * the centre and six face centres of up to 32 boxes.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.OBBEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.api.combat.DnvHullTarget;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class DnvExplosionExposure {
    public static final int MAX_BOXES = 32;
    /**
     * Seven rays per box: the centre plus one point on each side of each of the three axes.
     */
    public static final int MAX_RAYS = MAX_BOXES * 7;

    private DnvExplosionExposure() {
    }

    public static float exposure(Vec3 origin, Entity target) {
        // -1 tells the caller that this entity is not handled here.
        if (!(target instanceof DnvHullTarget) || !(target instanceof OBBEntity hull) || hull.enableAABB()) return -1;
        if (!finite(origin)) return 0;
        Level level = target.level();
        // The cast runs from the sample point to the origin against block colliders only, ignoring
        // fluids.
        return sample(hull.getOBBs(), point -> loadedRay(level, origin, point) && level.clip(new ClipContext(point,
                origin, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target)).getType()
                == HitResult.Type.MISS);
    }

    public static float sample(List<OBB> boxes, Predicate<Vec3> visible) {
        int count = Math.min(MAX_BOXES, boxes.size());
        int hits = 0;
        int total = 0;
        Vector3d offset = new Vector3d();
        for (int i = 0; i < count; i++) {
            // Picks box indices spread evenly over the list; with 64 boxes and a count of 32 it
            // takes 0, 2, 4 and so on. The long cast keeps `i * size` from overflowing.
            OBB box = boxes.get((int) ((long) i * boxes.size() / count));
            Vector3d centre = box.center;
            Vector3d half = box.extents();
            Vector3d[] axes = box.getAxes();
            // A box with a non-finite centre or extents is skipped and adds nothing to the total.
            if (!centre.isFinite() || !half.isFinite()) continue;
            Vec3 point = new Vec3(centre.x, centre.y, centre.z);
            if (visible.test(point)) hits++;
            total++;
            for (int axis = 0; axis < 3; axis++) for (int sign = -1; sign <= 1; sign += 2) {
                axes[axis].mul(sign * half.get(axis), offset);
                point = new Vec3(centre.x + offset.x, centre.y + offset.y, centre.z + offset.z);
                // A non-finite face point still counts toward the total, but as a miss.
                if (finite(point) && visible.test(point)) hits++;
                total++;
            }
        }
        // With no usable box the result is 0 rather than a division by zero.
        return total == 0 ? 0 : (float) hits / total;
    }

    static boolean loadedRay(Level level, Vec3 from, Vec3 to) {
        // Rays longer than 1024 blocks are refused; the comparison uses squared distance.
        if (!finite(from) || !finite(to) || from.distanceToSqr(to) > 1024 * 1024) return false;
        int x = (int) Math.floor(from.x) >> 4;
        int z = (int) Math.floor(from.z) >> 4;
        int endX = (int) Math.floor(to.x) >> 4;
        int endZ = (int) Math.floor(to.z) >> 4;
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        int sx = Double.compare(dx, 0), sz = Double.compare(dz, 0);
        // `tx` and `tz` are the fractions of the ray at which it crosses the next chunk boundary
        // on each axis; the steps are the fraction per 16 blocks.
        double tx = sx == 0 ? Double.POSITIVE_INFINITY : ((x + (sx > 0 ? 1 : 0)) * 16.0 - from.x) / dx;
        double tz = sz == 0 ? Double.POSITIVE_INFINITY : ((z + (sz > 0 ? 1 : 0)) * 16.0 - from.z) / dz;
        double stepX = sx == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dx);
        double stepZ = sz == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dz);
        // Bounds the chunk walk; running out of steps reports the ray as not loaded.
        for (int n = 0; n < 132; n++) {
            if (!level.hasChunk(x, z)) return false; // an end inside this chunk cannot hide an unloaded skipped chunk
            if (x == endX && z == endZ) return true;
            // Crossing exactly at a chunk corner also checks both side chunks, since the ray
            // touches their shared corner.
            if (Math.abs(tx - tz) < 1.0E-10) {
                if (!level.hasChunk(x + sx, z) || !level.hasChunk(x, z + sz)) return false;
                x += sx; z += sz; tx += stepX; tz += stepZ;
            } else if (tx < tz) { x += sx; tx += stepX; } else { z += sz; tz += stepZ; }
        }
        return false;
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
}

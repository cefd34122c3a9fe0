/*
 * Server-side world queries for a large hull entity, with no state of their own. Pose tests take
 * the entity's oriented hull boxes, reduce them to one AABB, and check build limits, world border
 * and chunk loading first. Only then do they fetch block and entity collision shapes and test each
 * shape against the oriented boxes through MothershipHull.intersects. wreckCandidates gathers
 * block shapes for a whole crash tick once, and wreckPose can then test poses against that list
 * without new world queries. Ray traces and corridor checks follow the same rule of never reaching
 * into unloaded chunks.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.atsuishio.superbwarfare.entity.OBBEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.boss.mesh.MothershipRig;
import com.telrelin.doggiesnewvehicle.entity.DnvMothershipEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public final class MothershipWorld {
    private MothershipWorld() {}

    /**
     * end is the clipped hit location when impact is true, otherwise the last loaded point the ray
     * reached.
     */
    public record Trace(Vec3 end, boolean impact) {}

    /**
     * bottom is the base centre. halfExtents gives the x and z half-widths of the rig footprint
     * turned by yaw, and the top gets a 0.25 margin above the rig height.
     */
    public static AABB envelope(Vec3 bottom, double yaw) {
        var v = MothershipRig.get().dimensions;
        var xz = MothershipNavigation.halfExtents(v.x(), v.z(), yaw);
        return new AABB(bottom.x - xz[0], bottom.y, bottom.z - xz[1],
            bottom.x + xz[0], bottom.y + v.y() + 0.25, bottom.z + xz[1]);
    }

    /**
     * Non-finite or wider than 256 bounds are rejected before the loop, so at most 17 by 17 chunks
     * are probed.
     */
    public static boolean loaded(ServerLevel level, AABB bounds) {
        if (!Double.isFinite(bounds.minX) || !Double.isFinite(bounds.minY)
            || !Double.isFinite(bounds.minZ) || !Double.isFinite(bounds.maxX)
            || !Double.isFinite(bounds.maxY) || !Double.isFinite(bounds.maxZ)
            || bounds.getXsize() > 256 || bounds.getZsize() > 256) {
            return false;
        }
        // The floor comes before the cast because a plain cast truncates toward zero. For example,
        // -0.5 would become 0 and land in chunk 0 instead of chunk -1.
        int minX = (int) Math.floor(bounds.minX) >> 4;
        int maxX = (int) Math.floor(bounds.maxX) >> 4;
        int minZ = (int) Math.floor(bounds.minZ) >> 4;
        int maxZ = (int) Math.floor(bounds.maxZ) >> 4;
        // A single missing chunk anywhere in the rectangle fails the whole box.
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++)
                if (!level.hasChunk(x, z)) return false;
        return true;
    }

    /**
     * The top must stay 4 below the max build height. A NaN bound fails the first comparison and
     * never reaches the chunk loop.
     */
    public static boolean withinWorld(ServerLevel level, AABB bounds) {
        return bounds.minY >= level.getMinBuildHeight()
            && bounds.maxY <= level.getMaxBuildHeight() - 4
            && level.getWorldBorder().isWithinBounds(bounds)
            && loaded(level, bounds);
    }

    /**
     * Tests the full hull pose against the world limits, block collisions and
     * entity collisions. It mutates nothing.
     */
    public static boolean safePose(Entity entity, Vec3 bottom, double yaw) {
        // Returns false on the client, so no pose is ever approved there.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        // A mothership supplies its own collision pose; any other entity gets the default hull
        // pose.
        List<OBB> boxes = entity instanceof DnvMothershipEntity o
            ? o.collisionPose(bottom, yaw)
            : MothershipHull.pose(bottom, yaw, null);
        AABB bounds = MothershipHull.bounds(boxes);
        // Collision shapes are only requested after the whole pose bounds are known to be loaded
        // and inside the limits.
        if (!withinWorld(level, bounds)) return false;
        // Each shape is tested against the oriented boxes, because touching a broad scan area
        // alone does not mean the hull touches the shape.
        for (AABB area : MothershipHull.scanBounds(boxes)) {
            for (VoxelShape shape : level.getBlockCollisions(entity, area)) {
                for (AABB part : shape.toAabbs()) {
                    if (MothershipHull.intersects(boxes, part)) return false;
                }
            }
        }
        // Entity collisions use the single overall bounds rather than the per-box scan areas.
        for (VoxelShape shape : level.getEntityCollisions(entity, bounds)) {
            for (AABB part : shape.toAabbs()) {
                if (MothershipHull.intersects(boxes, part)) return false;
            }
        }
        return true;
    }

    /**
     * Wreck-fall test: -1 when the pose is outside loaded or bordered terrain,
     * 0 when it collides, 1 when it is free.
     */
    public static int wreckPose(Entity entity, Vec3 bottom, double deltaPitch, double deltaRoll) {
        return wreckPose(entity, bottom, deltaPitch, deltaRoll, null);
    }

    /**
     * As above; when candidate boxes are given, only those are tested instead of
     * querying the block collisions.
     */
    public static int wreckPose(Entity entity, Vec3 bottom, double deltaPitch,
                                double deltaRoll, List<AABB> structuralCandidates) {
        // Returns -1 on the client or for any entity other than a mothership.
        if (!(entity.level() instanceof ServerLevel level)
            || !(entity instanceof DnvMothershipEntity o)) {
            return -1;
        }
        // The current yaw is kept, and deltaPitch and deltaRoll are passed on as the pose's pitch
        // and roll.
        List<OBB> boxes = o.collisionPose(bottom, entity.getYRot(), deltaPitch, deltaRoll);
        AABB bounds = MothershipHull.bounds(boxes);
        // Unlike withinWorld, there is no top build-height check here, only loading, border and
        // the floor below.
        if (!loaded(level, bounds) || !level.getWorldBorder().isWithinBounds(bounds)) return -1;
        if (bounds.minY <= level.getMinBuildHeight()) return -1;
        // When a list is given, every shape in it is checked and nothing is read from the world.
        if (structuralCandidates != null) {
            for (AABB part : structuralCandidates) {
                if (MothershipHull.intersects(boxes, part)) return 0;
            }
            return 1;
        }
        for (AABB area : MothershipHull.scanBounds(boxes)) {
            for (VoxelShape shape : level.getBlockCollisions(entity, area)) {
                for (AABB part : shape.toAabbs()) {
                    if (MothershipHull.intersects(boxes, part)) return 0;
                }
            }
        }
        return 1;
    }

    /**
     * Conservative collision geometry for the next crash tick, swept by the move
     * and inflated by the rotation. Returns null if any queried area is unloaded.
     */
    public static List<AABB> wreckCandidates(Entity entity, Vec3 nextBottom,
                                             double deltaPitch, double deltaRoll) {
        if (!(entity.level() instanceof ServerLevel level)
            || !(entity instanceof DnvMothershipEntity o)) {
            return null;
        }
        Vec3 current = entity.position();
        Vec3 move = nextBottom.subtract(current);
        List<OBB> currentBoxes = o.collisionPose(current, entity.getYRot(), entity.getXRot(), o.getRoll());
        // The rotation bound is the summed change of pitch and roll from the current angles, in
        // radians. Anything over pi, or non-finite, gives null.
        double angle = Math.toRadians(Math.abs(deltaPitch - entity.getXRot())
            + Math.abs(deltaRoll - o.getRoll()));
        if (!Double.isFinite(angle) || angle > Math.PI) return null;
        List<AABB> queries = new ArrayList<>();
        // For each current box, radius is the distance from the entity position to the farthest
        // corner of its world AABB.
        for (OBB box : currentBoxes) {
            AABB local = OBB.getWorldAABB(box);
            double radius = 0.0;
            for (double x : new double[]{local.minX, local.maxX})
                for (double y : new double[]{local.minY, local.maxY})
                    for (double z : new double[]{local.minZ, local.maxZ}) {
                        radius = Math.max(radius,
                            current.distanceTo(new Vec3(x, y, z)));
                    }
            // chord length of the farthest corner over the rotation angle
            AABB query = local.expandTowards(move).inflate(
                2.0 * radius * Math.sin(angle / 2.0) + 1.0e-6);
            // Example: radius 10 and angle 0.2 rad inflate the swept box by 2·10·sin(0.1) ≈ 2.0.
            // One unloaded query makes the whole result null.
            if (!loaded(level, query)) return null;
            queries.add(query);
        }
        // Overlapping queries return the same shapes more than once. The set drops those
        // duplicates in first-seen order, and List.copyOf returns an unmodifiable list.
        LinkedHashSet<AABB> candidates = new LinkedHashSet<>();
        for (AABB query : queries) {
            for (VoxelShape shape : level.getBlockCollisions(entity, query)) {
                candidates.addAll(shape.toAabbs());
            }
        }
        return List.copyOf(candidates);
    }

    /**
     * Y at which the hull, tilted to 12°/8°, rests on the ground below the
     * current position.
     */
    public static double wreckLandingY(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)
            || !(entity instanceof DnvMothershipEntity o)) return Double.NaN;
        Vec3 pivot = entity.position();
        // NaN from an unloaded envelope passes straight through to the result.
        double terrain = groundBelow(level, pivot, entity.getYRot());
        // At the origin, fixed.minY is how far the pitched and rolled hull reaches below its
        // pivot. With terrain 64 and minY -3, the result is 64 + 3 - 0.02 = 66.98.
        AABB fixed = MothershipHull.bounds(o.collisionPose(Vec3.ZERO, entity.getYRot(), 12.0, 8.0));
        return terrain - fixed.minY - 0.02;
    }

    /**
     * Checks the target pose and, if it differs from the current one, the
     * halfway pose as well.
     */
    public static boolean safeStep(Entity entity, Vec3 bottom, double yaw, boolean ascentHeld) {
        // The target pose is checked first. A move and turn too small to matter then skips the
        // midpoint check.
        if (!safePose(entity, bottom, yaw)) return false;
        Vec3 current = entity.position();
        if (bottom.distanceToSqr(current) < 1.0e-10
            && Math.abs(yaw - entity.getYRot()) < 1.0e-6) return true;
        // The midpoint yaw adds half of the wrapped yaw difference to the current yaw.
        return safePose(entity, current.add(bottom.subtract(current).scale(0.5)),
            entity.getYRot() + MothershipRig.wrap(yaw - entity.getYRot()) * 0.5);
    }

    /**
     * Highest motion-blocking height under the envelope, sampled at the corners,
     * edge midpoints and centre.
     */
    public static double groundBelow(ServerLevel level, Vec3 bottom, double yaw) {
        AABB e = envelope(bottom, yaw);
        if (!loaded(level, e)) return Double.NaN;
        // Starting at the min build height keeps the result from ever falling below it.
        double ground = level.getMinBuildHeight();
        // A 3 by 3 grid of samples, floored so that negative coordinates pick the right column.
        for (double x : new double[]{e.minX, (e.minX + e.maxX) / 2, e.maxX}) {
            for (double z : new double[]{e.minZ, (e.minZ + e.maxZ) / 2, e.maxZ}) {
                ground = Math.max(ground, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z)));
            }
        }
        return ground;
    }

    /** Block ray query that stops at the first unloaded chunk, world limit or border. */
    public static Trace trace(Entity source, Vec3 start, Vec3 requested) {
        if (!(source.level() instanceof ServerLevel level)) return new Trace(start, false);
        Vec3 delta = requested.subtract(start);
        // The ray length is capped at 512.
        double length = Math.min(512.0, delta.length());
        if (!Double.isFinite(length) || length < 1.0e-6) return new Trace(start, false);
        Vec3 direction = delta.normalize();
        Vec3 last = start;
        // Two samples per block of length. For example, length 10 gives 20 steps of 0.5.
        int samples = (int) Math.ceil(length * 2.0);
        for (int i = 0; i <= samples; i++) {
            Vec3 point = start.add(direction.scale(length * i / samples));
            BlockPos pos = BlockPos.containing(point);
            if (point.y < level.getMinBuildHeight()
                || point.y >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                // On a break, last keeps the previous valid point, so the clip below stops before
                // the failing sample.
                break;
            }
            BlockPos previous = BlockPos.containing(last);
            int previousX = previous.getX() >> 4;
            int previousZ = previous.getZ() >> 4;
            // diagonal chunk step: also check the chunk crossed in between
            if (previousX != pos.getX() >> 4 && previousZ != pos.getZ() >> 4) {
                double tx = ((previousX + (point.x > last.x ? 1 : 0)) * 16.0 - last.x)
                    / (point.x - last.x);
                double tz = ((previousZ + (point.z > last.z ? 1 : 0)) * 16.0 - last.z)
                    / (point.z - last.z);
                if (Math.abs(tx - tz) > 1.0e-9) {
                    Vec3 crossing = last.add(point.subtract(last).scale((tx + tz) * 0.5));
                    BlockPos crossingPos = BlockPos.containing(crossing);
                    if (!level.hasChunk(crossingPos.getX() >> 4, crossingPos.getZ() >> 4)) {
                        break;
                    }
                }
            }
            last = point;
        }
        // If not even the first sample was usable, the result is start with no impact.
        if (last.distanceToSqr(start) < 1.0e-10) return new Trace(start, false);
        // The clip runs only up to the last loaded point, uses collider shapes and ignores fluids.
        BlockHitResult hit = level.clip(new ClipContext(
            start, last, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        boolean impact = hit.getType() != HitResult.Type.MISS;
        return new Trace(impact ? hit.getLocation() : last, impact);
    }

    public static List<Entity> intersected(Entity source, Vec3 start, Vec3 end) {
        if (!(source.level() instanceof ServerLevel level)
            || start.distanceToSqr(end) < 1.0e-8) return List.of();
        // A broad AABB around the segment, inflated by 0.05, finds the entities, and then the
        // precise ray test filters them. The source entity is excluded.
        return level.getEntities(source, new AABB(start, end).inflate(0.05),
            entity -> entity.isAlive() && !entity.isSpectator() && rayIntersects(entity, start, end));
    }

    /** Uses the entity's OBBs when it has them and its AABB is disabled, otherwise its bounding box. */
    public static boolean rayIntersects(Entity entity, Vec3 start, Vec3 end) {
        // A start point inside a box also counts as a hit, alongside a clip through the box.
        if (entity instanceof OBBEntity obb && !obb.enableAABB()) {
            Vector3d origin = OBB.vec3ToVector3d(start);
            Vector3d via = OBB.vec3ToVector3d(end);
            return obb.getOBBs().stream().anyMatch(box -> box.contains(start)
                || box.clip(origin, via).isPresent());
        }
        return entity.getBoundingBox().contains(start)
            || entity.getBoundingBox().clip(start, end).isPresent();
    }

    /**
     * Checks that the 7×8 corridor from the point up to deckY is loaded, inside
     * the border and free of block collisions.
     */
    public static boolean overhead(Entity entity, Vec3 orbit, double deckY) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        // deckY must lie above the point and stay 4 below the max build height.
        if (deckY <= orbit.y || deckY >= level.getMaxBuildHeight() - 4) return false;
        // The corridor is 7 wide in x and 8 in z, and starts 0.1 above the point.
        AABB corridor = new AABB(
            orbit.x - 3.5, orbit.y + 0.1, orbit.z - 4.0,
            orbit.x + 3.5, deckY, orbit.z + 4.0);
        return loaded(level, corridor)
            && level.getWorldBorder().isWithinBounds(corridor)
            && !level.getBlockCollisions(entity, corridor).iterator().hasNext();
    }

    /** Checks that the column above the footprint up to topY is loaded, inside the border and clear. */
    public static boolean clearDropColumn(Entity entity, AABB authoredFootprint, double topY) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        // The column runs from the top of the footprint up to topY, and needs topY above that top.
        if (topY <= authoredFootprint.maxY || topY >= level.getMaxBuildHeight() - 4) return false;
        AABB swept = new AABB(authoredFootprint.minX, authoredFootprint.maxY, authoredFootprint.minZ,
            authoredFootprint.maxX, topY, authoredFootprint.maxZ);
        return loaded(level, swept)
            && level.getWorldBorder().isWithinBounds(swept)
            && !level.getBlockCollisions(entity, swept).iterator().hasNext();
    }
}

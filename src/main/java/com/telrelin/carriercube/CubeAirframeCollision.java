/*
 * Finds how far an oriented airframe box can move toward an axis-aligned block box before touching
 * it, using a swept separating-axis test. sweep narrows one shared time window over the world
 * axes, the box axes and their cross products. resolve uses the earliest hit to cut a movement
 * vector down over several passes. Fractions run from 0, blocked at once, to 1, free travel.
 */
package com.telrelin.carriercube;

import com.atsuishio.superbwarfare.tools.OBB;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Closest-contact sweep for the aircraft's oriented airframe boxes. */
final class CubeAirframeCollision {
    /**
     * Blocks are axis-aligned, so these world axes are the block's face normals.
     */
    private static final Vector3d[] WORLD = {
            new Vector3d(1, 0, 0),
            new Vector3d(0, 1, 0),
            new Vector3d(0, 0, 1)
    };

    static double contact(OBB part, Vec3 travel, AABB block) {
        return sweep(part, travel, block).fraction;
    }

    private record Hit(double fraction, Vector3d axis) {}

    /**
     * Shared no-contact result; resolve compares against it by identity.
     */
    private static final Hit CLEAR = new Hit(1.0, null);

    private static Hit sweep(OBB part, Vec3 travel, AABB block) {
        // Broad check: if the block misses the box bounds stretched along the whole travel, no
        // axis needs testing.
        AABB path = OBB.getWorldAABB(part).expandTowards(travel);
        if (!path.intersects(block)) {
            return CLEAR;
        }

        Vector3d[] axes = part.getAxes();
        Vector3d half = part.extents();
        Vec3 c = block.getCenter();
        // Everything is measured from the block centre, so each axis test compares one projected
        // gap with the summed radii.
        Vector3d center = new Vector3d(part.center).sub(c.x, c.y, c.z);
        Vector3d obstacle = new Vector3d(block.getXsize(), block.getYsize(), block.getZsize()).mul(0.5);
        Window window = new Window();

        for (Vector3d axis : WORLD) {
            if (!overlap(axis, axes, half, center, obstacle, travel, window)) {
                return CLEAR;
            }
        }
        for (Vector3d axis : axes) {
            if (!overlap(axis, axes, half, center, obstacle, travel, window)) {
                return CLEAR;
            }
            for (Vector3d world : WORLD) {
                Vector3d edge = axis.cross(world, new Vector3d());
                // A box axis parallel to a world axis gives a near-zero cross product with no
                // separating direction, so that axis is skipped.
                if (edge.lengthSquared() > 1.0e-12 && !overlap(edge, axes, half, center, obstacle, travel, window)) {
                    return CLEAR;
                }
            }
        }

        // Contact lies behind the start or beyond the full move, so this step is clear.
        if (window.exit <= 0.0 || window.enter >= 1.0) {
            return CLEAR;
        }
        // Negative entry means the boxes already overlap. Movement stops only if it deepens the
        // overlap on the shallowest axis, or if there is no movement, so an embedded box can still
        // back out.
        if (window.enter < 0.0) {
            return window.deepens || travel.lengthSqr() == 0.0
                    ? new Hit(0.0, window.shallowAxis)
                    : CLEAR;
        }
        // The small backoff stops the box just short of touching, so the next pass does not begin
        // in overlap.
        return new Hit(Math.max(0.0, window.enter - 1.0e-4), window.enteringAxis);
    }

    private static final class Window {
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        double penetration = Double.POSITIVE_INFINITY;
        Vector3d enteringAxis;
        Vector3d shallowAxis;
        boolean deepens;
    }

    private static boolean overlap(Vector3d axis, Vector3d[] axes, Vector3d half, Vector3d center,
                                   Vector3d obstacle, Vec3 travel, Window window) {
        // Projected radius of both boxes on the axis: each half-extent weighted by how much its
        // edge lies along the axis.
        double radius = Math.abs(axis.dot(axes[0])) * half.x
                + Math.abs(axis.dot(axes[1])) * half.y
                + Math.abs(axis.dot(axes[2])) * half.z
                + Math.abs(axis.x) * obstacle.x
                + Math.abs(axis.y) * obstacle.y
                + Math.abs(axis.z) * obstacle.z;
        double gap = center.dot(axis);
        double speed = axis.dot(travel.x, travel.y, travel.z);
        // Cross-product axes are not unit length, so dividing turns this into a real penetration
        // distance.
        double depth = (radius - Math.abs(gap)) / axis.length();
        if (depth < window.penetration) {
            window.penetration = depth;
            window.shallowAxis = axis;
            window.deepens = gap * speed < 0.0;
        }
        // With no motion along this axis, the boxes must overlap here for the whole step; the
        // tolerance counts a bare touch as separated.
        if (Math.abs(speed) < 1.0e-10) {
            return Math.abs(gap) < radius - 1.0e-8;
        }
        // Times at which the gap reaches each side, for example gap 3, radius 2, speed -2 gives
        // 2.5 and 0.5, so entry 0.5 and exit 2.5.
        double first = (-radius - gap) / speed;
        double second = (radius - gap) / speed;
        double enter = Math.min(first, second);
        if (enter > window.enter) {
            window.enter = enter;
            window.enteringAxis = axis;
        }
        window.exit = Math.min(window.exit, Math.max(first, second));
        return window.enter < window.exit;
    }

    static Vec3 resolve(java.util.List<OBB> parts, java.util.List<AABB> obstacles, Vec3 movement) {
        Vec3 allowed = movement;
        // Each of up to four passes shrinks only one movement component, so the box can slide
        // along a surface; the last pass scales the whole vector.
        for (int i = 0; i < 4; i++) {
            Hit nearest = CLEAR;
            for (AABB obstacle : obstacles) {
                for (OBB part : parts) {
                    if (part.part == OBB.Part.COLLISION) {
                        continue;
                    }
                    Hit hit = sweep(part, allowed, obstacle);
                    if (hit.fraction < nearest.fraction) {
                        nearest = hit;
                    }
                }
            }
            if (nearest == CLEAR) {
                return allowed;
            }
            if (i == 3) {
                return allowed.scale(nearest.fraction);
            }

            Vector3d axis = nearest.axis;
            double sx = Math.abs(axis.x * allowed.x);
            double sy = Math.abs(axis.y * allowed.y);
            double sz = Math.abs(axis.z * allowed.z);
            // The component with the largest share along the contact normal is the one cut; ties
            // go to y, then x.
            if (sy >= sx && sy >= sz) {
                allowed = allowed.multiply(1.0, nearest.fraction, 1.0);
            } else if (sx >= sz) {
                allowed = allowed.multiply(nearest.fraction, 1.0, 1.0);
            } else {
                allowed = allowed.multiply(1.0, 1.0, nearest.fraction);
            }
        }
        return allowed;
    }

    private CubeAirframeCollision() {}
}

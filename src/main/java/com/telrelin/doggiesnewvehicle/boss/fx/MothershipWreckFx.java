/*
 * Picks fixed wreckage attachment points on the static body mesh and turns them into world
 * positions, per-tick emission sites and particle budgets. The constructor reads the body triangle
 * stream once and keeps upward-facing facets. It sorts them into five bands by centroid and
 * spreads eight area-weighted anchors over each band, giving an immutable list of 40 anchors
 * ordered region by region. anchor maps a tick and site number onto that list, world places an
 * anchor given an origin and rotation, and distance measures a camera's gap to the static hull
 * boxes in the same frame. plan turns that distance and a quality level into an emission plan, and
 * Budget caps particles across ships per tick.
 */
package com.telrelin.doggiesnewvehicle.boss.fx;

import com.telrelin.doggiesnewvehicle.boss.mesh.MothershipRig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Deterministic wreckage effect model. Static skin surface normals choose the effect
 * attachment regions.
 */
public final class MothershipWreckFx {
    /**
     * After construction this is read only for lift, in world and distance, and for hullBoxes, in
     * distance.
     */
    private final MothershipRig rig;
    private final List<Anchor> anchors;

    /**
     * A point inside a kept facet, that facet's unit normal, and its region index 0 to 4 (front,
     * back, left, right, middle).
     */
    public record Anchor(MothershipRig.V point, MothershipRig.V normal, int region) {}

    /**
     * The area stored here is already halved from the raw edge-cross length, and centroid is the
     * mean of the three corners.
     */
    private record Triangle(MothershipRig.V a, MothershipRig.V b, MothershipRig.V c,
                            MothershipRig.V normal, double area, MothershipRig.V centroid) {}

    public MothershipWreckFx(MothershipRig rig) {
        this.rig = rig;
        var triangles = new ArrayList<Triangle>();
        // Only the first three floats of each 8-float vertex are read, as the position.
        float[] data = rig.parts.get("body_static/body").stream();
        // 8 floats per vertex, 3 vertices per triangle.
        for (int i = 0; i < data.length; i += 24) {
            MothershipRig.V a = point(data, i), b = point(data, i + 8),
                    c = point(data, i + 16);
            MothershipRig.V raw = b.sub(a).cross(c.sub(a));
            double twiceArea = raw.length();
            // Near-degenerate facets are dropped before normalising, so the 1 / twiceArea step
            // never divides by zero or a tiny number.
            if (twiceArea < 1e-7) continue;
            MothershipRig.V normal = raw.scale(1 / twiceArea);
            // Only upward-facing facets are used as attachment sites.
            if (normal.y() < 0.25) continue;
            triangles.add(new Triangle(a, b, c, normal, twiceArea * .5,
                    a.add(b).add(c).scale(1 / 3d)));
        }
        var regionAll = new ArrayList<List<Triangle>>();
        for (int i = 0; i < 5; i++) regionAll.add(new ArrayList<>());
        for (Triangle t : triangles) {
            MothershipRig.V p = t.centroid;
            // Front and back are tested first, so a centroid beyond 24% of the z dimension is
            // region 0 or 1 whatever its x; e.g. with dimensions.z 100 a centroid at z 30 is
            // front. Left and right use 27% of the x dimension, and the rest is middle.
            int region = p.z() > rig.dimensions.z() * .24 ? 0 /*front*/
                    : p.z() < -rig.dimensions.z() * .24 ? 1 /*back*/
                    : p.x() < -rig.dimensions.x() * .27 ? 2 /*left*/
                    : p.x() > rig.dimensions.x() * .27 ? 3 /*right*/ : 4 /*middle*/;
            regionAll.get(region).add(t);
        }
        var out = new ArrayList<Anchor>();
        for (int region = 0; region < 5; region++) {
            List<Triangle> band = regionAll.get(region);
            double total = band.stream().mapToDouble(Triangle::area).sum();
            // Every band needs at least one kept facet or construction fails, which also keeps
            // band.get(0) below from failing.
            if (total <= 0) throw new IllegalStateException("Missing wreck surface region " + region);
            // cumulative is the area summed over the band up to and including facet tri, walking
            // in list order.
            double cumulative = band.get(0).area; int tri = 0;
            for (int j = 0; j < 8; j++) {
                // Targets sit at the midpoints of eight equal area slices, e.g. total 80 gives 5,
                // 15, ..., 75, so larger facets receive more anchors.
                double target = total * (j + .5) / 8;
                // The walk only moves forward and stops at the last facet, so tri never leaves the
                // band.
                while (cumulative < target && tri + 1 < band.size()) { tri++; cumulative += band.get(tri).area; }
                Triangle t = band.get(tri);
                // Fractional multiples of fixed constants make the same j always give the same
                // weights; u lies in [0.22, 0.60) and v in [0.18, 0.36), so 1 - u - v stays above
                // 0.04 and the point stays inside the facet. For j 0, u is 0.22 and v is 0.18.
                double u = .22 + ((j * .61803398875) % 1) * .38, v = .18 + ((j * .41421356237) % 1) * .18;
                // Anchors are appended 8 per region in region order, the layout anchor depends on
                // when it computes region * 8 + index.
                out.add(new Anchor(t.a.scale(1 - u - v).add(t.b.scale(u)).add(t.c.scale(v)), t.normal, region));
            }
        }
        anchors = List.copyOf(out);
    }

    public List<Anchor> anchors() { return anchors; }

    public Anchor anchor(int tick, int site) {
        // Sites cycle through the regions; the anchor within a region advances every two ticks.
        int region = Math.floorMod(site, 5);
        // floorMod keeps both indices in range for negative input; e.g. tick 7 and site 12 give
        // region 2 and index (3 + 2) mod 8 = 5, which is anchor 21.
        int index = Math.floorMod((tick / 2) + site / 5, 8);
        return anchors.get(region * 8 + index);
    }

    /** Yaw/pitch/roll in degrees as a quaternion, with yaw applied negated around Y. */
    public static Quaterniond rotation(double yaw, double pitch, double roll) {
        // Each rotate call multiplies on the right, so pitch and roll act in the frame already
        // turned by yaw.
        return new Quaterniond().rotationY(-Math.toRadians(yaw)).rotateX(Math.toRadians(pitch))
                .rotateZ(Math.toRadians(roll));
    }

    public MothershipRig.V world(Anchor anchor, MothershipRig.V origin, Quaterniond rotation) {
        // The point is pushed 0.18 out along the facet normal, and lift is added to y before
        // rotating, so the lift offset turns with the ship.
        MothershipRig.V p = anchor.point.add(anchor.normal.scale(.18));
        Vector3d v = rotation.transform(new Vector3d(p.x(), p.y() + rig.lift, p.z()));
        return origin.add(new MothershipRig.V(v.x, v.y, v.z));
    }

    /**
     * Shortest camera distance to the static body hull boxes; zero inside a box.
     */
    public double distance(MothershipRig.V cameraWorld, MothershipRig.V origin, Quaterniond rotation) {
        // Undoes world: subtract the origin, rotate by the conjugate of a copy (the inverse for a
        // unit quaternion, leaving the caller's quaternion unchanged), then remove lift.
        MothershipRig.V local = cameraWorld.sub(origin);
        Vector3d p = new Quaterniond(rotation).conjugate().transform(
                new Vector3d(local.x(), local.y(), local.z())).sub(0, rig.lift, 0);
        // Starts at infinity, so with no body_static boxes the result is infinite, which plan
        // treats as out of range.
        double squared = Double.POSITIVE_INFINITY;
        for (MothershipRig.HullBox hull : rig.hullBoxes) {
            if (!hull.attachment().equals("body_static")) continue;
            MothershipRig.V c = hull.center(), h = hull.half();
            // Each box is tested in its own frame, where it is axis-aligned: the point is taken
            // relative to the box centre and rotated by the conjugate of the box quaternion.
            Vector3d q = new Quaterniond(hull.qx(), hull.qy(), hull.qz(), hull.qw()).conjugate()
                    .transform(new Vector3d(p).sub(c.x(), c.y(), c.z()));
            // Overshoot past the half extent on each axis, zero within it; e.g. q.x 5 with half x
            // 3 gives 2, and q.x 2 gives 0.
            double dx = Math.max(0, Math.abs(q.x) - h.x());
            double dy = Math.max(0, Math.abs(q.y) - h.y());
            double dz = Math.max(0, Math.abs(q.z) - h.z());
            squared = Math.min(squared, dx * dx + dy * dy + dz * dz);
        }
        return Math.sqrt(squared);
    }

    public static Plan plan(double distance, int visualQuality) {
        // Non-finite, negative or 256-plus distances get interval 1 with no sites and no
        // particles.
        if (!Double.isFinite(distance) || distance < 0 || distance >= 256) return new Plan(1, 0, 0);
        if (visualQuality >= 2) return new Plan(6, 5, 1);
        // Nearer ships get more sites and a shorter interval; e.g. distance 100 at quality 0 gives
        // Plan(4, 8, 2), and at quality 1 max(4, 4) gives Plan(4, 4, 2).
        int full = distance < 96 ? 14 : distance < 192 ? 8 : 4;
        int smoke = distance < 96 ? 3 : distance < 192 ? 4 : 8;
        int sites = visualQuality == 1 ? Math.max(4, full / 2) : full;
        return new Plan(smoke, sites, 2);
    }

    /** Emission interval, number of sites and particles per site. */
    public record Plan(int interval, int sites, int particlesPerSite) {}

    private static MothershipRig.V point(float[] data, int vertex) {
        return new MothershipRig.V(data[vertex], data[vertex + 1], data[vertex + 2]);
    }

    /** Per-tick particle budget shared across ships in one world; each ship may claim once per tick. */
    public static final class Budget {
        /**
         * Held weakly, so the budget does not keep a world alive; a collected world reads as null
         * and resets state on the next claim.
         */
        private WeakReference<Object> world = new WeakReference<>(null);
        /**
         * MIN_VALUE means no tick yet, so the next claim always starts a fresh count.
         */
        private long tick = Long.MIN_VALUE;
        private int used;
        // Last tick each ship claimed; cleared when the world changes or time goes back.
        private final Map<Object, Long> seen = new WeakHashMap<>();

        public int claim(Object world, long tick, Object ship, int requested, int quality) {
            // A different world or a tick earlier than the last forgets every ship's previous
            // claim.
            if (this.world.get() != world || tick < this.tick) {
                this.world = new WeakReference<>(world); seen.clear(); this.tick = Long.MIN_VALUE;
            }
            // used resets on each new tick before any early return, so even a call that grants
            // nothing moves the budget to the new tick.
            if (tick != this.tick) { this.tick = tick; used = 0; }
            // Boxing the tick lets equals compare against a missing entry, which is null and never
            // matches, so only a second claim in the same tick returns 0.
            if (world == null || requested <= 0 || Long.valueOf(tick).equals(seen.get(ship))) return 0;
            // The ship counts as having claimed even if the cap leaves it 0 below.
            seen.put(ship, tick);
            // Higher quality means a smaller shared cap: 8, 20 or 36 particles per tick across all
            // ships.
            int cap = quality >= 2 ? 8 : quality == 1 ? 20 : 36;
            // Grants what remains; e.g. cap 20 with 14 used and 10 requested grants 6, and later
            // ships that tick get 0.
            int granted = Math.max(0, Math.min(requested, cap - used));
            used += granted;
            return granted;
        }
    }
}

/*
 * Loads, once at class initialisation, the ship's render mesh, propeller shafts, per-part
 * collision triangles and anti-aircraft mount geometry from three bundled binary resources, and
 * exposes them through one shared instance. Every header, count and float is checked, and any
 * malformed or trailing data becomes an IllegalStateException. Part 0 is the fixed hull, parts 1
 * to 48 pair up per turret mount (odd parts yaw only, even parts yaw and pitch), and parts 49 to
 * 52 are propellers. The transform methods build matrices that rotate these parts about their
 * pivots. inverses turns turret poses into per-part inverse matrices, and obstructed uses them to
 * test a segment against each part's tree in that part's unposed frame.
 */
package com.telrelin.libertad.ship;

import com.telrelin.libertad.naval.MountGeometry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public final class ShipModel {
    public static final int FIRST_PROPELLER = 49;
    public static final int PARTS = 53;
    public static final int VISUAL_PARTS = 77;
    /**
     * Upper bound on triangle counts, used for both the render mesh and the collision mesh.
     */
    private static final int MAX_TRIANGLES = 27_438;
    /**
     * Static initialisers run in order, so the model loads the first time the class is used, and a
     * failure surfaces from that first use.
     */
    private static final ShipModel INSTANCE = read();
    public final List<MountGeometry> mounts;
    public final List<Batch> batches;
    public final List<AaMount> aaMounts;
    /**
     * Indexed by part minus FIRST_PROPELLER, so entries 0 to 3 serve parts 49 to 52.
     */
    private final List<Shaft> shafts;
    /**
     * Collision trees for parts 0 to 48, in order, so each list index equals its part id.
     */
    private final List<HullPart> parts;

    private ShipModel(
            List<MountGeometry> mounts, List<Batch> batches, List<Shaft> shafts, List<HullPart> parts, List<AaMount> aaMounts) {
        this.mounts = mounts;
        this.batches = batches;
        this.shafts = shafts;
        this.parts = parts;
        this.aaMounts = aaMounts;
    }

    public static ShipModel get() {
        return INSTANCE;
    }

    private static ShipModel read() {
        try (DataInputStream in = openModelResource("ship.bin")) {
            if (in.readInt() != 0x4C425432) throw new IOException("Wrong Libertad mesh signature");
            List<ResourceLocation> textures = new ArrayList<>();
            int textureCount = in.readUnsignedShort();
            if (textureCount < 1 || textureCount > 64) throw new IOException("Invalid texture count");
            // Each batch later refers to a texture by its position in this list.
            for (int i = 0; i < textureCount; i++) textures.add(ResourceLocation.fromNamespaceAndPath("libertad", in.readUTF()));
            List<Shaft> shafts = new ArrayList<>();
            // Reads one pivot and one axis per propeller part, four in all.
            for (int i = FIRST_PROPELLER; i < PARTS; i++) {
                var pivot = new MountGeometry.Point(in.readDouble(), in.readDouble(), in.readDouble());
                var axis = new MountGeometry.Point(in.readDouble(), in.readDouble(), in.readDouble());
                // The stored axis must already be unit length within 1e-5, and the next line still
                // renormalises it to remove leftover rounding.
                if (Math.abs(axis.lengthSquared() - 1.0) > 1.0E-5)
                    throw new IOException("Invalid propeller axis");
                shafts.add(new Shaft(pivot, axis.times(1.0 / Math.sqrt(axis.lengthSquared()))));
            }
            // Declared total triangle count. The running sum is checked against it after every
            // batch, so oversized data fails before its floats are read.
            int expected = in.readInt();
            if (expected < 1 || expected > MAX_TRIANGLES) throw new IOException("Invalid Libertad triangle count");
            int count = in.readInt();
            if (count < 1 || count > 256) throw new IOException("Invalid batch count");
            List<Batch> batches = new ArrayList<>();
            int triangles = 0;
            for (int i = 0; i < count; i++) {
                int part = in.readUnsignedShort();
                int texture = in.readUnsignedShort();
                int vertices = in.readInt();
                // For example, 36 vertices add 12 triangles. A count that is not a multiple of 3
                // is added here but rejected just below.
                triangles += vertices / 3;
                if (part >= VISUAL_PARTS || texture >= textureCount
                        || vertices <= 0 || vertices % 3 != 0 || triangles > expected)
                    throw new IOException("Invalid mesh batch");
                // Eight floats per vertex, so 36 vertices need 288 floats. The earlier running
                // triangle check keeps vertices at most 82,314, so this product cannot overflow.
                float[] data = new float[vertices * 8];
                for (int j = 0; j < data.length; j++) {
                    data[j] = in.readFloat();
                    if (!Float.isFinite(data[j])) throw new IOException("Nonfinite mesh vertex");
                }
                batches.add(new Batch(part, textures.get(texture), data));
            }
            // The batches must account for exactly the declared triangles, and the stream must end
            // here.
            if (triangles != expected || in.read() != -1)
                throw new IOException("Incomplete Libertad mesh");
            // The three other resources are read only after the main mesh passes validation.
            return new ShipModel(
                    MountGeometry.load(), List.copyOf(batches), List.copyOf(shafts), readObstructions(), readAaMounts());
        } catch (IOException error) {
            throw new IllegalStateException("Invalid Libertad runtime model", error);
        }
    }


    private static DataInputStream openModelResource(String name) throws IOException {
        var resource = ShipModel.class.getResourceAsStream("/assets/libertad/" + name);
        if (resource == null) throw new IOException("Missing Libertad model resource: " + name);
        return new DataInputStream(new BufferedInputStream(resource));
    }

    private static List<AaMount> readAaMounts() throws IOException {
        try (DataInputStream in = openModelResource("air-defense.bin")) {
            // Exactly twelve mounts follow. Zone must equal index / 3, so zones 0 to 3 hold three
            // mounts each, in order.
            if (in.readInt() != 0x4C424132) throw new IOException("Invalid AA mount signature");
            var mounts = new ArrayList<AaMount>();
            for (int index = 0; index < 12; index++) {
                int zone = in.readUnsignedByte();
                Vec3 pivot = readPoint(in);
                Vec3 pitchPivot = readPoint(in);
                Vec3 muzzle = readPoint(in);
                Vec3 forward = readPoint(in);
                // Forward must be a horizontal unit vector, and the muzzle must lie within 2
                // blocks of the pivot (squared distance at most 4).
                if (zone != index / 3 || Math.abs(forward.lengthSqr() - 1.0) > 1.0E-5
                        || Math.abs(forward.y) > 1.0E-5 || pivot.distanceToSqr(muzzle) > 4.0)
                    throw new IOException("Invalid AA mount geometry at index " + index);
                // The rest yaw is stored in radians. Forward (0,0,1) gives 0, and (1,0,0) gives
                // π/2.
                mounts.add(new AaMount(zone, pivot, pitchPivot, muzzle, Math.atan2(forward.x, forward.z)));
            }
            if (in.read() != -1) throw new IOException("Trailing AA mount data");
            return List.copyOf(mounts);
        }
    }

    public record AaMount(int zone, Vec3 pivot, Vec3 pitchPivot, Vec3 muzzle, double restYaw) {
    }

    /**
     * Yaws the mount about the vertical line through its pivot by the requested yaw in degrees,
     * less its rest yaw. With barrel set, it also pitches about a horizontal line through
     * pitchPivot.
     */
    public org.joml.Matrix4d aaTransform(AaMount mount, MountGeometry.Angles angles, boolean barrel) {
        var pivot = mount.pivot();
        var result = new org.joml.Matrix4d()
                .translate(pivot.x, pivot.y, pivot.z)
                .rotateY(Math.toRadians(angles.yaw()) - mount.restYaw())
                .translate(-pivot.x, -pivot.y, -pivot.z);
        if (barrel) {
            var hinge = mount.pitchPivot();
            // JOML's translate and rotate multiply on the right, so this pitch acts on a vertex
            // before the yaw does. The vertex is still in its rest frame, which is why the axis
            // (-cos r, 0, sin r) is taken from the rest forward crossed with up.
            result.translate(hinge.x, hinge.y, hinge.z)
                    .rotate(Math.toRadians(angles.pitch()), -Math.cos(mount.restYaw()), 0.0, Math.sin(mount.restYaw()))
                    .translate(-hinge.x, -hinge.y, -hinge.z);
        }
        return result;
    }

    private static List<HullPart> readObstructions() throws IOException {
        try (DataInputStream in = openModelResource("collision.bin")) {
            if (in.readInt() != 0x4C424331) throw new IOException("Wrong Libertad obstruction signature");
            // Total collision triangles across all parts. Each of the 49 parts needs at least one,
            // and the header's part count must be exactly 49.
            int remaining = in.readInt();
            if (remaining < FIRST_PROPELLER || remaining > MAX_TRIANGLES || in.readUnsignedShort() != FIRST_PROPELLER)
                throw new IOException("Invalid Libertad obstruction header");
            List<HullPart> hull = new ArrayList<>(FIRST_PROPELLER);
            for (int part = 0; part < FIRST_PROPELLER; part++) {
                int id = in.readUnsignedShort();
                int count = in.readInt();
                // Parts must appear in id order, and each may claim at most the triangles still
                // unallocated.
                if (id != part || count < 1 || count > remaining)
                    throw new IOException("Invalid obstruction part " + id);
                remaining -= count;
                List<Triangle> faces = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    var a = readPoint(in);
                    var b = readPoint(in);
                    var c = readPoint(in);
                    // Zero-area triangles are rejected, since they would give a zero determinant
                    // in Triangle.hit.
                    if (b.subtract(a).cross(c.subtract(a)).lengthSqr() == 0.0)
                        throw new IOException("Degenerate obstruction triangle in part " + part);
                    faces.add(new Triangle(a, b, c));
                }
                hull.add(new HullPart(part, Tree.build(faces)));
            }
            // All declared triangles must be consumed, with no bytes left over.
            if (remaining != 0 || in.read() != -1)
                throw new IOException("Incomplete Libertad obstruction mesh");
            return List.copyOf(hull);
        }
    }

    /**
     * Reads three floats and widens them to doubles. The AA reader uses it too, despite the error
     * text.
     */
    private static Vec3 readPoint(DataInputStream in) throws IOException {
        float x = in.readFloat();
        float y = in.readFloat();
        float z = in.readFloat();
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z))
            throw new IOException("Nonfinite Libertad obstruction vertex");
        return new Vec3(x, y, z);
    }

    /**
     * Valid only for parts 49 to 52. The angle is in degrees and turns about the shaft axis
     * through its pivot.
     */
    public org.joml.Matrix4d propellerTransform(int part, double degrees) {
        var shaft = shafts.get(part - FIRST_PROPELLER);
        var pivot = shaft.pivot();
        var axis = shaft.axis();
        // Shafts on the negative-x side turn the other way for the same input. For 90°, a pivot at
        // x = -3 turns +π/2 and one at x = 3 turns -π/2.
        double turn = Math.toRadians(pivot.x() < 0.0 ? degrees : -degrees);
        return new org.joml.Matrix4d()
                .translate(pivot.x(), pivot.y(), pivot.z())
                .rotate(turn, axis.x(), axis.y(), axis.z())
                .translate(-pivot.x(), -pivot.y(), -pivot.z());
    }

    /**
     * Part 0 stays fixed. Part 5 maps to mount (5-1)/2 = 2 and only yaws, while part 6 maps to the
     * same mount and also pitches.
     */
    public Matrix4d transform(int part, MountGeometry.Angles angles) {
        if (part == 0) return new Matrix4d();
        var mount = mounts.get((part - 1) / 2);
        var yaw = mount.yawCenter();
        var result = new Matrix4d()
                .translate(yaw.x(), yaw.y(), yaw.z())
                .rotateY(Math.toRadians(angles.yaw()))
                .translate(-yaw.x(), -yaw.y(), -yaw.z());
        if ((part & 1) == 0) {
            var pitch = mount.pitchCenter();
            var bore = mount.forward();
            // The pitch axis (-bore.z, 0, bore.x) is horizontal and perpendicular to the rest
            // bore. As in aaTransform, it applies before the yaw in rest-frame coordinates.
            result.translate(pitch.x(), pitch.y(), pitch.z())
                    .rotate(Math.toRadians(angles.pitch()), -bore.z(), 0.0, bore.x())
                    .translate(-pitch.x(), -pitch.y(), -pitch.z());
        }
        return result;
    }

    /**
     * poses is indexed by mount and needs at least 24 entries. Slot 0 stays null because
     * obstructed never inverts the hull.
     */
    public Matrix4d[] inverses(MountGeometry.Angles[] poses) {
        var inverse = new Matrix4d[FIRST_PROPELLER];
        for (int i = 1; i < inverse.length; i++)
            inverse[i] = transform(i, poses[(i - 1) / 2]).invert();
        return inverse;
    }

    /**
     * Mapping the segment into each part's rest frame lets the trees built at load time be reused
     * for any pose. Parts of the mount at index ownMount are skipped.
     */
    public boolean obstructed(Vec3 from, Vec3 to, int ownMount, Matrix4d[] inverse) {
        for (var part : parts) {
            if (part.id() == 0) {
                if (part.tree().hit(from, to)) return true;
            } else if ((part.id() - 1) / 2 != ownMount
                    && part.tree().hit(point(inverse[part.id()], from), point(inverse[part.id()], to)))
                return true;
        }
        return false;
    }

    /**
     * Applies the matrix's translation, unlike vector, which only rotates and scales a direction.
     */
    static Vec3 point(Matrix4d transform, Vec3 p) {
        var v = transform.transformPosition(new Vector3d(p.x, p.y, p.z));
        return new Vec3(v.x, v.y, v.z);
    }

    static Vec3 vector(Matrix4d transform, Vec3 p) {
        var v = transform.transformDirection(new Vector3d(p.x, p.y, p.z));
        return new Vec3(v.x, v.y, v.z);
    }

    static Vec3 vec(MountGeometry.Point p) {
        return new Vec3(p.x(), p.y(), p.z());
    }

    public record Batch(int part, ResourceLocation texture, float[] vertices) {
    }

    private record Shaft(MountGeometry.Point pivot, MountGeometry.Point axis) {
    }

    private record HullPart(int id, Tree tree) {
    }

    private record Triangle(Vec3 a, Vec3 b, Vec3 c) {
        AABB box() {
            // Box around a and b, grown to include c.
            return new AABB(a, b).minmax(new AABB(c, c));
        }

        /**
         * Returns three times the centroid. It is used only to order faces, so the scale does not
         * matter.
         */
        double centroid(int axis) {
            return switch (axis) {
                case 0 -> a.x + b.x + c.x;
                case 1 -> a.y + b.y + c.y;
                default -> a.z + b.z + c.z;
            };
        }

        /**
         * Solves for barycentric u and v and for the fraction ray along delta. A hit needs ray in
         * (1e-5, 1], so it lies within the segment and not at its start. For example, from
         * (0,0,-1) with delta (0,0,2) crosses the plane z = 0 at ray 0.5.
         */
        boolean hit(Vec3 from, Vec3 delta) {
            var e1 = b.subtract(a);
            var e2 = c.subtract(a);
            var p = delta.cross(e2);
            double det = e1.dot(p);
            // A near-zero determinant means the segment is parallel to the triangle's plane.
            if (Math.abs(det) < 1.0E-10) return false;
            var t = from.subtract(a);
            double u = t.dot(p) / det;
            if (u < 0.0 || u > 1.0) return false;
            var q = t.cross(e1);
            double v = delta.dot(q) / det;
            double ray = e2.dot(q) / det;
            return v >= 0.0 && u + v <= 1.0 && ray > 1.0E-5 && ray <= 1.0;
        }
    }

    /**
     * Inner nodes hold two children and an empty leaf list, while leaves hold up to 12 triangles
     * and null children.
     */
    private record Tree(AABB bounds, Tree left, Tree right, List<Triangle> leaf) {
        static Tree build(List<Triangle> faces) {
            var bounds = faces.get(0).box();
            for (var face : faces) bounds = bounds.minmax(face.box());
            // Boxes are padded by 1e-5 so segments grazing a face still reach its leaf.
            if (faces.size() <= 12) return new Tree(bounds.inflate(1.0E-5), null, null, List.copyOf(faces));
            int axis = bounds.getXsize() >= bounds.getZsize() ? 0 : 2;
            // Y is chosen only when it is strictly the longest extent. Otherwise X wins ties with
            // Z.
            if (bounds.getYsize() > Math.max(bounds.getXsize(), bounds.getZsize())) axis = 1;
            int direction = axis;
            // Sorts in place. Sub-list views write through, so this also reorders the caller's
            // list.
            faces.sort(Comparator.comparingDouble(face -> face.centroid(direction)));
            // A median split of more than 12 faces always gives two non-empty halves, for example
            // 13 faces into 6 and 7, so recursion ends.
            int mid = faces.size() / 2;
            return new Tree(bounds.inflate(1.0E-5),
                    build(faces.subList(0, mid)), build(faces.subList(mid, faces.size())), List.of());
        }

        boolean hit(Vec3 from, Vec3 to) {
            // A node is skipped only when neither endpoint lies inside its box and the segment
            // does not cross it.
            if (!bounds.contains(from) && !bounds.contains(to) && bounds.clip(from, to).isEmpty()) return false;
            if (left != null) return left.hit(from, to) || right.hit(from, to);
            var delta = to.subtract(from);
            for (var face : leaf) if (face.hit(from, delta)) return true;
            return false;
        }
    }
}

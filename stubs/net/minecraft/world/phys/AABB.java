// Stand-in for Minecraft's AABB: an immutable axis-aligned box with the math the mods call.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    /** Mean edge length. */
    public double getSize() {
        return (getXsize() + getYsize() + getZsize()) / 3.0D;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2.0D, (minY + maxY) / 2.0D, (minZ + maxZ) / 2.0D);
    }

    public boolean hasNaN() {
        return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ)
                || Double.isNaN(maxX) || Double.isNaN(maxY) || Double.isNaN(maxZ);
    }

    /** Grows the box toward the direction, keeping the opposite face. */
    public AABB expandTowards(Vec3 direction) {
        return expandTowards(direction.x, direction.y, direction.z);
    }

    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB deflate(double amount) {
        return inflate(-amount);
    }

    /** Smallest box holding both boxes. */
    public AABB minmax(AABB other) {
        return new AABB(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(BlockPos offset) {
        return move(offset.getX(), offset.getY(), offset.getZ());
    }

    public AABB move(Vec3 offset) {
        return move(offset.x, offset.y, offset.z);
    }

    /** True when the open interiors overlap (touching faces do not intersect). */
    public boolean intersects(AABB other) {
        return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    /** Min faces inclusive, max faces exclusive. */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vec3 point) {
        return contains(point.x, point.y, point.z);
    }

    /** First point where the segment from-to enters the box, or empty (also when from is already inside). */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] entry = entry(from, to);
        return entry == null ? Optional.empty() : Optional.of(from.lerp(to, entry[0]));
    }

    /** Nearest entry of the segment into any of the boxes (offset by pos), as a block hit on pos; null if none. */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.MAX_VALUE;
        Direction face = null;
        for (AABB box : boxes) {
            double[] entry = box.move(pos.getX(), pos.getY(), pos.getZ()).entry(from, to);
            if (entry != null && entry[0] < best) {
                best = entry[0];
                boolean positive = (entry[1] == 0 ? to.x - from.x : entry[1] == 1 ? to.y - from.y : to.z - from.z) > 0;
                face = entry[1] == 0 ? (positive ? Direction.WEST : Direction.EAST)
                        : entry[1] == 1 ? (positive ? Direction.DOWN : Direction.UP)
                        : (positive ? Direction.NORTH : Direction.SOUTH);
            }
        }
        return face == null ? null : new BlockHitResult(from.lerp(to, best), face, pos, false);
    }

    /** {fraction in [0,1], axis 0/1/2} where the segment enters from outside; null if it does not. */
    private double[] entry(Vec3 from, Vec3 to) {
        // The entry is kept at fraction 0 or exactly 1, and box faces count as closed, while
        // Minecraft's clip takes only fractions strictly between 0 and 1.
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        double enter = 0.0D;
        double exit = 1.0D;
        int enterAxis = -1;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-12D) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            if (Math.min(t1, t2) >= enter) {
                enter = Math.min(t1, t2);
                enterAxis = axis;
            }
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) {
                return null;
            }
        }
        return enterAxis < 0 ? null : new double[] {enter, enterAxis};
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof AABB box && Double.compare(box.minX, minX) == 0 && Double.compare(box.minY, minY) == 0
                && Double.compare(box.minZ, minZ) == 0 && Double.compare(box.maxX, maxX) == 0
                && Double.compare(box.maxY, maxY) == 0 && Double.compare(box.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}

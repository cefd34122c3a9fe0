// Stand-in for Minecraft's BlockPos: integer block coordinates with the neighbour, packing and iteration math.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 position) {
        return containing(position.x, position.y, position.z);
    }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public static BlockPos of(long packed) {
        int x = (int) (packed >> X_SHIFT);
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - X_SHIFT) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(Vec3i offset) {
        return offset(offset.getX(), offset.getY(), offset.getZ());
    }

    public BlockPos subtract(Vec3i other) {
        return offset(-other.getX(), -other.getY(), -other.getZ());
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos above(int distance) {
        return offset(0, distance, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos below(int distance) {
        return offset(0, -distance, 0);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos immutable() {
        return this;
    }

    public Vec3 getCenter() {
        return new Vec3(getX() + 0.5D, getY() + 0.5D, getZ() + 0.5D);
    }

    public double distToCenterSqr(Vec3 position) {
        double dx = getX() + 0.5D - position.x;
        double dy = getY() + 0.5D - position.y;
        double dz = getZ() + 0.5D - position.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Every position of the box spanned by the two corners, x fastest, then y, then z. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int minX = Math.min(a.getX(), b.getX());
        int minY = Math.min(a.getY(), b.getY());
        int minZ = Math.min(a.getZ(), b.getZ());
        int maxX = Math.max(a.getX(), b.getX());
        int maxY = Math.max(a.getY(), b.getY());
        int maxZ = Math.max(a.getZ(), b.getZ());
        // The whole box is built up front as a list of separate BlockPos objects, unlike
        // Minecraft, which walks the box lazily and hands back one reused mutable position that
        // callers must copy with immutable() to keep.
        List<BlockPos> result = new ArrayList<>();
        for (int z = minZ; z <= maxZ; z++) {
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    result.add(new BlockPos(x, y, z));
                }
            }
        }
        return result;
    }

    /**
     * The centre, then a square spiral outwards: legs of 1, 1, 2, 2, 3, 3 ... steps turning from first towards
     * second and on, covering every position within the given Chebyshev radius (in the first/second plane).
     */
    public static Iterable<MutableBlockPos> spiralAround(BlockPos center, int radius, Direction first, Direction second) {
        Direction[] turns = {first, second, first.getOpposite(), second.getOpposite()};
        // Each step is stored as its own MutableBlockPos, unlike Minecraft, which yields a single
        // mutable cursor that it moves along the spiral.
        List<MutableBlockPos> result = new ArrayList<>();
        int x = center.getX();
        int y = center.getY();
        int z = center.getZ();
        result.add(new MutableBlockPos(x, y, z));
        int side = 2 * radius + 1;
        int total = side * side;
        int leg = 1;
        int turn = 0;
        while (result.size() < total) {
            for (int repeat = 0; repeat < 2 && result.size() < total; repeat++) {
                Direction d = turns[turn % 4];
                for (int step = 0; step < leg && result.size() < total; step++) {
                    x += d.getStepX();
                    y += d.getStepY();
                    z += d.getStepZ();
                    result.add(new MutableBlockPos(x, y, z));
                }
                turn++;
            }
            leg++;
        }
        return result;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        @Override
        public BlockPos offset(int dx, int dy, int dz) {
            return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(getX(), getY(), getZ());
        }
    }
}

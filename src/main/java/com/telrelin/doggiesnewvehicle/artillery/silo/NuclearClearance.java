/*
 * Decides whether a silo missile or dog egg can fly from its launch point to a target block by
 * replaying its flight step by step against the world's collision boxes, with the work spread
 * across game ticks. Each tick call moves a resumable cursor through the cells swept by one flight
 * step and keeps the earliest hit. A finished step then advances the flight, ends it at the
 * target, or judges the hit. An acceptable hit near the target starts a second scan that rejects a
 * connected ceiling above it, and every ending releases the world adapter.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-thread scanner that simulates a missile's flight until it is clear, blocked or timed out. */
public final class NuclearClearance implements AutoCloseable {
    /**
     * CHECKING is the only state in which tick does work; every other state is final.
     */
    public enum State { CHECKING, CLEAR, BLOCKED, TIMEOUT, CANCELLED }
    public enum BlockKind { NORMAL, FOLIAGE, UNBREAKABLE }
    /**
     * Gives the reason a scan ended BLOCKED: a hit while climbing, a hit too far from the target,
     * an unbreakable block at the impact, or a ceiling over it.
     */
    public enum Rejection { LAUNCH, OUTSIDE_IMPACT, UNBREAKABLE, CEILING }
    public record Description(String translationKey, String id) {}
    /**
     * Block access for the scanner; when ready returns false, the scan stops for this tick and
     * retries the same cell on the next one.
     */
    public interface World {
        int minY();
        int maxY();
        boolean ready(BlockPos block);
        /** World-space boxes supplied by the block's collision shape. */
        List<AABB> obstacles(BlockPos block);
        default BlockKind kind(BlockPos block) { return BlockKind.NORMAL; }
        default Description describe(BlockPos block) {
            return new Description("message.doggiesnewvehicle.nuclear.block_unknown", "unknown");
        }
        void release();
    }
    /**
     * The cell cap counts examined blocks and the step cap counts flight steps, and whichever
     * fills first ends the tick. TIMEOUT_TICKS bounds the whole check in game time. A ceiling
     * needs one connected solid group that touches 61 of the 81 roof columns.
     */
    public static final int CELLS_PER_TICK = 1_024, STEPS_PER_TICK = 2_048,
            TIMEOUT_TICKS = 1_200, ROOF_DIAMETER = 9, ROOF_COLUMNS = ROOF_DIAMETER * ROOF_DIAMETER,
            ROOF_REQUIRED_COLUMNS = 61;
    private final World world; private final NuclearRules rules = NuclearRules.DEFAULT;
    private final Vec3 target; private final long started; private final boolean launchOnly;
    private final SiloPayloadKind payload;
    /**
     * Pitch starts at -90, the value the pitch formula gives for straight-up motion, and keeps it
     * until the exit ticks have passed.
     */
    private Vec3 position, motion; private float yaw, pitch = -90.0F;
    private int age; private NuclearFlight.Stage stage = NuclearFlight.Stage.CLIMB;
    /**
     * Scan state for the current step: the body boxes, the cell bounds low to high, and the
     * cursor, which is null when the next loop pass must compute a new flight step.
     */
    private List<AABB> body; private BlockPos low, high, cursor, blocked;
    private Hit nearest; private Rejection rejection; private Description description;
    /**
     * Roof-scan state: the bounds and cursor, whether each column has shown a gap yet, and a
     * union-find over layer*81+column nodes, with ranks and two 64-bit masks of the columns each
     * group covers.
     */
    private BlockPos roofLow, roofHigh, roofCursor; private boolean[] roofGap;
    private int[] roofParents; private byte[] roofRanks; private long[] roofColumnsLow, roofColumnsHigh;
    /**
     * Game time of the last tick that did work.
     */
    private State state = State.CHECKING; private long observed = Long.MIN_VALUE;

    public NuclearClearance(World world, Vec3 origin, BlockPos target, float yaw, long now) {
        this(world, origin, target, yaw, now, false);
    }

    public NuclearClearance(World world, Vec3 origin, BlockPos target, float yaw, long now,
                            boolean launchOnly) {
        this(world, origin, target, yaw, now, launchOnly, SiloPayloadKind.NUCLEAR);
    }

    public NuclearClearance(World world, Vec3 origin, BlockPos target, float yaw, long now,
                            boolean launchOnly, SiloPayloadKind payload) {
        this.world = world; this.position = origin; this.target = target.getCenter();
        this.yaw = yaw; this.started = now; this.launchOnly = launchOnly;
        this.payload = Objects.requireNonNull(payload);
    }
    public State state() { return state; }
    public BlockPos blocked() { return blocked; }
    public Rejection rejection() { return rejection; }
    public Description description() { return description; }
    /** True while the simulated flight is still in its climb stage. */
    public boolean launchSide() { return stage == NuclearFlight.Stage.CLIMB; }

    public State tick(long now) {
        if (state != State.CHECKING || observed == now) return state;
        observed = now; // Scan at most once per game tick.
        // A clock that runs backwards, or a check older than TIMEOUT_TICKS, ends as TIMEOUT.
        if (now < started || now - started >= TIMEOUT_TICKS) return finish(State.TIMEOUT);
        int cells = 0, steps = 0;
        // Either cap ends the tick with the state still CHECKING; the cursors keep their place, so
        // the next tick resumes there.
        while (cells < CELLS_PER_TICK && steps < STEPS_PER_TICK) {
            if (roofCursor != null) {
                if (!world.ready(roofCursor)) return state;
                cells++;
                // The column index is the x offset times 9 plus the z offset, from 0 to 80;
                // offsets (4,4) give 40, the centre column.
                int layer = roofCursor.getY() - roofLow.getY();
                int column = (roofCursor.getX() - roofLow.getX()) * ROOF_DIAMETER
                        + roofCursor.getZ() - roofLow.getZ();
                // Empty and foliage cells count as gaps. Cells are visited bottom to top within a
                // column, so a solid cell joins the union only when a gap has already appeared
                // below it in that column.
                boolean collision = !world.obstacles(roofCursor).isEmpty()
                        && world.kind(roofCursor) != BlockKind.FOLIAGE;
                if (!collision) roofGap[column] = true;
                else if (roofGap[column] && connectRoof(layer, column)) {
                    return reject(roofCursor, world.describe(roofCursor), Rejection.CEILING);
                }
                roofCursor = next(roofCursor, roofLow, roofHigh);
                // Finishing the whole roof area without such a group clears the launch.
                if (roofCursor == null) return finish(State.CLEAR);
                continue;
            }
            if (cursor == null) {
                // Running out of rules.lifeTicks flight steps before arriving ends as TIMEOUT.
                if (age >= rules.lifeTicks()) return finish(State.TIMEOUT);
                stage = NuclearFlight.stage(point(position), point(target), stage, rules);
                // Launch-only checks stop once the climb ends.
                if (launchOnly && stage != NuclearFlight.Stage.CLIMB) return finish(State.CLEAR);
                NuclearFlight.Point v = NuclearFlight.velocity(
                        point(position), point(target), age, stage, rules);
                motion = new Vec3(v.x(), v.y(), v.z());
                // Orientation follows the motion only after the exit ticks and when the motion is
                // not near zero; otherwise the body keeps its last yaw and pitch.
                if (age >= rules.exitTicks() && motion.lengthSqr() > 1.0e-8) {
                    yaw = NuclearFlight.yaw(v, yaw);
                    pitch = (float) -Math.toDegrees(
                            Math.atan2(motion.y, Math.hypot(motion.x, motion.z)));
                }
                // Body height plus width serves as a margin below the position.
                double reach = NuclearModelData.DEFAULT.rocketHeight()
                        + NuclearModelData.DEFAULT.rocketWidth();
                // When even the lower end of the step, minus that margin, is at or above the build
                // limit, no block can be hit, so the step is taken without a scan.
                if (Math.min(position.y, position.y + motion.y) - reach >= world.maxY()) {
                    if (launchOnly) return finish(State.CLEAR);
                    advance(); steps++; continue;
                }
                body = payload == SiloPayloadKind.DOGEGG
                        ? NuclearCollision.dogEgg(yaw, pitch, position)
                        : NuclearCollision.missile(yaw, pitch, position);
                nearest = null;
                // Expanding the envelope along the motion makes it cover the body at both ends of
                // the step.
                AABB area = NuclearCollision.envelope(body).expandTowards(motion);
                // While diving, the target block and everything below it are left out; a target at
                // y 64 gives a floor of 65.
                int terrainFloor = stage == NuclearFlight.Stage.DIVE
                        ? (int) Math.floor(target.y) + 1 : world.minY();
                low = BlockPos.containing(area.minX, Math.max(terrainFloor,
                        Math.max(world.minY(), area.minY)), area.minZ);
                high = BlockPos.containing(area.maxX, Math.min(world.maxY() - 1,
                        Math.floor(area.maxY)), area.maxZ);
                // An empty Y range, such as an area lying wholly below the dive floor, leaves no
                // cells to scan.
                if (low.getY() > high.getY()) {
                    if (arrived()) return finish(State.CLEAR);
                    advance(); steps++; continue;
                }
                cursor = low;
            }
            if (!world.ready(cursor)) return state;
            cells++;
            // Only the hit with the smallest finite fraction is kept; its contact point, kind and
            // description are read now, while this cell's chunk is held.
            for (AABB box : world.obstacles(cursor)) {
                double fraction = NuclearCollision.sweep(body, motion, box);
                if (Double.isFinite(fraction) && (nearest == null || fraction < nearest.fraction())) {
                    nearest = new Hit(cursor.immutable(), fraction,
                            NuclearCollision.contact(body, motion, box, fraction),
                            world.kind(cursor), world.describe(cursor));
                }
            }
            cursor = next(cursor, low, high);
            if (cursor == null) {
                // The earliest hit of a finished step is judged in this order: any hit while
                // climbing, then a missing contact or one farther from the target than the payload
                // radius (16 for the dog egg), then an unbreakable block.
                if (nearest != null) {
                    if (stage == NuclearFlight.Stage.CLIMB) {
                        return reject(nearest.block(), nearest.description(), Rejection.LAUNCH);
                    }
                    int contactRadius = payload == SiloPayloadKind.DOGEGG
                            ? 16 : NuclearPayloadRules.DEFAULT.terrainRadius();
                    if (nearest.contact() == null
                            || nearest.contact().distanceTo(target) > contactRadius) {
                        return reject(nearest.block(), nearest.description(), Rejection.OUTSIDE_IMPACT);
                    }
                    if (nearest.kind() == BlockKind.UNBREAKABLE) {
                        return reject(nearest.block(), nearest.description(), Rejection.UNBREAKABLE);
                    }
                    // An accepted impact ends the flight and leaves only the ceiling check; when
                    // that check has an empty layer range, the launch is clear.
                    beginRoofCheck(nearest.contact());
                    if (roofCursor == null) return finish(State.CLEAR);
                    continue;
                }
                // A step with no hit either reaches the target or moves the flight on by one step.
                if (arrived()) return finish(State.CLEAR);
                advance(); steps++;
            }
        }
        return state;
    }
    /**
     * Arrival means diving and being within one step length plus half a block of the target
     * centre.
     */
    private boolean arrived() {
        return stage == NuclearFlight.Stage.DIVE
                && position.distanceTo(target) <= motion.length() + .5;
    }
    private record Hit(BlockPos block, double fraction, Vec3 contact, BlockKind kind, Description description) {}
    /**
     * Walks a box Y first, then X, then Z, and returns null after high; from (0,0,0) to (1,1,0) it
     * visits (0,0,0), (0,1,0), (1,0,0), (1,1,0).
     */
    private static BlockPos next(BlockPos current, BlockPos low, BlockPos high) {
        if (current.getY() < high.getY()) return current.above();
        if (current.getX() < high.getX()) return new BlockPos(current.getX() + 1, low.getY(), current.getZ());
        if (current.getZ() < high.getZ()) {
            return new BlockPos(low.getX(), low.getY(), current.getZ() + 1);
        }
        return null;
    }
    /** Prepares a scan of the 9x9 area above the target for a connected covering ceiling. */
    private void beginRoofCheck(Vec3 contact) {
        // Layers run from the block above the target up to five blocks above the contact block,
        // within the build limits; a target at y 64 and a contact at y 70.2 give layers 65 to 75,
        // which is eleven layers of 81 nodes.
        int first = Math.max(world.minY(), (int) Math.floor(target.y) + 1);
        int last = Math.min(world.maxY() - 1, (int) Math.floor(contact.y) + 4 + 1);
        if (first > last) return;
        BlockPos horizontal = BlockPos.containing(contact);
        // A radius of 4 centres the 9x9 area on the contact column.
        int radius = (ROOF_DIAMETER - 1) / 2;
        roofLow = new BlockPos(horizontal.getX() - radius, first, horizontal.getZ() - radius);
        roofHigh = new BlockPos(horizontal.getX() + radius, last, horizontal.getZ() + radius);
        int nodes = (last - first + 1) * ROOF_COLUMNS;
        // A value of -1 marks a node that has not joined the union yet.
        roofParents = new int[nodes]; Arrays.fill(roofParents, -1);
        roofRanks = new byte[nodes];
        roofColumnsLow = new long[nodes];
        roofColumnsHigh = new long[nodes];
        roofGap = new boolean[ROOF_COLUMNS];
        roofCursor = roofLow;
    }

    /**
     * Adds one solid cell to the union-find, merges it with any of its 26 neighbours already
     * present, and reports whether its group now covers enough columns.
     */
    private boolean connectRoof(int layer, int column) {
        int index = layer * ROOF_COLUMNS + column;
        roofParents[index] = index;
        // Columns 0 to 63 go into the low mask and 64 to 80 into the high mask; column 70 sets bit
        // 6 of the high mask.
        if (column < Long.SIZE) roofColumnsLow[index] = 1L << column;
        else roofColumnsHigh[index] = 1L << (column - Long.SIZE);
        int x = column / ROOF_DIAMETER, z = column % ROOF_DIAMETER;
        int layers = roofParents.length / ROOF_COLUMNS;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int y = layer + dy, sx = x + dx, sz = z + dz;
                    if (y < 0 || y >= layers
                            || sx < 0 || sx >= ROOF_DIAMETER
                            || sz < 0 || sz >= ROOF_DIAMETER) continue;
                    int neighbour = y * ROOF_COLUMNS + sx * ROOF_DIAMETER + sz;
                    if (roofParents[neighbour] < 0) continue;
                    int left = roofRoot(index), right = roofRoot(neighbour);
                    if (left == right) continue;
                    // Union by rank puts the shallower root under the deeper one, and the column
                    // masks merge into the surviving root.
                    if (roofRanks[left] < roofRanks[right]) {
                        int swap = left; left = right; right = swap;
                    }
                    roofParents[right] = left;
                    if (roofRanks[left] == roofRanks[right]) roofRanks[left]++;
                    roofColumnsLow[left] |= roofColumnsLow[right];
                    roofColumnsHigh[left] |= roofColumnsHigh[right];
                }
            }
        }
        int root = roofRoot(index);
        // A group counts each column once however many layers it spans, so the bit count gives the
        // number of distinct columns.
        return Long.bitCount(roofColumnsLow[root])
                + Long.bitCount(roofColumnsHigh[root]) >= ROOF_REQUIRED_COLUMNS;
    }

    private int roofRoot(int index) {
        // Path halving shortens the chain while it walks to the root.
        while (roofParents[index] != index) {
            roofParents[index] = roofParents[roofParents[index]];
            index = roofParents[index];
        }
        return index;
    }
    private State reject(BlockPos block, Description description, Rejection rejection) {
        this.blocked = block.immutable();
        this.description = description; this.rejection = rejection;
        return finish(State.BLOCKED);
    }
    private void advance() { position = position.add(motion); age++; }
    private State finish(State result) { state = result; world.release(); return state; }
    /**
     * Closing a running scan marks it CANCELLED; closing a finished scan just releases again.
     */
    @Override public void close() { if (state == State.CHECKING) finish(State.CANCELLED); else world.release(); }
    private static NuclearFlight.Point point(Vec3 value) { return new NuclearFlight.Point(value.x, value.y, value.z); }
}

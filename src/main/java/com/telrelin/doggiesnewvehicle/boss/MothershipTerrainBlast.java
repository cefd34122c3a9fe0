/*
 * Breaks terrain around an impact point over many ticks instead of all at once. begin checks the
 * damage policy, fires the explosion-start event and resets the blast front. Each tick takes cells
 * from the front, keeps those within radius whose resistance is below a force that falls with
 * distance, caps the work per tick, lets explosion listeners prune the list, then finalizes. When
 * the front is used up with ignition requested, tick returns the center once. save and restore
 * carry the cursor, center and ignition flag across reloads.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;

import java.util.ArrayList;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/** Center-out terrain destruction spread over ticks with a bounded per-tick budget. */
public final class MothershipTerrainBlast {
    /**
     * Per-tick caps: at most 256 blocks queued for breaking and 4096 front cells examined.
     */
    private static final int MAX_BLOCKS_PER_TICK = 256;
    private static final int MAX_EXAMINED_PER_TICK = 4096;

    private final int radius;
    private final MothershipBlastFront front;
    private Vec3 center = Vec3.ZERO;
    /**
     * Stops the blast from advancing twice in one game tick; begin and restore reset it.
     */
    private long lastTick = Long.MIN_VALUE;
    private boolean ignitePending;

    /**
     * Uses a radius of 16 blocks.
     */
    public MothershipTerrainBlast() { this(16); }

    public MothershipTerrainBlast(int radius) {
        this.front = new MothershipBlastFront(radius);
        this.radius = radius;
    }

    public boolean active() { return front.active(); }

    public void begin(Entity attacker, Vec3 impact, boolean ignite) {
        if (!(attacker.level() instanceof ServerLevel level) || !valid(impact) || !DnvBlockDamagePolicy.allowed(level, attacker)) return;
        // If a listener cancels the start event, no state changes and no blast runs.
        if (EventHooks.onExplosionStart(level, explosion(attacker, impact))) return;
        this.center = impact;
        front.begin();
        this.lastTick = Long.MIN_VALUE;
        this.ignitePending = ignite;
    }

    /** Returns the impact once the front is exhausted while ignition is pending; otherwise null. */
    public Vec3 tick(Entity attacker) {
        if (!front.active() || !(attacker.level() instanceof ServerLevel level)
                || lastTick == level.getGameTime()) return null;
        lastTick = level.getGameTime();
        if (!DnvBlockDamagePolicy.allowed(level, attacker)) {
            // When block damage stops being allowed partway through, the front is restored to a
            // fixed cursor, pending ignition is dropped, and this tick breaks nothing.
            front.restore(35937);
            ignitePending = false;
            return null;
        }
        Explosion explosion = explosion(attacker, center);
        BlockPos origin = BlockPos.containing(center);
        // Two ms is about 4% of a single 50 ms server tick.
        long deadline = System.nanoTime() + 2_000_000L;
        // The clock is read only when examined is a nonzero multiple of 32. If the deadline passes
        // at cell 40, the loop stops at 64, so an active front always advances at least 32 cells
        // unless another cap stops it first.
        for (int examined = 0; front.active() && examined < MAX_EXAMINED_PER_TICK
                && explosion.getToBlow().size() < MAX_BLOCKS_PER_TICK
                && (examined <= 0 || (examined & 31) != 0 || System.nanoTime() < deadline); examined++) {
            MothershipBlastFront.Cell cell = front.next();
            BlockPos pos = origin.offset(cell.x(), cell.y(), cell.z());
            if (destroyable(level, pos, explosion)) explosion.getToBlow().add(pos);
        }
        if (!explosion.getToBlow().isEmpty()) {
            // Snapshot of the queued positions, so positions added by listeners are discarded
            // afterwards.
            HashSet<BlockPos> eventAdditions = new HashSet<>(explosion.getToBlow());
            // Passes an empty entity list, so the event reports no affected entities.
            EventHooks.onExplosionDetonate(level, explosion, new ArrayList<>(), radius * 2.0);
            if (!DnvBlockDamagePolicy.allowed(level, attacker)) explosion.getToBlow().clear();
            else explosion.getToBlow().removeIf(pos -> !eventAdditions.contains(pos) || !destroyable(level, pos, explosion));
            // The false argument turns off particles for each partial batch.
            explosion.finalizeExplosion(false);
        }
        if (!front.active() && ignitePending) {
            ignitePending = false;
            return center;
        }
        return null;
    }

    private boolean destroyable(ServerLevel level, BlockPos pos, Explosion explosion) {
        // Blocks outside the build height or world border, or in unloaded chunks, are skipped;
        // shifting by 4 turns block coordinates into chunk coordinates.
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return false;
        double distance = pos.getCenter().distanceToSqr(center);
        if (distance > radius * radius) return false;
        BlockState state = level.getBlockState(pos);
        // Air is skipped, and so is any block with negative destroy speed, such as bedrock.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return false;
        // Force falls off linearly from the center.
        double intensity = radius * 4 * (1 - Math.sqrt(distance) / radius);
        return state.getExplosionResistance(level, pos, explosion) < intensity;
    }

    private Explosion explosion(Entity attacker, Vec3 source) {
        return new Explosion(attacker.level(), attacker, source.x, source.y, source.z, radius,
                false, Explosion.BlockInteraction.DESTROY_WITH_DECAY);
    }

    public CompoundTag save() {
        CompoundTag nbt = new CompoundTag();
        nbt.putInt("Cursor", front.cursor());
        nbt.putDouble("X", center.x);
        nbt.putDouble("Y", center.y);
        nbt.putDouble("Z", center.z);
        // Ignition is saved only while the front is still active.
        nbt.putBoolean("IgnitePending", ignitePending && front.active());
        return nbt;
    }

    public void restore(CompoundTag nbt) {
        Vec3 restoredCenter = new Vec3(nbt.getDouble("X"), nbt.getDouble("Y"), nbt.getDouble("Z"));
        // A missing cursor or an invalid center restores the front with Integer.MAX_VALUE. The
        // ignition flag survives only if the front then reports active.
        front.restore(nbt.contains("Cursor", Tag.TAG_INT) && valid(restoredCenter)
                ? nbt.getInt("Cursor") : Integer.MAX_VALUE);
        center = valid(restoredCenter) ? restoredCenter : Vec3.ZERO;
        ignitePending = front.active() && nbt.getBoolean("IgnitePending");
        lastTick = Long.MIN_VALUE;
    }

    /**
     * Allows finite coordinates with x and z within 30,000,000 and y strictly within 4096.
     */
    private static boolean valid(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z)
                && Math.abs(value.x) <= 30_000_000 && Math.abs(value.z) <= 30_000_000
                && Math.abs(value.y) < 4_096;
    }
}

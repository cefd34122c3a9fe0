/*
 * Wraps a gun's shoot call so the one cannon shell it spawns is claimed and tagged with its firing
 * point, range, expiry and blast radius, then tracked per level. fire sets a thread-local Shot
 * around gun.shoot. join, running inside that call, claims the matching shell, and actualResult
 * turns its presence in the level into the shot's success. After that, flight clips each step of a
 * tagged shell to its range, to entity-ticking chunks and to water, and watch discards tracked
 * shells that expire or leave ticking chunks. A marked trailer in the spawn packet carries the
 * shell's gravity to the client.
 */
package com.telrelin.libertad.compat.sbw;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.atsuishio.superbwarfare.tools.TraceTool;
import com.telrelin.libertad.naval.MountGeometry;
import com.telrelin.libertad.naval.ShellRange;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class NativeShells {
    private static final String TAG = "LibertadShot";
    private static final String CLIENT_TRACER = "LibertadTracer";
    private static final int TRACER_SPAWN_MARKER = 1279415378;
    /**
     * Set only for the duration of fire, so join and actualResult act only on the shot in progress
     * on that thread.
     */
    private static final ThreadLocal<Shot> SHOT = new ThreadLocal<>();
    /**
     * Weak-keyed by level. Each level maps shell UUIDs, in insertion order, to weak references, so
     * tracking does not keep a shell or its level alive.
     */
    private static final Map<ServerLevel, Map<UUID, WeakReference<CannonShellEntity>>> WATCH =
            new WeakHashMap<>();
    private static final int BUDGET = 128;
    private NativeShells() {}

    /**
     * A level with no map always has room. Otherwise 127 tracked plus 1 passes the cap of 128,
     * while 128 plus 1 fails.
     */
    public static boolean room(ServerLevel level, int count) {
        var shells = WATCH.get(level);
        return shells == null || shells.size() + count <= BUDGET;
    }

    public static boolean fire(GunData gun, ShootParameters parameters,
            boolean secondary) {
        // A nested fire on the same thread is refused, so one Shot never covers two shoot calls.
        if (SHOT.get() != null || !room(parameters.level, 1)) return false;
        var shot = new Shot(parameters, secondary);
        SHOT.set(shot);
        try {
            gun.shoot(parameters);
            // accepted is set only by actualResult, so a shoot path that never reaches it counts
            // as failed.
            if (!shot.accepted) return false;
            WATCH.computeIfAbsent(parameters.level, ignored -> new LinkedHashMap<>())
                    .put(shot.entity.getUUID(), new WeakReference<>(shot.entity));
            return true;
        } finally {
            // Cleared in finally so shells joining later are never claimed by a finished shot.
            SHOT.remove();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof CannonShellEntity shell) {
            // A shell that already carries the tag is refused on any later join, so a tracked
            // shell does not come back when it is added to a level again.
            if (managed(shell)) {
                event.setCanceled(true);
                return;
            }
            var shot = SHOT.get();
            // Claims only the first shell in the same level, owned by the shooter and within 0.1
            // block (squared 1e-2) of the shoot position.
            if (shot == null || shot.entity != null
                    || shot.parameters.level != level
                    || shell.getOwner() != shot.parameters.shooter
                    || shell.position().distanceToSqr(shot.parameters.shootPosition) > 1.0E-2D) return;
            shot.entity = shell;

            var state = new CompoundTag();
            var p = shot.parameters.shootPosition;
            state.putDouble("X", p.x);
            state.putDouble("Y", p.y);
            state.putDouble("Z", p.z);
            // Secondary shells get 600 blocks of range and primary ones 720. Both expire 200 ticks
            // after firing.
            state.putInt("Range", shot.secondary ? 600 : 720);
            if (!shot.secondary && shell.getExplosionRadius() > 0F) {
                state.putFloat("BlockBlastRadius", shell.getExplosionRadius());
            }
            state.putLong("Until", level.getGameTime() + 200L);
            shell.getPersistentData().put(TAG, state);
            // The shell's own life limit is pushed out of reach, so its lifetime is governed by
            // Until in watch.
            shell.setLife(Integer.MAX_VALUE);
            // Secondary shells do not destroy blocks when they explode.
            if (shot.secondary) shell.setExplosionDestroy(false);
        }
    }

    /**
     * Replaces the shoot call's own result only for the shot in progress; other callers get their
     * vanilla value back. Acceptance requires a claimed shell that is not removed and that the
     * level still finds by UUID as the same instance, so a shell whose join was cancelled is not
     * accepted.
     */
    public static boolean actualResult(ShootParameters parameters, boolean vanilla) {
        var shot = SHOT.get();
        if (shot == null || shot.parameters != parameters) return vanilla;
        shot.accepted = shot.entity != null && !shot.entity.isRemoved()
                && parameters.level.getEntity(shot.entity.getUUID()) == shot.entity;
        return shot.accepted;
    }

    public static boolean managed(Entity shell) {
        return shell.getPersistentData().contains(TAG, Tag.TAG_COMPOUND);
    }

    public static void writeTracerSpawn(FastThrowableProjectile shell,
            FriendlyByteBuf buffer) {
        // Appends an int marker and the gravity float, 8 bytes in all, only for managed cannon
        // shells.
        if (shell instanceof CannonShellEntity && managed(shell)) {
            buffer.writeInt(TRACER_SPAWN_MARKER)
                    .writeFloat(shell.getCustomGravity());
        }
    }

    public static void readTracerSpawn(FastThrowableProjectile shell,
            FriendlyByteBuf buffer) {
        // The marker is peeked without moving the reader index, so a buffer without the trailer is
        // left untouched. A non-finite gravity is read but not applied, and the shell is then not
        // flagged as a tracer.
        if (!(shell instanceof CannonShellEntity) || buffer.readableBytes() < 8
                || buffer.getInt(buffer.readerIndex()) != TRACER_SPAWN_MARKER) return;
        buffer.skipBytes(Integer.BYTES);
        float gravity = buffer.readFloat();
        if (!Float.isFinite(gravity)) return;
        shell.setCustomGravity(gravity);
        shell.getPersistentData().putBoolean(CLIENT_TRACER, true);
    }

    public static boolean hasClientTracer(Entity shell) {
        return shell instanceof CannonShellEntity
                && shell.getPersistentData().getBoolean(CLIENT_TRACER);
    }

    /**
     * Unmanaged shells, shells off the server and shells with no blast radius always pass. A
     * radius that is not finite or exceeds 16 fails. The blast sphere must fit inside the range
     * sphere: a range of 720 with radius 6 requires the centre within 714 of the firing point.
     * Every chunk column within 2·radius + 2 of the centre must be entity-ticking at the shell's
     * block Y.
     */
    public static boolean blastAreaReady(FastThrowableProjectile shell,
            Vec3 center) {
        if (!(shell.level() instanceof ServerLevel level) || !managed(shell)) return true;
        double radius = shell.getExplosionRadius();
        if (radius <= 0D) return true;
        if (!Double.isFinite(radius) || radius > 16D) return false;
        var range = range(shell);
        double remaining = range.radius() - radius;
        if (remaining < 0D || point(center).minus(range.origin()).lengthSquared()
                > remaining * remaining) return false;
        double scan = radius * 2D + 2D;
        int loX = Mth.floor(center.x - scan) >> 4, hiX = Mth.floor(center.x + scan) >> 4;
        int loZ = Mth.floor(center.z - scan) >> 4, hiZ = Mth.floor(center.z + scan) >> 4;
        for (int x = loX; x <= hiX; x++) for (int z = loZ; z <= hiZ; z++) {
            if (!level.isPositionEntityTicking(new BlockPos(x << 4, shell.getBlockY(), z << 4)))
                return false;
        }
        return true;
    }

    /**
     * Returns 0 when the shell is unmanaged or the full step may be flown, 1 when no part of it
     * may be flown, and 2 after shortening the velocity so the step ends at the clipped point.
     */
    public static int limitStep(FastThrowableProjectile shell) {
        if (!(shell.level() instanceof ServerLevel) || !managed(shell)) return 0;
        Vec3 start = shell.position();
        var step = flight(shell, start, start.add(shell.getDeltaMovement()));
        if (step == null) return 1;
        if (!step.terminal()) return 0;
        shell.setDeltaMovement(step.end().subtract(start));
        return 2;
    }

    /** Clips a flight step to the shell's range, then to entity-ticking chunks,
     * then to the point where it would enter water. */
    public static FlightStep flight(FastThrowableProjectile shell, Vec3 from, Vec3 to) {
        var level = (ServerLevel) shell.level();
        return flight(range(shell), from, to, level.getGameTime(),
                (a, b) -> LoadedPath.limit(level, a, b),
                (a, b) -> WaterEntry.limit(level, shell, a, b));
    }

    /**
     * Each clip runs on the segment left by the one before. Example: a loaded fraction of 0.5 and
     * a water fraction of 0.5 put the end a quarter of the way to the ballistic endpoint. A zero
     * fraction, or a range step with nothing to trace, gives null. The step is terminal if the
     * range says to discard on a miss or if either clip shortened it.
     */
    public static FlightStep flight(ShellRange range, Vec3 from, Vec3 to, long tick,
            ToDoubleBiFunction<Vec3, Vec3> loaded,
            ToDoubleBiFunction<Vec3, Vec3> dry) {
        var step = range.next(point(from), point(to.subtract(from)), tick);
        if (!step.trace()) return null;
        var point = step.endpoint();
        Vec3 candidate = new Vec3(point.x(), point.y(), point.z());
        double active = loaded.applyAsDouble(from, candidate);
        if (active <= 0D) return null;
        Vec3 ballistic = from.lerp(candidate, active);
        double wet = dry.applyAsDouble(from, ballistic);
        if (wet <= 0D) return null;
        boolean terminal = step.discardIfMiss() || active < 1D || wet < 1D;
        return new FlightStep(from.lerp(ballistic, wet), terminal);
    }

    /**
     * True only when the whole segment may be flown with nothing clipped.
     */
    public static boolean containsSegment(FastThrowableProjectile shell, Vec3 from, Vec3 to) {
        var step = flight(shell, from, to);
        return step != null && !step.terminal();
    }

    public record FlightStep(Vec3 end, boolean terminal) {}

    /** Entity filter for a penetrating shell; traces only the part of a step the
     * shell may actually fly. */
    public record PenetrationFilter(CannonShellEntity shell, Vec3 hit,
            Predicate<Entity> filter) implements Predicate<Entity> {
        @Override
        public boolean test(Entity entity) {
            return filter.test(entity);
        }

        public List<TraceTool.RayTraceResultEntity> trace(
                ServerLevel level, Vec3 from, Vec3 direction) {
            // The segment from the earlier hit to from must itself be flyable, or the shell could
            // not have reached this point.
            if (!NativeShells.containsSegment(shell, hit, from)) return List.of();
            var step = NativeShells.flight(shell, from, from.add(direction));
            if (step == null) return List.of();
            // Fluids are ignored, so the block clip stops only at colliders; water entry is
            // already limited by flight.
            BlockHitResult wall = level.clip(new ClipContext(from, step.end(),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, shell));
            Vec3 boundary = wall.getType() == HitResult.Type.MISS
                    ? step.end() : wall.getLocation();
            // A boundary closer than 1e-6 blocks (squared 1e-12) returns no hits.
            if (from.distanceToSqr(boundary) < 1.0E-12D) return List.of();
            // Only entities in entity-ticking positions are hit, and only those whose path from
            // from can be flown without clipping.
            return TraceTool.getEntitiesAlongVector(
                    level, from, boundary.subtract(from), filter.and(
                            entity -> level.isPositionEntityTicking(entity.blockPosition()))).stream()
                    .filter(result -> NativeShells.containsSegment(shell, from,
                            result.getHitVec())).toList();
        }
    }

    private static ShellRange range(FastThrowableProjectile shell) {
        // Rebuilds the range from the tag written in join; callers check managed first.
        var state = shell.getPersistentData().getCompound(TAG);
        return new ShellRange(new MountGeometry.Point(state.getDouble("X"),
                state.getDouble("Y"), state.getDouble("Z")),
                state.getInt("Range"), state.getLong("Until"));
    }

    @SubscribeEvent
    public static void watch(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var shells = WATCH.get(level);
        if (shells == null) return;
        shells.values().removeIf(ref -> {
            var shell = ref.get();
            if (shell == null || shell.isRemoved()) return true;
            if (level.getGameTime() < shell.getPersistentData().getCompound(TAG)
                    .getLong("Until") && level.isPositionEntityTicking(shell.blockPosition()))
                return false;
            shell.discard();
            return true;
        });
        if (shells.isEmpty()) WATCH.remove(level);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Drops the level's tracking when it unloads, along with its references.
        if (event.getLevel() instanceof ServerLevel level) WATCH.remove(level);
    }

    private static MountGeometry.Point point(Vec3 vec) {
        return new MountGeometry.Point(vec.x, vec.y, vec.z);
    }

    /**
     * Per-call state: join sets entity, and actualResult sets accepted for fire to read.
     */
    private static final class Shot {
        final ShootParameters parameters;
        final boolean secondary;
        CannonShellEntity entity;
        boolean accepted;
        Shot(ShootParameters parameters, boolean secondary) {
            this.parameters = parameters;
            this.secondary = secondary;
        }
    }
}

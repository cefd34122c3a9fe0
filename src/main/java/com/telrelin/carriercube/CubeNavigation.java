/*
 * Steers a CubeVehicle toward a fixed block column through a staged state machine, advanced by
 * calling tick once per game tick until it returns true. A plain trip counts down, climbs above
 * the build limit, and crosses while loading only the chunk ahead. It then loads the destination
 * area, measures the ground and descends. A warp trip instead turns in place onto a locked
 * bearing, calibrates, charges and teleports. Every chunk ticket taken is recorded in one set so
 * close can release them all, and save and restore carry the stage across reloads.
 */
package com.telrelin.carriercube;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class CubeNavigation {
    /**
     * Warp turning rate shared by the in-place turn, turnYaw and alignmentTicks; a 90 degree turn
     * takes 360 ticks.
     */
    private static final float WARP_DEGREES_PER_TICK = 0.25f;
    private static final int ENGINE_CALIBRATION_TICKS = 100;
    /**
     * Tickets are keyed by the ship's UUID, so each ship's tickets are added and removed
     * independently.
     */
    private static final TicketType<UUID> AREA = TicketType.create("shanyue_destination", UUID::compareTo);
    private final int x, z;
    private final boolean warp;
    private Stage stage = Stage.PREPARE;
    private int ticks = ENGINE_CALIBRATION_TICKS;
    private double arrival;
    private boolean surveyed;
    /**
     * NaN until a warp trip fixes its heading on its first tick; only a finite value is saved.
     */
    private float lockedYaw = Float.NaN;
    /**
     * Game tick at which the current unbroken warp turn began, or -1 when none is running.
     */
    long turnStarted = -1L;
    float turnOrigin;
    private long lastTurnTick = -1L;
    /**
     * Chunks currently holding an AREA ticket for this ship, so releases remove exactly what was
     * added.
     */
    private final LinkedHashSet<ChunkPos> held = new LinkedHashSet<>();
    /**
     * Built lazily once and never saved, so it is rebuilt after restore.
     */
    private List<ChunkPos> footprint;
    /**
     * Yields 0 when the target lies along +Z and 90 along -X; within a thousandth of a block the
     * angle is undefined, so the current yaw is kept.
     */
    private float bearing(CubeVehicle ship) { double dx = x + .5 - ship.getX(), dz = z + .5 - ship.getZ(); return Math.hypot(dx, dz) < .001 ? ship.getYRot() : (float) Math.toDegrees(Math.atan2(-dx, dz)); }
    float warpBearing(CubeVehicle ship) { return Float.isFinite(lockedYaw) ? lockedYaw : bearing(ship); }
    static float nextWarpYaw(float yaw, float target) { return Mth.approachDegrees(yaw, target, WARP_DEGREES_PER_TICK); }
    /**
     * Shortest-way turn capped at the warp rate, with negative elapsed treated as zero: from 10
     * toward 350 the difference is -20, so 40 ticks give 0 and 80 ticks give -10.
     */
    static float turnYaw(float from, float bearing, long elapsed) {
        float angle = Mth.wrapDegrees(bearing - from);
        return from + Math.copySign(Math.min(Math.abs(angle), WARP_DEGREES_PER_TICK * Math.max(0L, elapsed)), angle);
    }
    int ticksLeft() { return ticks; }

    CubeNavigation(int x, int z, boolean warp) { this.x = x; this.z = z; this.warp = warp; }
    /**
     * Only the first call restarts the 100-tick countdown; repeated calls do not extend it.
     */
    void stop() { if (stage != Stage.STOP) { stage = Stage.STOP; ticks = ENGINE_CALIBRATION_TICKS; } }
    String stage() { return stage.name(); }
    boolean warp() { return warp; }
    static int alignmentTicks(float yaw, float targetYaw) {
        return Mth.ceil(Math.abs(Mth.wrapDegrees(targetYaw - yaw)) / WARP_DEGREES_PER_TICK);
    }
    /**
     * Rounds up to 20-tick seconds; while a warp is still turning, the remaining turn replaces the
     * counter, so 180 ticks reads 9 and 1 tick reads 1.
     */
    int seconds(CubeVehicle ship) {
        int remaining = ticks;
        if (warp && stage == Stage.PREPARE) remaining = alignmentTicks(ship.getYRot(), warpBearing(ship));
        return (remaining + 19) / 20;
    }
    int x() { return x; }
    int z() { return z; }

    /**
     * A chunk gets a ticket only the first time it is seen, so repeated calls never stack tickets;
     * the result only reports whether the chunk is loaded already.
     */
    private boolean acquire(CubeVehicle ship, ChunkPos pos) {
        ServerLevel level = (ServerLevel) ship.level();
        if (held.add(pos)) level.getChunkSource().addRegionTicket(AREA, pos, 0, ship.getUUID());
        return level.getChunkSource().getChunkNow(pos.x, pos.z) != null;
    }
    void close(CubeVehicle ship) {
        ServerLevel level = (ServerLevel) ship.level();
        for (ChunkPos p : held) level.getChunkSource().removeRegionTicket(AREA, p, 0, ship.getUUID());
        held.clear();
    }

    /**
     * Covers the 5x5 chunk square around the destination plus every chunk under the landing
     * envelope widened by one block.
     */
    private void prepareFootprint(CubeVehicle ship) {
        ChunkPos center = new ChunkPos(new BlockPos(x, 0, z));
        LinkedHashSet<ChunkPos> all = new LinkedHashSet<>();
        for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) all.add(new ChunkPos(center.x + i, center.z + j));

        AABB box = CubeGeometry.headingEnvelope(new Vec3(x + .5, 0, z + .5), warp ? lockedYaw : ship.getYRot()).inflate(1);

        for (int i = Mth.floor(box.minX) >> 4; i <= Mth.floor(box.maxX) >> 4; i++)
            for (int j = Mth.floor(box.minZ) >> 4; j <= Mth.floor(box.maxZ) >> 4; j++)
                all.add(new ChunkPos(i, j));

        // While a warp is still turning or calibrating, the chunks under the ship's present hull
        // are added as well.
        if (warp && (stage == Stage.PREPARE || stage == Stage.WARP_CALIBRATE)) {
            AABB origin = CubeGeometry.hullEnvelope(ship.position()).inflate(1);
            for (int i = Mth.floor(origin.minX) >> 4; i <= Mth.floor(origin.maxX) >> 4; i++)
                for (int j = Mth.floor(origin.minZ) >> 4; j <= Mth.floor(origin.maxZ) >> 4; j++)
                    all.add(new ChunkPos(i, j));
        }

        footprint = List.copyOf(all);
    }

    private boolean loadDestination(CubeVehicle ship) {
        if (footprint == null) prepareFootprint(ship);

        // At most four new chunk tickets per call
        int budget = 4;
        boolean ready = true;

        for (ChunkPos at : footprint) {
            // Held chunks bypass the budget; the fifth unheld chunk stops the loop, so a large
            // footprint takes several ticks and stays not ready until every chunk is held and
            // loaded.
            if (!held.contains(at) && budget-- <= 0) {
                ready = false;
                break;
            }
            if (!acquire(ship, at)) ready = false;
        }

        return ready;
    }
    /**
     * Highest WORLD_SURFACE height over every column of the landing envelope, plus a hover margin
     * of 50 for warp or 30 otherwise.
     */
    private double ground(CubeVehicle ship) {
        ServerLevel level = (ServerLevel) ship.level();
        AABB box = CubeGeometry.headingEnvelope(new Vec3(x + .5, 0, z + .5), warp ? lockedYaw : ship.getYRot());
        int ground = level.getMinBuildHeight();
        for (int bx = Mth.floor(box.minX); bx <= Mth.floor(box.maxX); bx++)
            for (int bz = Mth.floor(box.minZ); bz <= Mth.floor(box.maxZ); bz++)
                ground = Math.max(ground, level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz));
        // No column above the minimum build height means no surface, signalled by NaN; a warp over
        // a surface of 70 arrives at 120.
        return ground == level.getMinBuildHeight() ? Double.NaN : ground + (warp ? 50 : 30);
    }
    private boolean checkLanding(CubeVehicle ship) {
        arrival = ground(ship);
        if (!Double.isFinite(arrival)) {
            ship.missingSurface();
            return false;
        }
        if (warp && !ship.clear(CubeGeometry.headingEnvelope(new Vec3(x + .5, arrival, z + .5), lockedYaw).inflate(.01, 0, .01), null)) {
            ship.navigationBlocked();
            return false;
        }
        return true;
    }
    /**
     * Returns true once navigation is over, whether by arrival, jump, blockage or the end of a
     * stop countdown.
     */
    boolean tick(CubeVehicle ship) {
        ServerLevel level = (ServerLevel) ship.level();
        if (stage == Stage.STOP) return --ticks <= 0;
        // Locks toward the destination on a fresh start, or keeps the current yaw when resumed
        // past PREPARE without a saved bearing.
        if (warp && !Float.isFinite(lockedYaw)) lockedYaw = stage == Stage.PREPARE ? bearing(ship) : ship.getYRot();
        if (stage == Stage.PREPARE) {
            if (!warp) {
                if (--ticks <= 0) stage = Stage.ASCEND;
                return false;
            }
            // Loading and the calibration countdown run alongside the turn, and the landing is
            // surveyed once both are done.
            boolean loaded = loadDestination(ship);
            ticks = Math.max(0, ticks - 1);
            if (!surveyed && loaded && ticks == 0) {
                if (!checkLanding(ship)) return true;
                surveyed = true;
            }
            AABB origin = CubeGeometry.hullEnvelope(ship.position()).inflate(1);
            // If the ship's own surroundings are unloaded the turn pauses, and clearing
            // turnStarted restarts the segment from the current yaw afterwards.
            if (origin.minY < level.getMaxBuildHeight() && !level.hasChunksAt(BlockPos.containing(origin.minX, origin.minY, origin.minZ), BlockPos.containing(origin.maxX, origin.maxY, origin.maxZ))) {
                turnStarted = -1L;
                return false;
            }
            long now = level.getGameTime();
            // A skipped tick also starts a new turn segment with a fresh start tick and yaw.
            if (turnStarted < 0L || now != lastTurnTick + 1L) {
                turnStarted = now;
                turnOrigin = ship.getYRot();
            }
            lastTurnTick = now;
            float yaw = nextWarpYaw(ship.getYRot(), lockedYaw);
            if (!ship.navigationClear(ship.position(), ship.position(), yaw)) {
                ship.navigationBlocked();
                return true;
            }
            ship.positionFixture(ship.position(), yaw);
            if (Math.abs(Mth.wrapDegrees(yaw - lockedYaw)) < .001F) {
                stage = Stage.WARP_CALIBRATE;
                ticks = ENGINE_CALIBRATION_TICKS;
            }
            return false;
        }
        if (stage == Stage.WARP_CALIBRATE) {
            ship.positionFixture(ship.position(), lockedYaw);
            boolean ready = loadDestination(ship);
            ticks = Math.max(0, ticks - 1);
            // Needs both a finished countdown and a fully loaded destination before the landing is
            // checked again and the 400-tick charge starts.
            if (ready && ticks == 0) {
                if (!checkLanding(ship)) return true;
                stage = Stage.WARP_CHARGE;
                ticks = 400;
            }
            return false;
        }
        // DESCEND without a footprint occurs after restore, because footprint and tickets are not
        // saved, so the destination reloads before descending.
        if (stage == Stage.LOAD || stage == Stage.WARP_CHARGE || (stage == Stage.DESCEND && footprint == null)) {
            if (!loadDestination(ship)) return false;
            if (stage == Stage.LOAD) {
                if (!checkLanding(ship)) return true;
                stage = warp ? Stage.WARP_CHARGE : Stage.DESCEND;
                ticks = warp ? 400 : 0;
                return false;
            }
            if (stage == Stage.WARP_CHARGE) {
                ship.positionFixture(ship.position(), lockedYaw);
                if (--ticks > 0) return false;
                // Ground is measured again just before the jump, so the landing height reflects
                // the surface as it is now.
                arrival = ground(ship);
                if (Double.isNaN(arrival)) { ship.missingSurface(); return true; }
                Vec3 landing = new Vec3(x + .5, arrival, z + .5);
                if (ship.navigationClear(landing, landing, ship.getYRot())) ship.jumpTo(landing); else ship.navigationBlocked();
                return true;
            }
        }
        // Ascent aims four blocks above the build limit, or holds the current height if already
        // higher, so climbing never becomes sinking.
        double ceiling = level.getMaxBuildHeight() + 4, target;
        if (stage == Stage.ASCEND) target = Math.max(ceiling, ship.getY());
        else if (stage == Stage.DESCEND) target = arrival;
        else {
            Vec3 delta = new Vec3(x + .5 - ship.getX(), 0, z + .5 - ship.getZ());
            double d = delta.length();
            // Arriving over the column drops the transit ticket and hands over to LOAD.
            if (d < .001) {
                stage = Stage.LOAD;
                close(ship);
                return false;
            }
            // Steps at most 1.25 blocks, shortened to finish exactly on the centre: from 0.5
            // blocks away it moves 0.5.
            Vec3 next = ship.position().add(delta.scale(Math.min(1.25, d) / d));
            ChunkPos at = new ChunkPos(BlockPos.containing(next));
            // Waits in place until the chunk being entered is loaded.
            if (!acquire(ship, at)) return false;
            // Keep only the ticket for the chunk the ship is moving into
            for (var it = held.iterator(); it.hasNext();) {
                ChunkPos old = it.next();
                if (!old.equals(at)) {
                    level.getChunkSource().removeRegionTicket(AREA, old, 0, ship.getUUID());
                    it.remove();
                }
            }
            float yaw = Mth.approachDegrees(ship.getYRot(), (float) Math.toDegrees(Math.atan2(-delta.x, delta.z)), 1.25F);
            if (!ship.navigationClear(ship.position(), next, yaw)) {
                ship.navigationBlocked();
                return true;
            }
            ship.positionFixture(next, yaw);
            return false;
        }
        // Vertical speed is capped at 0.8 blocks per tick, so rising 20 blocks takes 25 ticks.
        Vec3 next = ship.position().add(0, Mth.clamp(target - ship.getY(), -.8, .8), 0);
        float yaw = stage == Stage.ASCEND ? Mth.approachDegrees(ship.getYRot(), bearing(ship), .65F) : ship.getYRot();
        if (!ship.navigationClear(ship.position(), next, yaw)) {
            ship.navigationBlocked();
            return true;
        }
        ship.positionFixture(next, yaw);
        // Reaching the target ends a descent or turns an ascent into transit.
        if (Math.abs(next.y - target) < .001) {
            if (stage == Stage.DESCEND) return true;
            stage = Stage.TRANSIT;
        }
        return false;
    }
    /**
     * The survey flag, tickets, footprint and turn tracking are not stored and restart after
     * restore.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", x);
        tag.putInt("z", z);
        tag.putBoolean("warp", warp);
        tag.putString("stage", stage.name());
        tag.putInt("time", ticks);
        tag.putDouble("arrival", arrival);
        if (Float.isFinite(lockedYaw)) tag.putFloat("bearing", lockedYaw);
        return tag;
    }

    static CubeNavigation restore(CompoundTag tag) {
        CubeNavigation n = new CubeNavigation(tag.getInt("x"), tag.getInt("z"), tag.getBoolean("warp"));
        // valueOf throws on an unknown stage name.
        n.stage = Stage.valueOf(tag.getString("stage"));
        n.ticks = Math.max(0, tag.getInt("time"));
        // A warp trip saved in LOAD resumes at the start of calibration.
        if (n.warp && n.stage == Stage.LOAD) { n.stage = Stage.WARP_CALIBRATE; n.ticks = ENGINE_CALIBRATION_TICKS; }
        n.arrival = tag.getDouble("arrival");
        if (tag.contains("bearing")) n.lockedYaw = tag.getFloat("bearing");
        return n;
    }
    private enum Stage { PREPARE, ASCEND, TRANSIT, LOAD, WARP_CALIBRATE, WARP_CHARGE, DESCEND, STOP }
}

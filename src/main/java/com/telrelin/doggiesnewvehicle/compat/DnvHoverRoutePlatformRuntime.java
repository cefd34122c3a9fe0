/*
 * Moves hover platforms on the server each tick, either along an accepted route plan or straight
 * down onto the ground beneath them. Start and land put an ActiveRoute into a static table keyed
 * by server identity and platform UUID. The entity pre-tick handler looks that entry up and drives
 * the platform, while stop, leaving the level and server shutdown remove entries. For a route,
 * each tick gathers sensor readings and asks the route follower for an intent. It turns that
 * intent into a bounded motion vector and moves only if the destination box is loaded, inside
 * build limits and the world border, and free of collisions.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;
import com.telrelin.doggiesnewvehicle.mission.DnvRouteFollower;
import com.telrelin.doggiesnewvehicle.mission.DnvRoutePlan;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvHoverRoutePlatformRuntime {
    /**
     * Blocks per tick at full throttle; the follower's throttle scales it, and horizontal speed is
     * zero while a forced climb is under way.
     */
    private static final double MAX_HORIZONTAL_STEP = 0.28;

    /**
     * Largest vertical move per tick: it scales the climb command, caps each landing descent step,
     * and sets the height of the box probed for room to climb.
     */
    private static final double MAX_VERTICAL_STEP = 0.16;

    /**
     * Floor on the climb step during a forced climb, so a weak climb command still makes progress;
     * it is itself capped by the height still missing.
     */
    private static final double MIN_VERTICAL_CLIMB_STEP = 0.04;

    /**
     * Slack below the required height before a forced climb starts, and also how far the platform
     * box is inflated for the sensor's envelope reading.
     */
    private static final double HEIGHT_TOLERANCE = 1.0;

    /**
     * Consecutive ticks with a rejected move, while routing or landing, before the route is
     * dropped; about two seconds at twenty ticks per second.
     */
    private static final int MAX_BLOCKED_MOTION_TICKS = 40;

    /**
     * Keyed by identity, so each running server instance has its own table; the inner map holds at
     * most one route per platform UUID.
     */
    private static final Map<MinecraftServer, Map<UUID, ActiveRoute>> ACTIVE = new IdentityHashMap<>();

    private DnvHoverRoutePlatformRuntime() {
    }

    /**
     * Replaces any route or landing the platform had with a new follower fed the plan, declaring
     * only the air medium. The entry is stored only when the follower accepts, so a rejected plan
     * leaves the platform stopped; the follower's update is returned either way. The cast expects
     * a server-side platform.
     */
    public static DnvRouteFollower.RouteUpdate start(
            final DnvHoverRoutePlatformEntity platform,
            final DnvRoutePlan plan
    ) {
        ServerLevel level = (ServerLevel) platform.level();
        // Clearing first means a rejected plan cannot leave the previous route running.
        stop(platform);

        ActiveRoute active = new ActiveRoute();
        DnvRouteFollower.RouteUpdate update = active.follower.apply(
                plan,
                new DnvRouteFollower.RouteCapability(
                        true,
                        Set.of(DnvRoutePlan.MovementMedium.AIR)
                )
        );
        if (update.accepted()) {
            ACTIVE.computeIfAbsent(level.getServer(), ignored -> new HashMap<>()).put(platform.getUUID(), active);
        }
        return update;
    }

    /**
     * Removes the platform's entry if there is one and always zeroes its velocity; on a
     * client-side level only the velocity is touched.
     */
    public static void stop(final DnvHoverRoutePlatformEntity platform) {
        if (platform.level() instanceof ServerLevel level) {
            Map<UUID, ActiveRoute> routes = ACTIVE.get(level.getServer());
            if (routes != null) {
                routes.remove(platform.getUUID());
                // Removing the emptied inner map keeps servers with no active platforms out of the
                // table.
                if (routes.isEmpty()) {
                    ACTIVE.remove(level.getServer());
                }
            }
        }
        platform.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Starts a landing only if a landing height exists right now, replacing any running route; a
     * dead, removed or client-side platform gets false with nothing changed.
     */
    public static boolean land(final DnvHoverRoutePlatformEntity platform) {
        if (!(platform.level() instanceof ServerLevel level) || !platform.isAlive() || platform.isRemoved()) {
            return false;
        }
        // Checked before stop, so a refused landing keeps the current route running.
        if (landingTarget(level, platform).isEmpty()) {
            return false;
        }
        stop(platform);
        // A landing entry's follower is never fed a plan; the flag alone sends its ticks to
        // tickLanding.
        ActiveRoute landing = new ActiveRoute();
        landing.landing = true;
        ACTIVE.computeIfAbsent(level.getServer(), ignored -> new HashMap<>()).put(platform.getUUID(), landing);
        return true;
    }

    public static boolean active(final DnvHoverRoutePlatformEntity platform) {
        if (!(platform.level() instanceof ServerLevel level)) {
            return false;
        }
        Map<UUID, ActiveRoute> routes = ACTIVE.get(level.getServer());
        return routes != null && routes.containsKey(platform.getUUID());
    }

    /**
     * Runs before every entity's tick; a platform without an entry has its velocity zeroed each
     * tick, so it hovers in place.
     */
    @SubscribeEvent
    public static void tick(final EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof DnvHoverRoutePlatformEntity platform)
                || !(platform.level() instanceof ServerLevel level)) {
            return;
        }
        Map<UUID, ActiveRoute> routes = ACTIVE.get(level.getServer());
        ActiveRoute active = routes == null ? null : routes.get(platform.getUUID());
        if (active == null) {
            platform.setDeltaMovement(Vec3.ZERO);
            return;
        }
        tickRoute(level, platform, active);
    }

    /**
     * Any departure from a server level, including chunk unloads and dimension changes, ends the
     * route, and nothing here resumes it when the platform returns.
     */
    @SubscribeEvent
    public static void left(final EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof DnvHoverRoutePlatformEntity platform
                && event.getLevel() instanceof ServerLevel) {
            stop(platform);
        }
    }

    /**
     * Drops the stopped server's whole table so the server object is not kept as a key.
     */
    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) {
        ACTIVE.remove(event.getServer());
    }

    /**
     * The owner must be an online player in the same level, and the platform's own chunk must be
     * loaded, before landing or routing runs. An unloaded chunk only pauses the route for this
     * tick, whereas a missing owner ends it.
     */
    private static void tickRoute(
            final ServerLevel level,
            final DnvHoverRoutePlatformEntity platform,
            final ActiveRoute active
    ) {
        ServerPlayer owner = platform.ownerId()
                .map(level.getServer().getPlayerList()::getPlayer)
                .orElse(null);
        if (owner == null || owner.level() != level) {
            stop(platform);
            return;
        }
        int terrainX = (int) Math.floor(platform.getX());
        int terrainZ = (int) Math.floor(platform.getZ());
        if (!level.hasChunk(terrainX >> 4, terrainZ >> 4)) {
            platform.setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (active.landing) {
            tickLanding(level, platform, active);
            return;
        }

        // Converts yaw to a unit direction in Minecraft's convention: yaw 0 gives (0, 0, 1) and
        // yaw 90 gives (-1, 0, 0). The box shifted one block along it probes the way ahead.
        double heading = Math.toRadians(platform.getYRot());
        Vec3 probe = new Vec3(-Math.sin(heading), 0.0, Math.cos(heading));
        net.minecraft.world.phys.AABB forward = platform.getBoundingBox().move(probe);
        boolean forwardClear = safeEnvelope(level, forward)
                && level.noCollision(platform, forward);
        net.minecraft.world.phys.AABB above = platform.getBoundingBox()
                .move(0.0, MAX_VERTICAL_STEP, 0.0);
        boolean climbClear = safeEnvelope(level, above)
                && level.noCollision(platform, above);
        // The platform counts as locally clear when either the block ahead or a climb step above
        // is open, and that same flag sets the 1.0 or 0.0 reading passed with it.
        boolean localClear = forwardClear || climbClear;
        double terrainHeight = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                terrainX,
                terrainZ
        );

        DnvRouteFollower.Intent intent = active.follower.tick(
                new DnvRouteFollower.SensorSnapshot(
                        level.getGameTime(),
                        platform.getX(),
                        platform.getY(),
                        platform.getZ(),
                        platform.getYRot(),
                        platform.getDeltaMovement().length(),
                        safeEnvelope(level, platform.getBoundingBox().inflate(HEIGHT_TOLERANCE)),
                        localClear,
                        false,
                        false,
                        OptionalDouble.of(terrainHeight),
                        localClear ? 1.0 : 0.0,
                        false
                )
        );
        // A finished plan and one needing recovery both end the route rather than leaving the
        // platform hovering on it.
        if (intent.state() == DnvRouteFollower.State.RECOVERY_REQUIRED
                || intent.state() == DnvRouteFollower.State.COMPLETE) {
            stop(platform);
            return;
        }
        // A hold, or no target point, keeps the route registered and only freezes the platform for
        // this tick.
        if (intent.hardHold() || intent.targetPoint().isEmpty()) {
            platform.setDeltaMovement(Vec3.ZERO);
            return;
        }

        // Steering is scaled by 4 degrees per unit and added to the current yaw; steering 0.5
        // turns the heading by 2 degrees this tick.
        float yaw = platform.getYRot() + (float) (intent.steering() * 4.0);
        double radians = Math.toRadians(yaw);
        // Target height is the waypoint's resolved height, or the current height when it has none,
        // but never below 8 blocks over the terrain here: resolved 96 over terrain 92 gives
        // max(96, 100) = 100.
        double requiredHeight = Math.max(
                intent.targetPoint().orElseThrow().serverResolvedHeight()
                        .orElse(platform.getY()),
                terrainHeight + 8.0
        );
        // While the follower asks to climb and the platform is more than a block too low, it
        // climbs in place. Example: required 100, Y 98.5, climbCommand 0.1 gives speed 0 and climb
        // max(0.016, min(0.04, 1.5)) = 0.04.
        boolean climbFirst = intent.climbCommand() > 0.0
                && platform.getY() < requiredHeight - HEIGHT_TOLERANCE;
        double speed = climbFirst ? 0.0 : MAX_HORIZONTAL_STEP * intent.throttle();
        double climb = intent.climbCommand() * MAX_VERTICAL_STEP;
        if (climbFirst) {
            climb = Math.max(
                    climb,
                    Math.min(MIN_VERTICAL_CLIMB_STEP, requiredHeight - platform.getY())
            );
        }
        Vec3 motion = new Vec3(
                -Math.sin(radians) * speed,
                climb,
                Math.cos(radians) * speed
        );
        // The whole step is tested as one box; a rejected step leaves the platform still and
        // counts towards MAX_BLOCKED_MOTION_TICKS.
        net.minecraft.world.phys.AABB destination = platform.getBoundingBox().move(motion);
        if (!safeEnvelope(level, destination)
                || !level.noCollision(platform, destination)) {
            platform.setDeltaMovement(Vec3.ZERO);
            active.blockedMotionTicks++;
            if (active.blockedMotionTicks >= MAX_BLOCKED_MOTION_TICKS) {
                stop(platform);
            }
            return;
        }
        // A successful move resets the count, so only consecutive blocked ticks end the route.
        active.blockedMotionTicks = 0;

        // Yaw is changed only after the move passes the checks, so a blocked tick leaves the
        // heading as it was.
        platform.setYRot(yaw);
        platform.move(MoverType.SELF, motion);
        // The planned vector becomes the velocity, whose length is the speed the next tick's
        // sensor snapshot reports.
        platform.setDeltaMovement(motion);
    }

    /**
     * Descends straight down by at most MAX_VERTICAL_STEP per tick, recomputing the landing height
     * each tick so changes underneath are seen. Example: 0.3 above the target it moves 0.16, then
     * 0.14, then remaining is 0 and the entry is removed.
     */
    private static void tickLanding(
            final ServerLevel level,
            final DnvHoverRoutePlatformEntity platform,
            final ActiveRoute active
    ) {
        OptionalDouble target = landingTarget(level, platform);
        if (target.isEmpty()) {
            stop(platform);
            return;
        }
        double remaining = platform.getY() - target.getAsDouble();
        if (remaining <= 0.1) {
            stop(platform);
            return;
        }
        Vec3 motion = new Vec3(0.0, -Math.min(MAX_VERTICAL_STEP, remaining), 0.0);
        net.minecraft.world.phys.AABB destination = platform.getBoundingBox().move(motion);
        if (!safeEnvelope(level, destination)
                || !level.noCollision(platform, destination)) {
            platform.setDeltaMovement(Vec3.ZERO);
            active.blockedMotionTicks++;
            if (active.blockedMotionTicks >= MAX_BLOCKED_MOTION_TICKS) {
                stop(platform);
            }
            return;
        }
        active.blockedMotionTicks = 0;
        platform.move(MoverType.SELF, motion);
        platform.setDeltaMovement(motion);
    }

    /**
     * Finds where the platform can rest: every block column under its box needs a solid block just
     * below the heightmap surface, and the target is 0.1 above the highest surface. Empty if any
     * column fails, the target is above the platform, or the lowered box would collide or leave
     * the loaded envelope.
     */
    private static OptionalDouble landingTarget(
            final ServerLevel level,
            final DnvHoverRoutePlatformEntity platform
    ) {
        net.minecraft.world.phys.AABB bounds = platform.getBoundingBox();
        if (!safeEnvelope(level, bounds)) {
            return OptionalDouble.empty();
        }
        int minX = (int) Math.floor(bounds.minX);
        // The tiny offset stops a box edge lying exactly on a block boundary from pulling in the
        // next column: a box from 10.0 to 12.0 covers columns 10 and 11 only.
        int maxX = (int) Math.floor(bounds.maxX - 1.0E-6);
        int minZ = (int) Math.floor(bounds.minZ);
        int maxZ = (int) Math.floor(bounds.maxZ - 1.0E-6);
        int highest = level.getMinBuildHeight();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int surface = level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        x,
                        z
                );
                // A surface within one block of the minimum build height is treated as having no
                // ground to land on.
                if (surface <= level.getMinBuildHeight() + 1
                        || !level.getBlockState(new net.minecraft.core.BlockPos(x, surface - 1, z)).isSolid()) {
                    return OptionalDouble.empty();
                }
                highest = Math.max(highest, surface);
            }
        }
        double targetY = highest + 0.1;
        // The 0.1 allowance permits a target level with the platform, but a landing never lifts
        // it.
        if (targetY > platform.getY() + 0.1) {
            return OptionalDouble.empty();
        }
        net.minecraft.world.phys.AABB destination = bounds.move(0.0, targetY - platform.getY(), 0.0);
        return safeEnvelope(level, destination) && level.noCollision(platform, destination)
                ? OptionalDouble.of(targetY)
                : OptionalDouble.empty();
    }

    /**
     * True when the box lies within the build height range and world border and every chunk it
     * overlaps is loaded. The same small trim keeps an edge on a chunk boundary from requiring the
     * next chunk: X from 14.0 to 16.0 needs only chunk column 0.
     */
    private static boolean safeEnvelope(
            final ServerLevel level,
            final net.minecraft.world.phys.AABB bounds
    ) {
        if (bounds.minY < level.getMinBuildHeight()
                || bounds.maxY > level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(bounds)) {
            return false;
        }
        int minX = (int) Math.floor(bounds.minX) >> 4;
        int maxX = (int) Math.floor(bounds.maxX - 1.0E-6) >> 4;
        int minZ = (int) Math.floor(bounds.minZ) >> 4;
        int maxZ = (int) Math.floor(bounds.maxZ - 1.0E-6) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Per-platform state: its own follower, so no two platforms share route progress, the landing
     * flag, and the count of consecutive ticks whose move was rejected.
     */
    private static final class ActiveRoute {
        private final DnvRouteFollower follower = new DnvRouteFollower();

        private boolean landing;

        private int blockedMotionTicks;
    }
}

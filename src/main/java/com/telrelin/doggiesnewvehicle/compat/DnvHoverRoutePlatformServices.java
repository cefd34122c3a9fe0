/*
 * Checks players' requests against hover platforms and turns their bound route drafts into flight
 * plans for the runtime. Binding links a player's draft to a platform they may bind. Start then
 * requires ownership, range, an active draft bound to that platform, a first waypoint near the
 * platform and world validation before building a plan and handing it to the runtime. Stop and
 * land pass owner requests on, and a platform leaving its level for good invalidates its owner's
 * draft binding.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;
import com.telrelin.doggiesnewvehicle.mission.DnvAirRouteValidation;
import com.telrelin.doggiesnewvehicle.mission.DnvRouteFollower;
import com.telrelin.doggiesnewvehicle.mission.DnvRoutePlan;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts;
import com.telrelin.doggiesnewvehicle.platform.DnvRouteDraftServices;
import com.telrelin.doggiesnewvehicle.route.DnvRouteWaypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvHoverRoutePlatformServices {
    /**
     * Horizontal distance in blocks, ignoring height, allowed between the platform and the first
     * waypoint when a route starts.
     */
    private static final double MAX_ROUTE_ENTRY_DISTANCE = 24.0;

    private DnvHoverRoutePlatformServices() {
    }

    /**
     * Returns empty only when the local checks fail: bind permission, same level, a living
     * platform, and a range of 64 blocks compared squared as 4096. Otherwise the draft registry's
     * result is returned whether or not it accepted, and the platform records the player as owner
     * only on acceptance.
     */
    public static Optional<DnvTacticalRouteDrafts.BindResult> bind(
            final ServerPlayer player,
            final DnvHoverRoutePlatformEntity platform
    ) {
        if (!platform.mayBind(player.getUUID())
                || platform.level() != player.level()
                || !platform.isAlive()
                || platform.isRemoved()
                || player.distanceToSqr(platform) > 64.0 * 64.0) {
            return Optional.empty();
        }
        DnvTacticalRouteDrafts.BindResult result = DnvRouteDraftServices.routes(player.server)
                .bindOwnedPlatform(
                        player.getUUID(),
                        DnvRouteDraftServices.dimension(player),
                        platform.getUUID(),
                        player.server.getTickCount()
                );
        if (result.accepted()) {
            platform.bindOwner(player.getUUID());
        }
        return Optional.of(result);
    }

    /**
     * Invalidates the owner's draft binding that uses this platform's UUID as its core id.
     */
    public static void platformRemoved(
            final MinecraftServer server,
            final UUID ownerId,
            final UUID platformId
    ) {
        DnvRouteDraftServices.routes(server).invalidateCore(ownerId, platformId);
    }

    /**
     * Unloading with a chunk or a player and changing dimension leave the binding intact, since
     * the platform can come back. Any other removal reason, such as being killed or discarded,
     * invalidates it when the platform has an owner.
     */
    @SubscribeEvent
    public static void platformLeft(final EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof DnvHoverRoutePlatformEntity platform)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity.RemovalReason reason = platform.getRemovalReason();
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER
                || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
            return;
        }
        platform.ownerId().ifPresent(
                ownerId -> platformRemoved(level.getServer(), ownerId, platform.getUUID())
        );
    }

    /**
     * Looks up the bound vehicle in the player's current level. If it is missing, not a hover
     * platform, has another core id, sits in another dimension, is not owned by the player, or is
     * dead, the result is configuration-unavailable. Otherwise the waypoints are checked against
     * the world with this level's flight envelope.
     */
    public static DnvAirRouteValidation.Result validation(
            final ServerPlayer player,
            final DnvTacticalRouteDrafts.DraftProjection projection
    ) {
        ServerLevel level = player.serverLevel();
        DnvTacticalRouteDrafts.Bounds bounds = DnvRouteDraftServices.bounds(level);
        Entity entity = level.getEntity(projection.binding().vehicleId());
        if (!(entity instanceof DnvHoverRoutePlatformEntity platform)
                || !projection.binding().coreId().equals(platform.getUUID())
                || !projection.binding().dimension()
                .equals(DnvRouteDraftServices.dimension(player))
                || platform.ownerId().filter(player.getUUID()::equals).isEmpty()
                || !platform.isAlive()
                || platform.isRemoved()) {
            return DnvAirRouteValidation.configurationUnavailable(
                    projection.snapshot().waypoints(),
                    bounds
            );
        }
        return DnvAirRouteWorldValidation.validate(
                level,
                projection.snapshot().waypoints(),
                bounds,
                envelope(level)
        );
    }

    /**
     * Checks run from cheapest to costliest, and the first failure names the issue; a loop also
     * needs an executable closing leg, and the plan needs loaded waypoint chunks. Example:
     * platform at x 10, z 10 and first waypoint at x 30, z 25 are hypot(20, 15) = 25 blocks apart,
     * over 24, so START_OUTSIDE_ROUTE.
     */
    public static StartResult start(
            final ServerPlayer player,
            final DnvHoverRoutePlatformEntity platform,
            final boolean loop
    ) {
        if (platform.ownerId().filter(player.getUUID()::equals).isEmpty()
                || platform.level() != player.level()
                || !platform.isAlive()
                || platform.isRemoved()
                || player.distanceToSqr(platform) > 64.0 * 64.0) {
            return new StartResult(false, StartIssue.NOT_AUTHORIZED);
        }
        Optional<DnvTacticalRouteDrafts.DraftProjection> selected = DnvRouteDraftServices.routes(player.server)
                .active(
                        player.getUUID(),
                        DnvRouteDraftServices.dimension(player),
                        player.server.getTickCount()
                );
        if (selected.isEmpty()
                || !selected.orElseThrow().binding().vehicleId().equals(platform.getUUID())) {
            return new StartResult(false, StartIssue.NO_BOUND_DRAFT);
        }
        DnvTacticalRouteDrafts.DraftProjection projection = selected.orElseThrow();
        List<DnvRouteWaypoint> waypoints = projection.snapshot().waypoints();
        if (waypoints.isEmpty()
                || Math.hypot(
                        platform.getX() - waypoints.get(0).x(),
                        platform.getZ() - waypoints.get(0).z()
                ) > MAX_ROUTE_ENTRY_DISTANCE) {
            return new StartResult(false, StartIssue.START_OUTSIDE_ROUTE);
        }

        DnvAirRouteValidation.Result validation = validation(player, projection);
        if (validation.status() != DnvAirRouteValidation.Status.EXECUTABLE) {
            return new StartResult(false, StartIssue.ROUTE_NOT_EXECUTABLE);
        }
        if (loop && !loopClosureExecutable(player.serverLevel(), waypoints)) {
            return new StartResult(false, StartIssue.ROUTE_NOT_EXECUTABLE);
        }
        Optional<DnvRoutePlan> plan = plan(player.serverLevel(), projection, loop);
        if (plan.isEmpty()) {
            return new StartResult(false, StartIssue.ROUTE_NOT_EXECUTABLE);
        }
        DnvRouteFollower.RouteUpdate update = DnvHoverRoutePlatformRuntime.start(
                platform,
                plan.orElseThrow()
        );
        // A plan the runtime's follower refuses is reported as REVISION_REJECTED, and by then the
        // runtime has already cleared any previous route.
        return update.accepted()
                ? new StartResult(true, StartIssue.NONE)
                : new StartResult(false, StartIssue.REVISION_REJECTED);
    }

    /**
     * Owner-only and same-level, with no distance limit unlike bind and start; returns true once
     * the runtime route is cleared, even if none was running.
     */
    public static boolean stop(
            final ServerPlayer player,
            final DnvHoverRoutePlatformEntity platform
    ) {
        if (platform.ownerId().filter(player.getUUID()::equals).isEmpty()
                || platform.level() != player.level()
                || !platform.isAlive()
                || platform.isRemoved()) {
            return false;
        }
        DnvHoverRoutePlatformRuntime.stop(platform);
        return true;
    }

    /**
     * Same owner checks as stop, and false as well when the runtime finds no landing height.
     */
    public static boolean land(
            final ServerPlayer player,
            final DnvHoverRoutePlatformEntity platform
    ) {
        if (platform.ownerId().filter(player.getUUID()::equals).isEmpty()
                || platform.level() != player.level()
                || !platform.isAlive()
                || platform.isRemoved()) {
            return false;
        }
        return DnvHoverRoutePlatformRuntime.land(platform);
    }

    /**
     * Builds one plan point per waypoint at the highest of the waypoint's y, the preferred
     * altitude and the surface plus the minimum clearance. Example: y 70 and preferred 96 over
     * surface 60 yield 96 whenever 60 plus the clearance stays below 96. Fails on an unloaded
     * waypoint chunk or a height above the maximum; the last point holds unless looping.
     */
    private static Optional<DnvRoutePlan> plan(
            final ServerLevel level,
            final DnvTacticalRouteDrafts.DraftProjection projection,
            final boolean loop
    ) {
        DnvAirRouteValidation.FlightEnvelope envelope = envelope(level);
        List<DnvRouteWaypoint> waypoints = projection.snapshot().waypoints();
        List<DnvRoutePlan.RoutePoint> points = new ArrayList<>();
        for (int index = 0; index < waypoints.size(); index++) {
            DnvRouteWaypoint waypoint = waypoints.get(index);
            int x = (int) Math.floor(waypoint.x());
            int z = (int) Math.floor(waypoint.z());
            if (!level.hasChunk(x >> 4, z >> 4)) {
                return Optional.empty();
            }
            // WORLD_SURFACE counts leaves and other non-blocking blocks, so this can read higher
            // than the runtime's MOTION_BLOCKING_NO_LEAVES terrain height.
            double terrain = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            double height = Math.max(
                    waypoint.y(),
                    Math.max(
                            envelope.preferredAltitude(),
                            terrain + envelope.minimumTerrainClearance()
                    )
            );
            if (height > envelope.maximumAltitude()) {
                return Optional.empty();
            }
            points.add(new DnvRoutePlan.RoutePoint(
                    waypoint.x(),
                    waypoint.z(),
                    OptionalDouble.of(height),
                    !loop && index == waypoints.size() - 1
                            ? DnvRoutePlan.WaypointAction.HOLD
                            : DnvRoutePlan.WaypointAction.PASS_THROUGH
            ));
        }
        return Optional.of(new DnvRoutePlan(
                1,
                projection.snapshot().dimension(),
                projection.snapshot().revision(),
                DnvRoutePlan.MovementMedium.AIR,
                points,
                loop ? DnvRoutePlan.CompletionPolicy.LOOP : DnvRoutePlan.CompletionPolicy.HOLD,
                DnvRoutePlan.BlockedPolicy.RECOVERY_REQUIRED,
                new DnvRoutePlan.AltitudePolicy(
                        DnvRoutePlan.AltitudeReference.ABSOLUTE,
                        envelope.preferredAltitude(),
                        envelope.minimumTerrainClearance(),
                        envelope.maximumAltitude()
                )
        ));
    }

    /**
     * A loop also needs the leg from the last waypoint back to the first, validated as a two-point
     * route; fewer than two waypoints cannot loop.
     */
    private static boolean loopClosureExecutable(
            final ServerLevel level,
            final List<DnvRouteWaypoint> waypoints
    ) {
        if (waypoints.size() < 2) {
            return false;
        }
        List<DnvRouteWaypoint> closure = List.of(
                waypoints.get(waypoints.size() - 1),
                waypoints.get(0)
        );
        return DnvAirRouteWorldValidation.validate(
                level,
                closure,
                DnvRouteDraftServices.bounds(level),
                envelope(level)
        ).status() == DnvAirRouteValidation.Status.EXECUTABLE;
    }

    /**
     * Keeps four blocks from both build limits and clamps a preferred 96 into that range. Example:
     * build heights -64 to 320 give -60, 96 and 316; a level from 0 to 64 gives 4, 60 and 60.
     */
    private static DnvAirRouteValidation.FlightEnvelope envelope(
            final ServerLevel level
    ) {
        double minimum = level.getMinBuildHeight() + 4.0;
        double maximum = level.getMaxBuildHeight() - 4.0;
        double preferred = Math.min(maximum, Math.max(minimum, 96.0));
        return new DnvAirRouteValidation.FlightEnvelope(
                minimum,
                preferred,
                maximum,
                8.0,
                2.0
        );
    }

    /**
     * Why a start request failed, or NONE when it succeeded.
     */
    public enum StartIssue {
        NONE,
        NOT_AUTHORIZED,
        NO_BOUND_DRAFT,
        START_OUTSIDE_ROUTE,
        ROUTE_NOT_EXECUTABLE,
        REVISION_REJECTED
    }

    /**
     * The compact constructor requires accepted to be true exactly when the issue is NONE, so
     * (false, NONE) or (true, NOT_AUTHORIZED) throws IllegalArgumentException.
     */
    public record StartResult(boolean accepted, StartIssue issue) {
        public StartResult {
            if (accepted != (issue == StartIssue.NONE)) {
                throw new IllegalArgumentException("Inconsistent hover route start");
            }
        }
    }
}

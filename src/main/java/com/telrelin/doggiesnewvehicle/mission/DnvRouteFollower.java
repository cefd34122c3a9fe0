/*
 * Turns a committed route plan and a sensor snapshot taken each tick into a normalized actuator
 * intent: throttle, steering, climb, a hold flag and a replan flag. apply installs a plan after
 * checking capabilities and revision, and resets the runtime counters. tick runs its guards in a
 * fixed order, advances the waypoint index on arrival, then dispatches to a handler for the plan's
 * medium. The ground, surface and air handlers share one blocked counter, which blocked()
 * escalates from slowing, to replanning, to holding, to recovery. Until apply accepts a plan, or
 * after clear, every tick returns a NO_ROUTE hold.
 */
package com.telrelin.doggiesnewvehicle.mission;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

/** Deterministic navigation control for a committed route plan. */
public final class DnvRouteFollower {
    /**
     * A waypoint counts as reached when the horizontal distance to it is at most this value.
     */
    private static final double ARRIVAL_RADIUS = 4.0;
    /**
     * An air waypoint with a resolved height is reached once y is no more than this far below that
     * height; being above it never prevents arrival.
     */
    private static final double AIR_ARRIVAL_VERTICAL_TOLERANCE = 1.0;
    /**
     * Height error that maps to a full climb command: (desired - y) is divided by this and
     * clamped, so being 10 below the target gives 0.5.
     */
    private static final double VERTICAL_RESPONSE_BAND = 20.0;
    /**
     * Bands on blockedTicks used by blocked(): above 1 the crawl throttle drops from 0.3 to 0.15,
     * from 10 a local replan, from 20 a hard hold, and at 40 (also the counter's cap) recovery
     * when the plan asks for it.
     */
    private static final int SLOW_AFTER_TICKS = 1;
    private static final int REPLAN_AFTER_TICKS = 10;
    private static final int HOLD_AFTER_TICKS = 20;
    private static final int RECOVERY_AFTER_TICKS = 40;
    /**
     * Minimum game-time gap between replan requests while in the replan band; the first request
     * after a reset always passes because lastReplanTick is -1.
     */
    private static final int MIN_REPLAN_INTERVAL_TICKS = 20;

    /**
     * Both are null until apply accepts a plan, and null again after clear or a time regression.
     */
    private DnvRoutePlan plan;
    private RouteCapability capabilities;
    /**
     * Index into plan.points(); it can equal the list size after a HOLD completion, which tick
     * treats as finished unless the plan loops.
     */
    private int pointIndex;
    /**
     * Kept in [0, RECOVERY_AFTER_TICKS]: it rises by one on each blocked tick and falls by two on
     * each clear tick.
     */
    private int blockedTicks;
    /**
     * -1 means no tick seen since the last reset; snapshots never have negative game time, so the
     * first one always passes the regression check.
     */
    private long lastTick = -1;
    private long lastReplanTick = -1;

    /**
     * A new plan is accepted only if the platform can move in its medium and its revision is
     * higher than the active one. An identical resend of the active revision is acknowledged
     * without resetting progress; a different plan under the same revision is refused.
     */
    public RouteUpdate apply(final DnvRoutePlan proposed, final RouteCapability platformCapabilities) {
        Objects.requireNonNull(proposed, "proposed");
        Objects.requireNonNull(platformCapabilities, "platformCapabilities");
        // Capability checks come before revision checks, so they reject even when no plan is
        // active; the reported revision is then -1.
        if (!platformCapabilities.movementActuator()) {
            return RouteUpdate.rejected(activeRevision(), Reason.MOVEMENT_UNSUPPORTED);
        }
        if (!platformCapabilities.supports(proposed.movementMedium())) {
            return RouteUpdate.rejected(activeRevision(), Reason.MEDIUM_UNSUPPORTED);
        }
        // Example: active revision 5, proposed 4 gives STALE_REVISION and reports 5.
        if (plan != null && proposed.routeRevision() < plan.routeRevision()) {
            return RouteUpdate.rejected(plan.routeRevision(), Reason.STALE_REVISION);
        }
        if (plan != null && proposed.routeRevision() == plan.routeRevision()) {
            // Record equality compares every component, including the full points list and all
            // policies.
            return plan.equals(proposed)
                    ? new RouteUpdate(true, plan.routeRevision(), Reason.NONE)
                    : RouteUpdate.rejected(plan.routeRevision(), Reason.REVISION_COLLISION);
        }
        // Only a strictly newer revision gets here, so waypoint progress restarts at index 0 and
        // the blocked and replan state is cleared.
        plan = proposed;
        capabilities = platformCapabilities;
        resetRuntime();
        return new RouteUpdate(true, plan.routeRevision(), Reason.NONE);
    }

    /**
     * Guards run in this order: no route, invalid sensor, time regression, player override,
     * completion, unloaded segment. Then arrival is checked and the medium handler runs. Only the
     * guards from player override onward see lastTick updated.
     */
    public Intent tick(final SensorSnapshot sensor) {
        Objects.requireNonNull(sensor, "sensor");
        if (plan == null || capabilities == null) {
            return Intent.hold(State.HOLD, Reason.NO_ROUTE);
        }
        // Non-finite or negative readings hold without recording the snapshot's game time.
        if (!sensor.finite()) {
            return Intent.hold(State.HOLD, Reason.INVALID_SENSOR);
        }
        // Game time going backwards drops the plan entirely, so a fresh apply is required; equal
        // game times are accepted.
        if (lastTick > sensor.gameTime()) {
            clear();
            return Intent.hold(State.HOLD, Reason.TIME_REGRESSION);
        }
        lastTick = sensor.gameTime();

        // Resetting blockedTicks makes obstacle escalation start over when control returns; the
        // waypoint index is kept.
        if (sensor.playerOverride()) {
            blockedTicks = 0;
            return Intent.hold(State.PLAYER_OVERRIDE, Reason.PLAYER_OVERRIDE);
        }
        // Past the last point, a LOOP plan restarts at index 0; any other plan keeps reporting
        // complete on every tick.
        if (pointIndex >= plan.points().size()) {
            if (plan.completionPolicy() != DnvRoutePlan.CompletionPolicy.LOOP) {
                return Intent.hold(State.COMPLETE, Reason.ROUTE_COMPLETE);
            }
            pointIndex = 0;
        }
        // Checked after completion, so a finished route still reports complete while its segment
        // is unloaded.
        if (!sensor.routeSegmentLoaded()) {
            return Intent.hold(State.HOLD, Reason.ROUTE_SEGMENT_UNLOADED);
        }

        var point = plan.points().get(pointIndex);
        var horizontal = horizontalDistance(sensor, point);
        // Altitude matters only for air routes whose point has a resolved height: with height 70,
        // y 69.2 counts as arrived and y 68.9 does not.
        var altitudeReached = plan.movementMedium() != DnvRoutePlan.MovementMedium.AIR
                || point.serverResolvedHeight().isEmpty()
                || sensor.y() >= point.serverResolvedHeight().getAsDouble() - AIR_ARRIVAL_VERTICAL_TOLERANCE;
        if (horizontal <= ARRIVAL_RADIUS && altitudeReached) {
            // A HOLD waypoint, or the last point under a HOLD completion policy, stops here. The
            // index moves past the point, so after a HOLD waypoint mid-route the next tick aims at
            // the following point.
            if (point.action() == DnvRoutePlan.WaypointAction.HOLD
                    || (pointIndex + 1 >= plan.points().size()
                    && plan.completionPolicy() == DnvRoutePlan.CompletionPolicy.HOLD)) {
                pointIndex++;
                return Intent.hold(State.COMPLETE, Reason.ROUTE_COMPLETE);
            }
            // Otherwise the next point becomes the target in the same tick; the modulo wraps to 0
            // only after the last point, which can only happen under LOOP. Arrival is not
            // rechecked for the new target.
            pointIndex = (pointIndex + 1) % plan.points().size();
            point = plan.points().get(pointIndex);
            horizontal = horizontalDistance(sensor, point);
        }

        return switch (plan.movementMedium()) {
            case GROUND -> ground(sensor, point, horizontal);
            case SURFACE -> surface(sensor, point, horizontal);
            case AIR -> air(sensor, point, horizontal);
        };
    }

    /**
     * Ground movement needs only local traversability; its climb command is always 0.
     */
    private Intent ground(
            final SensorSnapshot sensor,
            final DnvRoutePlan.RoutePoint point,
            final double distance
    ) {
        if (!sensor.localTraversable()) {
            return blocked(sensor, point);
        }
        // Decaying by two while growth is one per tick lets short obstacles unwind twice as fast
        // as they built up.
        blockedTicks = Math.max(0, blockedTicks - 2);
        return approach(sensor, point, distance, 0.0);
    }

    private Intent surface(
            final SensorSnapshot sensor,
            final DnvRoutePlan.RoutePoint point,
            final double distance
    ) {
        // Being off navigable water or not afloat raises the blocked counter like an obstacle, but
        // always returns a plain hold and never slows, replans or asks for recovery.
        if (!sensor.navigableWater() || !sensor.afloat()) {
            blockedTicks = Math.min(RECOVERY_AFTER_TICKS, blockedTicks + 1);
            return Intent.hold(State.HOLD, Reason.NOT_ON_NAVIGABLE_WATER);
        }
        if (!sensor.localTraversable()) {
            return blocked(sensor, point);
        }
        blockedTicks = Math.max(0, blockedTicks - 2);
        return approach(sensor, point, distance, 0.0);
    }

    private Intent air(
            final SensorSnapshot sensor,
            final DnvRoutePlan.RoutePoint point,
            final double distance
    ) {
        // Without a terrain sample the clearance floor cannot be computed, so it holds before the
        // obstacle check and leaves the counter unchanged.
        if (sensor.terrainHeight().isEmpty()) {
            return Intent.hold(State.HOLD, Reason.TERRAIN_SAMPLE_UNAVAILABLE);
        }
        if (!sensor.localTraversable()) {
            return blocked(sensor, point);
        }
        final var altitude = plan.altitudePolicy();
        final var terrain = sensor.terrainHeight().getAsDouble();
        // A resolved point height wins; otherwise the policy altitude is added to the sampled
        // terrain for ABOVE_TERRAIN or used as is for ABSOLUTE.
        var desired = point.serverResolvedHeight().orElseGet(() ->
                altitude.reference() == DnvRoutePlan.AltitudeReference.ABOVE_TERRAIN
                        ? terrain + altitude.desiredAltitude()
                        : altitude.desiredAltitude());
        // Clearance floor example: terrain 64, clearance 8, resolved height 66 gives desired 72.
        desired = Math.max(desired, terrain + altitude.minimumTerrainClearance());
        // The limit is compared with the final height, so terrain-relative altitude over high
        // ground can exceed it: terrain 100 plus 30 is 130, above a maximum of 120, which holds.
        if (desired > altitude.maximumAltitude()) {
            return Intent.hold(State.HOLD, Reason.ALTITUDE_OUTSIDE_POLICY);
        }
        blockedTicks = Math.max(0, blockedTicks - 2);
        // Example: desired 80, y 70 gives climb 0.5; being 20 or more below gives 1.0.
        var climb = clamp((desired - sensor.y()) / VERTICAL_RESPONSE_BAND, -1.0, 1.0);
        return approach(sensor, point, distance, climb);
    }

    /**
     * The counter rises by one up to the cap of 40, and the highest band it has reached decides
     * the intent.
     */
    private Intent blocked(final SensorSnapshot sensor, final DnvRoutePlan.RoutePoint point) {
        blockedTicks = Math.min(RECOVERY_AFTER_TICKS, blockedTicks + 1);
        // Under BlockedPolicy.HOLD the counter still caps at 40 but stays in the plain hold band.
        if (blockedTicks >= RECOVERY_AFTER_TICKS
                && plan.blockedPolicy() == DnvRoutePlan.BlockedPolicy.RECOVERY_REQUIRED) {
            return Intent.hold(State.RECOVERY_REQUIRED, Reason.RECOVERY_REQUIRED);
        }
        if (blockedTicks >= HOLD_AFTER_TICKS) {
            return Intent.hold(State.HOLD, Reason.ROUTE_BLOCKED_HOLD);
        }
        // The replan band returns a hard hold with zero commands. replanRequested is true only
        // when 20 ticks have passed since the last request: requests at 100 and 120 both go out,
        // but not one at 110.
        if (blockedTicks >= REPLAN_AFTER_TICKS) {
            final var shouldRequest = lastReplanTick < 0
                    || sensor.gameTime() - lastReplanTick >= MIN_REPLAN_INTERVAL_TICKS;
            if (shouldRequest) {
                lastReplanTick = sensor.gameTime();
            }
            return new Intent(State.LOCAL_REPLAN, Reason.LOCAL_REPLAN,
                    pointIndex, point, 0.0, 0.0, 0.0, true, shouldRequest);
        }
        // With the counter at 1 (the first blocked tick after a clear one) it creeps at 0.3; from
        // 2 to 9 it creeps at 0.15, with no steering.
        return new Intent(State.SLOW, Reason.LOCAL_OBSTACLE,
                pointIndex, point, blockedTicks > SLOW_AFTER_TICKS ? 0.15 : 0.3,
                0.0, 0.0, false, false);
    }

    /**
     * Steers toward the point with proportional yaw control and scales throttle by distance; climb
     * is passed through unchanged.
     */
    private Intent approach(
            final SensorSnapshot sensor,
            final DnvRoutePlan.RoutePoint point,
            final double distance,
            final double climb
    ) {
        // atan2(-dx, dz) in degrees, so yaw 0 faces +z and yaw 90 faces -x.
        final var desiredYaw = Math.toDegrees(Math.atan2(
                -(point.x() - sensor.x()), point.z() - sensor.z()));
        // The heading error is wrapped into [-180, 180), and 45 degrees saturates steering: an
        // error of 18 gives 0.4.
        final var steering = clamp(wrap(desiredYaw - sensor.yawDegrees()) / 45.0, -1.0, 1.0);
        // Sharp turns (|steering| over 0.8, an error above 36 degrees) crawl at 0.2; otherwise
        // distance 12 gives 0.5 and 24 or more gives 1.0, never below 0.2.
        final var throttle = Math.abs(steering) > 0.8 ? 0.2 : clamp(distance / 24.0, 0.2, 1.0);
        return new Intent(State.APPROACH, Reason.FOLLOW_ROUTE,
                pointIndex, point, throttle, steering, climb, false, false);
    }

    /**
     * After this, tick holds with NO_ROUTE until apply installs a plan.
     */
    public void clear() {
        plan = null;
        capabilities = null;
        resetRuntime();
    }

    public Optional<DnvRoutePlan> plan() {
        return Optional.ofNullable(plan);
    }

    /**
     * Both time markers return to -1, so the first snapshot after a reset is accepted at any game
     * time and may request a replan at once.
     */
    private void resetRuntime() {
        pointIndex = 0;
        blockedTicks = 0;
        lastTick = -1;
        lastReplanTick = -1;
    }

    /**
     * -1 means no active plan; plan revisions can never be negative.
     */
    private long activeRevision() {
        return plan == null ? -1 : plan.routeRevision();
    }

    private static double horizontalDistance(final SensorSnapshot sensor, final DnvRoutePlan.RoutePoint point) {
        return Math.hypot(point.x() - sensor.x(), point.z() - sensor.z());
    }

    /**
     * Java's % keeps the sign of the dividend: -190 stays -190 and then becomes 170, while 190
     * becomes -170.
     */
    private static double wrap(final double degrees) {
        var value = degrees % 360.0;
        if (value >= 180.0) {
            value -= 360.0;
        } else if (value < -180.0) {
            value += 360.0;
        }
        return value;
    }

    private static double clamp(final double value, final double minimum, final double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * The constructor copies the media set, and movementActuator must be true exactly when that
     * set is non-empty.
     */
    public record RouteCapability(
            boolean movementActuator,
            Set<DnvRoutePlan.MovementMedium> movementMedia
    ) {
        public RouteCapability {
            movementMedia = Set.copyOf(Objects.requireNonNull(movementMedia, "movementMedia"));
            // Rejects an actuator with no media, and media listed without an actuator.
            if (movementActuator == movementMedia.isEmpty()) {
                throw new IllegalArgumentException("route capability movement contract is inconsistent");
            }
        }

        public boolean supports(final DnvRoutePlan.MovementMedium medium) {
            return movementMedia.contains(Objects.requireNonNull(medium, "medium"));
        }
    }

    /**
     * Construction rejects only a null terrainHeight and negative game time; all numeric checks
     * happen in finite() when tick reads the snapshot.
     */
    public record SensorSnapshot(
            long gameTime,
            double x,
            double y,
            double z,
            double yawDegrees,
            double speed,
            boolean routeSegmentLoaded,
            boolean localTraversable,
            boolean navigableWater,
            boolean afloat,
            OptionalDouble terrainHeight,
            double forwardClearance,
            boolean playerOverride
    ) {
        public SensorSnapshot {
            terrainHeight = Objects.requireNonNull(terrainHeight, "terrainHeight");
            if (gameTime < 0) {
                throw new IllegalArgumentException("game time must not be negative");
            }
        }

        /**
         * Coordinates, yaw, speed and clearance must be finite, speed and clearance non-negative,
         * and a present terrain height finite.
         */
        private boolean finite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                    && Double.isFinite(yawDegrees) && Double.isFinite(speed) && speed >= 0
                    && Double.isFinite(forwardClearance) && forwardClearance >= 0
                    && (terrainHeight.isEmpty() || Double.isFinite(terrainHeight.getAsDouble()));
        }
    }

    /**
     * Throttle must be in [0, 1] and steering and climb in [-1, 1], so the follower clamps every
     * computed value before building one.
     */
    public record Intent(
            State state,
            Reason reason,
            int pointIndex,
            DnvRoutePlan.RoutePoint point,
            double throttle,
            double steering,
            double climbCommand,
            boolean hardHold,
            boolean replanRequested
    ) {
        public Intent {
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(reason, "reason");
            if (!Double.isFinite(throttle) || !Double.isFinite(steering)
                    || !Double.isFinite(climbCommand)
                    || throttle < 0 || throttle > 1
                    || Math.abs(steering) > 1 || Math.abs(climbCommand) > 1) {
                throw new IllegalArgumentException("route actuator intent must be normalized");
            }
        }

        /**
         * Holds carry index -1, no target point, zero commands and hardHold set, with no replan
         * request.
         */
        private static Intent hold(final State state, final Reason reason) {
            return new Intent(state, reason, -1, null, 0, 0, 0, true, false);
        }

        public Optional<DnvRoutePlan.RoutePoint> targetPoint() {
            return Optional.ofNullable(point);
        }
    }

    /**
     * accepted must be true exactly when reason is NONE; any other pairing throws.
     */
    public record RouteUpdate(boolean accepted, long activeRevision, Reason reason) {
        public RouteUpdate {
            Objects.requireNonNull(reason, "reason");
            if (accepted != (reason == Reason.NONE)) {
                throw new IllegalArgumentException("route update acceptance is inconsistent");
            }
        }

        private static RouteUpdate rejected(final long activeRevision, final Reason reason) {
            return new RouteUpdate(false, activeRevision, reason);
        }
    }

    /**
     * APPROACH is the normal moving state; SLOW and LOCAL_REPLAN come only from obstacle
     * escalation.
     */
    public enum State {
        HOLD,
        PLAYER_OVERRIDE,
        SLOW,
        LOCAL_REPLAN,
        APPROACH,
        COMPLETE,
        RECOVERY_REQUIRED
    }

    /**
     * The follower uses NONE only in accepted route updates; every intent it builds carries
     * another reason.
     */
    public enum Reason {
        NONE,
        NO_ROUTE,
        MOVEMENT_UNSUPPORTED,
        MEDIUM_UNSUPPORTED,
        STALE_REVISION,
        REVISION_COLLISION,
        INVALID_SENSOR,
        TIME_REGRESSION,
        PLAYER_OVERRIDE,
        ROUTE_SEGMENT_UNLOADED,
        LOCAL_OBSTACLE,
        LOCAL_REPLAN,
        ROUTE_BLOCKED_HOLD,
        RECOVERY_REQUIRED,
        NOT_ON_NAVIGABLE_WATER,
        TERRAIN_SAMPLE_UNAVAILABLE,
        ALTITUDE_OUTSIDE_POLICY,
        FOLLOW_ROUTE,
        ROUTE_COMPLETE
    }
}

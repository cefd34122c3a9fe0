/*
 * An immutable, validated route: a versioned header, a movement medium, 1 to 32 points, and the
 * completion, blocked and altitude policies the follower reads. The canonical constructor trims
 * the dimension, copies the points list, and rejects a header outside its bounds or an altitude
 * policy that doesn't match the medium. The nested records check their own values, so a built plan
 * only ever holds finite coordinates and altitudes.
 */
package com.telrelin.doggiesnewvehicle.mission;

import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.regex.Pattern;

/**
 * Immutable route plan bound to a single dimension.
 */
public record DnvRoutePlan(
        int schemaVersion,
        String dimension,
        long routeRevision,
        MovementMedium movementMedium,
        List<RoutePoint> points,
        CompletionPolicy completionPolicy,
        BlockedPolicy blockedPolicy,
        AltitudePolicy altitudePolicy
) {
    public static final int CURRENT_SCHEMA = 1;
    public static final int MAX_POINTS = 32;
    /**
     * A namespace and a path separated by a colon, matched after trimming, so surrounding
     * whitespace is accepted and dropped.
     */
    private static final Pattern DIMENSION = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public DnvRoutePlan(
            final int schemaVersion,
            final String dimension,
            final long routeRevision,
            final MovementMedium movementMedium,
            List<RoutePoint> points,
            final CompletionPolicy completionPolicy,
            final BlockedPolicy blockedPolicy,
            final AltitudePolicy altitudePolicy
    ) {
        final var checkedDimension = Objects.requireNonNull(dimension, "dimension").trim();
        Objects.requireNonNull(movementMedium, "movementMedium");
        // List.copyOf takes a snapshot and rejects null elements, so later changes to the caller's
        // list don't reach the plan.
        points = List.copyOf(Objects.requireNonNull(points, "points"));
        Objects.requireNonNull(completionPolicy, "completionPolicy");
        Objects.requireNonNull(blockedPolicy, "blockedPolicy");
        Objects.requireNonNull(altitudePolicy, "altitudePolicy");
        // A non-negative revision lets the follower use -1 to mean no plan.
        if (schemaVersion != CURRENT_SCHEMA || !DIMENSION.matcher(checkedDimension).matches()
                || routeRevision < 0 || points.isEmpty() || points.size() > MAX_POINTS) {
            throw new IllegalArgumentException("route plan header is invalid or outside hard bounds");
        }
        // An AIR route needs an ABSOLUTE or ABOVE_TERRAIN reference; every other medium must use
        // NONE, as AltitudePolicy.none() provides.
        if ((movementMedium == MovementMedium.AIR)
                != (altitudePolicy.reference() != AltitudeReference.NONE)) {
            throw new IllegalArgumentException("only an air route may carry an altitude policy");
        }
        this.schemaVersion = schemaVersion;
        this.dimension = checkedDimension;
        this.routeRevision = routeRevision;
        this.movementMedium = movementMedium;
        this.points = points;
        this.completionPolicy = completionPolicy;
        this.blockedPolicy = blockedPolicy;
        this.altitudePolicy = altitudePolicy;
    }

    public enum MovementMedium { GROUND, SURFACE, AIR }
    public enum CompletionPolicy { HOLD, LOOP }
    public enum BlockedPolicy { HOLD, RECOVERY_REQUIRED }
    public enum WaypointAction { PASS_THROUGH, HOLD }
    public enum AltitudeReference { NONE, ABSOLUTE, ABOVE_TERRAIN }

    /**
     * A route coordinate. The optional vertical value is a height (Y).
     */
    public record RoutePoint(
            double x,
            double z,
            OptionalDouble serverResolvedHeight,
            WaypointAction action
    ) {
        /**
         * When a height is present it must be finite; for air routes the follower uses it both as
         * the arrival altitude and as the climb target.
         */
        public RoutePoint {
            serverResolvedHeight = Objects.requireNonNull(serverResolvedHeight, "serverResolvedHeight");
            Objects.requireNonNull(action, "action");
            if (!Double.isFinite(x) || !Double.isFinite(z)
                    || (serverResolvedHeight.isPresent() && !Double.isFinite(serverResolvedHeight.getAsDouble()))) {
                throw new IllegalArgumentException("route point must contain finite server values");
            }
        }
    }

    public record AltitudePolicy(
            AltitudeReference reference,
            double desiredAltitude,
            double minimumTerrainClearance,
            double maximumAltitude
    ) {
        /**
         * Every value must be finite and non-negative, and NONE requires all three to be 0.
         * Otherwise the maximum must cover both desired altitude and clearance, so desired 30,
         * clearance 10, maximum 25 is rejected.
         */
        public AltitudePolicy {
            Objects.requireNonNull(reference, "reference");
            if (!Double.isFinite(desiredAltitude) || !Double.isFinite(minimumTerrainClearance)
                    || !Double.isFinite(maximumAltitude) || desiredAltitude < 0
                    || minimumTerrainClearance < 0 || maximumAltitude < 0
                    || (reference == AltitudeReference.NONE && (desiredAltitude != 0
                    || minimumTerrainClearance != 0 || maximumAltitude != 0))
                    || (reference != AltitudeReference.NONE
                    && maximumAltitude < Math.max(desiredAltitude, minimumTerrainClearance))) {
                throw new IllegalArgumentException("altitude policy is invalid");
            }
        }

        /**
         * The only valid policy for ground and surface routes.
         */
        public static AltitudePolicy none() {
            return new AltitudePolicy(AltitudeReference.NONE, 0, 0, 0);
        }
    }
}

/*
 * Classifies an AIR route given as a list of waypoints. checkGeometry first enforces structural
 * limits: waypoint count, finiteness, world bounds, and per-segment and total length. validate
 * then walks each segment, sampling terrain through a caller-supplied TerrainSampler at stations
 * no more than 16 blocks apart horizontally, in up to three parallel lanes. All segments draw from
 * one shared sample budget. summarize ranks the per-segment outcomes, so any BLOCKED segment
 * outweighs any UNVERIFIED one, and only a route with neither is EXECUTABLE.
 */
package com.telrelin.doggiesnewvehicle.mission;

import com.telrelin.doggiesnewvehicle.route.DnvRouteWaypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Bounded, conservative AIR route clearance classifier with no dedicated-server API coupling. */
public final class DnvAirRouteValidation {
    /**
     * Maximum horizontal gap between sample stations. A segment gets ceil(horizontalDistance / 16)
     * steps, with a minimum of one.
     */
    public static final double MAX_SAMPLE_SPACING = 16.0D;
    /**
     * Budget shared by every segment of one validate call. It is also reported as sampleBudget in
     * every Result built here.
     */
    public static final int MAX_TERRAIN_SAMPLES = 2_048;

    private DnvAirRouteValidation() {
    }

    /**
     * Called with the world X and Z of each sample point. A null return makes validateSegment
     * throw.
     */
    @FunctionalInterface
    public interface TerrainSampler {
        TerrainSample sample(double x, double z);
    }

    /**
     * An unloaded sample makes the segment UNVERIFIED with CHUNK_UNLOADED. A loaded sample with a
     * non-finite surfaceY gives TERRAIN_DATA_UNAVAILABLE.
     */
    public record TerrainSample(boolean loaded, double surfaceY) {
        public static TerrainSample unloaded() { return new TerrainSample(false, 0.0D); }
        public static TerrainSample loaded(double surfaceY) { return new TerrainSample(true, surfaceY); }
    }

    public record FlightEnvelope(
            double minimumAltitude,
            double preferredAltitude,
            double maximumAltitude,
            double minimumTerrainClearance,
            double corridorHalfWidth
    ) {
        /**
         * Rejects non-finite values, altitudes out of order (minimum ≤ preferred ≤ maximum must
         * hold), negative clearance, and corridor half-widths outside 0 to 128.
         */
        public FlightEnvelope {
            if (!Double.isFinite(minimumAltitude) || !Double.isFinite(preferredAltitude)
                    || !Double.isFinite(maximumAltitude) || !Double.isFinite(minimumTerrainClearance)
                    || !Double.isFinite(corridorHalfWidth)
                    || minimumAltitude > preferredAltitude || preferredAltitude > maximumAltitude
                    || minimumTerrainClearance < 0.0D || corridorHalfWidth < 0.0D
                    || corridorHalfWidth > 128.0D) {
                throw new IllegalArgumentException("AIR route envelope is invalid");
            }
        }
    }

    public record GeometryResult(boolean accepted, List<SegmentGeometry> segments, double totalLength,
                                 int failureSegmentIndex, Reason reason) {
        /**
         * Accepted exactly when reason is NONE. An accepted result carries failureSegmentIndex -1.
         * A rejected one may use -1 for failures not tied to a segment, such as too many
         * waypoints.
         */
        public GeometryResult {
            segments = List.copyOf(segments);
            Objects.requireNonNull(reason, "reason");
            if (!Double.isFinite(totalLength) || totalLength < 0.0D
                    || accepted != (reason == Reason.NONE)
                    || accepted && failureSegmentIndex != -1
                    || !accepted && failureSegmentIndex < -1) {
                throw new IllegalArgumentException("route geometry result is inconsistent");
            }
        }

        private static GeometryResult accepted(List<SegmentGeometry> segments, double totalLength) {
            return new GeometryResult(true, segments, totalLength, -1, Reason.NONE);
        }

        /**
         * Rejected results carry no segments and zero length, whatever was measured before the
         * failure.
         */
        private static GeometryResult rejected(int segmentIndex, Reason reason) {
            return new GeometryResult(false, List.of(), 0.0D, segmentIndex, reason);
        }
    }

    /**
     * index is the position of the start waypoint, so segment i joins waypoints i and i+1.
     * distance must be positive, which checkGeometry guarantees before constructing one.
     */
    public record SegmentGeometry(int index, DnvRouteWaypoint start, DnvRouteWaypoint end,
                                 double distance, double horizontalDistance) {
        public SegmentGeometry {
            Objects.requireNonNull(start, "start");
            Objects.requireNonNull(end, "end");
            if (index < 0 || !Double.isFinite(distance) || distance <= 0.0D
                    || !Double.isFinite(horizontalDistance) || horizontalDistance < 0.0D) {
                throw new IllegalArgumentException("route segment geometry is invalid");
            }
        }
    }

    public enum Status { EXECUTABLE, BLOCKED, UNVERIFIED }

    public enum Reason {
        NONE,
        ROUTE_INCOMPLETE,
        TOO_MANY_WAYPOINTS,
        NON_FINITE_WAYPOINT,
        OUTSIDE_WORLD_BOUNDS,
        ZERO_LENGTH_SEGMENT,
        WAYPOINTS_TOO_CLOSE,
        SEGMENT_TOO_LONG,
        ROUTE_TOO_LONG,
        OUTSIDE_AIR_ENVELOPE,
        CONFIGURATION_UNAVAILABLE,
        CHUNK_UNLOADED,
        TERRAIN_DATA_UNAVAILABLE,
        TERRAIN_CLEARANCE_EXCEEDS_ENVELOPE,
        SAMPLE_BUDGET_EXCEEDED
    }

    /**
     * Fractions along the segment. In this file startFraction is always 0, and endFraction is the
     * fraction of the last sample actually taken.
     */
    public record SampleRange(double startFraction, double endFraction, int sampleCount) {
        public SampleRange {
            if (!Double.isFinite(startFraction) || !Double.isFinite(endFraction)
                    || startFraction < 0.0D || endFraction < startFraction || endFraction > 1.0D
                    || sampleCount < 0) {
                throw new IllegalArgumentException("AIR route sample range is invalid");
            }
        }
    }

    public record SegmentResult(int segmentIndex, Status status, Reason reason, SampleRange sampleRange) {
        public SegmentResult {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(sampleRange, "sampleRange");
            // EXECUTABLE status and reason NONE must occur together.
            if (segmentIndex < 0 || status == Status.EXECUTABLE != (reason == Reason.NONE)) {
                throw new IllegalArgumentException("AIR route segment result is inconsistent");
            }
        }
    }

    public record Result(Status status, Reason reason, List<SegmentResult> segments,
                         int sampleCount, int sampleBudget) {
        public Result {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(reason, "reason");
            segments = List.copyOf(segments);
            // At most 31 segment results are allowed, since checkGeometry permits at most 32
            // waypoints.
            if ((status == Status.EXECUTABLE) != (reason == Reason.NONE)
                    || segments.size() > 31
                    || sampleCount < 0 || sampleBudget < 1 || sampleCount > sampleBudget) {
                throw new IllegalArgumentException("AIR route result is inconsistent");
            }
            // Segment indices must be strictly increasing, which holds because validate and
            // configurationUnavailable emit segments in geometry order.
            for (int index = 1; index < segments.size(); index++) {
                if (segments.get(index - 1).segmentIndex() >= segments.get(index).segmentIndex()) {
                    throw new IllegalArgumentException("AIR route segment results are not ordered");
                }
            }
        }

        /**
         * Finds the first segment whose status matches the overall status. It returns -1 when the
         * route is EXECUTABLE or when no segment matches.
         */
        public int firstProblemSegmentIndex() {
            if (status == Status.EXECUTABLE) return -1;
            return segments.stream()
                    .filter(segment -> segment.status() == status)
                    .mapToInt(SegmentResult::segmentIndex)
                    .findFirst()
                    .orElse(-1);
        }
    }

    /**
     * Each checkGeometry check rejects at the first failure. A bad waypoint at position k is
     * attributed to segment k-1, or to 0 when k is 0. An empty or single-waypoint list is accepted
     * with no segments, which callers turn into ROUTE_INCOMPLETE.
     */
    public static GeometryResult checkGeometry(List<DnvRouteWaypoint> waypoints, DnvTacticalRouteDrafts.Bounds bounds) {
        Objects.requireNonNull(waypoints, "waypoints");
        Objects.requireNonNull(bounds, "bounds");
        if (waypoints.size() > 32) {
            return GeometryResult.rejected(-1, Reason.TOO_MANY_WAYPOINTS);
        }
        final List<SegmentGeometry> segments = new ArrayList<>();
        double total = 0.0D;
        DnvRouteWaypoint previous = null;
        for (int waypointIndex = 0; waypointIndex < waypoints.size(); waypointIndex++) {
            final DnvRouteWaypoint waypoint = waypoints.get(waypointIndex);
            final int segmentIndex = Math.max(0, waypointIndex - 1);
            if (waypoint == null || !waypoint.isFinite()) {
                return GeometryResult.rejected(segmentIndex, Reason.NON_FINITE_WAYPOINT);
            }
            if (!bounds.contains(waypoint)) {
                return GeometryResult.rejected(segmentIndex, Reason.OUTSIDE_WORLD_BOUNDS);
            }
            if (previous != null) {
                final double distance = distance(previous, waypoint);
                final double horizontal = horizontalDistance(previous, waypoint);
                // Zero length is tested before the 4-block minimum, so coincident waypoints report
                // ZERO_LENGTH_SEGMENT rather than WAYPOINTS_TOO_CLOSE.
                if (distance == 0.0D) {
                    return GeometryResult.rejected(waypointIndex - 1, Reason.ZERO_LENGTH_SEGMENT);
                }
                if (distance < 4.0D) {
                    return GeometryResult.rejected(waypointIndex - 1, Reason.WAYPOINTS_TOO_CLOSE);
                }
                if (distance > 8192.0D) {
                    return GeometryResult.rejected(waypointIndex - 1, Reason.SEGMENT_TOO_LONG);
                }
                total += distance;
                // The running total is checked after each addition. Five 8000-block segments reach
                // 32000 and then 40000, so the route is rejected at segment index 4.
                if (total > 32768.0D) {
                    return GeometryResult.rejected(waypointIndex - 1, Reason.ROUTE_TOO_LONG);
                }
                segments.add(new SegmentGeometry(waypointIndex - 1, previous, waypoint, distance, horizontal));
            }
            previous = waypoint;
        }
        return GeometryResult.accepted(segments, total);
    }

    /**
     * Envelope and sampler are checked before geometry, so a null throws even for routes that
     * would fail geometry.
     */
    public static Result validate(List<DnvRouteWaypoint> waypoints, DnvTacticalRouteDrafts.Bounds bounds,
                                  FlightEnvelope envelope, TerrainSampler sampler) {
        Objects.requireNonNull(envelope, "envelope");
        Objects.requireNonNull(sampler, "sampler");
        final GeometryResult geometry = checkGeometry(waypoints, bounds);
        if (!geometry.accepted()) return blockedGeometry(geometry);
        if (geometry.segments().isEmpty()) {
            return new Result(Status.BLOCKED, Reason.ROUTE_INCOMPLETE, List.of(), 0, MAX_TERRAIN_SAMPLES);
        }
        final List<SegmentResult> results = new ArrayList<>();
        int totalSamples = 0;
        boolean budgetExhausted = false;
        for (final SegmentGeometry segment : geometry.segments()) {
            // After the budget runs out, every later segment is listed as UNVERIFIED with zero
            // samples instead of being sampled.
            if (budgetExhausted) {
                results.add(new SegmentResult(segment.index(), Status.UNVERIFIED,
                        Reason.SAMPLE_BUDGET_EXCEEDED, new SampleRange(0.0D, 0.0D, 0)));
                continue;
            }
            // totalSamples is passed in so the segment can stop exactly when the shared budget
            // reaches 2048.
            final SegmentAssessment assessment = validateSegment(segment, bounds, envelope, sampler, totalSamples);
            totalSamples += assessment.result().sampleRange().sampleCount();
            results.add(assessment.result());
            budgetExhausted = assessment.budgetExhausted();
        }
        return summarize(results, totalSamples);
    }

    /** Returns an explicit UNVERIFIED result for valid geometry when AIR configuration is unavailable. */
    public static Result configurationUnavailable(List<DnvRouteWaypoint> waypoints,
                                                  DnvTacticalRouteDrafts.Bounds bounds) {
        final GeometryResult geometry = checkGeometry(waypoints, bounds);
        if (!geometry.accepted()) return blockedGeometry(geometry);
        if (geometry.segments().isEmpty()) {
            return new Result(Status.BLOCKED, Reason.ROUTE_INCOMPLETE, List.of(), 0, MAX_TERRAIN_SAMPLES);
        }
        final List<SegmentResult> results = geometry.segments().stream()
                .map(segment -> new SegmentResult(segment.index(), Status.UNVERIFIED,
                        Reason.CONFIGURATION_UNAVAILABLE, new SampleRange(0.0D, 0.0D, 0)))
                .toList();
        return new Result(Status.UNVERIFIED, Reason.CONFIGURATION_UNAVAILABLE, results,
                0, MAX_TERRAIN_SAMPLES);
    }

    private static SegmentAssessment validateSegment(SegmentGeometry segment, DnvTacticalRouteDrafts.Bounds bounds,
                                                     FlightEnvelope envelope, TerrainSampler sampler,
                                                     int samplesAlreadyUsed) {
        // Only the maximum altitude is checked at the endpoints; a breach blocks the segment
        // before any sample is spent.
        if (segment.start().y() > envelope.maximumAltitude()
                || segment.end().y() > envelope.maximumAltitude()) {
            return new SegmentAssessment(new SegmentResult(segment.index(), Status.BLOCKED,
                    Reason.OUTSIDE_AIR_ENVELOPE, new SampleRange(0.0D, 0.0D, 0)), false);
        }
        // A 40-block horizontal run gives ceil(2.5) = 3 steps, hence stations at fractions 0, 1/3,
        // 2/3 and 1, which is 4 stations. A purely vertical segment gets one step and two
        // stations.
        final int steps = Math.max(1, (int) Math.ceil(segment.horizontalDistance() / MAX_SAMPLE_SPACING));
        // Three lanes sit at offsets of minus the half-width, zero and plus the half-width across
        // the track. A zero half-width or a vertical segment samples only the centre.
        final int lanes = segment.horizontalDistance() > 0.0D && envelope.corridorHalfWidth() > 0.0D ? 3 : 1;
        // The lateral vector is the horizontal direction (dx, dz) rotated to (-dz, dx) and
        // normalised. For dx 10, dz 0 it is (0, 1), so the lanes spread along Z.
        final double lateralX = segment.horizontalDistance() == 0.0D ? 0.0D
                : -(segment.end().z() - segment.start().z()) / segment.horizontalDistance();
        final double lateralZ = segment.horizontalDistance() == 0.0D ? 0.0D
                : (segment.end().x() - segment.start().x()) / segment.horizontalDistance();
        Status status = Status.EXECUTABLE;
        Reason reason = Reason.NONE;
        int samples = 0;
        double lastFraction = 0.0D;
        boolean budgetExhausted = false;

        samplingLoop:
        for (int step = 0; step <= steps; step++) {
            final double fraction = (double) step / (double) steps;
            final double centerX = interpolate(segment.start().x(), segment.end().x(), fraction);
            final double centerZ = interpolate(segment.start().z(), segment.end().z(), fraction);
            for (int lane = 0; lane < lanes; lane++) {
                // The budget is tested before each sample. Running out overrides an earlier
                // UNVERIFIED reason and sets budgetExhausted so validate skips the remaining
                // segments.
                if (samplesAlreadyUsed + samples >= MAX_TERRAIN_SAMPLES) {
                    status = Status.UNVERIFIED;
                    reason = Reason.SAMPLE_BUDGET_EXCEEDED;
                    budgetExhausted = true;
                    break samplingLoop;
                }
                final double laneOffset = lanes == 1 ? 0.0D
                        : (lane - 1) * envelope.corridorHalfWidth();
                final double sampleX = centerX + lateralX * laneOffset;
                final double sampleZ = centerZ + lateralZ * laneOffset;
                // The count and lastFraction include a sample that then fails the bounds test.
                samples++;
                lastFraction = fraction;
                // Side lanes can leave the world even though both waypoints passed the bounds
                // check.
                if (sampleX < bounds.minX() || sampleX > bounds.maxX()
                        || sampleZ < bounds.minZ() || sampleZ > bounds.maxZ()) {
                    status = Status.BLOCKED;
                    reason = Reason.OUTSIDE_WORLD_BOUNDS;
                    break samplingLoop;
                }
                final TerrainSample terrain = Objects.requireNonNull(sampler.sample(sampleX, sampleZ), "terrain sample");
                if (!terrain.loaded()) {
                    // Unverifiable samples do not stop sampling, because a later sample may still
                    // block the segment. The reason ends up as the most recent unverifiable kind.
                    if (status != Status.BLOCKED) {
                        status = Status.UNVERIFIED;
                        reason = Reason.CHUNK_UNLOADED;
                    }
                    continue;
                }
                if (!Double.isFinite(terrain.surfaceY())) {
                    if (status != Status.BLOCKED) {
                        status = Status.UNVERIFIED;
                        reason = Reason.TERRAIN_DATA_UNAVAILABLE;
                    }
                    continue;
                }
                // Because preferred is at least the minimum, this works out to the higher of
                // preferred altitude and the interpolated waypoint height.
                final double requestedAltitude = Math.max(envelope.minimumAltitude(),
                        Math.max(envelope.preferredAltitude(),
                                interpolate(segment.start().y(), segment.end().y(), fraction)));
                // With preferred 120, track height 100, surface 150 and clearance 10, the required
                // altitude is 160. That blocks the segment if the maximum is 150.
                final double requiredAltitude = Math.max(requestedAltitude,
                        terrain.surfaceY() + envelope.minimumTerrainClearance());
                if (requiredAltitude > envelope.maximumAltitude()) {
                    status = Status.BLOCKED;
                    reason = Reason.TERRAIN_CLEARANCE_EXCEEDS_ENVELOPE;
                    break samplingLoop;
                }
            }
        }
        return new SegmentAssessment(new SegmentResult(segment.index(), status, reason,
                new SampleRange(0.0D, lastFraction, samples)), budgetExhausted);
    }

    /**
     * The first BLOCKED segment in route order supplies the reason, even if an UNVERIFIED segment
     * comes before it.
     */
    private static Result summarize(List<SegmentResult> segments, int samples) {
        final SegmentResult blocked = segments.stream()
                .filter(result -> result.status() == Status.BLOCKED)
                .findFirst()
                .orElse(null);
        if (blocked != null) {
            return new Result(Status.BLOCKED, blocked.reason(), segments, samples, MAX_TERRAIN_SAMPLES);
        }
        final SegmentResult unverified = segments.stream()
                .filter(result -> result.status() == Status.UNVERIFIED)
                .findFirst()
                .orElse(null);
        return unverified == null
                ? new Result(Status.EXECUTABLE, Reason.NONE, segments, samples, MAX_TERRAIN_SAMPLES)
                : new Result(Status.UNVERIFIED, unverified.reason(), segments, samples, MAX_TERRAIN_SAMPLES);
    }

    private static Result blockedGeometry(GeometryResult geometry) {
        // A failure index of -1 (too many waypoints) yields an empty segment list; otherwise one
        // BLOCKED entry names the failing segment.
        final List<SegmentResult> segments = geometry.failureSegmentIndex() < 0
                ? List.of()
                : List.of(new SegmentResult(geometry.failureSegmentIndex(), Status.BLOCKED,
                geometry.reason(), new SampleRange(0.0D, 0.0D, 0)));
        return new Result(Status.BLOCKED, geometry.reason(), segments, 0, MAX_TERRAIN_SAMPLES);
    }

    /**
     * Full 3D length, used for the length limits. horizontalDistance uses X and Z only and drives
     * sampling.
     */
    private static double distance(DnvRouteWaypoint first, DnvRouteWaypoint second) {
        final double x = second.x() - first.x();
        final double y = second.y() - first.y();
        final double z = second.z() - first.z();
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static double horizontalDistance(DnvRouteWaypoint first, DnvRouteWaypoint second) {
        return Math.hypot(second.x() - first.x(), second.z() - first.z());
    }

    private static double interpolate(double start, double end, double fraction) {
        return start + (end - start) * fraction;
    }

    /**
     * budgetExhausted tells validate to stop sampling later segments.
     */
    private record SegmentAssessment(SegmentResult result, boolean budgetExhausted) {
    }
}

/*
 * Exercises waypoint routes in two stages. DnvTacticalRouteDrafts binds a vehicle for a player,
 * hands back a draft reference and commits a route against world bounds. DnvAirRouteValidation
 * checks the route's geometry and then samples terrain under each segment against an air flight
 * envelope. The commit helper binds and commits on a new drafts object each call, so nothing
 * carries between calls. Tests cover a flat accepted route, non-finite coordinates on each axis,
 * the geometry rejections in order, terrain against unloaded chunks, the altitude envelope and the
 * sampling budget.
 */
package com.telrelin.doggiesnewvehicle.mission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.mission.DnvAirRouteValidation.FlightEnvelope;
import com.telrelin.doggiesnewvehicle.mission.DnvAirRouteValidation.Reason;
import com.telrelin.doggiesnewvehicle.mission.DnvAirRouteValidation.Result;
import com.telrelin.doggiesnewvehicle.mission.DnvAirRouteValidation.Status;
import com.telrelin.doggiesnewvehicle.mission.DnvAirRouteValidation.TerrainSample;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts.Bounds;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts.DraftRef;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts.Issue;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts.OperationResult;
import com.telrelin.doggiesnewvehicle.route.DnvRouteWaypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Route waypoints through the draft commit and the AIR route validation that read them. */
class AirRouteWaypointTest {
    /**
     * Read by the tests as x from -30000 to 30000, y from -64 to 320 and z like x; a waypoint at y
     * 400 falls outside.
     */
    private static final Bounds WORLD = new Bounds(-30_000, 30_000, -64, 320, -30_000, 30_000);
    private static final FlightEnvelope AIR = new FlightEnvelope(80, 100, 200, 20, 8);
    private static final UUID PLAYER = UUID.randomUUID();

    private static DnvRouteWaypoint at(double x, double y, double z) {
        return new DnvRouteWaypoint(x, y, z);
    }

    private static OperationResult commit(List<DnvRouteWaypoint> route) {
        DnvTacticalRouteDrafts drafts = new DnvTacticalRouteDrafts();
        // Binds fresh random vehicle ids and takes the draft reference from the projection;
        // orElseThrow fails the test if binding gives no projection.
        DraftRef draft = drafts.bindVehicle(PLAYER, "minecraft:overworld", UUID.randomUUID(), UUID.randomUUID(), 0)
                .projection().orElseThrow().reference();
        return drafts.commit(PLAYER, draft, UUID.randomUUID(), 0, "minecraft:overworld", route, WORLD, 1);
    }

    @Test
    void committedRouteIsStoredAndFlyableOverFlatTerrain() {
        List<DnvRouteWaypoint> route = List.of(at(0, 100, 0), at(40, 100, 0), at(40, 100, 40));
        OperationResult committed = commit(route);
        assertTrue(committed.accepted());
        // The first commit on a fresh drafts object gives revision 1, and the stored waypoints
        // equal the list passed in.
        assertEquals(1, committed.projection().orElseThrow().snapshot().revision());
        assertEquals(route, committed.projection().orElseThrow().snapshot().waypoints());

        // The sampler reports loaded ground at y 64 everywhere, 36 blocks under the route at y
        // 100.
        Result result = DnvAirRouteValidation.validate(route, WORLD, AIR, (x, z) -> TerrainSample.loaded(64));
        assertEquals(Status.EXECUTABLE, result.status());
        // Three waypoints make two segments.
        assertEquals(2, result.segments().size());
        // 40 blocks: 3 steps, 4 stations of 3 lanes per segment.
        assertEquals(24, result.sampleCount());
    }

    @Test
    void nonFiniteCoordinateInAnyAxisBlocksTheRoute() {
        for (DnvRouteWaypoint bad : List.of(at(Double.NaN, 100, 0), at(40, Double.POSITIVE_INFINITY, 0),
                at(40, 100, Double.NEGATIVE_INFINITY))) {
            List<DnvRouteWaypoint> route = List.of(at(0, 100, 0), bad, at(80, 100, 0));
            // Whichever axis holds the bad value, commit reports NON_FINITE_WAYPOINT and
            // validation charges segment 0, the first segment that touches the middle waypoint.
            assertEquals(Issue.NON_FINITE_WAYPOINT, commit(route).issue(), bad.toString());
            Result result = DnvAirRouteValidation.validate(route, WORLD, AIR, (x, z) -> TerrainSample.loaded(64));
            assertEquals(Reason.NON_FINITE_WAYPOINT, result.reason());
            assertEquals(0, result.firstProblemSegmentIndex());
        }
        // A bad first waypoint is charged to segment 0 too.
        assertEquals(0, DnvAirRouteValidation.checkGeometry(List.of(at(Double.NaN, 0, 0)), WORLD)
                .failureSegmentIndex());
    }

    @Test
    void geometryRulesRejectInTheirOrder() {
        // Commit labels two identical waypoints as too close, while checkGeometry reports the same
        // pair as a zero-length segment; 3 blocks apart gives too close.
        assertEquals(Issue.WAYPOINTS_TOO_CLOSE, commit(List.of(at(0, 100, 0), at(0, 100, 0))).issue());
        assertEquals(Reason.ZERO_LENGTH_SEGMENT,
                DnvAirRouteValidation.checkGeometry(List.of(at(0, 100, 0), at(0, 100, 0)), WORLD).reason());
        assertEquals(Reason.WAYPOINTS_TOO_CLOSE,
                DnvAirRouteValidation.checkGeometry(List.of(at(0, 100, 0), at(3, 100, 0)), WORLD).reason());
        // A single 8193-block segment is too long, while the 8000-block segments below pass on
        // their own.
        assertEquals(Issue.SEGMENT_TOO_LONG, commit(List.of(at(0, 100, 0), at(8193, 100, 0))).issue());
        // y 400 lies above the bounds' top of 320.
        assertEquals(Issue.OUTSIDE_WORLD_BOUNDS, commit(List.of(at(0, 100, 0), at(0, 400, 0))).issue());
        List<DnvRouteWaypoint> zigzag = new ArrayList<>();
        // i % 2 * 8000 alternates x between 0 and 8000, giving six waypoints and five 8000-block
        // segments. Index 4 failing means 32000 blocks in total passed and 40000 did not.
        for (int i = 0; i < 6; i++) zigzag.add(at(i % 2 * 8000, 100, 0));
        var tooLong = DnvAirRouteValidation.checkGeometry(zigzag, WORLD);
        assertEquals(Reason.ROUTE_TOO_LONG, tooLong.reason());
        assertEquals(4, tooLong.failureSegmentIndex());
        List<DnvRouteWaypoint> many = new ArrayList<>();
        // Thirty-three waypoints 10 blocks apart exceed the waypoint limit, and validation stops
        // before building any segment.
        for (int i = 0; i < 33; i++) many.add(at(i * 10, 100, 0));
        Result tooMany = DnvAirRouteValidation.validate(many, WORLD, AIR, (x, z) -> TerrainSample.loaded(64));
        assertEquals(Reason.TOO_MANY_WAYPOINTS, tooMany.reason());
        assertTrue(tooMany.segments().isEmpty());
        // A single waypoint forms no segment, so the route is reported incomplete.
        assertEquals(Reason.ROUTE_INCOMPLETE,
                DnvAirRouteValidation.validate(List.of(at(0, 100, 0)), WORLD, AIR, (x, z) -> TerrainSample.loaded(64))
                        .reason());
    }

    @Test
    void terrainBlocksOutrankUnloadedChunksAndTheBudgetCapsSampling() {
        List<DnvRouteWaypoint> route = List.of(at(0, 100, 0), at(40, 100, 0), at(80, 100, 0));
        // The sampler returns unloaded for x below 40, covering segment 0, and ground at 64 up to
        // x 60. Beyond x 60 it returns a ridge at 190 under segment 1. The route's reason and
        // first problem index point at segment 1's terrain, although segment 0's own reason is the
        // unloaded chunk.
        Result ridge = DnvAirRouteValidation.validate(route, WORLD, AIR,
                (x, z) -> x < 40 ? TerrainSample.unloaded() : TerrainSample.loaded(x > 60 ? 190 : 64));
        assertEquals(Status.BLOCKED, ridge.status());
        assertEquals(Reason.TERRAIN_CLEARANCE_EXCEEDS_ENVELOPE, ridge.reason());
        assertEquals(Reason.CHUNK_UNLOADED, ridge.segments().get(0).reason());
        assertEquals(1, ridge.firstProblemSegmentIndex());
        // Climbing from y 100 to y 250 takes the second waypoint outside the air envelope.
        assertEquals(Reason.OUTSIDE_AIR_ENVELOPE, DnvAirRouteValidation.validate(
                List.of(at(0, 100, 0), at(40, 250, 0)), WORLD, AIR, (x, z) -> TerrainSample.loaded(64)).reason());

        // 8000 blocks: 500 steps, 501 stations of 3 lanes, so the third segment is never sampled.
        List<DnvRouteWaypoint> far = List.of(at(0, 100, 0), at(8000, 100, 0), at(16000, 100, 0), at(24000, 100, 0));
        Result budget = DnvAirRouteValidation.validate(far, WORLD, AIR, (x, z) -> TerrainSample.loaded(64));
        // Running out of the budget leaves the route unverified rather than blocked.
        assertEquals(Status.UNVERIFIED, budget.status());
        assertEquals(Reason.SAMPLE_BUDGET_EXCEEDED, budget.reason());
        // The sample count stops exactly at the cap, not past it.
        assertEquals(DnvAirRouteValidation.MAX_TERRAIN_SAMPLES, budget.sampleCount());
        // The third segment's range holds zero samples, since the budget was used up before it.
        assertEquals(0, budget.segments().get(2).sampleRange().sampleCount());
    }
}

package com.telrelin.doggiesnewvehicle.compat;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteProtocol.RequestContext;
import com.telrelin.doggiesnewvehicle.platform.DnvRouteDraftServices;
import com.telrelin.doggiesnewvehicle.route.DnvRouteWaypoint;

import example.Host;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The hover route platform from `dnv hover_platform`: landing, boarding, its gun and a route from the tactical map. */
class HoverPlatformJobsTest {
    private final Host host = Host.start(true);

    private DnvHoverRoutePlatformEntity create() {
        String created = host.run("dnv hover_platform create");
        assertTrue(created.contains("hover_route_platform.created ["), created);
        return host.level.getEntitiesOfClass(DnvHoverRoutePlatformEntity.class, host.player.getBoundingBox().inflate(8)).get(0);
    }

    /** Binds the platform and sends the tactical map's commit of a two-waypoint route east at height 96. */
    private void route(DnvHoverRoutePlatformEntity platform) {
        assertTrue(host.run("dnv hover_platform bind " + platform.getUUID()).contains("hover_route_platform.bound"));
        var draft = DnvRouteDraftServices.routes(host.server).active(host.player.getUUID(), "minecraft:overworld", host.server.getTickCount()).orElseThrow();
        DnvTacticalRouteNetwork.commit(new RequestContext(UUID.randomUUID(), 1), draft.reference(), draft.snapshot().revision(),
                List.of(new DnvRouteWaypoint(0.5, 96, 0.5), new DnvRouteWaypoint(30.5, 96, 0.5)));
        String sent = host.run("tick 1");
        assertTrue(sent.contains("<< doggiesnewvehicle:tactical_route"), sent);
    }

    @Test
    void landedPlatformIsBoardedAndHoldsItsRiderInFlightAndItsGunHasARange() {
        DnvHoverRoutePlatformEntity platform = create();
        assertTrue(host.run("dnv hover_platform land " + platform.getUUID()).contains("hover_route_platform.landing"));
        host.run("tick 200");
        assertTrue(host.run("dnv hover_platform board " + platform.getUUID()).contains("hover_route_platform.boarded"));
        route(platform);
        host.run("dnv hover_platform start " + platform.getUUID());
        host.run("tick 100");
        assertTrue(host.run("dismount").contains("hover_route_platform.exit_unsafe"));
        assertSame(platform, host.player.getVehicle());
        host.run("dnv hover_platform gun claim " + platform.getUUID());
        String shot = host.run("dnv hover_platform gun fire " + platform.getUUID() + " 200 64 200");
        assertTrue(shot.contains("gun.fire.OUT_OF_RANGE"), shot);
    }

    @Test
    void routeFromTheTacticalMapIsFlownThenStoppedAndLanded() {
        DnvHoverRoutePlatformEntity platform = create();
        route(platform);
        String start = host.run("dnv hover_platform start " + platform.getUUID());
        assertTrue(start.contains("hover_route_platform.started [HOLD]"), start);
        String flight = host.run("tick 400");
        assertTrue(platform.getX() > 5 && platform.getY() > 80, flight);
        assertTrue(host.run("dnv hover_platform stop " + platform.getUUID()).contains("hover_route_platform.stopped"));
        assertTrue(host.run("dnv hover_platform land " + platform.getUUID()).contains("hover_route_platform.land"));
    }
}

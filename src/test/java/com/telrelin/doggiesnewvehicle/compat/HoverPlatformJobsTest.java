/*
 * Drives the hover route platform through `dnv hover_platform` console commands and the tactical
 * map screen. Each test creates a platform near the player and finds it within 8 blocks. The route
 * helper binds it, clicks two waypoints on the map and sends them; the tests then start, stop,
 * land or board the platform and check the command replies.
 */
package com.telrelin.doggiesnewvehicle.compat;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;

import example.Host;

import org.junit.jupiter.api.Test;

/** The hover route platform from `dnv hover_platform`: landing, boarding, its gun and a route from the tactical map. */
class HoverPlatformJobsTest {
    private final Host host = Host.start(true);

    private DnvHoverRoutePlatformEntity create() {
        String created = host.run("dnv hover_platform create");
        assertTrue(created.contains("hover_route_platform.created ["), created);
        // Takes the first platform within 8 blocks of the player; throws if the create command
        // left none there.
        return host.level.getEntitiesOfClass(DnvHoverRoutePlatformEntity.class, host.player.getBoundingBox().inflate(8)).get(0);
    }

    /** Binds the platform and draws a two-waypoint route east on the tactical map, then applies it. */
    private void route(DnvHoverRoutePlatformEntity platform) {
        assertTrue(host.run("dnv hover_platform bind " + platform.getUUID()).contains("hover_route_platform.bound"));
        host.run("map");
        host.run("frame");
        // The waypoints sit at x 427 and 433 on row 274; the later "click 2" must produce a
        // tactical_route line in the output.
        host.run("click 1");
        host.run("click 427 274");
        host.run("click 433 274");
        host.run("frame");
        String sent = host.run("click 2");
        assertTrue(sent.contains("<< doggiesnewvehicle:tactical_route"), sent);
        host.run("esc");
    }

    @Test
    void landedPlatformIsBoardedAndHoldsItsRiderInFlightAndItsGunHasARange() {
        DnvHoverRoutePlatformEntity platform = create();
        assertTrue(host.run("dnv hover_platform land " + platform.getUUID()).contains("hover_route_platform.landing"));
        // Waits 200 ticks for the landing before boarding.
        host.run("tick 200");
        assertTrue(host.run("dnv hover_platform board " + platform.getUUID()).contains("hover_route_platform.boarded"));
        route(platform);
        host.run("dnv hover_platform start " + platform.getUUID());
        host.run("tick 100");
        // A dismount in mid-flight is refused as unsafe, and the player stays on the platform.
        assertTrue(host.run("dismount").contains("hover_route_platform.exit_unsafe"));
        assertSame(platform, host.player.getVehicle());
        host.run("dnv hover_platform gun claim " + platform.getUUID());
        // The target at 200 64 200 is far from where the platform flies, so the gun reports it as
        // out of range.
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
        // After 400 ticks the platform must be east of x 5 and above y 80; the tick output becomes
        // the failure message.
        assertTrue(platform.getX() > 5 && platform.getY() > 80, flight);
        assertTrue(host.run("dnv hover_platform stop " + platform.getUUID()).contains("hover_route_platform.stopped"));
        // The check matches any reply starting with hover_route_platform.land, which includes
        // landing.
        assertTrue(host.run("dnv hover_platform land " + platform.getUUID()).contains("hover_route_platform.land"));
    }
}

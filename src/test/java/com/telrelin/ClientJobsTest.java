/*
 * Drives the client through text commands on a Host and checks its console output, the open screen
 * and the game state. A fresh host starts before every test, and the helpers spawn entities
 * directly into its level. Several tests expect a line beginning "<<" with a payload id, or "> "
 * with a shown message. Any "!" in the checked output fails the test.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardEntity;
import com.telrelin.doggiesnewvehicle.entity.DnvM1YunlongEntity;
import com.telrelin.libertad.ship.LibertadEntity;

import example.Host;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client jobs under --client, reached through the host's console lines. */
class ClientJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start(true);
    }

    private Entity spawn(String id, double x, double y, double z) {
        // The type is looked up by its registry id string, so the same helper serves every mod's
        // namespace.
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)).create(host.level);
        entity.moveTo(x, y, z, 0, 0);
        host.level.addFreshEntity(entity);
        // The entity is returned even if the level refused it; the frame test checks that case
        // itself.
        return entity;
    }

    private String screen() {
        // Only the simple class name is compared, and null means no screen is open.
        return host.client.minecraft.screen == null ? null : host.client.minecraft.screen.getClass().getSimpleName();
    }

    @Test
    void carrierPanelKeyOpensTheStationAndItsDeckManagesTheStorage() {
        host.run("carriercube spawn");
        // The hint names O as the panel key and appears after one tick.
        assertTrue(host.run("tick 1").contains("> Panel hint: O\n"));
        host.run("key key.dnvcarriercube.panel");
        assertEquals("CubeStationScreen", screen());
        host.run("click 1");
        // Button 1 and then button 4 reach the storage screen, which also opens a container menu
        // on the player.
        assertTrue(host.run("click 4").contains("screen: com.telrelin.carriercube.CubeStorageScreen"));
        assertTrue(host.player.containerMenu != null);
        // Escape must close both the screen and the menu.
        host.run("esc");
        assertNull(screen());
        assertNull(host.player.containerMenu);
        host.run("dismount");
        // Once the player has dismounted, the same key opens nothing.
        host.run("key key.dnvcarriercube.panel");
        assertNull(screen());
    }

    @Test
    void carrierPanelFollowsTheSeatTheClientSeesOpeningAviationInSeatTwoOnly() {
        host.run("carriercube spawn");
        host.run("carriercube hover");
        // Twenty ticks pass before the seat change.
        host.tick(20);
        host.run("carriercube seat 2");
        host.run("key key.dnvcarriercube.panel");
        String panel = host.run("screen");
        // Seat 2 gets the panel with a Board button but no Map tab; seat 3 gets no panel.
        assertTrue(panel.contains("Button \"Board\"") && !panel.contains("Map tab"), panel);
        host.run("esc");
        host.run("carriercube seat 3");
        host.run("key key.dnvcarriercube.panel");
        assertNull(screen());
    }

    @Test
    void aircraftFlightModeKeyHoversAndSendsTheSight() {
        host.run("ride " + spawn("dnvcarriercube:aircraft", 0, 64, 0).getId());
        String out = host.run("key key.dnvcarriercube.flight_mode");
        assertTrue(out.contains("> message.dnvcarriercube.hover_mode"), out);
        String next = host.run("tick 1");
        assertTrue(next.contains("<< dnvcarriercube:hover_sight"), next);
        assertFalse(next.contains("!"), next);
    }

    @Test
    void remoteWeaponConnectorOpensTheConsoleWhoseClaimIsAnsweredAndCloseEndsIt() {
        host.run("give doggiesnewvehicle:m1_yunlong_deployer");
        // The M1 id is taken from the last M1 found among all entities, or stays -1 if none was
        // spawned.
        host.run("useon 0 63 8");
        int m1 = -1;
        for (Entity entity : host.level.getEntities().getAll()) {
            if (entity instanceof DnvM1YunlongEntity) m1 = entity.getId();
        }
        host.run("give doggiesnewvehicle:remote_weapon_station");
        host.run("useon 3 63 0");
        host.run("give doggiesnewvehicle:remote_weapon_connector");
        // The connector is used on the block, then on the M1, then on the block again; only after
        // the third use must the console screen be open.
        host.run("useon 3 64 0");
        host.run("useentity " + m1);
        host.run("useon 3 64 0");
        assertEquals("DnvRemoteWeaponScreen", screen());
        host.run("click 4");
        String claim = host.run("click 0");
        assertTrue(claim.contains("<< doggiesnewvehicle:rws_management/0") && claim.contains("<< doggiesnewvehicle:rws_management/1"), claim);
        assertTrue(claim.contains("  9 Button \"Rws release\"\n"), "camera mode: " + claim);
        // 300 ticks pass with the console open, and no heartbeat may expire.
        String open = host.run("tick 300");
        assertFalse(open.contains("HEARTBEAT_EXPIRED"), "the console's heartbeats hold the session: " + open);
        // Button 9, the release button, must close the screen and the menu and leave the player
        // riding nothing.
        host.run("click 9");
        assertNull(screen());
        assertNull(host.player.containerMenu);
        assertNull(host.player.getVehicle());
    }

    @Test
    void helmSecondariesKeyTogglesTheShipsSecondaries() {
        // The water layer lies around the spawn point at y 63.5.
        host.run("fill -30 63 -80 30 63 80 minecraft:water");
        Entity ship = spawn("libertad:libertad", 0.5, 63.5, 0.5);
        host.run("ride " + ship.getId());
        // The first rider must take seat 0.
        assertEquals(0, ((LibertadEntity) ship).getSeatIndex(host.player));
        String out = host.run("key key.libertad.secondaries");
        assertTrue(out.contains("<< libertad:controls/0") && out.contains("> message.libertad.control."), out);
    }

    @Test
    void blizzardModeKeySwitchesTheRiddenTanksMode() {
        DnvBlizzardEntity tank = (DnvBlizzardEntity) spawn("doggievehicle:blizzard", 5, 64, 5);
        host.run("charge " + tank.getId() + " 1000000");
        host.run("ride " + tank.getId());
        boolean before = tank.mode2();
        assertTrue(host.run("key key.doggiesnewvehicle.blizzard_mode").contains("<< doggiesnewvehicle:vehicle_mode/0"));
        assertEquals(!before, tank.mode2());
    }

    @Test
    void frameDrawsOneOfEachEntityTypeThroughItsRenderer() {
        int n = 0;
        int i = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (host.client.minecraft.getEntityRenderDispatcher().hasRenderer(type)) {
                // Spawns sit in rows of six, 40 blocks apart. For example, i = 7 lands at x = 10 +
                // 40 * 1 = 50 and z = 10 + 40 * (7 / 6) = 50.
                Entity entity = spawn(EntityType.getKey(type).toString(), 10 + 40 * (i % 6), 64, 10 + 40 * (i++ / 6));
                // Counts only the entities the level actually holds, so the frame must draw
                // exactly these.
                if (host.level.getEntity(entity.getId()) == entity) n++;
            }
        }
        host.run("tick 0");
        String frame = host.run("frame");
        // One "render #" entry per counted entity; the regex flag (?s) lets "." match across line
        // breaks.
        assertEquals(n, frame.split("render #").length - 1, frame);
        assertTrue(frame.matches("(?s).*render #\\d+ doggievehicle:hexbot: [1-9]\\d* vertices.*"), frame);
        assertTrue(frame.matches("(?s).*render #\\d+ doggievehicle:hover_route_platform: [1-9]\\d* vertices.*"), frame);
        assertFalse(frame.contains("!"), frame);
    }
}

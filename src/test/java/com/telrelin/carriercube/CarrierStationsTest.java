/*
 * Puts the player at a freshly spawned carrier's helm before each test, then checks seat switching
 * by command and the radar's structure filter. Seat numbers in commands start at 1, while
 * getSeatIndex starts at 0.
 */
package com.telrelin.carriercube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The carrier's stations from its helm: the three seats the commands address, and the radar's structure filter. */
class CarrierStationsTest {
    private Host host;
    private CubeVehicle carrier;

    @BeforeEach
    void atTheHelm() {
        // A new host per test, with the spawned carrier read as the player's vehicle. Seat index 0
        // is the helm.
        host = Host.start(true);
        host.run("carriercube spawn");
        carrier = (CubeVehicle) host.player.getVehicle();
        assertEquals(0, carrier.getSeatIndex(host.player));
    }

    @Test
    void seatThreeIsTheCarriersThirdSeat() {
        host.run("carriercube seat 3");
        // Command seat 3 maps to index 2, and seat 1 back to index 0.
        assertEquals(2, carrier.getSeatIndex(host.player));
        host.run("carriercube seat 1");
        assertEquals(0, carrier.getSeatIndex(host.player));
    }

    @Test
    void radarFiltersByAVanillaStructureTypeOnly() {
        host.run("carriercube scan");
        // Polls one tick at a time, up to 600 ticks, until the bridge view reports the scan done.
        for (int tick = 0; tick < 600 && !carrier.bridgeView().getBoolean("scanned"); tick++) host.tick(1);
        assertTrue(carrier.bridgeView().getBoolean("scanned"));
        assertTrue(CubeRadar.structureTypes(host.level).contains(net.minecraft.nbt.StringTag.valueOf("minecraft:village_plains")));

        host.run("carriercube radar_page true 0 minecraft:village_plains");
        assertEquals("minecraft:village_plains", carrier.bridgeView().getCompound("radarPage").getString("filter"));
        // An unknown structure id is rejected, and the earlier filter stays in place.
        host.run("carriercube radar_page true 0 minecraft:no_such_structure");
        assertEquals("minecraft:village_plains", carrier.bridgeView().getCompound("radarPage").getString("filter"));
    }
}

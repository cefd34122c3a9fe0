package com.telrelin.doggiesnewvehicle.weapons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import org.junit.jupiter.api.Test;

/** On foot, SuperbWarfare's fire message fires the held DSX-1: a bullet, and its trail sent to the player; a frame draws it in hand. */
class Dsx1FireTest {
    @Test
    void fireShootsABulletThatSendsItsTrail() {
        Host host = Host.start(true);
        host.run("give doggiesnewvehicle:dsx1");
        String held = host.run("frame");
        assertTrue(held.contains("hand doggiesnewvehicle:dsx1: 32 vertices"), held);
        String shot = host.run("fire");
        assertTrue(shot.contains("superbwarfare:projectile"), shot);
        String flight = host.run("tick 3");
        assertTrue(flight.contains("<< doggiesnewvehicle:dsx1_trails"), flight);
        host.run("tick 2");
        String bolt = host.run("frame");
        assertTrue(bolt.contains("hand doggiesnewvehicle:dsx1: 32 vertices"), bolt);
        host.run("slot 5");
        assertFalse(host.run("frame").contains("hand "));
    }
}

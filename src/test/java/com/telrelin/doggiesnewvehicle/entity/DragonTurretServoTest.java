package com.telrelin.doggiesnewvehicle.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import org.junit.jupiter.api.Test;

/** A crewless dragon turret charges its profile's servo cost, not the M1's 8 FE, when it turns. */
class DragonTurretServoTest {
    @Test
    void flak88AimsOnlyWithItsOwnServoCostAndPaysOncePerTick() {
        Host host = Host.start(true);
        host.run("summon doggievehicle:dragon_flak88 0 64 8");
        DnvDragonTurretEntity flak = null;
        for (var entity : host.level.getEntities().getAll()) {
            if (entity instanceof DnvDragonTurretEntity turret) flak = turret;
        }
        assertEquals(6, flak.profile().servo);
        assertTrue(host.player.startRiding(flak, true));
        host.player.setYRot(90);

        flak.setEnergy(5);
        flak.adjustTurretAngle();
        assertEquals(0.0F, flak.getTurretYRot(), "5 FE is below the flak 88's servo cost");

        flak.setEnergy(6);
        flak.adjustTurretAngle();
        float turned = flak.getTurretYRot();
        assertNotEquals(0.0F, turned);
        assertEquals(0, flak.getEnergy());

        // The tick is paid for: it keeps turning at no further cost.
        flak.adjustTurretAngle();
        assertNotEquals(turned, flak.getTurretYRot());
        assertEquals(0, flak.getEnergy());
    }
}

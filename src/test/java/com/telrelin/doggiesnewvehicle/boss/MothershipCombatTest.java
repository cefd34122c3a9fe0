/*
 * Checks the mothership's attacks on a summoned tank: its weapon stations do damage, a bay drops a
 * Noise next to the tank, and the doomsday beam locks and then charges. run fails on "! " output,
 * and last takes the newest entity of a type. The doomsday test steps the host tick by tick and
 * refills the tank's health each tick, so the tank stays alive as a target while the beam's render
 * timers are watched.
 */
package com.telrelin.doggiesnewvehicle.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.entity.DnvMothershipEntity;
import com.telrelin.noise.entity.NoiseVehicleEntity;

import example.Host;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The mothership fires its stations, drops a Noise next to a target and locks its doomsday beam. */
class MothershipCombatTest {
    private final Host host = Host.start(true);

    private <T extends Entity> T last(Class<T> type) {
        T last = null;
        for (Entity entity : host.level.getEntities().getAll()) if (type.isInstance(entity)) last = type.cast(entity);
        return last;
    }

    private String run(String line) {
        String out = host.run(line);
        assertFalse(out.contains("! "), out);
        return out;
    }

    @Test
    void stationsFireOnATargetAndABayDropsANoiseNextToIt() {
        run("give doggiesnewvehicle:ses_executor_of_truth_deployer");
        run("useon 0 63 20");
        // The tank is summoned only after 1150 ticks, once the ship has arrived.
        run("tick 1150");
        run("summon doggievehicle:apocalypse 20 64 30");
        VehicleEntity tank = last(VehicleEntity.class);
        String fight = run("tick 300");
        assertTrue(tank.getHealth() < tank.getMaxHealth());
        NoiseVehicleEntity drop = last(NoiseVehicleEntity.class);
        // The Noise must spawn during the fight, shown by its "+ #id" line, and land within 16
        // blocks of the tank.
        assertTrue(fight.contains("+ #" + drop.getId() + " doggievehicle:noise"));
        assertTrue(drop.distanceTo(tank) < 16, "dropped next to its target");
    }

    @Test
    void doomsdayBeamLocksThenChargesOnATargetThatStays() {
        run("give doggiesnewvehicle:ses_executor_of_truth_deployer");
        run("useon 0 63 20");
        DnvMothershipEntity ship = last(DnvMothershipEntity.class);
        run("summon doggievehicle:apocalypse 0 64 45");
        VehicleEntity tank = last(VehicleEntity.class);
        // renderShotStarted stays negative until a shot starts; the loop waits up to 400 ticks for
        // it.
        for (int i = 0; i < 400 && ship.renderShotStarted() < 0; i++) {
            // The refill keeps the tank from dying, so the ship cannot switch target or drop the
            // lock.
            tank.setHealth(tank.getMaxHealth());
            host.tick(1);
        }
        long started = ship.renderShotStarted();
        assertTrue(started >= 0);
        assertTrue(tank.hasGlowingTag(), "locking marks the target");
        for (int i = 0; i < 120; i++) {
            tank.setHealth(tank.getMaxHealth());
            host.tick(1);
        }
        // The shot start time has not moved in 120 ticks and no abort has begun, so the lock went
        // on to a charge.
        assertEquals(started, ship.renderShotStarted());
        assertTrue(ship.renderAbortStarted() < 0);
        assertFalse(tank.hasGlowingTag(), "charging lets the mark go");
    }
}

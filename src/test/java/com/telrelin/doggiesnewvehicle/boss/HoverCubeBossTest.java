/*
 * Checks that a hover cube boss warns a player crewing a tank and then lands a Noise near that
 * tank. The player is put in survival and seated in the tank. The first 40 ticks must bring the
 * warning and no Noise, and the next 60 must land a Noise at a set horizontal distance.
 */
package com.telrelin.doggiesnewvehicle.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.noise.entity.NoiseVehicleEntity;

import example.Host;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The hover cube warns the crew of a target it sees and then lands a Noise near it. */
class HoverCubeBossTest {
    private final Host host = Host.start(true);

    /**
     * Returns the last entity of the type in iteration order, or null.
     */
    private <T extends Entity> T last(Class<T> type) {
        T last = null;
        for (Entity entity : host.level.getEntities().getAll()) if (type.isInstance(entity)) last = type.cast(entity);
        return last;
    }

    @Test
    void warnsTheTargetsCrewThenLandsANoiseTenToTwelveBlocksAway() {
        // Survival mode is needed, since the other boss tests show that creative players are
        // ignored.
        host.run("gamemode survival");
        host.run("summon doggievehicle:hover_cube_boss 0 70 20");
        host.run("summon doggievehicle:apocalypse 20 64 40");
        VehicleEntity tank = last(VehicleEntity.class);
        host.run("ride " + tank.getId());
        String warned = host.run("tick 40");
        assertTrue(warned.contains("> message.doggiesnewvehicle.hover_cube_boss.warning"), warned);
        // The warning comes before any Noise exists.
        assertEquals(null, last(NoiseVehicleEntity.class));
        String landed = host.run("tick 60");
        assertFalse(landed.contains("! "), landed);
        NoiseVehicleEntity noise = last(NoiseVehicleEntity.class);
        // The distance is horizontal only, since the Noise's height is not checked.
        double distance = Math.hypot(noise.getX() - tank.getX(), noise.getZ() - tank.getZ());
        assertTrue(distance >= 10 && distance <= 12.5, "distance " + distance);
    }
}

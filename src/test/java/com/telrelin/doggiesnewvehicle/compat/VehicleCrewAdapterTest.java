/*
 * Drives a started host through text commands to check the vehicle crew core. One test binds the
 * core by a sneaking use on a summoned plain vehicle and reads the bound tooltip. It then loads
 * the core into that vehicle, designates a zombie through the combat command and ticks until a
 * cannon shell is spawned and the zombie is hurt. The other test checks that binding onto the
 * Blizzard is refused and leaves the item unconfigured.
 */
package com.telrelin.doggiesnewvehicle.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import example.Host;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The shipped crew adapter is for SuperbWarfare's own plain vehicle: its crew shoots a designated zombie; the Blizzard has none. */
class VehicleCrewAdapterTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test runs on its
     * own started host.
     */
    private final Host host = Host.start(true);

    @Test
    void crewCoreCrewShootsTheDesignatedZombie() {
        host.run("summon superbwarfare:plain_vehicle 12 64 0");
        host.run("summon minecraft:zombie 40 64 0");
        // The two boxes around x 12 and x 40 separate the summoned vehicle from the zombie; get(0)
        // throws if a summon left nothing inside its box.
        Entity vehicle = host.level.getEntitiesOfClass(VehicleEntity.class, new AABB(0, 60, -4, 20, 70, 4)).get(0);
        Zombie zombie = host.level.getEntitiesOfClass(Zombie.class, new AABB(30, 60, -4, 50, 70, 4)).get(0);
        host.run("give doggiesnewvehicle:vehicle_crew_core");
        // Sneak is on only for the binding use below and is switched off again before the core is
        // loaded.
        host.run("sneak on");
        assertTrue(host.run("useentity " + vehicle.getId()).contains("vehicle_crew_core.bound"));
        String tooltip = host.run("tooltip");
        // Passing the tooltip as the message prints the whole text when either expected line is
        // missing.
        assertTrue(tooltip.contains("vehicle: superbwarfare:plain_vehicle\n") && tooltip.contains("stations: 1 1\n"), tooltip);
        host.run("sneak off");
        host.run("load " + vehicle.getId() + " doggiesnewvehicle:vehicle_crew_core");
        host.run("dnv combat " + vehicle.getUUID() + " designate " + zombie.getUUID());
        StringBuilder out = new StringBuilder();
        // Forty single ticks are run and every tick's output is kept, so the shell's registry id
        // can be searched for afterwards.
        for (int tick = 0; tick < 40; tick++) out.append(host.run("tick 1"));
        assertTrue(out.toString().contains("superbwarfare:cannon_shell"), out::toString);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), out::toString);
    }

    @Test
    void crewCoreIsNotAllowedOnTheBlizzard() {
        host.run("summon doggievehicle:blizzard 12 64 0");
        host.run("give doggiesnewvehicle:vehicle_crew_core");
        host.run("sneak on");
        Entity blizzard = host.level.getEntitiesOfClass(VehicleEntity.class, new AABB(0, 60, -4, 20, 70, 4)).get(0);
        String refused = host.run("useentity " + blizzard.getId());
        assertTrue(refused.contains("vehicle_crew_core.bind_failed [VEHICLE_NOT_ALLOWED]"), refused);
        // After the refused bind, the held core still shows the unconfigured tooltip.
        assertTrue(host.run("tooltip").contains("tooltip: Vehicle crew core\n  Vehicle crew core unconfigured\n"));
        // Switching to hotbar slot 1 leaves the hand empty, and the tooltip command then reports
        // the "!" line instead of a tooltip.
        host.run("slot 1");
        assertTrue(host.run("tooltip").contains("! No item is held"));
    }
}

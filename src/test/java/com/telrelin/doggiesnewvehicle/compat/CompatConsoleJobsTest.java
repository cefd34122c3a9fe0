package com.telrelin.doggiesnewvehicle.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The compat jobs, run as console lines. */
class CompatConsoleJobsTest {
    private final Host host = Host.start(true);

    private Entity last(String type) {
        Entity found = null;
        for (Entity entity : host.level.getEntities().getAll()) {
            if (type.equals(entity.getEncodeId())) found = entity;
        }
        return found;
    }

    @Test
    void crewCoreInTheApocalypseAnswersCombatCommands() {
        host.run("summon doggievehicle:apocalypse 12 64 0");
        Entity tank = last("doggievehicle:apocalypse");
        host.run("give doggiesnewvehicle:vehicle_crew_core");
        host.run("sneak on");
        assertTrue(host.run("useentity " + tank.getId()).contains("vehicle_crew_core.bound"));
        host.run("sneak off");
        assertTrue(host.run("use").contains("<< doggiesnewvehicle:vehicle_crew_config/0"));
        host.run("load " + tank.getId() + " held");
        host.run("summon minecraft:zombie 20 64 6");
        host.run("player Bob");
        Entity bob = host.player;
        host.run("player Dev");
        String combat = "dnv combat " + tank.getUUID() + " ";
        assertTrue(host.run("dnv combat").contains("combat.vehicle [entity.doggievehicle.apocalypse"));
        assertTrue(host.run(combat + "status").contains("combat.status"));
        assertTrue(host.run(combat + "targets").contains("combat.targets [1]"));
        assertTrue(host.run(combat + "designate " + last("minecraft:zombie").getUUID()).contains("designate_accepted"));
        assertTrue(host.run(combat + "cancel").contains("cancel_accepted"));
        assertTrue(host.run(combat + "designate " + bob.getUUID()).contains("rejected [PVP_FORBIDDEN]"));
    }
}

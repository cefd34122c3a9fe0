package com.telrelin.doggiesnewvehicle.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrelin.doggiesnewvehicle.armored.DnvApocalypseEntity;

import example.Host;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The shipped crew adapter document lets a crew core bind to the Apocalypse, and `dnv combat` lists the tank holding it. */
class VehicleCrewAdapterTest {
    @Test
    void crewCoreBindsToTheApocalypse() {
        Host host = Host.start(true);
        host.run("summon doggievehicle:apocalypse 12 64 0");
        DnvApocalypseEntity tank = host.level.getEntitiesOfClass(DnvApocalypseEntity.class, new AABB(0, 60, -4, 20, 70, 4)).get(0);
        var inspection = DnvSbwVehicleCrewAdapter.inspect(tank,
                DnvVehicleCrewServices.sbwCatalog().find(DnvApocalypseEntity.TYPE_ID).orElseThrow());
        assertTrue(inspection.accepted(), inspection::toString);
        host.run("give doggiesnewvehicle:vehicle_crew_core");
        host.player.setShiftKeyDown(true);
        host.run("useentity " + tank.getId());
        assertTrue(host.player.receivedMessages.contains(
                Component.translatable("message.doggiesnewvehicle.vehicle_crew_core.bound")), host.player.receivedMessages::toString);
        host.run("load " + tank.getId() + " doggiesnewvehicle:vehicle_crew_core");
        String listed = host.run("dnv combat");
        assertTrue(listed.contains("> message.doggiesnewvehicle.combat.vehicle"), listed);
    }
}

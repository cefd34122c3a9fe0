/*
 * Starts the client-side host once and checks that all three mods' entities, items, sounds and
 * menus are in the built-in registries, that their console command roots exist and that their
 * network payloads are registered. Every check only asks whether an id is present, so a
 * registration can pass with the wrong contents.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

/** The three mods start through the host example, client side included, and every registration completes. */
class ModStartTest {

    /**
     * Passes each id as the failure message, so a failing run names the first missing id. Ids
     * after it are not checked.
     */
    private static void assertRegistered(Registry<?> registry, String... ids) {
        for (String id : ids) {
            assertTrue(registry.containsKey(ResourceLocation.parse(id)), id);
        }
    }

    @Test
    void modsRegisterTheirContentCommandsAndPayloads() {
        Host host = Host.start(true);

        assertRegistered(BuiltInRegistries.ENTITY_TYPE,
                "doggievehicle:jingzhe_turret", "doggievehicle:combat_proxy", "doggievehicle:m1_yunlong",
                "doggiesnewvehicle:remote_weapon_seat", "doggievehicle:hover_route_platform",
                "doggievehicle:noise", "dnvcarriercube:carrier", "dnvcarriercube:feiying_missile", "libertad:libertad");
        assertRegistered(BuiltInRegistries.ITEM,
                "doggiesnewvehicle:dsx1", "doggiesnewvehicle:vehicle_crew_core",
                "doggiesnewvehicle:remote_weapon_connector", "doggiesnewvehicle:noise_deployer",
                "dnvcarriercube:hull_section", "libertad:libertad_deployer");
        assertRegistered(BuiltInRegistries.SOUND_EVENT,
                "doggiesnewvehicle:jingzhe_wreck_warning", "dnvcarriercube:idle", "libertad:main_cannon_fire");
        assertRegistered(BuiltInRegistries.MENU, "dnvcarriercube:hangar");
        // Checks only that some menu is registered under the doggiesnewvehicle namespace, because
        // no exact menu id is asserted for that mod.
        assertTrue(BuiltInRegistries.MENU.keySet().stream().anyMatch(id -> id.getNamespace().equals("doggiesnewvehicle")));

        // The command roots are looked up as direct children of the dispatcher root, so a command
        // registered only under another literal would fail here.
        assertNotNull(host.dispatcher.getRoot().getChild("carriercube"));
        assertNotNull(host.dispatcher.getRoot().getChild("dnv"));

        // Payload ids carry a "/0" suffix after the payload path. The lookup must use that exact
        // form to find them.
        assertNotNull(PayloadRegistrar.find(ResourceLocation.parse("libertad:controls/0")));
        assertNotNull(PayloadRegistrar.find(ResourceLocation.parse("dnvcarriercube:hover_sight/0")));
        assertNotNull(PayloadRegistrar.find(ResourceLocation.parse("doggiesnewvehicle:rws_management/0")));
    }
}

package com.telrelin.doggiesnewvehicle.artillery;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import org.junit.jupiter.api.Test;

/** The blueprint loot modifier, named by NeoForge's global list in the mod's data, on a `loot` roll of the SuperbWarfare tables. */
class BlueprintLootTest {
    @Test
    void blueprintBoxRollAddsABlueprintOnItsChanceAndOtherTablesNone() {
        Host host = Host.start(true);
        // One in twenty: 400 rolls all missing would be a one-in-a-billion run.
        String out = "";
        for (int i = 0; i < 400 && !out.contains("_blueprint"); i++) {
            out = host.run("loot superbwarfare:containers/blueprints");
            assertTrue(out.contains("> Gave 1 minecraft:paper"), out);
        }
        assertTrue(out.matches("(?s).*> Gave 1 minecraft:paper, 1 doggiesnewvehicle:\\w+_blueprint from .*"), out);
        for (int i = 0; i < 20; i++) {
            out = host.run("loot minecraft:chests/simple_dungeon");
            assertFalse(out.contains("_blueprint"), out);
        }
        assertTrue(host.run("loot superbwarfare:chests/unknown").contains("! Unknown loot table"));
    }
}

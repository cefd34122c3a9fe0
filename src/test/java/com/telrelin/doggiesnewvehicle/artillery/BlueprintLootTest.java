package com.telrelin.doggiesnewvehicle.artillery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;

/** The blueprint loot modifier, named by NeoForge's global list in the mod's data, on a roll of the SuperbWarfare tables. */
class BlueprintLootTest {
    // Seed 0 draws 0 first from nextInt(20): the blueprint box's one-in-twenty chance passes.
    private static RandomSource fixed() {
        return new RandomSource.JavaRandom(new Random(0));
    }

    @Test
    void blueprintBoxRollAddsOneBlueprintAndOtherTablesNone() {
        Host.start(true);
        var loot = new LootTable(ResourceLocation.parse("superbwarfare:containers/blueprints")).getRandomItems(fixed());
        assertEquals(1, loot.size());
        assertTrue(BuiltInRegistries.ITEM.getKey(loot.get(0).getItem()).getPath().endsWith("_blueprint"), loot::toString);
        assertTrue(new LootTable(ResourceLocation.parse("minecraft:chests/simple_dungeon")).getRandomItems(fixed()).isEmpty());
    }
}

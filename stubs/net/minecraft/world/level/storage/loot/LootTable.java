// Stand-in for Minecraft's LootTable: a table rolled by id; its own pools are data not in this tree, so a roll yields what NeoForge's global loot modifiers add.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.CommonHooks;

public class LootTable {
    private final ResourceLocation id;

    public LootTable(ResourceLocation id) {
        this.id = id;
    }

    /** Rolls the table with the given random, then lets every global loot modifier change the result. */
    public ObjectArrayList<ItemStack> getRandomItems(RandomSource random) {
        return CommonHooks.modifyLoot(id, new ObjectArrayList<>(), new LootContext(id, random));
    }
}

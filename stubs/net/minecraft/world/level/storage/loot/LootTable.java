// Stand-in for Minecraft's LootTable: a table rolled by id from its data (pools of rolls and weighted item entries), then NeoForge's global loot modifiers.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.CommonHooks;

public class LootTable {
    private final ResourceLocation id;
    private final JsonObject data;

    /** data: the table's file, data/<namespace>/loot_table/<path>.json. */
    public LootTable(ResourceLocation id, JsonObject data) {
        this.id = id;
        this.data = data;
    }

    /** Each pool rolls its "rolls" times, each roll one item of an entry picked by "weight" (1 when absent); then every global loot modifier changes the result. */
    public ObjectArrayList<ItemStack> getRandomItems(RandomSource random) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        for (JsonElement pool : data.getAsJsonArray("pools")) {
            int total = 0;
            for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                total += weight(entry);
            }
            for (int roll = pool.getAsJsonObject().get("rolls").getAsInt(); roll > 0; roll--) {
                int pick = random.nextInt(total);
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    if ((pick -= weight(entry)) < 0) {
                        items.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.getAsJsonObject().get("name").getAsString()))));
                        break;
                    }
                }
            }
        }
        return CommonHooks.modifyLoot(id, items, new LootContext(id, random));
    }

    private static int weight(JsonElement entry) {
        return entry.getAsJsonObject().has("weight") ? entry.getAsJsonObject().get("weight").getAsInt() : 1;
    }
}

// Stand-in for NeoForge's LootModifierManager: the data reload listener that reads the global loot modifier list and the modifiers it names.
package net.neoforged.neoforge.common.loot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class LootModifierManager extends SimpleJsonResourceReloadListener {
    /** data/neoforge/loot_modifiers/global_loot_modifiers.json: {"entries": [modifier ids, in order]}. */
    private static final ResourceLocation LIST = ResourceLocation.fromNamespaceAndPath("neoforge", "global_loot_modifiers");
    private static List<IGlobalLootModifier> modifiers = List.of();

    public LootModifierManager() {
        super(new Gson(), "loot_modifiers");
    }

    /** Each listed id names data/<namespace>/loot_modifiers/<path>.json, decoded by the codec its "type" names. */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<IGlobalLootModifier> loaded = new ArrayList<>();
        if (files.containsKey(LIST)) {
            for (JsonElement entry : files.get(LIST).getAsJsonObject().getAsJsonArray("entries")) {
                JsonObject modifier = files.get(ResourceLocation.parse(entry.getAsString())).getAsJsonObject();
                loaded.add(NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS
                        .get(ResourceLocation.parse(modifier.get("type").getAsString())).decode(modifier));
            }
        }
        modifiers = List.copyOf(loaded);
    }

    /** The modifiers of the last reload, in the list's order. */
    public static List<IGlobalLootModifier> getAllLootMods() {
        return modifiers;
    }
}

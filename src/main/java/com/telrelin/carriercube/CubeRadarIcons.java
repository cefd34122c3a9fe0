/*
 * Maps structure ids, plus the radar's slime and portal pseudo-types, to a display item and a
 * translated name. The table is filled once when the class loads, by resolving vanilla item names
 * through the item registry. Ids not in the table fall back to a map item and their literal id
 * text.
 */
package com.telrelin.carriercube;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class CubeRadarIcons {
    /**
     * Insertion order keeps the table in the order it is declared below.
     */
    private static final Map<String, ItemStack> ICONS = new LinkedHashMap<>();

    /**
     * The item name is always looked up in the minecraft namespace.
     */
    private static void add(String id, String item) {
        ICONS.put(id, new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("minecraft", item))));
    }

    static {
        add("minecraft:ancient_city", "echo_shard");
        add("minecraft:bastion_remnant", "gilded_blackstone");
        add("minecraft:buried_treasure", "heart_of_the_sea");
        add("minecraft:desert_pyramid", "gold_ingot");
        add("minecraft:end_city", "shulker_shell");
        add("minecraft:fortress", "blaze_rod");
        add("minecraft:igloo", "snowball");
        add("minecraft:jungle_pyramid", "tripwire_hook");
        add("minecraft:mansion", "totem_of_undying");
        add("minecraft:mineshaft", "iron_pickaxe");
        add("minecraft:mineshaft_mesa", "golden_pickaxe");
        add("minecraft:monument", "prismarine_shard");
        add("minecraft:nether_fossil", "bone");
        add("minecraft:ocean_ruin_cold", "prismarine_crystals");
        add("minecraft:ocean_ruin_warm", "nautilus_shell");
        add("minecraft:pillager_outpost", "crossbow");
        add("minecraft:shipwreck", "oak_boat");
        add("minecraft:shipwreck_beached", "spruce_boat");
        add("minecraft:stronghold", "stone_bricks");
        add("minecraft:swamp_hut", "cauldron");
        add("minecraft:trail_ruins", "brush");
        add("minecraft:ruined_portal", "obsidian");
        add("minecraft:ruined_portal_desert", "sandstone");
        add("minecraft:ruined_portal_jungle", "jungle_leaves");
        add("minecraft:ruined_portal_mountain", "stone");
        add("minecraft:ruined_portal_nether", "netherrack");
        add("minecraft:ruined_portal_ocean", "kelp");
        add("minecraft:ruined_portal_swamp", "lily_pad");
        add("minecraft:village_desert", "cactus");
        add("minecraft:village_plains", "bell");
        add("minecraft:village_savanna", "acacia_sapling");
        add("minecraft:village_snowy", "snow_block");
        add("minecraft:village_taiga", "spruce_sapling");
        add(CubeRadar.SLIME, "slime_ball");
        add(CubeRadar.PORTAL, "ender_eye");
    }

    /**
     * Returns the same stored stack instance on every call for a known id.
     */
    static ItemStack icon(String id) {
        return ICONS.getOrDefault(id, Items.MAP.getDefaultInstance());
    }

    /**
     * The namespace is dropped from the key. For example, "minecraft:ancient_city" becomes
     * "radar.dnvcarriercube.ancient_city", and SLIME becomes "radar.dnvcarriercube.slime_chunk".
     * Unknown ids are shown as literal text.
     */
    static Component name(String id) {
        return ICONS.containsKey(id)
                ? Component.translatable("radar.dnvcarriercube." + id.substring(id.indexOf(':') + 1))
                : Component.literal(id);
    }
}

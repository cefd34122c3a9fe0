// Stand-in for Minecraft's Items: the vanilla items the mods and the shipped data name, registered under minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    /**
     * Air, map and compass are plain Item objects here, whereas Minecraft uses its block-backed
     * air item, EmptyMapItem and CompassItem.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item MAP = register("map", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item NAME_TAG = register("name_tag", new NameTagItem(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", name), item);
    }
}

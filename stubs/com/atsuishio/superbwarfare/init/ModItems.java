// Stand-in for Superb Warfare's ModItems: the items the mods refer to (ammo, tools, crate, indicator).
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.atsuishio.superbwarfare.item.misc.ArtilleryIndicatorItem;
import com.atsuishio.superbwarfare.item.weapon.CrowbarItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(Registries.ITEM, "superbwarfare");

    public static final DeferredHolder<Item, ContainerBlockItem> CONTAINER = REGISTRY.register("container", ContainerBlockItem::new);
    public static final DeferredHolder<Item, CrowbarItem> CROWBAR = REGISTRY.register("crowbar", CrowbarItem::new);
    public static final DeferredHolder<Item, ArtilleryIndicatorItem> ARTILLERY_INDICATOR =
            REGISTRY.register("artillery_indicator", ArtilleryIndicatorItem::new);
    public static final DeferredHolder<Item, Item> MONITOR = simple("monitor");
    public static final DeferredHolder<Item, Item> C4_BOMB = simple("c4_bomb");
    public static final DeferredHolder<Item, Item> DETONATOR = simple("detonator");
    public static final DeferredHolder<Item, Item> SMALL_SHELL_AP = simple("small_shell_ap");
    public static final DeferredHolder<Item, Item> SMALL_SHELL_HE = simple("small_shell_he");
    public static final DeferredHolder<Item, Item> LARGE_SHELL_AP = simple("large_shell_ap");
    public static final DeferredHolder<Item, Item> LARGE_SHELL_HE = simple("large_shell_he");
    public static final DeferredHolder<Item, Item> LARGE_ANTI_GROUND_MISSILE = simple("large_anti_ground_missile");
    public static final DeferredHolder<Item, Item> CREATIVE_AMMO_BOX = simple("creative_ammo_box");
    public static final DeferredHolder<Item, Item> VEHICLE_GUN = REGISTRY.register("vehicle_gun", () -> new GunItem(new Item.Properties()));

    private ModItems() {
    }

    private static DeferredHolder<Item, Item> simple(String name) {
        return REGISTRY.register(name, () -> new Item(new Item.Properties()));
    }
}

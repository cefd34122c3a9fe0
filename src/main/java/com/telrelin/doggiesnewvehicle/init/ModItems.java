package com.telrelin.doggiesnewvehicle.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    /**
     * Holds only the tab icon item; the vehicles are placed through container items, not items of
     * their own.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "doggiesnewvehicle");

    public static final DeferredHolder<Item, Item> DNV_ICON =
            ITEMS.register("dnv_icon", () -> new Item(new Item.Properties()));

    private ModItems() {
    }
}

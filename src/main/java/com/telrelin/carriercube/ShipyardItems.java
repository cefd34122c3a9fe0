/*
 * Declares the mod's assembly components and two epic blueprints in a deferred item register under
 * the dnvcarriercube namespace; their suppliers run only once that register is attached to a mod
 * event bus.
 */
package com.telrelin.carriercube;

import com.atsuishio.superbwarfare.item.material.BlueprintItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredRegister;

final class ShipyardItems {
    static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "dnvcarriercube");

    static {
        ITEMS.register("hull_section", () -> new Item(new Item.Properties()));
        ITEMS.register("propulsion_section", () -> new Item(new Item.Properties()));
        ITEMS.register("main_turret", () -> new Item(new Item.Properties()));
        ITEMS.register("secondary_234_turret", () -> new Item(new Item.Properties()));
        ITEMS.register("secondary_127_turret", () -> new Item(new Item.Properties()));
        ITEMS.register("ship_armament", () -> new Item(new Item.Properties()));
        ITEMS.register("flight_deck_section", () -> new Item(new Item.Properties()));
        ITEMS.register("libertad_blueprint", () -> new BlueprintItem(Rarity.EPIC));
        ITEMS.register("yue_blueprint", () -> new BlueprintItem(Rarity.EPIC));
    }

    private ShipyardItems() {
    }
}

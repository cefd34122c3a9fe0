package com.telrelin.doggiesnewvehicle.init;

import com.telrelin.doggiesnewvehicle.compat.DnvRemoteWeaponConnectorItem;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewCoreItem;
import com.telrelin.doggiesnewvehicle.weapons.Dsx1Item;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    /**
     * Holds the tab icon item and the loose items no content class registers; the vehicles are
     * placed through container items, not items of their own.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "doggiesnewvehicle");

    public static final DeferredHolder<Item, Item> DNV_ICON =
            ITEMS.register("dnv_icon", () -> new Item(new Item.Properties()));

    /** Carries one vehicle crew profile in its custom data; the item class forces stacks of one. */
    public static final DeferredHolder<Item, DnvVehicleCrewCoreItem> VEHICLE_CREW_CORE =
            ITEMS.register("vehicle_crew_core", () -> new DnvVehicleCrewCoreItem(new Item.Properties()));

    /**
     * The DSX-1 rifle; DnvTurretShells tracks the bullets of the item with this id. On the client
     * its renderer must be installed before this supplier runs.
     */
    public static final DeferredHolder<Item, Dsx1Item> DSX1 = ITEMS.register("dsx1", Dsx1Item::new);

    /** Links a remote weapon station to a target; the item class forces stacks of one. */
    public static final DeferredHolder<Item, DnvRemoteWeaponConnectorItem> REMOTE_WEAPON_CONNECTOR =
            ITEMS.register("remote_weapon_connector", DnvRemoteWeaponConnectorItem::new);

    private ModItems() {
    }
}

/*
 * Registers every item the artillery content uses under the "doggiesnewvehicle" namespace: epic
 * blueprints built through one helper, plain material items, and custom item classes for milk,
 * missiles, silo deployers, remotes and vehicle deployers. Each entry is a DeferredHolder whose
 * supplier runs only when ITEMS, attached by DnvArtilleryContent.register, fires. Other classes
 * reach items through these holders: DnvArtilleryBlueprintLoot uses the six main blueprints, and
 * the creative tab callback uses most of the rest.
 */
package com.telrelin.doggiesnewvehicle.artillery;

import com.atsuishio.superbwarfare.item.material.BlueprintItem;
import com.telrelin.doggiesnewvehicle.artillery.silo.DogMilkItem;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearDeploymentRemoteItem;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearMissileItem;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearPreparationRemoteItem;
import com.telrelin.doggiesnewvehicle.artillery.silo.NuclearSiloDeployerItem;
import com.telrelin.doggiesnewvehicle.item.ApocalypseAiDeployerItem;
import com.telrelin.doggiesnewvehicle.item.DnvM1DeployerItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DnvArtilleryItems {
    /**
     * Must stay declared above every field that registers. Static initialisers run in source
     * order, so a later declaration would still be null when blueprint() or ITEMS.register is
     * called.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, "doggiesnewvehicle");

    public static final DeferredHolder<Item, Item> CHANGFENG_BLUEPRINT = blueprint("changfeng_blueprint");
    public static final DeferredHolder<Item, Item> STORM_BLUEPRINT = blueprint("storm_turret_blueprint");
    public static final DeferredHolder<Item, Item> JINGZHE_BLUEPRINT = blueprint("jingzhe_turret_blueprint");
    public static final DeferredHolder<Item, Item> M1_BLUEPRINT = blueprint("m1_yunlong_blueprint");
    public static final DeferredHolder<Item, Item> APOCALYPSE_BLUEPRINT = blueprint("apocalypse_blueprint");
    public static final DeferredHolder<Item, Item> BLIZZARD_BLUEPRINT = blueprint("blizzard_blueprint");

    public static final DeferredHolder<Item, Item> CRYO_MISSILE =
            ITEMS.register("cryo_missile", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> EXPLOSIVE_CORE =
            ITEMS.register("explosive_core", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> ABSORPTION_CORE =
            ITEMS.register("absorption_core", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> WARHEAD_CORE =
            ITEMS.register("warhead_core", () -> new Item(new Item.Properties().rarity(Rarity.EPIC)));
    public static final DeferredHolder<Item, Item> DOG_CORE =
            ITEMS.register("dog_core", () -> new Item(new Item.Properties().rarity(Rarity.EPIC)));

    /**
     * Must remain registered before WILD_DOG_MILK, because that item's supplier calls get() on
     * this holder.
     */
    public static final DeferredHolder<Item, Item> DOG_MILK_CARTON = ITEMS.register(
            "dog_milk_carton",
            () -> new DogMilkItem(new Item.Properties().stacksTo(16), false));
    /**
     * The get() call sits inside the supplier, so it is resolved at registration, after the carton
     * entry added earlier. craftRemainder makes crafting with this item leave a carton behind.
     */
    public static final DeferredHolder<Item, Item> WILD_DOG_MILK = ITEMS.register(
            "wild_dog_milk",
            () -> new DogMilkItem(
                    new Item.Properties().stacksTo(16).craftRemainder(DOG_MILK_CARTON.get()),
                    true));
    public static final DeferredHolder<Item, Item> NUCLEAR_MISSILE = ITEMS.register(
            "nuclear_missile",
            () -> new NuclearMissileItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredHolder<Item, Item> NUCLEAR_SILO_DEPLOYER = ITEMS.register(
            "nuclear_silo_deployer",
            () -> new NuclearSiloDeployerItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    /**
     * The same class and properties as NUCLEAR_MISSILE; the two differ only by registry id.
     */
    public static final DeferredHolder<Item, Item> DOGEGG_MISSILE = ITEMS.register(
            "dogegg_missile",
            () -> new NuclearMissileItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    /**
     * Uses the two-argument constructor with true, while NUCLEAR_SILO_DEPLOYER uses the
     * one-argument form.
     */
    public static final DeferredHolder<Item, Item> DOGEGG_SILO_DEPLOYER = ITEMS.register(
            "dogegg_silo_deployer",
            () -> new NuclearSiloDeployerItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC), true));
    public static final DeferredHolder<Item, Item> NUCLEAR_DEPLOYMENT_REMOTE = ITEMS.register(
            "nuclear_deployment_remote",
            () -> new NuclearDeploymentRemoteItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> NUCLEAR_PREPARATION_REMOTE = ITEMS.register(
            "nuclear_preparation_remote",
            () -> new NuclearPreparationRemoteItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredHolder<Item, Item> APOCALYPSE_AI_DEPLOYER = ITEMS.register(
            "apocalypse_ai_deployer",
            () -> new ApocalypseAiDeployerItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    /**
     * A separate registry entry from M1_BLUEPRINT, so it is neither in the loot pool nor in the
     * creative tab callback.
     */
    public static final DeferredHolder<Item, Item> M1_MERCHANT_BLUEPRINT_ALIAS = blueprint("m1_howitzer_blueprint");
    /**
     * RARE rather than EPIC, and, like M1_MERCHANT_DEPLOYER_ALIAS, not given to any creative tab
     * category.
     */
    public static final DeferredHolder<Item, Item> M1_DEPLOYER = ITEMS.register(
            "m1_yunlong_deployer",
            () -> new DnvM1DeployerItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredHolder<Item, Item> M1_MERCHANT_DEPLOYER_ALIAS = ITEMS.register(
            "m1_howitzer_deployer",
            () -> new DnvM1DeployerItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /**
     * Each call registers an EPIC BlueprintItem under the given id and returns its holder.
     */
    private static DeferredHolder<Item, Item> blueprint(String id) {
        return ITEMS.register(id, () -> new BlueprintItem(Rarity.EPIC));
    }

    private DnvArtilleryItems() {
    }
}

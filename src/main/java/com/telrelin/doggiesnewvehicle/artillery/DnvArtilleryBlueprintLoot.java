/*
 * Adds at most one blueprint item to loot rolled from two superbwarfare loot tables, acting as a
 * NeoForge global loot modifier. CODEC rebuilds an instance from nothing but the standard
 * condition list, and SERIALIZERS has to be registered on the mod bus so that loot modifier data
 * can resolve the "artillery_blueprint_box" id. On each roll, doApply checks which table was
 * queried, makes one chance roll, and then picks uniformly from the fixed blueprints plus every
 * dragon turret blueprint.
 */
package com.telrelin.doggiesnewvehicle.artillery;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class DnvArtilleryBlueprintLoot extends LootModifier {
    /**
     * codecStart reads only the shared conditions field, so modifier data for this type carries no
     * other settings.
     */
    public static final MapCodec<DnvArtilleryBlueprintLoot> CODEC =
            RecordCodecBuilder.mapCodec(instance -> codecStart(instance).apply(instance, DnvArtilleryBlueprintLoot::new));
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "doggiesnewvehicle");
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<DnvArtilleryBlueprintLoot>>
            BLUEPRINT_BOX = SERIALIZERS.register("artillery_blueprint_box", () -> CODEC);
    private static final ResourceLocation BOX =
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "containers/blueprints");
    private static final ResourceLocation EPIC_CHEST =
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "chests/blue_print_epic");
    /**
     * These are holders, not items; each is resolved with get() only when a drop is made, which
     * happens long after registration.
     */
    private static final List<DeferredHolder<Item, Item>> BLUEPRINTS = List.of(
            DnvArtilleryItems.CHANGFENG_BLUEPRINT,
            DnvArtilleryItems.STORM_BLUEPRINT,
            DnvArtilleryItems.JINGZHE_BLUEPRINT,
            DnvArtilleryItems.M1_BLUEPRINT,
            DnvArtilleryItems.APOCALYPSE_BLUEPRINT,
            DnvArtilleryItems.BLIZZARD_BLUEPRINT);

    /**
     * Private so that instances come only from CODEC.
     */
    private DnvArtilleryBlueprintLoot(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        ResourceLocation table = context.getQueriedLootTableId();
        // One in 20 for blueprint boxes, one in 12 for epic blueprint chests, never elsewhere
        int chance = BOX.equals(table) ? 20 : EPIC_CHEST.equals(table) ? 12 : 0;
        // The zero check has to come first, because nextInt(0) throws. With chance 20, only a roll
        // of 0 out of 0..19 passes, which is 5%; with 12 it is about 8.3%.
        if (chance == 0 || context.getRandom().nextInt(chance) != 0) return loot;
        // A fresh copy is built on every successful roll so the static list is never changed.
        // With, say, 2 dragon turret blueprints the pool is 8, and each has a 1 in 8 chance.
        ArrayList<DeferredHolder<Item, Item>> blueprints = new ArrayList<>(BLUEPRINTS);
        blueprints.addAll(DnvDragonTurrets.BLUEPRINTS.values());
        // Always adds a single stack of count 1.
        loot.add(new ItemStack(blueprints.get(context.getRandom().nextInt(blueprints.size())).get()));
        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}

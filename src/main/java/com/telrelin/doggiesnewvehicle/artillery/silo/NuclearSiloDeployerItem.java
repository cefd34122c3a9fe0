/*
 * Item that deploys a silo by standing in for a container block item. useOn builds a fresh
 * container stack for the dog-egg or nuclear silo and copies placement data into it from the held
 * stack. It places that stack through BlockItem.place, then restores the held stack from a copy
 * taken beforehand. The tooltip shows a variant header, eight detail lines and a recipe line.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryEntities;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;

public final class NuclearSiloDeployerItem extends Item {
    /**
     * Selects the silo entity type and the tooltip keys.
     */
    private final boolean dogEgg;

    public NuclearSiloDeployerItem(Properties properties) { this(properties, false); }
    public NuclearSiloDeployerItem(Properties properties, boolean dogEgg) {
        super(properties);
        this.dogEgg = dogEgg;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack silo = ContainerBlockItem.createInstance(dogEgg
                ? DnvArtilleryEntities.DOGEGG_SILO.get() : DnvArtilleryEntities.NUCLEAR_SILO.get());
        ItemStack held = context.getItemInHand();
        // Snapshot taken before copyForPlacement, which is handed back afterwards for restoration.
        ItemStack original = held.copy();
        try {
            NuclearContainerData.copyForPlacement(held, silo);
            // The container stack's item is cast to BlockItem, and its placement result is
            // returned as is.
            return ((BlockItem) silo.getItem()).place(new BlockPlaceContext(context));
        } finally {
            // Runs whether placement succeeds, fails or throws.
            NuclearContainerData.restorePlacementData(held, original);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.doggiesnewvehicle."
                + (dogEgg ? "dogegg_silo_deployer" : "nuclear_silo_deployer")));
        // Only detonation has a dog-egg key. With dogEgg set, shaft gives
        // tooltip.doggiesnewvehicle.nuclear_silo_shaft, while detonation gives
        // dogegg_silo_detonation.
        for (String part : new String[] {"footprint", "shaft", "excavation", "refusal",
                "dimension", "cost", "packing", "detonation"}) {
            tooltip.add(Component.translatable("tooltip.doggiesnewvehicle."
                    + (dogEgg && part.equals("detonation") ? "dogegg_silo_" : "nuclear_silo_") + part));
        }
        tooltip.add(Component.translatable("tooltip.doggiesnewvehicle."
                + (dogEgg ? "dogegg_silo_recipe" : "nuclear_silo_recipe")));
    }
}

package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The empty dog milk carton (filled by DogMilkCollection on a wolf) and the wild dog milk it
 * becomes; the flag picks the filled variant and its tooltip.
 */
public final class DogMilkItem extends Item {
    private final boolean wild;

    public DogMilkItem(Properties properties, boolean wild) {
        super(properties);
        this.wild = wild;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.doggiesnewvehicle."
                + (wild ? "wild_dog_milk" : "dog_milk_carton")));
    }
}

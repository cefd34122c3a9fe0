package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Silo ammunition, one consumed per launch (see NuclearSiloEntity.ammunition). The nuclear and
 * dog-egg missiles share this class; the tooltip key follows the registry id.
 */
public final class NuclearMissileItem extends Item {
    public NuclearMissileItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.doggiesnewvehicle."
                + BuiltInRegistries.ITEM.getKey(this).getPath()));
    }
}

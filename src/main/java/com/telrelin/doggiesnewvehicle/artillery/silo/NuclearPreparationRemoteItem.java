/*
 * Item used to start a silo's creative preparation; besides its tooltip, its behaviour is the
 * static useOnSilo, which the silo calls when interacted with.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class NuclearPreparationRemoteItem extends Item {
    public NuclearPreparationRemoteItem(Properties properties) {
        super(properties);
    }

    public static InteractionResult useOnSilo(NuclearSiloEntity silo, Player player) {
        // The client reports success without touching the silo, and the server decides the real
        // outcome.
        if (player.level().isClientSide)
            return InteractionResult.SUCCESS;
        // Only a ServerPlayer can start preparation; any refusal, or a non-ServerPlayer, shows the
        // denial message and fails.
        if (player instanceof ServerPlayer server && silo.startCreativePreparation(server))
            return InteractionResult.CONSUME;
        player.displayClientMessage(Component.translatable("message.doggiesnewvehicle.nuclear.creative_start_denied"), false);
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.doggiesnewvehicle.nuclear_preparation_remote"));
    }
}

/*
 * Item used to link a remote weapon station. Clicking a station block selects it, or, when the
 * stack already holds draft data, checks that draft and opens the station's management screen.
 * Clicking an entity picks the target and previews the resulting draft. Sneak-use cancels the
 * tool's state and plain use shows help. All state changes and messages happen on the server side,
 * and both sides return success so vanilla handling stops; the entity handler also intercepts the
 * station item to bind it to the clicked entity.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponLinks;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoItemData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvRemoteWeaponConnectorItem extends Item {
    /**
     * Key whose presence in the stack's item data marks an in-progress link, switching block
     * clicks from selection to draft checking.
     */
    static final String TOKEN = "dnv_rws_draft";

    public DnvRemoteWeaponConnectorItem() {
        super(new Properties().stacksTo(1));
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        if (!context.getLevel().getBlockState(context.getClickedPos())
            .is(DnvRemoteWeaponStationContent.BLOCK)) return InteractionResult.PASS;
        if (context.getPlayer() instanceof ServerPlayer player) {
            var pos = context.getClickedPos();
            // Sneaking forces a fresh station selection even when draft data is present.
            if (!player.isShiftKeyDown() && DnvNeoItemData.read(stack) != null
                && DnvNeoItemData.read(stack).contains(TOKEN)) {
                var state = DnvRemoteWeaponServices.toolState(player, stack, context.getHand());
                // A failed tool state is reported, and the management screen still opens at the
                // clicked station.
                if (state.reason() != DnvRemoteWeaponLinks.Reason.NONE) {
                    failure(player, state.reason());
                    DnvRemoteWeaponManagement.open(player, pos);
                } else if (state.pending().station().position() != pos.asLong()) {
                    message(player, "wrong_station");
                } else if (state.pending() instanceof DnvRemoteWeaponServices.Draft) {
                    DnvRemoteWeaponManagement.open(player, pos);
                } else {
                    message(player, "selected", pos.toShortString());
                }
            } else {
                var state = DnvRemoteWeaponServices.selectStation(
                    player, pos, stack, context.getHand());
                if (state.reason() == DnvRemoteWeaponLinks.Reason.NONE) {
                    message(player, "selected", pos.toShortString());
                } else {
                    failure(player, state.reason());
                }
            }
        }
        // sidedSuccess yields SUCCESS on the client and CONSUME on the server, so the click counts
        // as handled on both sides.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @SubscribeEvent
    public static void entityInteract(PlayerInteractEvent.EntityInteract event) {
        var stack = event.getItemStack();
        // Holding the station item binds it to the clicked entity instead; the event is cancelled
        // on both sides so the entity's own interaction does not run.
        if (stack.is(DnvRemoteWeaponStationContent.ITEM)) {
            event.setCanceled(true);
            event.setCancellationResult(
                InteractionResult.sidedSuccess(event.getLevel().isClientSide));
            if (event.getEntity() instanceof ServerPlayer player) {
                DnvM1RemoteCrew.bindHeld(player, stack, event.getTarget());
            }
            return;
        }
        if (!(stack.getItem() instanceof DnvRemoteWeaponConnectorItem)) return;
        // Cancelling with a success result stops vanilla entity interaction for the connector on
        // both client and server.
        event.setCanceled(true);
        event.setCancellationResult(
            InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (event.getEntity() instanceof ServerPlayer player) {
            var preparation = DnvRemoteWeaponServices.selectTarget(
                player, stack, event.getHand(), event.getTarget());
            // Only a produced draft is previewed and confirmed with its station position;
            // otherwise the selection's reason is reported.
            if (preparation.draft().isPresent()) {
                var draft = preparation.draft().orElseThrow();
                DnvRemoteWeaponCommands.preview(player, draft);
                message(player, "confirm", BlockPos.of(draft.station().position())
                    .toShortString());
            } else {
                failure(player, preparation.reason());
            }
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Sneak-use clears the tool's link state; plain use only prints help.
            if (player.isShiftKeyDown()) {
                DnvRemoteWeaponServices.cancelTool(serverPlayer, stack, hand);
                message(serverPlayer, "cancelled");
            } else {
                message(serverPlayer, "help");
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(
        ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag
    ) {
        tooltip.add(Component.translatable("message.doggiesnewvehicle.connector.help"));
        tooltip.add(Component.translatable("message.doggiesnewvehicle.connector.recover"));
    }

    private static void failure(ServerPlayer player, DnvRemoteWeaponLinks.Reason reason) {
        message(player, "failed", reason.name());
    }

    private static void message(ServerPlayer player, String key, Object... args) {
        // Keys are resolved under the connector message prefix, so "failed" becomes
        // message.doggiesnewvehicle.connector.failed.
        player.sendSystemMessage(
            Component.translatable("message.doggiesnewvehicle.connector." + key, args));
    }
}

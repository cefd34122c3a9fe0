/*
 * Handles a player right-clicking a wolf while holding a dog milk carton: the carton becomes wild
 * dog milk and a bottle-fill sound plays. The handler runs at lowest priority and skips events
 * that another handler has already cancelled. When collection succeeds, it cancels the event with
 * the result, so the usual wolf interaction does not follow.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.telrelin.doggiesnewvehicle.artillery.DnvArtilleryItems;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.GAME)
/** Converts right-clicks on a living wolf into normal carton collection. */
public final class DogMilkCollection {
    private DogMilkCollection() {}
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!event.isCanceled() && event.getTarget() instanceof Wolf wolf) {
            InteractionResult result = collect(event.getEntity(), event.getHand(), wolf);
            // PASS leaves the event untouched; SUCCESS on the client and CONSUME on the server
            // both consume the action, so both sides cancel the event.
            if (result.consumesAction()) {
                event.setCanceled(true);
                event.setCancellationResult(result);
            }
        }
    }
    static InteractionResult collect(Player player, InteractionHand hand, Wolf wolf) {
        ItemStack held = player.getItemInHand(hand);
        if (!player.isAlive() || player.isSpectator() || !wolf.isAlive()
                || player.level() != wolf.level()
                || held.isEmpty()
                || !held.is(DnvArtilleryItems.DOG_MILK_CARTON.get())) {
            return InteractionResult.PASS;
        }
        // Only the server changes the held stack and plays the sound; the client just reports
        // success.
        if (!player.level().isClientSide) {
            // createFilledResult works out the stack left in the hand from the held carton and the
            // new wild dog milk.
            player.setItemInHand(hand, ItemUtils.createFilledResult(held, player,
                    new ItemStack(DnvArtilleryItems.WILD_DOG_MILK.get())));
            wolf.playSound(SoundEvents.BOTTLE_FILL, 1.0F, 1.0F);
        }
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }
}

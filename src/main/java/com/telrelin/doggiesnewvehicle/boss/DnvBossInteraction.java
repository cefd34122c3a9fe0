/*
 * Treats any crowbar, matched by tag or by item class, as a retrieval tool, and turns away a
 * retrieval attempt by failing the interaction with a translated message.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.atsuishio.superbwarfare.init.ModTags;
import com.atsuishio.superbwarfare.item.weapon.CrowbarItem;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DnvBossInteraction {
    private DnvBossInteraction() {
    }

    /** A crowbar, by tag or by item class, counts as a retrieval tool. */
    public static boolean isRetrievalTool(ItemStack stack) {
        return stack.is(ModTags.Items.TOOLS_CROWBAR) || stack.getItem() instanceof CrowbarItem;
    }

    public static InteractionResult rejectRetrieval(Player player) {
        // Only the server side sends the message, shown above the hotbar because of the true flag,
        // while both sides return FAIL.
        if (!player.level().isClientSide) {
            player.displayClientMessage(
                    Component.translatable("message.doggiesnewvehicle.boss.no_retrieval"), true);
        }
        return InteractionResult.FAIL;
    }
}

package com.telrelin.libertad;

import com.telrelin.libertad.ship.ShipDeployment;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Used on a block beside water, launches a fresh Libertad there facing the player's yaw, through
 * the same placement checks as opening a container box, and consumes one item. A failure shows
 * an action-bar message keyed denied, failed or space.
 */
public final class ShipDeployer extends Item {
    public ShipDeployer(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client only reports success; the checks and the spawn happen on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        if (player == null || stack.isEmpty() || !player.getAbilities().mayBuild || player.isSpectator()
                || !player.mayUseItemAt(context.getClickedPos(), context.getClickedFace(), stack)
                || !level.mayInteract(player, context.getClickedPos())) {
            return reject(player, "denied");
        }
        var ship = Libertad.SHIP.get().create(level);
        if (ship == null) return reject(player, "failed");
        ship.setYRot(player.getYRot());
        // The clicked block takes the place of the box: water is looked for beside it.
        if (!ShipDeployment.launch(level, context.getClickedPos(), ship, true)) return reject(player, "space");
        // Creative players keep the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }

    private static InteractionResult reject(Player player, String reason) {
        if (player != null) {
            player.displayClientMessage(Component.translatable("message.libertad.deployer." + reason), true);
        }
        return InteractionResult.FAIL;
    }
}

/*
 * Handles using the deployer item on a block. On the server it runs permission checks, creates a
 * mothership entity and checks the per-level presence limit and free space, then anchors, sizes
 * and spawns the ship and consumes one item. Each failed step goes through reject, which shows an
 * action-bar message keyed by the reason and returns FAIL; a ship created before the failure is
 * never added to the level.
 */
package com.telrelin.doggiesnewvehicle.item;

import com.telrelin.doggiesnewvehicle.boss.DnvBossContent;
import com.telrelin.doggiesnewvehicle.boss.MothershipPresence;
import com.telrelin.doggiesnewvehicle.boss.MothershipWorld;
import com.telrelin.doggiesnewvehicle.compat.DnvBossTeamMembership;
import com.telrelin.doggiesnewvehicle.entity.DnvMothershipEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

public final class DnvMothershipDeployerItem extends Item {
    public DnvMothershipDeployerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client only reports success so the use is shown; all checks and spawning happen on
        // the server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos base = context.getClickedPos().above();
        if (player == null || stack.isEmpty() || !player.getAbilities().mayBuild
                || player.isSpectator()
                || !player.mayUseItemAt(base, context.getClickedFace(), stack)
                || !level.mayInteract(player, context.getClickedPos())) {
            return reject(player, "denied");
        }
        DnvMothershipEntity ship = DnvBossContent.MOTHERSHIP.get().create(level);
        if (ship == null) return reject(player, "failed");
        if (!MothershipPresence.get(level).permitsFresh(level, ship.getUUID())) {
            return reject(player, "limit");
        }
        // Example: clicking block (10, 64, -3) gives base (10, 65, -3), so the ship is placed at
        // (10.5, 100, -2.5) facing the player's yaw, and the beacon anchor below is (10.5, 65,
        // -2.5).
        ship.moveTo(base.getX() + 0.5D, base.getY() + 35.0D, base.getZ() + 0.5D, player.getYRot(), 0f);
        if (!MothershipWorld.safePose(ship, ship.position(), ship.getYRot())) {
            return reject(player, "space");
        }
        ship.setBeaconAnchor(new Vec3(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D));
        // The oriented boxes are refreshed and the bounding box is rebuilt from them before the
        // entity is added, so it enters the level with collision that matches its new pose.
        ship.updateOBB();
        ship.refreshBoundingBoxFromOBBs();
        if (!level.addFreshEntity(ship)) return reject(player, "failed");
        DnvBossTeamMembership.assignIfUnassigned(ship);
        // Creative players keep the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }

    /**
     * The reason is appended to a fixed translation key prefix and is one of denied, failed, limit
     * or space. The true flag puts the message above the hotbar instead of in chat.
     */
    private static InteractionResult reject(Player player, String reason) {
        if (player != null) {
            player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.ses_executor_of_truth_deployer." + reason), true);
        }
        return InteractionResult.FAIL;
    }

    @Override public void appendHoverText(ItemStack s, TooltipContext c, List<Component> t, TooltipFlag f) {
        t.add(Component.translatable("tooltip.doggiesnewvehicle.ses_executor_of_truth_deployer"));
    }
}

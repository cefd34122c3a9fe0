/*
 * Spawns an M1 Yunlong on the block next to the clicked face, on the server only, facing the
 * player's yaw. Its deployment clearance boxes must lie in loaded chunks, inside the border and
 * build height, on blocks the player may interact with, clear of the player and free of block
 * collisions. The user becomes the turret's owner; success uses up one item outside creative mode.
 * Any failure returns FAIL with a translated action-bar reason.
 */
package com.telrelin.doggiesnewvehicle.item;

import com.telrelin.doggiesnewvehicle.entity.DnvM1YunlongEntity;
import com.telrelin.doggiesnewvehicle.init.DnvM1Content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;

public final class DnvM1DeployerItem extends Item {
    public DnvM1DeployerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client only reports success; all placement logic runs on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();
        BlockPos spawnPosition = context.getClickedPos().relative(context.getClickedFace());
        if (player == null || !player.getAbilities().mayBuild || !level.hasChunkAt(spawnPosition)
                || !player.mayUseItemAt(spawnPosition, context.getClickedFace(), context.getItemInHand())
                || !level.mayInteract(player, spawnPosition) || level.isOutsideBuildHeight(spawnPosition)) {
            return reject(player, "permission_or_boundary");
        }
        DnvM1YunlongEntity turret = DnvM1Content.M1.get().create(level);
        if (turret == null) return reject(player, "unavailable");
        turret.moveTo(spawnPosition.getX() + 0.5, spawnPosition.getY(), spawnPosition.getZ() + 0.5, player.getYRot(), 0);
        AABB user = player.getDimensions(Pose.STANDING).makeBoundingBox(player.position());
        for (AABB bound : turret.deploymentClearance()) {
            var min = BlockPos.containing(bound.minX, bound.minY, bound.minZ);
            var max = BlockPos.containing(bound.maxX, bound.maxY, bound.maxZ);
            if (!level.hasChunksAt(min, max) || !level.getWorldBorder().isWithinBounds(bound)
                    || level.isOutsideBuildHeight(min) || level.isOutsideBuildHeight(max)) {
                return reject(player, "permission_or_boundary");
            }
            for (BlockPos position : BlockPos.betweenClosed(min, max)) {
                if (!level.mayInteract(player, position)) return reject(player, "permission_or_boundary");
            }
            if (bound.intersects(user) || !level.noCollision(turret, bound)) return reject(player, "space");
        }
        // The owner is recorded before the entity is added; if adding fails, the item is kept.
        if (!turret.initializeOwner(player.getUUID())) return reject(player, "unavailable");
        if (!level.addFreshEntity(turret)) return reject(player, "unavailable");
        if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    private static InteractionResult reject(Player player, String reason) {
        if (player != null) player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.m1_deploy." + reason), true);
        return InteractionResult.FAIL;
    }
}

/*
 * Spawns a vehicle of the given type on the block next to the clicked face, on the server only,
 * facing the player's yaw. Its box must lie in loaded chunks inside the border, clear of the player
 * and free of block collisions. The callback prepares each vehicle just before it is added; success
 * uses up one item outside creative mode. Any failure returns FAIL with a translated action-bar
 * reason.
 */
package com.telrelin.doggiesnewvehicle.item;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class DnvVehicleDeployerItem<V extends Entity> extends Item {
    private final DeferredHolder<EntityType<?>, EntityType<V>> type;
    private final Consumer<V> prepare;

    public DnvVehicleDeployerItem(Properties properties, DeferredHolder<EntityType<?>, EntityType<V>> type,
            Consumer<V> prepare) {
        super(properties);
        this.type = type;
        this.prepare = prepare;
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
        V vehicle = type.get().create(level);
        if (vehicle == null) return reject(player, "unavailable");
        vehicle.moveTo(spawnPosition.getX() + 0.5, spawnPosition.getY(), spawnPosition.getZ() + 0.5, player.getYRot(), 0);
        AABB bound = vehicle.getBoundingBox();
        if (!level.hasChunksAt(BlockPos.containing(bound.minX, bound.minY, bound.minZ),
                BlockPos.containing(bound.maxX, bound.maxY, bound.maxZ))
                || !level.getWorldBorder().isWithinBounds(bound)) {
            return reject(player, "permission_or_boundary");
        }
        if (bound.intersects(player.getDimensions(Pose.STANDING).makeBoundingBox(player.position()))
                || !level.noCollision(vehicle, bound)) {
            return reject(player, "space");
        }
        prepare.accept(vehicle);
        if (!level.addFreshEntity(vehicle)) return reject(player, "unavailable");
        if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    private static InteractionResult reject(Player player, String reason) {
        if (player != null) player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.vehicle_deploy." + reason), true);
        return InteractionResult.FAIL;
    }
}

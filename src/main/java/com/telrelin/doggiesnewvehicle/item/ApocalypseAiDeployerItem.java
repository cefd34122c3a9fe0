/*
 * Spawns an allied tank in front of the clicked block face, on the server only. The tank is
 * created and positioned first, so its oriented boxes can be turned into world boxes. Those boxes
 * are checked against the player, permissions, loaded chunks, world border, build height, block
 * collisions and other oriented-box entities. If the tank overlaps the user, it is pushed once
 * along the player's facing before the checks. Any failure returns FAIL with a translated
 * action-bar reason; success uses up one item outside creative mode.
 */
package com.telrelin.doggiesnewvehicle.item;

import com.atsuishio.superbwarfare.entity.OBBEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.armored.ApocalypseContent;
import com.telrelin.doggiesnewvehicle.armored.DnvAlliedApocalypseEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;

public final class ApocalypseAiDeployerItem extends Item {
    public ApocalypseAiDeployerItem(Properties properties) {
        super(properties);
    }

    /**
     * Routes the early use hook through useOn, so deployment is handled before the clicked block
     * is used.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return useOn(context);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client only reports success; all placement logic runs on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();
        // The tank goes in the block next to the clicked face, centred in X and Z when moved
        // below.
        var spawnPosition = context.getClickedPos().relative(context.getClickedFace());
        if (player == null || !player.getAbilities().mayBuild || !level.hasChunkAt(spawnPosition)
                || !player.mayUseItemAt(spawnPosition, context.getClickedFace(), context.getItemInHand())
                || !level.mayInteract(player, spawnPosition) || level.isOutsideBuildHeight(spawnPosition)) {
            return reject(player, "permission_or_boundary");
        }

        DnvAlliedApocalypseEntity tank = ApocalypseContent.ALLIED_TANK.get().create(level);
        if (tank == null) return reject(player, "unavailable");
        tank.moveTo(spawnPosition.getX() + 0.5, spawnPosition.getY(), spawnPosition.getZ() + 0.5, player.getYRot(), 0);
        // These two refreshes follow every moveTo in this method, before deploymentBounds reads
        // the tank's shapes.
        tank.updateOBB();
        tank.refreshBoundingBoxFromOBBs();
        List<AABB> bounds = deploymentBounds(tank);
        if (bounds.isEmpty()) return reject(player, "unavailable");
        boolean occupied = bounds.stream()
                .anyMatch(player.getDimensions(Pose.STANDING).makeBoundingBox(player.position())::intersects);
        if (occupied) {
            // Push the tank forward along the player's facing until its hull clears the player
            AABB whole = bounds.get(0);
            for (AABB part : bounds) whole = whole.minmax(part);
            // Yaw 0 gives direction (0, 1), which is +Z; yaw 90 gives (-1, 0).
            double yaw = Math.toRadians(player.getYRot()), direction2Dx = -Math.sin(yaw), direction2Dz = Math.cos(yaw);
            double move = clearanceOffset(whole, player.getDimensions(Pose.STANDING).makeBoundingBox(player.position()),
                    direction2Dx, direction2Dz);
            // A push that is infinite or longer than 12 blocks is refused as lack of space.
            if (!Double.isFinite(move) || move > 12) return reject(player, "space");
            tank.moveTo(tank.getX() + direction2Dx * move, tank.getY(), tank.getZ() + direction2Dz * move,
                    player.getYRot(), 0);
            tank.updateOBB();
            tank.refreshBoundingBoxFromOBBs();
            // Bounds are recomputed at the new position. The loop below still rejects the tank if
            // it touches the player.
            bounds = deploymentBounds(tank);
        }

        // Each box must be in loaded chunks, inside the border and build height, on blocks the
        // player may interact with, clear of the player and free of block collisions.
        for (AABB bound : bounds) {
            var min = BlockPos.containing(bound.minX, bound.minY, bound.minZ);
            var max = BlockPos.containing(bound.maxX, bound.maxY, bound.maxZ);
            if (!level.hasChunksAt(min, max) || !level.getWorldBorder().isWithinBounds(bound)
                    || level.isOutsideBuildHeight(min) || level.isOutsideBuildHeight(max)) {
                return reject(player, "permission_or_boundary");
            }
            // Permission is checked for every block position inside each box.
            for (BlockPos position : BlockPos.betweenClosed(min, max)) {
                if (!level.mayInteract(player, position)) return reject(player, "permission_or_boundary");
            }
            if (bound.intersects(player.getDimensions(Pose.STANDING).makeBoundingBox(player.position()))
                    || !level.noCollision(tank, bound)) return reject(player, "space");
        }
        if (!nativeVehicleSpaceClear(level, tank, bounds)) return reject(player, "space");

        // The deployer is recorded before the entity is added; if adding fails, the item is not
        // used up.
        tank.deployedBy(player);
        if (!level.addFreshEntity(tank)) return reject(player, "unavailable");
        if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    /**
     * Looks at live, non-spectator, physics-enabled oriented-box entities with AABB collision off
     * inside the merged box. Returns false if any of their OBBs, or a vehicle's collision OBB,
     * touches that box.
     */
    private static boolean nativeVehicleSpaceClear(ServerLevel level, DnvAlliedApocalypseEntity tank, List<AABB> bounds) {
        AABB whole = bounds.get(0);
        for (AABB part : bounds) whole = whole.minmax(part);
        for (Entity other : level.getEntities(tank, whole, candidate -> !candidate.isRemoved()
                && !candidate.isSpectator() && !candidate.noPhysics
                && candidate instanceof OBBEntity entity && !entity.enableAABB())) {
            for (OBB shape : ((OBBEntity) other).getOBBs()) {
                if (OBB.isColliding(shape, whole)) return false;
            }
            if (other instanceof VehicleEntity vehicle && vehicle.getCollisionOBB() != null
                    && OBB.isColliding(vehicle.getCollisionOBB(), whole)) return false;
        }
        return true;
    }

    /**
     * Collects the tank's OBBs plus its collision OBB, if there is one, each as its world
     * axis-aligned box.
     */
    private static List<AABB> deploymentBounds(DnvAlliedApocalypseEntity tank) {
        var shapes = new ArrayList<>(tank.getOBBs());
        if (tank.getCollisionOBB() != null) shapes.add(tank.getCollisionOBB());
        return shapes.stream().map(OBB::getWorldAABB).toList();
    }

    /**
     * Finds the distance along (x, z) that moves the tank's near edge past the player's far edge
     * on whichever axis clears first, then adds 0.25. For example, pushing toward +Z with tank
     * minZ 10 and player maxZ 10.6 gives 0.6 + 0.25 = 0.85. A near-zero axis counts as infinity,
     * and negatives clamp to 0.
     */
    static double clearanceOffset(AABB tank, AABB player, double x, double z) {
        double xMove = x > 0.000001 ? (player.maxX - tank.minX) / x
                : x < -0.000001 ? (player.minX - tank.maxX) / x : Double.POSITIVE_INFINITY;
        double zMove = z > 0.000001 ? (player.maxZ - tank.minZ) / z
                : z < -0.000001 ? (player.minZ - tank.maxZ) / z : Double.POSITIVE_INFINITY;
        return Math.max(0, Math.min(xMove, zMove)) + 0.25;
    }

    /**
     * Shows the reason as an action-bar message when there is a player; it always returns FAIL.
     */
    private static InteractionResult reject(Player player, String reason) {
        if (player != null) player.displayClientMessage(Component.translatable(
                "message.doggiesnewvehicle.apocalypse_deploy." + reason), true);
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.doggiesnewvehicle.apocalypse_ai_deployer"));
    }
}

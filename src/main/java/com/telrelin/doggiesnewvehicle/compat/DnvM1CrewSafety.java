/*
 * Decides whether a player can be placed at the seat cell in front of a station block and returns
 * a reason code. rejection screens the player's state, finds the cell from the block's FACING
 * property and delegates to safe. safe tests a player-sized box against build height, world
 * border, loaded fluid-free blocks, a sturdy floor, block collisions and, optionally, other living
 * entities.
 */
package com.telrelin.doggiesnewvehicle.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class DnvM1CrewSafety {
    private DnvM1CrewSafety() {
    }

    static String rejection(ServerPlayer player, BlockEntity anchor) {
        if (player.isSleeping() || player.isSpectator() || !player.isAlive()) {
            return "ACTOR_UNAVAILABLE";
        }
        if (player.isPassenger()) {
            return "ALREADY_RIDING";
        }
        BlockState state = anchor.getBlockState();
        if (!state.hasProperty(DnvRemoteWeaponStationContent.FACING)) {
            return "STATION_CHANGED";
        }
        // The seat point is the bottom centre of the block one step from the anchor in its FACING
        // direction.
        Vec3 body = Vec3.atBottomCenterOf(anchor.getBlockPos()
                .relative(state.getValue(DnvRemoteWeaponStationContent.FACING)));
        // "NONE" is the success code.
        return safe(player, body, true) ? "NONE" : "SEAT_BLOCKED";
    }

    static boolean safe(ServerPlayer player, Vec3 at, boolean occupancy) {
        ServerLevel level = player.serverLevel();
        BlockPos feet = BlockPos.containing(at);
        // The box is 0.6 wide and 1.8 tall, with its base at the given point.
        AABB body = new AABB(at.x - 0.3, at.y, at.z - 0.3, at.x + 0.3, at.y + 1.8, at.z + 0.3);
        if (level.isOutsideBuildHeight(feet.below())
                || level.isOutsideBuildHeight(BlockPos.containing(body.maxX, body.maxY, body.maxZ))
                || !level.getWorldBorder().isWithinBounds(body)) {
            return false;
        }
        // The scan reaches one block below the feet, so fluid or an unloaded chunk under the floor
        // also rejects the spot.
        for (BlockPos check : BlockPos.betweenClosed(
                BlockPos.containing(body.minX, body.minY - 1.0, body.minZ),
                BlockPos.containing(body.maxX, body.maxY, body.maxZ)
        )) {
            if (!level.hasChunkAt(check) || !level.getFluidState(check).isEmpty()) {
                return false;
            }
        }
        if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                || !level.noCollision(player, body)) {
            return false;
        }
        // With occupancy on, any living entity in the box blocks the seat except the player's own
        // current vehicle.
        return !occupancy || level.getEntities(player, body, entity ->
                entity != player.getVehicle() && entity.isAlive() && entity instanceof LivingEntity).isEmpty();
    }
}

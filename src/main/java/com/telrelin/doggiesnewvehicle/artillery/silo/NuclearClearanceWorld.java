/*
 * Connects the clearance scanner to a server level: it reports the build limits, keeps the chunk
 * being scanned loaded through a region ticket, and reads collision boxes, block kind and block
 * name from chunks that are already loaded. Each instance holds one chunk at most, so moving to
 * another chunk drops the previous ticket, and release drops it entirely. Reads throw if the chunk
 * is not loaded, so ready must succeed for a cell before that cell is read.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Holds a region ticket on one chunk at a time for one clearance scanner. */
final class NuclearClearanceWorld implements NuclearClearance.World {
    /**
     * Tickets expire after 40 ticks unless added again, so a scanner that stops calling ready does
     * not keep its chunk loaded for long.
     */
    private static final TicketType<UUID> TYPE = TicketType.create(
            "dnv_nuclear_clearance", Comparator.comparing(UUID::toString), 40);
    /**
     * A random id per instance keeps each scanner's tickets apart.
     */
    private final ServerLevel world; private final UUID query = UUID.randomUUID();
    private ChunkPos held; private long refreshed = Long.MIN_VALUE;
    NuclearClearanceWorld(ServerLevel world) { this.world = world; }
    @Override public int minY() { return world.getMinBuildHeight(); }
    @Override public int maxY() { return world.getMaxBuildHeight(); }
    @Override public boolean ready(BlockPos block) {
        ChunkPos next = new ChunkPos(block);
        if (!next.equals(held)) { release(); held = next; }
        // The ticket is refreshed at most once per game tick, however many cells of the chunk are
        // checked.
        if (refreshed != world.getGameTime()) {
            world.getChunkSource().addRegionTicket(TYPE, held, 0, query);
            refreshed = world.getGameTime();
        }
        // getChunkNow neither loads nor waits, so false means the chunk is not loaded yet and the
        // scanner tries again later.
        return world.getChunkSource().getChunkNow(held.x, held.z) != null;
    }
    @Override public List<AABB> obstacles(BlockPos block) {
        LevelChunk chunk = world.getChunkSource().getChunkNow(
                block.getX() >> 4, block.getZ() >> 4);
        if (chunk == null) throw new IllegalStateException("Clearance chunk disappeared on server thread");
        // Collision boxes are local to the block, so each one is moved to the block's world
        // position; an empty list means there is nothing to hit.
        return chunk.getBlockState(block)
                .getCollisionShape(world, block, CollisionContext.empty()).toAabbs().stream()
                .map(box -> box.move(block)).toList();
    }

    @Override public NuclearClearance.BlockKind kind(BlockPos block) {
        BlockState state = block(block);
        // Negative destroy speed is tested first, so an unbreakable leaf block still counts as
        // UNBREAKABLE.
        return state.getDestroySpeed(world, block) < 0
                ? NuclearClearance.BlockKind.UNBREAKABLE
                : state.is(BlockTags.LEAVES)
                ? NuclearClearance.BlockKind.FOLIAGE : NuclearClearance.BlockKind.NORMAL;
    }

    @Override public NuclearClearance.Description describe(BlockPos block) {
        Block value = block(block).getBlock();
        return new NuclearClearance.Description(value.getDescriptionId(),
                BuiltInRegistries.BLOCK
                        .getKey(value).toString());
    }

    private BlockState block(BlockPos block) {
        LevelChunk chunk = world.getChunkSource().getChunkNow(
                block.getX() >> 4, block.getZ() >> 4);
        if (chunk == null) throw new IllegalStateException("Clearance chunk disappeared on server thread");
        return chunk.getBlockState(block);
    }

    @Override public void release() {
        if (held != null) {
            world.getChunkSource().removeRegionTicket(TYPE, held, 0, query);
            // Resetting refreshed forces a fresh ticket the next time a chunk is held.
            held = null; refreshed = Long.MIN_VALUE;
        }
    }
}

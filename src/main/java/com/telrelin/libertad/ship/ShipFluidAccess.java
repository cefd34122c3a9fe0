/*
 * Computes the ship's contact with water each tick by caching the fully loaded chunks under its
 * bounding box plus a one-block margin, scanning every fluid cell inside the box, and turning them
 * into a water depth and a current push. update returns false when it cannot decide, because the
 * box is too wide, a chunk is not fully loaded, or a non-water fluid is present; otherwise it
 * applies the results and returns true. The BlockGetter methods read from the cached chunks and
 * fall back to the level for positions outside that grid, so sample and flow can use either
 * source.
 */
package com.telrelin.libertad.ship;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

final class ShipFluidAccess implements BlockGetter {
	private final Level level;
	/**
	 * x0 and z0 are chunk coordinates of the grid's corner; width and depth count chunks along
	 * each axis.
	 */
	private final int x0, z0, width, depth;
	/**
	 * Indexed as x * depth + z; an entry is null when that chunk is not loaded at FULL status.
	 */
	private final ChunkAccess[] chunks;

	private ShipFluidAccess(Level level, AABB box) {
		this.level = level;
		// The one-block margin lets neighbour reads made by flow hit the cache; for example minX
		// -0.5 gives floor(-1.5) = -2, which shifts to chunk -1.
		this.x0 = Mth.floor(box.minX - 1) >> 4;
		this.z0 = Mth.floor(box.minZ - 1) >> 4;
		int x1 = Mth.floor(box.maxX + 1) >> 4, z1 = Mth.floor(box.maxZ + 1) >> 4;
		this.width = x1 - x0 + 1;
		this.depth = z1 - z0 + 1;
		this.chunks = new ChunkAccess[width * depth];
		for (int x = 0; x < width; x++)
			for (int z = 0; z < depth; z++)
				chunks[x * depth + z] = level.getChunk(x0 + x, z0 + z, ChunkStatus.FULL, false);
	}

	static boolean update(LibertadEntity entity, Predicate<FluidState> isInRange) {
		if (entity.touchingUnloadedChunk())
			return true;
		// Shrinking slightly keeps a box ending exactly on a block boundary from sampling the next
		// block.
		var box = entity.getBoundingBox().deflate(0.001);
		// The size limit keeps the chunk array small, at most about 18 chunks per side.
		if (box.getXsize() > 256 || box.getZsize() > 256)
			return false;
		var access = new ShipFluidAccess(entity.level(), box);
		for (var chunk : access.chunks)
			if (chunk == null)
				return false;

		var water = NeoForgeMod.WATER_TYPE.value();
		var sampled = sample(access, box, isInRange, entity.isPushedByFluid(water));
		if (sampled == null)
			return false;
		if (!sampled.found())
			return true;

		var push = sampled.direction();
		if (push.length() > 0) {
			// The summed flow is averaged over the sampled cells before being normalized and
			// scaled by the entity's motion scale for water.
			if (sampled.count() > 0)
				push = push.scale(1.0 / sampled.count());
			push = push.normalize().scale(entity.getFluidMotionScale(water));
			var movement = entity.getDeltaMovement();
			// When the ship is almost still horizontally, a weak push is raised to a minimum
			// strength so the current can still start it moving.
			if (Math.abs(movement.x) < .003 && Math.abs(movement.z) < .003 && push.length() < 0.0045000000000000005)
				push = push.normalize().scale(0.0045000000000000005);
			entity.setDeltaMovement(movement.add(push));
		}
		// Depth is reported even when no push was applied.
		entity.waterHeight(sampled.height());
		return true;
	}

	/**
	 * found is whether any in-range water surface rose above the box bottom, height is the deepest
	 * such water above minY, direction is the summed flow and count the number of cells that
	 * contributed flow.
	 */
	record Sample(boolean found, double height, Vec3 direction, int count) {
	}

	/**
	 * Scans cells from floor(min) up to ceil(max) - 1 on each axis and returns null at the first
	 * fluid that is not water.
	 */
	static Sample sample(BlockGetter access, AABB box, Predicate<FluidState> isInRange,
			boolean applyFlow) {
		boolean found = false;
		double height = 0;
		int count = 0;
		var direction = Vec3.ZERO;
		var pos = new BlockPos.MutableBlockPos();
		var side = new BlockPos.MutableBlockPos();
		for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++)
			for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++)
				for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
					var state = access.getFluidState(pos.set(x, y, z));
					if (state.isEmpty())
						continue;
					if (state.getType() != Fluids.WATER && state.getType() != Fluids.FLOWING_WATER)
						return null;
					if (!isInRange.test(state))
						continue;
					// For example a cell at y 62 with fluid height 0.9 has surface 62.9, so with
					// minY 62.5 it contributes depth 0.4.
					double surface = y + state.getHeight(access, pos);
					if (surface < box.minY)
						continue;
					found = true;
					height = Math.max(height, surface - box.minY);
					if (applyFlow) {
						var flow = flow(access, state, pos, side);
						// While the running maximum depth is under 0.4, flow is weakened in
						// proportion to it.
						if (height < .4)
							flow = flow.scale(height);
						direction = direction.add(flow);
						count++;
					}
				}
		return new Sample(found, height, direction, count);
	}

	/**
	 * side is a reusable scratch position so the neighbour checks allocate nothing; the ==
	 * comparisons rely on identical fluid states being the same instance.
	 */
	static Vec3 flow(BlockGetter access, FluidState state, BlockPos pos, BlockPos.MutableBlockPos side) {
		// This exact adjacency identifies an interior water body where flow cancels.
		if (state == Fluids.WATER.defaultFluidState() &&
				access.getFluidState(side.set(pos.getX() - 1, pos.getY(), pos.getZ())) == state &&
				access.getFluidState(side.set(pos.getX() + 1, pos.getY(), pos.getZ())) == state &&
				access.getFluidState(side.set(pos.getX(), pos.getY(), pos.getZ() - 1)) == state &&
				access.getFluidState(side.set(pos.getX(), pos.getY(), pos.getZ() + 1)) == state)
			return Vec3.ZERO;
		return state.getFlow(access, pos);
	}

	private ChunkAccess chunk(BlockPos pos) {
		// Positions outside the cached grid give null, which sends the read to the level itself.
		int cx = (pos.getX() >> 4) - x0, cz = (pos.getZ() >> 4) - z0;
		return cx < 0 || cx >= width || cz < 0 || cz >= depth ? null : chunks[cx * depth + cz];
	}

	@Override
	public FluidState getFluidState(BlockPos pos) {
		var chunk = chunk(pos);
		return chunk == null ? level.getFluidState(pos) : chunk.getFluidState(pos);
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		var chunk = chunk(pos);
		return chunk == null ? level.getBlockState(pos) : chunk.getBlockState(pos);
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		// Block entities are always read from the level, never from the cache.
		return level.getBlockEntity(pos);
	}

	@Override
	public int getHeight() {
		return level.getHeight();
	}

	@Override
	public int getMinBuildHeight() {
		return level.getMinBuildHeight();
	}
}

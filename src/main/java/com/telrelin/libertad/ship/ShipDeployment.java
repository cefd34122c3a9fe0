/*
 * Places a ship entity on water beside a box block, both to test a spot before a box is opened and
 * to actually spawn the ship. canOpen builds a throwaway ship and runs the same placement check
 * that launch uses, with the box's facing as yaw. launch also refuses when the level records a
 * different ship as present, and for a fresh ship fills health, energy and two ammo slots before
 * adding it to the level. prepare positions the ship, rebuilds its hulls, then checks blocks,
 * water beneath each collision hull and other vehicles.
 */
package com.telrelin.libertad.ship;

import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.libertad.Libertad;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ShipDeployment {
	/**
	 * Depth below the water surface at which the ship's position is set; a surface at 63.9 places
	 * the ship at y 63.68.
	 */
	static final double WATERLINE = 0.22;

	private ShipDeployment() {
	}

	/**
	 * The ship created here is only used for the check and is never added to the level.
	 */
	public static boolean canOpen(ServerLevel level, BlockPos boxPos) {
		if (ShipPresence.get(level).occupied())
			return false;
		var ship = Libertad.SHIP.get().create(level);
		var state = level.getBlockState(boxPos);
		return ship != null && state.hasProperty(ContainerBlock.FACING)
				&& prepare(level, boxPos, ship, state.getValue(ContainerBlock.FACING).toYRot());
	}

	public static boolean launch(ServerLevel level, BlockPos boxPos, LibertadEntity ship, boolean fresh) {
		var presence = ShipPresence.get(level);
		// Because && binds tighter than ||, an occupied level blocks the launch only when the
		// recorded ship has a different UUID; the same ship may relaunch.
		if (presence.occupied() && !presence.matches(ship.getUUID()) || !prepare(level, boxPos, ship, ship.getYRot()))
			return false;
		if (fresh) {
			ship.setHealth(ship.getMaxHealth());
			ship.setEnergy(ship.getMaxEnergy());
			starterAmmo(ship, 0, "large_shell_ap", 12);
			starterAmmo(ship, 1, "large_shell_he", 40);
		}
		// The result is whether the level accepted the entity.
		return level.addFreshEntity(ship);
	}

	private static void starterAmmo(LibertadEntity ship, int slot, String id, int amount) {
		// The item is looked up by path in the superbwarfare namespace.
		var item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("superbwarfare", id));
		ship.getInventory().setStackInSlot(slot, new ItemStack(item, amount));
	}

	private static boolean prepare(ServerLevel level, BlockPos boxPos, LibertadEntity ship, float yaw) {
		// Only ship-type engines with at least one seat can be deployed.
		if (ship.computed().getEngineType() != EngineType.SHIP || ship.computed().seats().isEmpty())
			return false;
		double surface = surfaceNearBox(level, boxPos);
		// NaN means a neighbouring chunk was unloaded or no water was found near the box.
		if (!Double.isFinite(surface))
			return false;

		// Center the ship over the box, sunk to the waterline.
		ship.moveTo(boxPos.getX() + 0.5, surface - WATERLINE, boxPos.getZ() + 0.5, yaw, 0);
		ship.setServerYaw(yaw);
		ship.setZRot(0);
		ship.setPrevRoll(0);
		ship.setDeltaMovement(Vec3.ZERO);
		// The hulls must be rebuilt after moveTo so they reflect the new pose; the bounding box
		// derived from them is used in the vehicle check below.
		ship.updateOBB();
		ship.refreshBoundingBoxFromOBBs();
		if (ship.getOBBs().isEmpty())
			return false;
		for (OBB obb : ship.getOBBs()) {
			if (!ShipHull.clearAtBox(level, ship, obb, boxPos))
				return false;
			if (obb.part == OBB.Part.COLLISION) {
				// Samples the block 0.75 under the surface beneath each collision hull's center,
				// e.g. surface 63.9 gives y 63.15, block 63; it must be water unless it is the box
				// itself.
				var below = BlockPos.containing(obb.center.x, surface - 0.75, obb.center.z);
				if (!below.equals(boxPos) && !level.getFluidState(below).is(FluidTags.WATER))
					return false;
			}
		}
		// The ship itself is excluded, so this only fails on other vehicles overlapping its new
		// bounds.
		return level.getEntities(ship, ship.getBoundingBox(), entity -> entity instanceof VehicleEntity).isEmpty();
	}

	private static double surfaceNearBox(ServerLevel level, BlockPos boxPos) {
		// Look for water beside the box, from one block above it down to two below.
		for (int dy = 1; dy >= -2; dy--) {
			var row = boxPos.above(dy);
			double surface = Double.NEGATIVE_INFINITY;
			for (var side : Direction.Plane.HORIZONTAL) {
				var sample = row.relative(side);
				if (!level.hasChunkAt(sample))
					return Double.NaN;
				var fluid = level.getFluidState(sample);
				if (fluid.is(FluidTags.WATER))
					surface = Math.max(surface, sample.getY() + fluid.getHeight(level, sample));
			}
			if (Double.isFinite(surface))
				return surface;
		}
		return Double.NaN;
	}
}

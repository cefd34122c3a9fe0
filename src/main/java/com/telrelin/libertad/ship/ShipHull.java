/*
 * Tests ship hulls, as oriented boxes, against block collision shapes, both for placing the ship
 * at a box and for turning it in place. Overlap is measured as the length of the minimum
 * translation vector between a hull and a block box, and anything up to EPSILON counts as touching
 * rather than colliding.
 */
package com.telrelin.libertad.ship;

import com.atsuishio.superbwarfare.tools.OBB;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class ShipHull {
	private static final double EPSILON = 1e-6;

	private ShipHull() {
	}

	/**
	 * Requires the bounds to lie within build height and the world border, with every chunk
	 * between the two corners loaded.
	 */
	static boolean areaLoaded(Level level, AABB bounds) {
		return bounds.minY >= level.getMinBuildHeight() && bounds.maxY <= level.getMaxBuildHeight()
				&& level.getWorldBorder().isWithinBounds(bounds)
				&& level.hasChunksAt(
						BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
						BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ));
	}

	/**
	 * Fails on any block collision that penetrates the hull, except shapes lying entirely inside
	 * the box's own block cell.
	 */
	static boolean clearAtBox(Level level, LibertadEntity ship, OBB hull, BlockPos boxPos) {
		var bounds = OBB.getWorldAABB(hull);
		if (!areaLoaded(level, bounds))
			return false;
		var box = new AABB(boxPos);
		for (var shape : level.getBlockCollisions(ship, bounds))
			for (var block : shape.toAabbs()) {
				// Ignore collision shapes lying within the box's own block.
				boolean deployingBox = block.minX >= box.minX && block.maxX <= box.maxX
						&& block.minY >= box.minY && block.maxY <= box.maxY
						&& block.minZ >= box.minZ && block.maxZ <= box.maxZ;
				if (!deployingBox && penetration(hull, block) > EPSILON)
					return false;
			}
		return true;
	}

	/**
	 * The turn pivots about the ship's position, and only blocks inside the swept envelope's world
	 * AABB are tested.
	 */
	static boolean canTurn(Level level, LibertadEntity ship, OBB start, double angle) {
		var pivot = ship.position();
		var end = rotate(start, pivot, angle);
		var swept = rotationEnvelope(start, pivot, angle);
		var bounds = OBB.getWorldAABB(swept);
		if (!areaLoaded(level, bounds))
			return false;
		for (var shape : level.getBlockCollisions(ship, bounds))
			for (var block : shape.toAabbs())
				if (blocksTurn(start, end, swept, block))
					return false;
		return true;
	}

	/**
	 * A block the hull already overlaps stops the turn only if the overlap deepens, e.g. depth 0.3
	 * at the start and 0.35 at the end; otherwise the swept envelope decides.
	 */
	static boolean blocksTurn(OBB start, OBB end, OBB swept, AABB block) {
		double oldDepth = penetration(start, block);
		if (oldDepth > EPSILON)
			return penetration(end, block) > oldDepth + EPSILON;
		// Blocks lying entirely below or above the starting hull don't block the turn.
		var startBox = OBB.getWorldAABB(start);
		if (block.maxY <= startBox.minY + EPSILON || block.minY >= startBox.maxY - EPSILON)
			return false;
		return penetration(swept, block) > EPSILON;
	}

	/**
	 * The center is rotated about the pivot on the Y axis and the same rotation is applied before
	 * the hull's own orientation; extents are copied unchanged.
	 */
	static OBB rotate(OBB start, Vec3 pivot, double angle) {
		var center = new Vector3d(start.center).sub(pivot.x, pivot.y, pivot.z);
		var rotation = new Quaterniond().rotationY(angle);
		rotation.transform(center).add(pivot.x, pivot.y, pivot.z);
		return new OBB(center, new Vector3d(start.extents()), rotation.mul(start.rotation()), start.part);
	}

	static OBB rotationEnvelope(OBB start, Vec3 pivot, double angle) {
		var middle = rotate(start, pivot, angle / 2);
		double radius = Math.hypot(start.center.x - pivot.x, start.center.z - pivot.z) + start.extents().length();
		// Inflate by the maximum possible chord movement of any OBB point.
		double padding = 2 * radius * Math.sin(Math.abs(angle) / 4);
		return middle.inflate(padding);
	}

	private static double penetration(OBB box, AABB block) {
		var mtv = OBB.computeObbAabbMtv(box, block);
		// A null vector means no overlap, which counts as zero depth.
		return mtv == null ? 0 : mtv.length();
	}
}

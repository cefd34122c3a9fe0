/*
 * Checks and fires a twin-barrel salvo. The control capability, both requested and actual aim
 * against the mount's arc, and aim tolerance are checked first. Barrel poses come from
 * MountGeometry at the actual aim, and every barrel must be ready and clear before the first shot.
 * NativeGuns is the world-side boundary that confirms control and performs each shot.
 */
package com.telrelin.libertad.naval;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Validation and execution of twin-barrel salvos. */
public final class SalvoControl {
	private SalvoControl() {}

	/**
	 * REJECTED means nothing was fired. WORLD_REJECTED means the first shot failed, PARTIAL means
	 * only the first fired, and FIRED means both fired.
	 */
	public enum Result { REJECTED, WORLD_REJECTED, PARTIAL, FIRED }

	/** A control capability: a player bound to one seat session; identity and epoch must both match. */
	public record Control(UUID player, long seatEpoch) {
		public Control { Objects.requireNonNull(player); }
	}

	/** Inclusive yaw interval that wraps around 180 degrees when from is greater than to. */
	public record YawSector(double from, double to) {
		public YawSector {
			if (!Double.isFinite(from) || !Double.isFinite(to) || from < -180 || from > 180 || to < -180 || to > 180)
				throw new IllegalArgumentException("Yaw sector outside [-180,180]");
		}
		/**
		 * Yaw values of +180 and -180 are the same direction. A sector ending at 180 therefore
		 * also allows -180.
		 */
		boolean allows(double yaw) { return contains(yaw) || Math.abs(yaw) == 180 && contains(-yaw); }
		/**
		 * A sector of (150, -150) accepts 170 and -170 and rejects 0.
		 */
		private boolean contains(double yaw) { return from <= to ? yaw >= from && yaw <= to : yaw >= from || yaw <= to; }
	}

	/** Yaw sectors and elevation limits a mount may aim within. */
	public record Arc(List<YawSector> yawSectors, double minPitch, double maxPitch) {
		public Arc {
			yawSectors = List.copyOf(yawSectors);
			if (!Double.isFinite(minPitch) || !Double.isFinite(maxPitch) || minPitch < -90 || maxPitch > 90 || minPitch > maxPitch)
				throw new IllegalArgumentException("Invalid elevation limits");
		}
		public boolean allows(MountGeometry.Angles aim) {
			return aim.pitch() >= minPitch && aim.pitch() <= maxPitch && yawSectors.stream().anyMatch(sector -> sector.allows(aim.yaw()));
		}
	}

	/** World-side gun readiness, clearance and firing; geometry supplies each barrel's pose. */
	public interface NativeGuns {
		boolean isCurrentMaster(Control control);
		boolean ready(String gunId);
		boolean clear(MountGeometry.BarrelPose barrel);
		boolean tryFire(MountGeometry.BarrelPose barrel);
	}

	/**
	 * Executes the two ordered barrel commands only if the requested and actual state remain inside the arc.
	 * The second shot is revalidated after the first weapon side effect but is never compensated.
	 */
	public static Result executeTwin(Control control, MountGeometry mount, Arc arc,
	                                 MountGeometry.Angles actual, MountGeometry.Angles requested,
	                                 double tolerance, NativeGuns guns) {
		// The negated tolerance test also rejects NaN. The yaw error is wrapped, so an actual yaw
		// of 179 against a requested -179 counts as 2 degrees.
		if (!guns.isCurrentMaster(control) || mount.barrels().size() != 2 || !arc.allows(requested) || !arc.allows(actual)
				|| !(tolerance >= 0 && tolerance <= 5)
				|| Math.abs(Math.IEEEremainder(actual.yaw() - requested.yaw(), 360)) > tolerance
				|| Math.abs(actual.pitch() - requested.pitch()) > tolerance) return Result.REJECTED;
		// Poses use the actual aim, so clearance is checked for where the barrels really point.
		List<MountGeometry.BarrelPose> barrels = mount.at(actual);
		// Both barrels must pass before any shot is fired, so REJECTED never follows a side
		// effect.
		for (MountGeometry.BarrelPose barrel : barrels) {
			if (!(guns.ready(barrel.gunId()) && guns.clear(barrel))) return Result.REJECTED;
		}
		if (!guns.tryFire(barrels.get(0))) return Result.WORLD_REJECTED;
		MountGeometry.BarrelPose second = barrels.get(1);
		// Control, readiness and clearance may have changed while the first shot fired, so the
		// second barrel is checked again.
		return guns.isCurrentMaster(control) && guns.ready(second.gunId()) && guns.clear(second)
				&& guns.tryFire(second) ? Result.FIRED : Result.PARTIAL;
	}
}

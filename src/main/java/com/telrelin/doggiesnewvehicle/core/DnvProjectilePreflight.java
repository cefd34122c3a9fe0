/*
 * Simulates a projectile's flight from a muzzle toward a target before firing, one tick at a time,
 * and returns the first reason to refuse the shot, or the danger found where the flight ends. Each
 * straight segment goes to a caller-supplied Probe, which reports collisions; impact and end
 * points are passed back to the Probe to judge danger. The Probe gets a radius of explosion size
 * plus an uncertainty that grows with elapsed ticks. The trace only runs when the muzzle frame was
 * observed on the same tick. aimDirection separately raises the aim vector to offset gravity drop.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Objects;

public final class DnvProjectilePreflight {
	private static final double TRIANGULAR_SPREAD_SCALE = 0.0172275;

	private DnvProjectilePreflight() {
	}

	public record DryAirProfile(float velocity, float gravity, float spread, double explosionRadius, double maximumRange, int maximumFlightTicks) {
		public DryAirProfile {
			// NaN and infinite values fail the isFinite checks, so only finite values within these
			// ranges are accepted.
			if (!Float.isFinite(velocity) || velocity <= 0f || velocity > 128f
					|| !Float.isFinite(gravity) || gravity < 0f || gravity > 4f
					|| !Float.isFinite(spread) || spread < 0f || spread > 1f
					|| !Double.isFinite(explosionRadius) || explosionRadius < 0 || explosionRadius > 64
					|| !Double.isFinite(maximumRange) || maximumRange <= 0 || maximumRange > 512
					|| maximumFlightTicks < 1 || maximumFlightTicks > 64) {
				throw new IllegalArgumentException("unsupported trajectory bounds");
			}
		}

		/**
		 * Base radius 0.35 plus a term linear in ticks; with spread 0 the result is always 0.35
		 * regardless of ticks.
		 */
		public double uncertainty(double ticks) {
			double modeledSpread = Math.sqrt(3.0) * velocity * TRIANGULAR_SPREAD_SCALE * spread * ticks;
			return 0.35 + modeledSpread;
		}
	}

	public record Point(double x, double y, double z) {
		public Point {
			if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
					|| Math.abs(x) > 60000000 || Math.abs(y) > 60000000 || Math.abs(z) > 60000000) {
				throw new IllegalArgumentException("invalid trajectory coordinate");
			}
		}

		public Point add(Point other) {
			return new Point(x + other.x, y + other.y, z + other.z);
		}

		public Point subtract(Point other) {
			return new Point(x - other.x, y - other.y, z - other.z);
		}

		public Point scale(double value) {
			return new Point(x * value, y * value, z * value);
		}

		public double length() {
			return Math.sqrt(x * x + y * y + z * z);
		}
	}

	public record MuzzleFrame(Point position, Point direction, long observedTick) {
		public MuzzleFrame {
			position = Objects.requireNonNull(position, "position");
			direction = Objects.requireNonNull(direction, "direction");
			// A near-zero direction is rejected because trace divides by its length to normalise
			// it.
			if (direction.length() < 1.0e-8 || observedTick < 0) {
				throw new IllegalArgumentException("invalid muzzle frame");
			}
		}
	}

	public record Observation(DnvWeaponFireGate.Reason rejection, int segments, Point end) {
	}

	public record Segment(DnvWeaponFireGate.Reason rejection, Point impact) {
	}

	/**
	 * observe reports a segment's rejection and optional impact (null when nothing is hit); danger
	 * returns a reason, or null when the point is acceptable.
	 */
	public interface Probe {
		Segment observe(Point start, Point end, double radius);

		DnvWeaponFireGate.Reason danger(Point position, double radius);
	}

	public static Observation trace(DryAirProfile profile, MuzzleFrame muzzle, Point target, long executionTick, Probe probe) {
		return trace(profile, muzzle, target, executionTick, probe, false);
	}

	public static Observation trace(DryAirProfile profile, MuzzleFrame muzzle, Point target, long executionTick, Probe probe, boolean allowTargetImpact) {
		DryAirProfile safeProfile = Objects.requireNonNull(profile, "profile");
		MuzzleFrame safeMuzzle = Objects.requireNonNull(muzzle, "muzzle");
		Point safeTarget = Objects.requireNonNull(target, "target");
		Probe safeProbe = Objects.requireNonNull(probe, "probe");
		if (executionTick != safeMuzzle.observedTick()) {
			return new Observation(DnvWeaponFireGate.Reason.BALLISTIC_MUZZLE_STALE, 0, safeMuzzle.position());
		}
		double range = safeTarget.subtract(safeMuzzle.position()).length();
		// Flight time comes from straight-line distance, not the curved path: range 30 at velocity
		// 4 gives 7.5 ticks, so seven full segments and a final half-tick one.
		double expectedTicks = range / safeProfile.velocity();
		if (range < 0.1 || range > safeProfile.maximumRange() || expectedTicks > safeProfile.maximumFlightTicks()) {
			return new Observation(DnvWeaponFireGate.Reason.BALLISTIC_SCAN_LIMIT, 0, safeMuzzle.position());
		}
		Point direction = safeMuzzle.direction().scale(safeProfile.velocity() / safeMuzzle.direction().length());
		Point position = safeMuzzle.position();
		double elapsed = 0;
		int segments = 0;
		// The segment cap guards the loop even though expectedTicks was already checked against
		// maximumFlightTicks above.
		while (elapsed < expectedTicks && segments < safeProfile.maximumFlightTicks()) {
			double duration = Math.min(1.0, expectedTicks - elapsed);
			Point end = position.add(direction.scale(duration));
			elapsed += duration;
			segments++;
			double uncertainty = safeProfile.uncertainty(elapsed);
			Segment segment = Objects.requireNonNull(safeProbe.observe(position, end, uncertainty), "segment");
			// An impact is first checked for danger, so a nearby hazard takes priority over the
			// segment's own rejection.
			if (segment.impact() != null) {
				double impactRadius = safeProfile.explosionRadius() + uncertainty;
				DnvWeaponFireGate.Reason explosion = safeProbe.danger(segment.impact(), impactRadius);
				if (explosion != null) {
					return new Observation(explosion, segments, segment.impact());
				}
				// With allowTargetImpact, a blocked segment ending within 0.9 of the target counts
				// as reaching it; the result is the target's danger, which is null when it is
				// safe.
				if (allowTargetImpact && segment.rejection() == DnvWeaponFireGate.Reason.BALLISTIC_PATH_BLOCKED
						&& segment.impact().subtract(safeTarget).length() <= 0.9) {
					return new Observation(safeProbe.danger(safeTarget, safeProfile.explosionRadius() + uncertainty), segments, segment.impact());
				}
			}
			if (segment.rejection() != null) {
				return new Observation(segment.rejection(), segments, end);
			}
			position = end;
			// Gravity is applied after each segment, so the first segment is straight and the
			// vertical velocity falls by gravity each tick.
			direction = direction.add(new Point(0, -safeProfile.gravity(), 0));
		}
		// Uses the uncertainty of the last elapsed time; the target is checked only if the final
		// position is not dangerous.
		double endRadius = safeProfile.explosionRadius() + safeProfile.uncertainty(elapsed);
		DnvWeaponFireGate.Reason end = safeProbe.danger(position, endRadius);
		if (end == null) {
			end = safeProbe.danger(safeTarget, endRadius);
		}
		return new Observation(end, segments, position);
	}

	/**
	 * Eight fixed refinements: each uses the current vector's length as the flight time and adds
	 * the drop of the stepwise trace. Example: gravity 0.05 and 2.5 ticks give whole 2 and drop
	 * 0.05 * (1 + 1) = 0.1. The returned vector is not normalised.
	 */
	public static Point aimDirection(DryAirProfile profile, Point muzzle, Point target) {
		Point offset = target.subtract(muzzle);
		Point direction = offset;
		for (int i = 0; i < 8; i++) {
			double ticks = direction.length() / profile.velocity();
			double whole = Math.floor(ticks);
			double drop = profile.gravity() * (whole * (whole - 1.0) / 2.0 + whole * (ticks - whole));
			direction = offset.add(new Point(0, drop, 0));
		}
		return direction;
	}
}

/*
 * Bounds a shell's flight by an expiry tick and a sphere around its firing point. Each step either
 * moves the full displacement, is cut where the path leaves the sphere, or stops at once.
 */
package com.telrelin.libertad.naval;

import java.util.Objects;

/** Limits a shell to a sphere around its origin and to an expiry time. */
public record ShellRange(MountGeometry.Point origin, double radius, long expiresAt) {
	public static final int MAIN = 720;
	public static final int SECONDARY = 600;
	public static final int LIFETIME = 200;

	public ShellRange {
		Objects.requireNonNull(origin);
		if (!Double.isFinite(radius) || radius <= 0) throw new IllegalArgumentException("Invalid shot radius");
	}

	/** Clips one movement step to the range sphere so oversized steps cannot pass beyond it. */
	public Step next(MountGeometry.Point start, MountGeometry.Point displacement, long gameTime) {
		// An expired shell stops in place, is not traced, and is discarded.
		if (gameTime >= expiresAt) return new Step(start, false, true);
		MountGeometry.Point offset = start.minus(origin);
		double startConstant = offset.lengthSquared() - radius * radius;
		if (startConstant >= 0) return new Step(start, false, true);	// already outside the range sphere
		MountGeometry.Point end = start.add(displacement);
		// An endpoint strictly inside the sphere takes the whole step with no discard.
		if (end.minus(origin).lengthSquared() < radius * radius) return new Step(end, true, false);
		// These solve |offset + t·d|² = r². Because startConstant is negative here, the square
		// root is real and exceeds |halfB|.
		double quadraticA = displacement.lengthSquared();
		double halfB = offset.dot(displacement);
		double discriminant = Math.sqrt(halfB * halfB - quadraticA * startConstant);
		// Picks the root form that avoids subtractive cancellation.
		double exit = halfB >= 0 ? -startConstant / (discriminant + halfB) : (discriminant - halfB) / quadraticA;
		// With origin 0, radius 10, start 0 and displacement (0, 0, 20), exit = 100 / 200 = 0.5,
		// so the endpoint is (0, 0, 10).
		return new Step(start.add(displacement.times(Math.min(exit, 1))), true, true);
	}

	/** Step endpoint, whether to trace it, and whether to discard the shell if the trace misses. */
	public record Step(MountGeometry.Point endpoint, boolean trace, boolean discardIfMiss) {}
}

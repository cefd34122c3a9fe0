/*
 * Draws a flame-like exhaust as stacked eight-sided tapered tubes, and emits the four corners of
 * each quad to a caller's Sink with per-ring color and alpha. exhaust clamps thrust and radius and
 * derives a length that pulses slightly with tick. Detail 2 uses all eight sides and adds an outer
 * shell. Other non-zero detail values use four sides and draw only the core.
 */
package com.telrelin.doggiesnewvehicle.fx;

public final class DnvJetMesh {
	/**
	 * These are unit-circle points at 45° steps, with X as cosine and Y as sine.
	 */
	private static final double[] X = {1, 0.70710678118654752440, 0, -0.70710678118654752440, -1, -0.70710678118654752440, 0, 0.70710678118654752440};
	private static final double[] Y = {0, 0.70710678118654752440, 1, 0.70710678118654752440, 0, -0.70710678118654752440, -1, -0.70710678118654752440};

	private DnvJetMesh() {
	}

	public static void exhaust(Sink sink, double thrust, double radius, double tick, int detail) {
		if (detail == 0 || !Double.isFinite(radius) || radius <= 0 || !Double.isFinite(tick)) return;
		thrust = Double.isFinite(thrust) ? Math.max(0, Math.min(1, thrust)) : 0;
		if (thrust <= 0) return;
		radius = Math.min(radius, 4.0);
		// Step 2 uses every other corner, so each ring becomes four quads instead of eight.
		int step = detail == 2 ? 1 : 2;
		double pulse = 1.0 + Math.sin(tick * 0.63) * 0.035;
		// For example, radius 1 at full thrust with no pulse gives length 7.3; a tiny thrust gives
		// about 1.3.
		double length = radius * (1.3 + thrust * 6.0) * pulse;
		double belly = radius * 0.70;
		// Inner core in three segments tapering to the tip; alpha fades towards the end.
		frustum(sink, 0, 0, 0, length * 0.22, radius * 0.44, belly * 0.52, step,
				0.70F, 0.92F, 1.00F, 0.90F, 0.85F);
		frustum(sink, 0, 0, length * 0.22, length * 0.70, belly * 0.52, radius * 0.10, step,
				0.50F, 0.80F, 1.00F, 0.85F, 0.25F);
		frustum(sink, 0, 0, length * 0.70, length, radius * 0.10, 0, step,
				0.30F, 0.60F, 1.00F, 0.25F, 0.00F);
		if (step == 1) {
			// Outer blue shell, only drawn at high detail.
			frustum(sink, 0, 0, 0, length * 0.22, radius * 0.78, belly, 1,
					0.05F, 0.35F, 1.00F, 0.25F, 0.30F);
			frustum(sink, 0, 0, length * 0.22, length * 0.70, belly, radius * 0.30, 1,
					0.05F, 0.35F, 1.00F, 0.30F, 0.09F);
			frustum(sink, 0, 0, length * 0.70, length, radius * 0.30, 0, 1,
					0.05F, 0.35F, 1.00F, 0.09F, 0.00F);
		}
	}

	private static void frustum(Sink sink, double cx, double cy, double z0, double z1,
			double r0, double r1, int step, float red, float green, float blue, float a0, float a1) {
		// A segment of near-zero length is skipped, since its quads would be flat.
		if (Math.abs(z1 - z0) < 1.0E-6) return;
		for (int i = 0; i < 8; i += step) {
			// The modulo wraps the last corner back to 0 and closes the ring.
			int j = (i + step) % 8;
			sink.vertex(cx + X[i] * r0, cy + Y[i] * r0, z0, red, green, blue, a0);
			sink.vertex(cx + X[j] * r0, cy + Y[j] * r0, z0, red, green, blue, a0);
			sink.vertex(cx + X[j] * r1, cy + Y[j] * r1, z1, red, green, blue, a1);
			sink.vertex(cx + X[i] * r1, cy + Y[i] * r1, z1, red, green, blue, a1);
		}
	}

	@FunctionalInterface
	public interface Sink {
		void vertex(double x, double y, double z, float red, float green, float blue, float alpha);
	}
}

/*
 * Flight constants and pure helpers for a missile: angle validation, turning capped at 6 degrees
 * per call, a speed-scaled heading vector, and expiry by age or distance.
 */
package com.telrelin.doggiesnewvehicle.armored;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class BlizzardMissileFlight {
	public static final int LIFE = 400, RELOAD = 400;
	public static final double SPEED = 0.6, DISTANCE = 240;
	public static final int LIQUID_RADIUS = 10;
	public static final int SCENT_RADIUS = 6;

	private BlizzardMissileFlight() {}

	public static boolean validAngles(float yaw, float pitch) {
		return Float.isFinite(yaw) && Float.isFinite(pitch);
	}

	public static float turn(float current, float requested) {
		// Turns the shorter way round: current 170 and requested -170 wrap to a difference of 20,
		// which is clamped to 6, giving 176.
		return Mth.wrapDegrees(current + Mth.clamp(Mth.wrapDegrees(requested - current), -6f, 6f));
	}

	public static Vec3 velocity(float yaw, float pitch) {
		double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
		return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)).scale(SPEED);
	}

	public static boolean expired(int age, double travelled) {
		return age >= LIFE || travelled >= DISTANCE - 1e-9;
	}
}

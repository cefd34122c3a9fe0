package com.telrelin.doggiesnewvehicle.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/** Client-only level-of-detail helpers for rendering. */
public final class DnvRenderDetail {
	private DnvRenderDetail() {
	}

	/** Converts squared camera distance to detail level 0, 1, or 2. */
	public static int level(double distanceSquared) {
		// NaN, infinity and negative values all map to level 0.
		if (!Double.isFinite(distanceSquared) || distanceSquared < 0) {
			// Non-finite or negative distances fall back to level 0.
			return 0;
		}
		// Thresholds are squared: under 32 blocks gives 0, under 64 gives 1, else 2.
		return distanceSquared < 1024.0 ? 0 : distanceSquared < 4096.0 ? 1 : 2;
	}

	/** Squared distance from a render entity to the active Minecraft camera. */
	public static double distanceSquared(Entity entity) {
		return entity.distanceToSqr(
				Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
	}

	/** Checks that the proof holds the SHA-256 hex digests of the full and LOD data. */
	public static boolean matches(byte[] full, byte[] lod, byte[] proof) {
		try {
			// The proof must be exactly two whitespace-separated tokens; extra or missing tokens
			// fail.
			String[] hashes = new String(proof, StandardCharsets.US_ASCII).strip().split("\\s+");
			if (hashes.length != 2)
				return false;
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			HexFormat hex = HexFormat.of();
			// Comparison is case-sensitive against lower-case hex from HexFormat.of().
			return hashes[0].equals(hex.formatHex(digest.digest(full)))
					&& hashes[1].equals(hex.formatHex(digest.digest(lod)));
		} catch (NoSuchAlgorithmException impossible) {
			// SHA-256 is mandatory on every JVM.
			throw new IllegalStateException(impossible);
		}
	}
}

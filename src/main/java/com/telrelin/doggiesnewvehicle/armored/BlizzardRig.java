/*
 * Loads the vehicle's rig once from a bundled JSON resource and exposes turret and barrel pivots,
 * elevation limits, named anchors and hatch slide offsets. The constructor checks the schema,
 * every vector, a 72-entry depression envelope and the anchor set, and throws
 * IllegalStateException on any mismatch, so a bad resource fails class initialisation. Callers
 * build a group transform with local, then map anchor positions and directions through point and
 * direction.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public final class BlizzardRig {
	public record Anchor(String group, String role, Vec3 position, Vec3 direction) {}

	/**
	 * Built during class initialisation; any load or validation error surfaces there, wrapped by
	 * load.
	 */
	public static final BlizzardRig INSTANCE = load();
	public final Vec3 yaw;
	public final Vec3 barrel;
	public final double minElevation;
	public final double maxElevation;
	/**
	 * Maximum depression in degrees for each 5-degree yaw sector, 72 sectors covering the full
	 * circle, each value kept within 0 to 25.
	 */
	private final double[] depression;
	public final Map<String, Anchor> anchors;
	/**
	 * Full-open translation per hatch group; groups found here are handled as hatches before the
	 * Turret and Barrel check in local.
	 */
	private final Map<String, Vec3> hatchSlides;

	private BlizzardRig(JsonObject json) {
		if (json.get("schema").getAsInt() != 1) throw new IllegalStateException("Unsupported Blizzard rig");
		yaw = vector(json.getAsJsonArray("yaw"));
		barrel = vector(json.getAsJsonArray("barrel"));
		maxElevation = json.get("elevation_max_deg").getAsDouble();
		minElevation = json.get("elevation_min_deg").getAsDouble();
		var limits = json.getAsJsonArray("depression_limits_deg");
		if (limits == null || limits.size() != 72) throw new IllegalStateException("Missing depression envelope");
		depression = new double[72];
		for (int i = 0; i < depression.length; i++) {
			depression[i] = limits.get(i).getAsDouble();
			if (!Double.isFinite(depression[i]) || depression[i] < 0 || depression[i] > 25)
				throw new IllegalStateException("Invalid depression envelope");
		}
		var result = new LinkedHashMap<String, Anchor>();
		json.getAsJsonObject("anchors").entrySet().forEach(entry -> {
			var o = entry.getValue().getAsJsonObject();
			result.put(entry.getKey(), new Anchor(o.get("group").getAsString(), o.get("role").getAsString(),
					vector(o.getAsJsonArray("position")), vector(o.getAsJsonArray("direction")).normalize()));
		});
		// Stored as unmodifiable copies; the final check below needs exactly 12 anchors, including
		// the main gun muzzle and both missile launch points.
		anchors = Map.copyOf(result);
		var hatches = new LinkedHashMap<String, Vec3>();
		if (json.has("hatches"))
			json.getAsJsonObject("hatches").entrySet().forEach(entry ->
				hatches.put(entry.getKey(), vector(entry.getValue().getAsJsonObject().getAsJsonArray("slide"))));
		hatchSlides = Map.copyOf(hatches);
		if (anchors.size() != 12 || !anchors.containsKey("main_gun_muzzle")
				|| !anchors.containsKey("missile_launch_L") || !anchors.containsKey("missile_launch_R")
				|| !Double.isFinite(maxElevation) || maxElevation <= 0 || maxElevation >= 90)
			throw new IllegalStateException("Incomplete Blizzard rig");
	}

	public double minElevation(double yawDegrees) {
		if (!Double.isFinite(yawDegrees)) return 0;
		// Sector index wraps for negative yaw: -7 degrees floors to -2, which becomes sector 70.
		int bin = Math.floorMod((int) Math.floor(yawDegrees / 5.0), depression.length);
		double limit = 25;
		// Takes the smallest limit over seven neighbouring sectors (35 degrees), so depression
		// near a tighter sector is already restricted; for sector 70 this reads sectors 67 to 71,
		// 0 and 1.
		for (int offset = -3; offset <= 3; offset++) limit = Math.min(limit, depression[Math.floorMod(bin + offset, depression.length)]);
		// Negated so that the result is a downward elevation between -25 and 0.
		return -limit;
	}

	public Matrix4d local(String group, double rotation, double elevation) {
		return local(group, rotation, elevation, 0);
	}

	/**
	 * Applies one named rig group's transform. {@code Body} is identity, hatches slide by the eased
	 * opening, and {@code Turret} and {@code Barrel} rotate about their pivots.
	 */
	public Matrix4d local(String group, double rotation, double elevation, double opening) {
		var matrix = new Matrix4d();
		if (group.equals("Body")) return matrix;
		if (hatchSlides.containsKey(group)) {
			var slide = hatchSlides.get(group);
			// Non-finite opening counts as closed; other values are clamped to the range 0 to 1.
			double progress = Double.isFinite(opening) ? Math.max(0, Math.min(1, opening)) : 0;
			// Smoothstep easing: 0.25 becomes 0.15625 and 0.5 stays 0.5, so the slide starts and
			// ends slowly.
			progress = progress * progress * (3 - 2 * progress);
			return matrix.translate(slide.x * progress, slide.y * progress, slide.z * progress);
		}
		if (!group.equals("Turret") && !group.equals("Barrel"))
			throw new IllegalArgumentException(group);
		// Translate, rotate, translate back turns points about the yaw pivot instead of the
		// origin.
		matrix.translate(yaw.x, yaw.y, yaw.z).rotateY(Math.toRadians(rotation))
				.translate(-yaw.x, -yaw.y, -yaw.z);
		if (group.equals("Barrel")) {
			// Appended after the turret rotation, so a barrel point is first elevated about the
			// barrel pivot and then carried round with the turret; the negated angle tilts +Z
			// upward for positive elevation.
			matrix.translate(barrel.x, barrel.y, barrel.z).rotateX(Math.toRadians(-elevation))
					.translate(-barrel.x, -barrel.y, -barrel.z);
		}
		return matrix;
	}

	public static Vec3 point(Matrix4d matrix, Vec3 point) {
		var v = matrix.transformPosition(new Vector3d(point.x, point.y, point.z));
		return new Vec3(v.x, v.y, v.z);
	}

	public static Vec3 direction(Matrix4d matrix, Vec3 direction) {
		// Re-normalised so that the anchor directions stay unit length after the transform.
		var v = matrix.transformDirection(new Vector3d(direction.x, direction.y, direction.z)).normalize();
		return new Vec3(v.x, v.y, v.z);
	}

	private static Vec3 vector(JsonArray array) {
		if (array == null || array.size() != 3) throw new IllegalStateException("Invalid Blizzard vector");
		var v = new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
		if (!Double.isFinite(v.x) || !Double.isFinite(v.y) || !Double.isFinite(v.z))
			throw new IllegalStateException("Nonfinite rig");
		return v;
	}

	private static BlizzardRig load() {
		try (InputStream in = BlizzardRig.class.getResourceAsStream(
				"/assets/doggiesnewvehicle/meshes/blizzard_rig.json")) {
			if (in == null) throw new IllegalStateException("Missing Blizzard rig");
			return new BlizzardRig(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject());
		} catch (Exception e) {
			// Parse, validation and I/O failures are all reported as one IllegalStateException
			// that keeps the cause.
			throw new IllegalStateException("Cannot load Blizzard rig", e);
		}
	}
}

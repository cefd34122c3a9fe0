/*
 * Loads every bundled artillery turret profile from JSON when the class initialises, checks it,
 * and indexes it by entity id; the other methods then work out where turret points end up. Points
 * are pitched about the x axis through the pitch pivot and then yawed about the vertical axis
 * through the yaw pivot. Link groups are re-oriented with a quaternion that follows their pitched
 * ends, and recoil barrels slide back before pitching. clearance turns the authored box into a
 * yawed world box.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DnvDragonTurretProfile {
	public static final List<String> MODELS = List.of("bofors_twin", "bofors_quad", "flak38", "flak88", "m1_open", "flak40");
	/**
	 * MODELS must stay declared above this field because load() reads it during static
	 * initialisation, and M1 in turn reads ALL.
	 */
	public static final Map<String, DnvDragonTurretProfile> ALL = load();
	public static final DnvDragonTurretProfile M1 = ALL.get("m1_yunlong");

	public final String model;
	public final String entity;
	public final Vec3 yaw, pitch, minimum, maximum, camera, ads;
	public final int seats, hp, servo, recoilTicks, barrels;
	public final float recoilStroke;
	private final float collisionWidth, collisionHeight;
	public final double renderRadius;
	public final List<String> groups;
	public final List<Link> links;
	public final Map<String, Link> linkByGroup;
	public final List<Vec3> muzzles, projectiles, seatPositions, exits, seatContacts;

	private DnvDragonTurretProfile(JsonObject data) {
		model = data.get("model").getAsString();
		entity = data.get("entity").getAsString();
		yaw = vec(data.getAsJsonArray("yaw"));
		pitch = vec(data.getAsJsonArray("pitch"));
		minimum = vec(data.getAsJsonArray("minimum"));
		maximum = vec(data.getAsJsonArray("maximum"));
		collisionWidth = data.get("collision_width").getAsFloat();
		collisionHeight = data.get("collision_height").getAsFloat();
		// Distance from origin to the pitch pivot, plus the largest per-axis reach from that pivot
		// to the box, plus one block; e.g. pitch (0,1,0), minimum (-1,0,-2), maximum (1,2,3) gives
		// 1 + sqrt(1+1+9) + 1 ≈ 5.32.
		renderRadius = pitch.length() + new Vec3(Math.max(Math.abs(minimum.x - pitch.x), Math.abs(maximum.x - pitch.x)),
				Math.max(Math.abs(minimum.y - pitch.y), Math.abs(maximum.y - pitch.y)),
				Math.max(Math.abs(minimum.z - pitch.z), Math.abs(maximum.z - pitch.z))).length() + 1.0D;
		seats = data.get("seats").getAsInt();
		hp = data.get("hp").getAsInt();
		servo = data.get("servo").getAsInt();
		recoilTicks = data.get("recoil_ticks").getAsInt();
		recoilStroke = data.get("recoil_stroke").getAsFloat();
		muzzles = vectors(data.getAsJsonArray("muzzles"));
		projectiles = vectors(data.getAsJsonArray("projectile_positions"));
		// Barrel count comes from the muzzle list, so the 1..4 check below limits how many muzzles
		// a profile may list.
		barrels = muzzles.size();
		seatPositions = vectors(data.getAsJsonArray("seat_positions"));
		exits = vectors(data.getAsJsonArray("exit_positions"));
		// Absent contacts become an empty list, which passes the size check below only when seats
		// is 0.
		seatContacts = data.has("runtime_seat_contacts") ? vectors(data.getAsJsonArray("runtime_seat_contacts")) : List.of();
		JsonObject cameras = data.getAsJsonObject("cameras");
		// A runtime override wins; the cameras block is read only when the override key is
		// missing.
		camera = vec(data.has("runtime_camera_position") ? data.getAsJsonArray("runtime_camera_position")
				: cameras.getAsJsonObject("first_person").getAsJsonArray("game_deployment_position"));
		ads = vec(data.has("runtime_ads_position") ? data.getAsJsonArray("runtime_ads_position")
				: cameras.getAsJsonObject("ads").getAsJsonArray("game_deployment_position"));
		groups = data.getAsJsonArray("groups").asList().stream().map(JsonElement::getAsString).toList();
		ArrayList<Link> list = new ArrayList<>();
		for (JsonElement item : data.getAsJsonArray("links")) {
			JsonObject link = item.getAsJsonObject();
			list.add(new Link(link.get("group").getAsString(), vec(link.getAsJsonArray("pivot")), vec(link.getAsJsonArray("target")),
					link.get("pivot_pitched").getAsBoolean(), link.get("target_pitched").getAsBoolean()));
		}
		links = List.copyOf(list);
		// The collector throws IllegalStateException if two links share a group, so each group
		// maps to exactly one link.
		linkByGroup = links.stream().collect(Collectors.toUnmodifiableMap(Link::group, link -> link));
		// Manned turrets must not have a servo; unmanned ones need one
		if (barrels < 1 || barrels > 4 || seats < 0 || seats > 2 || (seats == 0 ? servo < 1 : servo != 0) || recoilTicks < 1 || hp < 1
				|| seatPositions.size() != seats || seatContacts.size() != seats || !Float.isFinite(collisionWidth) || !Float.isFinite(collisionHeight)
				|| collisionWidth <= 0F || collisionHeight <= 0F) {
			throw new IllegalArgumentException("Invalid authored turret profile: " + model);
		}
	}

	public static DnvDragonTurretProfile forEntity(String entity) {
		DnvDragonTurretProfile value = ALL.get(entity);
		if (value == null) {
			throw new IllegalArgumentException("Unknown turret: " + entity);
		}
		return value;
	}

	/**
	 * Profiles are keyed by their entity field, not their model name, and keep MODELS order; any
	 * exception here escapes static initialisation and surfaces as ExceptionInInitializerError.
	 */
	private static Map<String, DnvDragonTurretProfile> load() {
		LinkedHashMap<String, DnvDragonTurretProfile> all = new LinkedHashMap<>();
		for (String model : MODELS) {
			String path = "/data/doggiesnewvehicle/artillery/dragon/" + model + ".json";
			InputStream in = DnvDragonTurretProfile.class.getResourceAsStream(path);
			if (in == null) {
				throw new IllegalStateException("Missing authored profile " + path);
			}
			try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				DnvDragonTurretProfile value = new DnvDragonTurretProfile(JsonParser.parseReader(reader).getAsJsonObject());
				if (all.put(value.entity, value) != null) {
					throw new IllegalStateException("Duplicate turret identity");
				}
			} catch (IOException exception) {
				throw new IllegalStateException(path, exception);
			}
		}
		return Collections.unmodifiableMap(all);
	}

	/**
	 * Every anchor must have exactly three finite numbers, so geometry methods never see NaN or
	 * infinity from data.
	 */
	private static Vec3 vec(JsonArray array) {
		if (array.size() != 3) {
			throw new IllegalArgumentException("Expected xyz");
		}
		Vec3 vector = new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
		if (!Double.isFinite(vector.x) || !Double.isFinite(vector.y) || !Double.isFinite(vector.z)) {
			throw new IllegalArgumentException("Nonfinite anchor");
		}
		return vector;
	}

	private static List<Vec3> vectors(JsonArray array) {
		return array.asList().stream().map(value -> vec(value.getAsJsonArray())).toList();
	}

	public float width() {
		return collisionWidth;
	}

	public float height() {
		return collisionHeight;
	}

	public Vec3 nativeSeatPosition(int seat) {
		// seat must be below seats, since the contact list has exactly that many entries.
		return seatContacts.get(seat).add(0.0D, -0.5882301080848004D, 0.0D);
	}

	/**
	 * Averages projectile positions over barrels, offsets from the pitch pivot, then pushes z just
	 * past the box; e.g. projectiles (±0.2,0,1), pitch (0,1.5,0) give x 0, y 1.5, z maximum.z +
	 * 0.25.
	 */
	public Vec3 clearAdsPosition() {
		Vec3 center = Vec3.ZERO;
		for (Vec3 muzzle : projectiles) {
			center = center.add(muzzle);
		}
		center = pitch.add(center.scale(1.0D / barrels));
		return new Vec3(center.x, center.y, maximum.z + 0.25D);
	}

	public Vec3 pitched(Vec3 point, float pitchDegrees) {
		// Degrees are converted to radians before rotating the offset from the pitch pivot.
		return pitch.add(point.subtract(pitch).xRot(pitchDegrees * 0.017453292F));
	}

	public Vec3 yawed(Vec3 point, float yawDegrees) {
		// The yaw angle is negated before rotating about the yaw pivot.
		return yaw.add(point.subtract(yaw).yRot(-yawDegrees * 0.017453292F));
	}

	public Vec3 posed(Vec3 point, float visualYaw, float visualPitch) {
		// Pitch is applied first so it acts in the turret's unrotated frame; yaw then carries the
		// result around.
		return yawed(pitched(point, visualPitch), visualYaw);
	}

	/**
	 * Builds the rotation that turns the rest direction pivot→target into the current direction
	 * between the possibly pitched ends, so a link stretches between a pitched part and a fixed
	 * one.
	 */
	public LinkPose linkPose(Link link, float visualPitch) {
		Vec3 first = link.pivotPitched ? pitched(link.pivot, visualPitch) : link.pivot;
		Vec3 second = link.targetPitched ? pitched(link.target, visualPitch) : link.target;
		Vec3 from = link.target.subtract(link.pivot).normalize();
		Vec3 to = second.subtract(first).normalize();
		Quaternionf rotation = new Quaternionf().rotationTo((float)from.x, (float)from.y, (float)from.z, (float)to.x, (float)to.y, (float)to.z);
		return new LinkPose(link.pivot, first, rotation);
	}

	/**
	 * A matching link takes priority and ignores recoil; recoil barrels first slide back along -z
	 * by recoilStroke × recoil (0.3 × 0.5 = 0.15), then pitch with the assembly; other groups stay
	 * put.
	 */
	public Vec3 transformGroup(Vec3 point, String group, float visualPitch, float recoil) {
		for (Link link : links) {
			if (link.group.equals(group)) {
				return linkPose(link, visualPitch).apply(point);
			}
		}
		if (group.startsWith("recoil_barrel_")) {
			point = point.add(0.0D, 0.0D, -recoilStroke * recoil);
		}
		return group.equals("pitch_assembly") || group.startsWith("recoil_barrel_") ? pitched(point, visualPitch) : point;
	}

	/**
	 * Yaws the four footprint corners at y 0, makes each a column up to maximum.y widened 0.05
	 * horizontally, and merges them into one box.
	 */
	public List<AABB> clearance(float yaw) {
		AABB bounds = null;
		for (double x : new double[] { minimum.x, maximum.x }) {
			for (double z : new double[] { minimum.z, maximum.z }) {
				Vec3 point = yawed(new Vec3(x, 0.0D, z), yaw);
				AABB column = new AABB(point.x, 0.0D, point.z, point.x, maximum.y, point.z).inflate(0.05D, 0.0D, 0.05D);
				bounds = bounds == null ? column : bounds.minmax(column);
			}
		}
		return List.of(bounds);
	}

	public record Link(String group, Vec3 pivot, Vec3 target, boolean pivotPitched, boolean targetPitched) {
	}

	public record LinkPose(Vec3 original, Vec3 pivot, Quaternionf rotation) {
		/**
		 * Rotates the point about the link's rest pivot, then moves it to the pivot's posed
		 * position.
		 */
		public Vec3 apply(Vec3 point) {
			Vec3 local = point.subtract(original);
			Vector3f value = new Vector3f((float)local.x, (float)local.y, (float)local.z).rotate(rotation);
			return pivot.add(value.x, value.y, value.z);
		}
	}
}

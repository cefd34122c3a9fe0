/*
 * Loads per-mount turret geometry from a tab-separated resource and poses each barrel's muzzle and
 * bore for a given yaw and pitch. Rows are grouped by mount id, checked for consistent pivots, and
 * validated against fixed mount and gun counts. Each pose pitches the barrel about the mount's
 * horizontal pitch axis, then yaws everything about the yaw center around +Y. Point supplies the
 * vector arithmetic and a Rodrigues rotation.
 */
package com.telrelin.libertad.naval;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import java.util.Objects;

/** Turret pivots, barrel muzzles and bore direction of one mount, as read from the mount table. */
public record MountGeometry(
		String id,
		Point yawCenter,
		Point pitchCenter,
		Point forward,
		List<Barrel> barrels
) {
	private static final Point UP = new Point(0, 1, 0);

	public MountGeometry {
		Objects.requireNonNull(id); Objects.requireNonNull(yawCenter);
		Objects.requireNonNull(pitchCenter); Objects.requireNonNull(forward);
		if (Math.abs(forward.y()) > 1.0e-6 || Math.abs(forward.lengthSquared() - 1.0) > 1.0e-6) {
			// The pitch axis forward x up is only a unit vector for a horizontal unit bore.
			throw new IllegalArgumentException("Expected a horizontal unit bore: " + id);
		}
		barrels = List.copyOf(barrels);
		// Ids with this prefix must have one barrel; every other mount must have exactly two.
		int barrelCount = id.startsWith("secondary_127_") ? 1 : 2;
		if (barrels.size() != barrelCount) throw new IllegalArgumentException("Wrong barrel count: " + id);
	}

	/** Poses each barrel after pitching it about the horizontal pitch axis and yawing the mount about +Y. */
	public List<BarrelPose> at(Angles angles) {
		// The cross product of the bore and up is horizontal. For a bore of (0, 0, 1) it gives
		// (-1, 0, 0).
		Point pitchAxis = forward.cross(UP);
		List<BarrelPose> result = new ArrayList<>(barrels.size());
		// The pitch pivot swings around the yaw center, so it moves with the turret's yaw.
		Point localPitchCenter = pitchCenter.minus(yawCenter).rotate(UP, angles.yaw());
		Point movedPitchCenter = yawCenter.add(localPitchCenter);
		for (Barrel barrel : barrels) {
			// Pitch is applied in the unyawed mount frame and yaw afterwards. Reversing the order
			// would tilt the barrel about the wrong axis once the turret has turned.
			Point localMuzzle = barrel.muzzle().minus(pitchCenter).rotate(pitchAxis, angles.pitch());
			Point worldMuzzle = movedPitchCenter.add(localMuzzle.rotate(UP, angles.yaw()));
			// The pitch axis always comes from the mount's bore, not from each barrel's own
			// forward vector.
			Point localForward = barrel.forward().rotate(pitchAxis, angles.pitch()).rotate(UP, angles.yaw());
			result.add(new BarrelPose(barrel.gunId(), movedPitchCenter, worldMuzzle, localForward));
		}
		return List.copyOf(result);
	}

	/** Loads the mount table and rejects malformed or incomplete data. */
	public static List<MountGeometry> load() throws IOException {
		InputStream raw = MountGeometry.class.getResourceAsStream("/data/libertad/mounts.tsv");
		if (raw == null) throw new IOException("Missing model-derived mounts.tsv");
		LinkedHashMap<String, List<Row>> grouped = new LinkedHashMap<>();
		HashSet<String> guns = new HashSet<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.isBlank()) continue;
				// The -1 limit keeps trailing empty fields, so a row missing its last value fails
				// the six-field check. The fields are mount id, gun id, yaw center, pitch center,
				// muzzle and forward.
				String[] field = line.split("\t", -1);
				// Gun ids must be unique across the whole table, not just within one mount.
				if (field.length != 6 || !guns.add(field[1])) throw new IOException("Invalid mount row: " + line);
				Point forward = Point.parse(field[5]);
				grouped.computeIfAbsent(field[0], ignored -> new ArrayList<>()).add(new Row(
						Point.parse(field[2]), Point.parse(field[3]), new Barrel(field[1], Point.parse(field[4]), forward)));
			}
		} catch (IllegalArgumentException exception) {
			throw new IOException("Invalid model-derived mount data", exception);
		}
		// LinkedHashMap keeps mounts in the order they first appear in the file.
		List<MountGeometry> result = new ArrayList<>(24);
		for (var entry : grouped.entrySet()) {
			List<Row> rows = entry.getValue();
			Row first = rows.get(0);
			// All rows of one mount must give identical yaw and pitch pivots, because the mount
			// stores only one of each.
			if (rows.stream().anyMatch(row -> !row.yaw().equals(first.yaw()) || !row.pitch().equals(first.pitch()))) {
				throw new IOException("Barrels disagree on turret pivots: " + entry.getKey());
			}
			// The mount's bore is taken from its first barrel, and the constructor checks that it
			// is a horizontal unit vector.
			result.add(new MountGeometry(
					entry.getKey(), first.yaw(), first.pitch(), first.barrel().forward(),
					rows.stream().map(Row::barrel).toList()));
		}
		if (result.size() != 24 || guns.size() != 40) throw new IOException("Incomplete Libertad mount table");
		return List.copyOf(result);
	}

	private record Row(Point yaw, Point pitch, Barrel barrel) {}

	public record Angles(double yaw, double pitch) {
		public Angles {
			if (!Double.isFinite(yaw) || !Double.isFinite(pitch)) throw new IllegalArgumentException("Nonfinite aim");
			// IEEEremainder brings yaw into [-180, 180], so 270 becomes -90. Pitch is left as
			// given.
			yaw = Math.IEEEremainder(yaw, 360);
		}
	}

	public record Barrel(String gunId, Point muzzle, Point forward) {}

	public record BarrelPose(String gunId, Point pitchCenter, Point muzzle, Point forward) {}

	public record Point(double x, double y, double z) {
		public Point {
			if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
				throw new IllegalArgumentException("Nonfinite position");
			}
		}

		/**
		 * Expects exactly three comma-separated numbers, such as "1.5,0,-2".
		 */
		static Point parse(String value) {
			String[] axis = value.split(",", -1);
			if (axis.length != 3) throw new IllegalArgumentException("Expected x,y,z");
			return new Point(Double.parseDouble(axis[0]), Double.parseDouble(axis[1]), Double.parseDouble(axis[2]));
		}

		public Point add(Point other) { return new Point(x + other.x, y + other.y, z + other.z); }
		public Point minus(Point other) { return new Point(x - other.x, y - other.y, z - other.z); }
		public Point times(double factor) { return new Point(x * factor, y * factor, z * factor); }
		public double dot(Point other) { return x * other.x + y * other.y + z * other.z; }
		public double lengthSquared() { return dot(this); }
		Point cross(Point other) {
			return new Point(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
		}
		/**
		 * Rodrigues' rotation, which needs a unit axis and follows the right-hand rule. Rotating
		 * (0, 0, 1) about UP by 90 degrees gives (1, 0, 0).
		 */
		Point rotate(Point unitAxis, double degrees) {
			double radians = Math.toRadians(degrees), cosine = Math.cos(radians);
			return times(cosine).add(unitAxis.cross(this).times(Math.sin(radians)))
					.add(unitAxis.times(unitAxis.dot(this) * (1 - cosine)));
		}
	}
}

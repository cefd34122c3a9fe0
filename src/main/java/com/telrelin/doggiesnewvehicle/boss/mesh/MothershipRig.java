/*
 * Loads the mothership's mesh and its JSON manifest, checks that the manifest's SHA-256 matches
 * the mesh bytes, and builds immutable turret stations, engines, drop anchors, hull boxes and
 * per-part collision trees from them. One lazily created instance is shared through get(). Turret
 * geometry is chained in a fixed order: a point in a pitch assembly is pitched by elevation,
 * shifted by pitchOffset, yawed, and finally shifted by yawPivot. obstructed undoes that chain on
 * a ray segment for each moving part, so every part can be tested in its own rest frame.
 */
package com.telrelin.doggiesnewvehicle.boss.mesh;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrelin.doggiesnewvehicle.boss.MothershipArmament;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Mothership rig built from the SHM mesh and its JSON manifest. */
public final class MothershipRig {
  /**
   * Any non-finite component throws, so an arithmetic result that overflows to infinity or NaN
   * fails when its V is built.
   */
  public record V(double x, double y, double z) {
    public V {
      if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
        throw new IllegalArgumentException("Non-finite rig point");
      }
    }

    public V add(V p) {
      return new V(x + p.x, y + p.y, z + p.z);
    }

    public V sub(V p) {
      return new V(x - p.x, y - p.y, z - p.z);
    }

    public V scale(double n) {
      return new V(x * n, y * n, z * n);
    }

    public double dot(V p) {
      return x * p.x + y * p.y + z * p.z;
    }

    public V cross(V p) {
      return new V(y * p.z - z * p.y, z * p.x - x * p.z, x * p.y - y * p.x);
    }

    public double length() {
      return Math.sqrt(dot(this));
    }
  }

  public record Angles(double yaw, double elevation) {}

  public record Station(
      String id,
      V yawPivot,
      V pitchOffset,
      List<V> muzzles,
      double centerYaw,
      double restElevation,
      double yawMin,
      double yawMax,
      double minElevation,
      double maxElevation) {}

  public record Engine(V position, V direction, double radius) {}

  public record HullBox(
      String attachment, V center, V half, double qx, double qy, double qz, double qw) {}

  public final List<Station> stations;
  public final List<Engine> engines;
  public final List<V> drops;
  public final V doomsday;
  public final double lift;
  public final V dimensions;
  public final Map<String, DnvMeshCodec.Part> parts;
  public final List<HullBox> hullBoxes;
  /**
   * Keyed by part name and holding only parts whose material is 0; it is built once and never
   * changed.
   */
  private final Map<String, MeshRayTree> collision;

  private static final class Holder {
    /**
     * Created on the first get() call; a load failure surfaces as ExceptionInInitializerError
     * there and as NoClassDefFoundError on later calls.
     */
    static final MothershipRig INSTANCE = MothershipRig.load();
  }

  public static MothershipRig get() {
    return Holder.INSTANCE;
  }

  private static MothershipRig load() {
    try (var manifest =
            MothershipRig.class.getResourceAsStream("/assets/doggiesnewvehicle/meshes/mothership_rig.json");
        var mesh = MothershipRig.class.getResourceAsStream("/assets/doggiesnewvehicle/meshes/mothership.shm")) {
      if (manifest == null || mesh == null) {
        throw new IllegalStateException("Missing mothership rig assets");
      }
      return new MothershipRig(
          JsonParser.parseString(new String(manifest.readAllBytes(), StandardCharsets.UTF_8))
              .getAsJsonObject(),
          mesh.readAllBytes());
    } catch (Exception e) {
      // Missing keys, malformed JSON and a hash mismatch all end up here, wrapped in one exception
      // type.
      throw new IllegalStateException("Cannot load authoritative mothership rig", e);
    }
  }

  public MothershipRig(JsonObject json, byte[] mesh) {
    // The hash check comes first, so the mesh is parsed only when its bytes are the ones the
    // manifest was written for.
    try {
      if (!HexFormat.of()
          .formatHex(MessageDigest.getInstance("SHA-256").digest(mesh))
          .equals(json.get("mesh_sha256").getAsString())) {
        throw new IllegalArgumentException("Rig/mesh identity mismatch");
      }
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    parts = DnvMeshCodec.parse(mesh);
    lift = number(json, "origin_lift");
    dimensions = point(json.getAsJsonArray("dimensions_mc"));
    doomsday = point(json.getAsJsonArray("doomsday_muzzle"));
    List<Station> mounts = new ArrayList<>();
    for (var entry : json.getAsJsonArray("stations")) {
      var s = entry.getAsJsonObject();
      int index = mounts.size();
      String id = s.get("id").getAsString();
      // The manifest must list stations in the same order as the MothershipArmament.Station
      // constants, using their lowercase names, because station indexes are shared with that enum;
      // the index check rejects a seventh entry before values() is indexed with it.
      if (index >= 6 || !id.equals(MothershipArmament.Station.values()[index].name().toLowerCase(Locale.ROOT))) {
        throw new IllegalArgumentException("Station identity/order");
      }
      var yaw = s.getAsJsonArray("yaw_limits");
      var elevation = s.getAsJsonArray("elevation_limits");
      mounts.add(
          new Station(
              id,
              point(s.getAsJsonArray("yaw_pivot")),
              point(s.getAsJsonArray("pitch_offset")),
              points(s.getAsJsonArray("muzzle_offsets")),
              number(s, "center_yaw"),
              number(s, "rest_elevation"),
              yaw.get(0).getAsDouble(),
              yaw.get(1).getAsDouble(),
              elevation.get(0).getAsDouble(),
              elevation.get(1).getAsDouble()));
      // Each station id must have both a yaw and a pitch body part, since obstructed links moving
      // parts to stations by these ids.
      requirePart("yaw_assembly_" + id + "/body");
      requirePart("pitch_assembly_" + id + "/body");
    }
    if (mounts.size() != 6
        || dimensions.x() <= 0
        || dimensions.y() <= 0
        || dimensions.z() <= 0) {
      throw new IllegalArgumentException("Rig dimensions/stations");
    }
    requirePart("body_static/body");
    requirePart("body_static/light");
    stations = List.copyOf(mounts);
    List<Engine> nozzles = new ArrayList<>();
    for (var entry : json.getAsJsonArray("engines")) {
      var e = entry.getAsJsonObject();
      nozzles.add(
          new Engine(point(e.getAsJsonArray("position")), point(e.getAsJsonArray("direction")),
              number(e, "radius")));
    }
    if (nozzles.size() != 10) {
      throw new IllegalArgumentException("Engine count");
    }
    engines = List.copyOf(nozzles);
    drops = points(json.getAsJsonArray("drop_anchors"));
    var trees = new LinkedHashMap<String, MeshRayTree>();
    parts.forEach((name, part) -> {
      if (part.material() == 0) {
        trees.put(name, new MeshRayTree(part.stream()));
      }
    });
    collision = Map.copyOf(trees);
    List<HullBox> boxes = new ArrayList<>();
    for (var value : json.getAsJsonArray("collision_boxes")) {
      var box = value.getAsJsonObject();
      var q = box.getAsJsonArray("rotation");
      String attachment = box.get("attachment").getAsString();
      requirePart(attachment + "/body");
      var half = point(box.getAsJsonArray("half"));
      if (Math.min(half.x, Math.min(half.y, half.z)) <= 0) {
        throw new IllegalArgumentException("Hull extent");
      }
      double x = q.get(0).getAsDouble();
      double y = q.get(1).getAsDouble();
      double z = q.get(2).getAsDouble();
      double w = q.get(3).getAsDouble();
      // The sum is finite only if all four components are finite, and the quaternion must have
      // unit length within 0.001.
      if (!Double.isFinite(x + y + z + w) || Math.abs(x * x + y * y + z * z + w * w - 1) > .001) {
        throw new IllegalArgumentException("Hull rotation");
      }
      boxes.add(
          new HullBox(attachment, point(box.getAsJsonArray("center")), half, x, y, z, w));
    }
    // At least one box and at most 256 are allowed.
    if (boxes.isEmpty() || boxes.size() > 256) {
      throw new IllegalArgumentException("Hull box budget");
    }
    hullBoxes = List.copyOf(boxes);
  }

  public Angles rest(int index) {
    var s = stations.get(index);
    return new Angles(s.centerYaw, s.restElevation);
  }

  /**
   * Yaw limits are relative to centerYaw and are compared after wrapping, while elevation limits
   * are absolute. Example: centerYaw 170 and yaw -170 give wrap(-340) = 20.
   */
  public boolean permits(int index, Angles a) {
    var s = stations.get(index);
    double yaw = wrap(a.yaw - s.centerYaw);
    return Double.isFinite(a.yaw)
        && Double.isFinite(a.elevation)
        && yaw >= s.yawMin
        && yaw <= s.yawMax
        && a.elevation >= s.minElevation
        && a.elevation <= s.maxElevation;
  }

  /**
   * Yaw is clamped in the same relative frame as permits and centerYaw is then added back, so the
   * result can lie outside [-180, 180). Example: centerYaw 90, limits -45..45, yaw -170 gives
   * wrap(-260) = 100, which is clamped to 45, giving 135. A NaN input comes back as NaN.
   */
  public Angles clamp(int index, Angles a) {
    var s = stations.get(index);
    return new Angles(
        s.centerYaw + Math.max(s.yawMin, Math.min(s.yawMax, wrap(a.yaw - s.centerYaw))),
        Math.max(s.minElevation, Math.min(s.maxElevation, a.elevation)));
  }

  /** Like clamp, but the elevation ceiling is raised to the rest elevation when that lies above it. */
  public Angles savedPose(int index, Angles a) {
    // If the rest elevation lies above maxElevation, the result can pass this method yet fail
    // permits.
    var s = stations.get(index);
    return new Angles(
        s.centerYaw + Math.max(s.yawMin, Math.min(s.yawMax, wrap(a.yaw - s.centerYaw))),
        Math.max(s.minElevation,
            Math.min(Math.max(s.maxElevation, s.restElevation), a.elevation)));
  }

  /**
   * Throws IndexOutOfBoundsException when barrel is outside the station's muzzle list.
   */
  public V muzzle(int index, int barrel, Angles a) {
    return pitchPoint(index, stations.get(index).muzzles.get(barrel), a);
  }

  /**
   * The result is in model space, the frame that worldToModel produces, before lift and hull yaw
   * are applied.
   */
  public V pitchPoint(int index, V p, Angles a) {
    var s = stations.get(index);
    return s.yawPivot.add(yaw(s.pitchOffset.add(pitch(p, a.elevation)), a.yaw));
  }

  public V direction(Angles a) {
    // Forward is +z. Positive elevation tilts it toward +y, and positive yaw turns +z toward -x.
    return yaw(pitch(new V(0, 0, 1), a.elevation), a.yaw);
  }

  /**
   * Two passes are needed. The first yaw, taken from the yaw pivot, sets where the yawed
   * pitchOffset lands. Yaw and elevation are then measured again from that pitch pivot. The result
   * is not clamped.
   */
  public Angles aim(int index, V target) {
    var s = stations.get(index);
    var d = target.sub(s.yawPivot);
    double y = Math.toDegrees(Math.atan2(-d.x, d.z));
    d = target.sub(s.yawPivot.add(yaw(s.pitchOffset, y)));
    return new Angles(Math.toDegrees(Math.atan2(-d.x, d.z)), Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z))));
  }

  public V modelToWorld(V p, V bottom, double hullYaw) {
    // Lift is added before the hull yaw, so it always stays on the vertical axis.
    return bottom.add(yaw(p.add(new V(0, lift, 0)), hullYaw));
  }

  public V worldToModel(V p, V bottom, double hullYaw) {
    // Applies the steps of modelToWorld in reverse order with the opposite yaw.
    return yaw(p.sub(bottom), -hullYaw).sub(new V(0, lift, 0));
  }

  /**
   * from and to are in model space, and poses are indexed like stations. The method returns at the
   * first part that is hit.
   */
  public boolean obstructed(V from, V to, Angles[] poses) {
    if (poses.length != 6) {
      throw new IllegalArgumentException("Six poses required");
    }
    for (var entry : collision.entrySet()) {
      String name = entry.getKey();
      var a = from;
      var b = to;
      // Static body parts are tested in model space as they are. Every other part is linked to the
      // first station, in station order, whose id occurs in its name.
      if (!name.startsWith("body_static/")) {
        int index = -1;
        for (int i = 0; i < 6; i++) {
          if (name.contains(stations.get(i).id)) {
            index = i;
            break;
          }
        }
        if (index < 0) {
          throw new IllegalStateException("Unbound mesh part " + name);
        }
        var s = stations.get(index);
        var pose = poses[index];
        // Undoes pitchPoint: it subtracts the pivot and removes yaw, and for pitch parts it also
        // subtracts pitchOffset and removes elevation.
        a = yaw(a.sub(s.yawPivot), -pose.yaw);
        b = yaw(b.sub(s.yawPivot), -pose.yaw);
        if (name.startsWith("pitch_")) {
          a = pitch(a.sub(s.pitchOffset), -pose.elevation);
          b = pitch(b.sub(s.pitchOffset), -pose.elevation);
        }
      }
      if (entry.getValue().intersects(a, b)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rotates about the y axis. Example: (0,0,1) at 90 degrees becomes (-1,0,0).
   */
  public static V yaw(V p, double degrees) {
    double r = Math.toRadians(degrees);
    double c = Math.cos(r);
    double s = Math.sin(r);
    return new V(c * p.x - s * p.z, p.y, s * p.x + c * p.z);
  }

  /**
   * Rotates about the x axis. Example: (0,0,1) at 90 degrees becomes (0,1,0).
   */
  public static V pitch(V p, double elevation) {
    double r = Math.toRadians(elevation);
    double c = Math.cos(r);
    double s = Math.sin(r);
    return new V(p.x, c * p.y + s * p.z, -s * p.y + c * p.z);
  }

  /**
   * Maps any finite angle into [-180, 180). Example: 350 gives (350 + 540) % 360 - 180 = -10, and
   * 180 gives -180. The +540 keeps the second % working on a positive value.
   */
  public static double wrap(double v) {
    return ((v % 360 + 540) % 360) - 180;
  }

  private void requirePart(String name) {
    if (!parts.containsKey(name)) {
      throw new IllegalArgumentException("Missing part " + name);
    }
  }

  private static double number(JsonObject o, String key) {
    // A key that is absent makes get return null, so this line throws, and load wraps that
    // exception.
    double v = o.get(key).getAsDouble();
    if (!Double.isFinite(v)) {
      throw new IllegalArgumentException(key);
    }
    return v;
  }

  private static V point(JsonArray a) {
    if (a.size() != 3) {
      throw new IllegalArgumentException("Point size");
    }
    return new V(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
  }

  private static List<V> points(JsonArray a) {
    List<V> p = new ArrayList<>();
    // Each element must itself be a three-element array. The returned list cannot be modified.
    a.forEach(v -> p.add(point(v.getAsJsonArray())));
    return List.copyOf(p);
  }
}

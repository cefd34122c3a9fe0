/*
 * An immutable record of per-platform limits. The constructor replaces each set with an immutable
 * copy. It also requires that movement media are present exactly when a movement actuator is, and
 * keeps station, weapon and interval values within fixed ranges. The supports overloads test set
 * membership, and defaults builds a validated preset for each family.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.Objects;
import java.util.Set;

/**
 * Static limits for a weapon platform.
 * <p>All fields are validated on construction.</p>
 */
public record DnvPlatformCapabilities(PlatformFamily family, Set<MovementMedium> movementMedia,
                                      Set<SensorCapability> sensors,
                                      Set<BallisticCapability> ballistics,
                                      boolean movementActuator,
                                      int maxStations,
                                      int maxWeaponsPerStation,
                                      int scanIntervalTicks,
                                      int decisionIntervalTicks,
                                      int ballisticIntervalTicks,
                                      int routeReplanIntervalTicks) {
  public static final int MAX_STATIONS = 32;
  public static final int MAX_WEAPONS_PER_STATION = 8;
  public static final int MAX_FAST_INTERVAL_TICKS = 200;
  public static final int MAX_SLOW_INTERVAL_TICKS = 1_200;

  public DnvPlatformCapabilities {
    family = Objects.requireNonNull(family, "family");
    // Set.copyOf makes immutable copies and rejects null elements.
    movementMedia = Set.copyOf(Objects.requireNonNull(movementMedia, "movementMedia"));
    sensors = Set.copyOf(Objects.requireNonNull(sensors, "sensors"));
    ballistics = Set.copyOf(Objects.requireNonNull(ballistics, "ballistics"));
    if (movementActuator && movementMedia.isEmpty()) {
      throw new IllegalArgumentException("movement actuator needs a movement medium");
    }
    if (!movementActuator && !movementMedia.isEmpty()) {
      throw new IllegalArgumentException("fixed platform cannot declare movement media");
    }
    // Stations may be 0 to 32; weapons per station must be 1 to 8.
    if (maxStations < 0 || maxStations > MAX_STATIONS
      || maxWeaponsPerStation < 1 || maxWeaponsPerStation > MAX_WEAPONS_PER_STATION) {
      throw new IllegalArgumentException("station budget out of range");
    }
    // Scan and route replan intervals must be 20 to 1200 ticks; decision and ballistic intervals
    // must be 10 to 200.
    if (scanIntervalTicks < 20 || scanIntervalTicks > MAX_SLOW_INTERVAL_TICKS
      || decisionIntervalTicks < 10 || decisionIntervalTicks > MAX_FAST_INTERVAL_TICKS
      || ballisticIntervalTicks < 10 || ballisticIntervalTicks > MAX_FAST_INTERVAL_TICKS
      || routeReplanIntervalTicks < 20 || routeReplanIntervalTicks > MAX_SLOW_INTERVAL_TICKS) {
      throw new IllegalArgumentException("autonomy intervals are below server safety limits");
    }
  }

  public boolean supports(MovementMedium medium) {
    return movementMedia.contains(medium);
  }

  public boolean supports(SensorCapability sensor) {
    return sensors.contains(sensor);
  }

  public boolean supports(BallisticCapability ballistic) {
    return ballistics.contains(ballistic);
  }

  public static DnvPlatformCapabilities defaults(PlatformFamily family) {
    // Each preset uses 8 weapons per station and intervals of 20, 10, 10 and 40 ticks. Turrets are
    // fixed with 8 stations, the other families move with 16 stations, and only the air preset
    // lacks arcing fire.
    return switch (family) {
      case TURRET -> new DnvPlatformCapabilities(family, Set.of(),
        Set.of(SensorCapability.LOCAL_ENTITIES),
        Set.of(BallisticCapability.DIRECT, BallisticCapability.ARC),
        false, 8, 8, 20, 10, 10, 40);
      case GROUND -> new DnvPlatformCapabilities(family, Set.of(MovementMedium.GROUND),
        Set.of(SensorCapability.LOCAL_ENTITIES, SensorCapability.TERRAIN_FORWARD),
        Set.of(BallisticCapability.DIRECT, BallisticCapability.ARC),
        true, 16, 8, 20, 10, 10, 40);
      case SURFACE -> new DnvPlatformCapabilities(family, Set.of(MovementMedium.SURFACE),
        Set.of(SensorCapability.LOCAL_ENTITIES, SensorCapability.WATER_SURFACE),
        Set.of(BallisticCapability.DIRECT, BallisticCapability.ARC),
        true, 16, 8, 20, 10, 10, 40);
      case AIR -> new DnvPlatformCapabilities(family, Set.of(MovementMedium.AIR),
        Set.of(SensorCapability.LOCAL_ENTITIES, SensorCapability.ALTITUDE,
          SensorCapability.TERRAIN_FORWARD),
        Set.of(BallisticCapability.DIRECT),
        true, 16, 8, 20, 10, 10, 40);
    };
  }

  public enum PlatformFamily {
    TURRET,
    GROUND,
    SURFACE,
    AIR
  }

  public enum MovementMedium {
    GROUND,
    SURFACE,
    AIR
  }

  public enum SensorCapability {
    LOCAL_ENTITIES,
    ALTITUDE,
    TERRAIN_FORWARD,
    WATER_SURFACE
  }

  public enum BallisticCapability {
    DIRECT,
    ARC
  }
}

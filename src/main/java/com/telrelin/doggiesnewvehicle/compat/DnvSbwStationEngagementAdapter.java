/*
 * Converts a vehicle's live weapon readiness, crew authority and candidate entities into snapshots
 * for a station engagement core, then asks that core for a decision. input() packages one
 * station's weapons, readiness and observed clear lines into a StationInput. decide() filters
 * targets, reads each station's authority from the crew runtime, and forwards one request to the
 * core. revalidateFire() runs just before a shot: it rechecks authority, gun readiness, cooldown,
 * alignment and the firing corridor, then reruns decide() for that single station and target. The
 * core instance belongs to the adapter, and clear() resets it.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewController;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewRuntime;
import com.telrelin.doggiesnewvehicle.core.DnvAutonomyCore;
import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;
import com.telrelin.doggiesnewvehicle.core.DnvStationEngagementCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Maps live SBW weapon readiness and passengers into the pure station arbiter.
 */
final class DnvSbwStationEngagementAdapter {
  private final VehicleEntity vehicle;
  /**
   * One arbiter per adapter, so each vehicle's decisions go through the same core until clear()
   * resets it.
   */
  private final DnvStationEngagementCore core = new DnvStationEngagementCore();

  DnvSbwStationEngagementAdapter(VehicleEntity vehicle) {
    this.vehicle = Objects.requireNonNull(vehicle, "vehicle");
  }

  StationInput input(
    String id,
    List<String> weapons,
    DnvStationEngagementCore.StationGeometryProfile geometry,
    DnvStationEngagementCore.StationEngagementPolicy policy,
    DnvSbwStationRuntime runtime,
    int tickCount
  ) {
    // weaponAvailable is true only when the station lists at least one weapon; a null runtime
    // gives an empty line-of-sight map.
    return new StationInput(
      id, !weapons.isEmpty(), geometry, policy,
      DnvSbwStationRuntime.Readiness.inspect(vehicle, weapons, runtime, tickCount),
      runtime == null ? Map.of() : runtime.observedLines(tickCount));
  }

  DnvStationEngagementCore.Decision decide(
    DnvVehicleCrewRuntime autonomy,
    List<StationInput> stations,
    List<Entity> explicitTargets,
    Optional<UUID> designated,
    Predicate<Entity> nativeEligible,
    long gameTime
  ) {
    Objects.requireNonNull(autonomy, "runtime"); Objects.requireNonNull(stations, "stationsInput");
    Objects.requireNonNull(explicitTargets, "sharedCandidates");
    Objects.requireNonNull(designated, "designatedTarget"); Objects.requireNonNull(nativeEligible, "nativeEligible");
    List<DnvStationEngagementCore.TargetSnapshot> targets = new ArrayList<>();
    for (Entity target : explicitTargets) {
      // True only when a designated UUID exists and equals this target's UUID.
      boolean manuallyDesignated = designated.filter(target.getUUID()::equals).isPresent();
      boolean nativeAllowed = nativeEligible.test(target);
      // A target passes when it is natively eligible or manually designated, so a designated but
      // ineligible target is kept and its snapshot carries nativeEligible=false.
      if (!nativeAllowed && !manuallyDesignated) continue;
      targets.add(target(target, nativeAllowed));
    }
    Map<String, DnvStationEngagementCore.StationSnapshot> snapshots = new LinkedHashMap<>();
    for (StationInput station : stations) {
      // Authority is read per station at this gameTime, so ownership changes take effect on the
      // next decision.
      DnvVehicleCrewController.StationDecision controlled = autonomy.stationDecision(station.stationId(), gameTime);
      // A station may track only when its authority allows tracking and it has weapons; the
      // LinkedHashMap keeps input order, and a repeated stationId replaces the earlier entry.
      snapshots.put(station.stationId(), new DnvStationEngagementCore.StationSnapshot(
        owner(controlled.owner()), controlled.mayTrack() && station.weaponAvailable(),
        station.geometry(), station.policy(), station.readiness(), station.lineOfSight()));
    }
    return core.decide(new DnvStationEngagementCore.Request(
      gameTime, vehicle.getId(), vehicle.getX(), vehicle.getY(), vehicle.getZ(), vehicle.getYRot(),
      designated, targets, snapshots));
  }

  DnvAutonomyCore.TargetObservation observeCoreTarget(Entity target) {
    Vec3 delta = target.position().subtract(vehicle.position());
    // Distance is horizontal only (X/Z); height difference is ignored.
    double distance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
    // atan2 gives the angle from +X in radians, scaled to degrees and shifted by 90 so a target
    // straight along +Z has bearing 0: atan2(1, 0) = 90°, and 90 - 90 = 0.
    float bearing = (float) (Mth.atan2(delta.z, delta.x) * 57.2957763671875D) - 90.0F;
    // Health is floored at 1, and non-living targets count as 1.
    double health = target instanceof LivingEntity living ? Math.max(1.0D, living.getHealth()) : 1.0D;
    return new DnvAutonomyCore.TargetObservation(
      target.getUUID(), target.getX(), target.getY(), target.getZ(), distance, bearing,
      health, !target.isRemoved(), target.isAlive(), true);
  }

  void clear(long gameTime) { core.clear(gameTime); }

  /**
   * Revalidates the selected AI target at the actual fire instant.
   *
   * @return null when firing is allowed, otherwise the denial reason
   */
  String revalidateFire(
    DnvVehicleCrewRuntime autonomy,
    String stationId,
    List<String> weapons,
    DnvStationEngagementCore.StationGeometryProfile geometry,
    DnvStationEngagementCore.StationEngagementPolicy policy,
    DnvSbwStationRuntime runtime,
    DnvSbwStationRuntime.WeaponFrame frame,
    Entity target,
    Predicate<Entity> nativeEligible,
    Predicate<Entity> protections
  ) {
    // Checks run in this order and stop at the first denial, so the returned reason names the
    // earliest failing gate.
    if (!(vehicle.level() instanceof ServerLevel level)) return "SOURCE_UNLOADED";
    long now = level.getGameTime();
    int tick = vehicle.tickCount;
    // Re-read station authority before anything else.
    DnvVehicleCrewController.StationDecision fresh = autonomy.stationDecision(stationId, now);
    // Firing requires AI ownership and explicit fire permission; PLAYER, REMOTE_MANUAL_FIRE or
    // NONE ownership all deny.
    if (fresh.owner() != DnvControlAuthority.ControlOwner.AI || !fresh.mayFire()) return "AUTHORITY_DENIED";
    GunData gun = vehicle.getGunData(frame.weaponName());
    if (gun == null || !gun.canShoot(vehicle.getAmmoSupplier())
      || !frame.state().cooldownReady(tick)) return "NOT_READY";
    // Muzzle position and shoot vector are both taken at partial tick 1.0, so they describe the
    // same instant.
    Vec3 muzzle = vehicle.getShootPos(frame.weaponName(), 1.0F);
    Vec3 desired = frame.aimPoint().subtract(muzzle);
    if (!DnvSbwWeaponScheduler.isPointAligned(vehicle.getShootVec(frame.weaponName(), 1.0F), desired)) {
      return "NOT_ALIGNED";
    }
    // This writes a fresh scan into the weapon state and restarts its observation window, which
    // the station input built below reads through observedLines.
    frame.state().revalidateForFire(level, vehicle, muzzle, target, frame.aimPoint(), protections, tick);
    if (!frame.state().fireCorridorClear()) return "FIRING_CORRIDOR_BLOCKED";
    // Only this station and target are re-decided, and the target is passed as designated, so it
    // passes the filter in decide() even when not natively eligible.
    DnvStationEngagementCore.Decision recomputed = decide(autonomy, List.of(input(stationId, weapons,
      geometry, policy, runtime, tick)), List.of(target), Optional.of(target.getUUID()), nativeEligible, now);
    DnvStationEngagementCore.StationIntent intent = recomputed.stationIntents().get(stationId);
    // Fire is allowed only when the station's intent is FIRE and it names this exact target; a
    // missing intent or a different target denies.
    return intent == null || intent.command() != DnvAutonomyCore.DomainCommand.FIRE
      || intent.targetId().filter(target.getUUID()::equals).isEmpty() ? "STATION_POLICY_DENIED" : null;
  }

  record StationInput(
    String stationId, boolean weaponAvailable,
    DnvStationEngagementCore.StationGeometryProfile geometry,
    DnvStationEngagementCore.StationEngagementPolicy policy,
    DnvStationEngagementCore.WeaponReadiness readiness,
    Map<UUID, Boolean> lineOfSight
  ) {
    StationInput {
      Objects.requireNonNull(stationId, "stationId");
      Objects.requireNonNull(geometry, "geometry"); Objects.requireNonNull(policy, "policy");
      // Map.copyOf stores an immutable copy, so later changes to the caller's map do not reach the
      // input.
      Objects.requireNonNull(readiness, "readiness"); lineOfSight = Map.copyOf(lineOfSight);
    }
  }

  private static DnvStationEngagementCore.TargetSnapshot target(Entity target, boolean nativeEligible) {
    double health = target instanceof LivingEntity living ? Math.max(1.0D, living.getHealth()) : 1.0D;
    return new DnvStationEngagementCore.TargetSnapshot(target.getUUID(), kind(target),
      target.getX(), target.getY(), target.getZ(), health, !target.isRemoved(), target.isAlive(),
      false, nativeEligible);
  }

  /**
   * Order matters: a vehicle with a ServerPlayer as a direct passenger is classified before the
   * plain VEHICLE case.
   */
  private static DnvStationEngagementCore.TargetKind kind(Entity target) {
    if (target instanceof ServerPlayer) return DnvStationEngagementCore.TargetKind.PLAYER;
    if (target instanceof VehicleEntity && target.getPassengers().stream().anyMatch(ServerPlayer.class::isInstance)) {
      return DnvStationEngagementCore.TargetKind.PLAYER_OCCUPIED_VEHICLE;
    }
    if (target instanceof VehicleEntity) return DnvStationEngagementCore.TargetKind.VEHICLE;
    if (target instanceof LivingEntity) return DnvStationEngagementCore.TargetKind.LIVING;
    return DnvStationEngagementCore.TargetKind.UNKNOWN;
  }

  /**
   * Maps each control owner one-to-one; because this switch expression has no default, adding an
   * enum constant breaks compilation until it is mapped here.
   */
  static DnvAutonomyCore.DomainOwner owner(DnvControlAuthority.ControlOwner owner) {
    return switch (owner) {
      case AI -> DnvAutonomyCore.DomainOwner.AI;
      case PLAYER -> DnvAutonomyCore.DomainOwner.PLAYER;
      case REMOTE_MANUAL_FIRE -> DnvAutonomyCore.DomainOwner.REMOTE_MANUAL_FIRE;
      case NONE -> DnvAutonomyCore.DomainOwner.NONE;
    };
  }
}

/*
 * Holds per-station weapon state: an insertion-ordered map from weapon name to WeaponState, plus a
 * round-robin index. Readiness collapses each weapon's live gun data into a sample and reports the
 * best-ranked one. WeaponState caches one line-of-sight result per target for a tick window. Its
 * scans are gated by a geometry budget whose owner id is derived from the vehicle, station and
 * weapon. It also tracks an alignment streak and the fire cooldown. Scans are written by
 * refreshLineOfSight, revalidateForFire or recordLineOfSight and read through observedLineClear
 * and observedLines; resetTracking releases the budget owner and forces a fresh scan.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.core.DnvStationEngagementCore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Per-station real-weapon state.
 */
final class DnvSbwStationRuntime {
  /**
   * A weapon must report alignment on three consecutive updates before alignedForFire is true.
   */
  private static final int REQUIRED_ALIGNED_TICKS = 3;

  private final int channelOrder;
  /**
   * Constructor order fixes the weapon order, and advanceAfter's modulus depends on it; duplicate
   * names collapse into one entry and shrink the size.
   */
  private final Map<String, WeaponState> weaponStates = new LinkedHashMap<>();
  private int nextWeaponIndex;

  DnvSbwStationRuntime(int channelOrder, List<String> weaponNames) {
    if (channelOrder < 0) throw new IllegalArgumentException("channelOrder must not be negative");
    this.channelOrder = channelOrder;
    for (String name : weaponNames) {
      weaponStates.put(name, new WeaponState());
    }
  }

  int channelOrder() { return channelOrder; }
  WeaponState weapon(String name) { return weaponStates.get(name); }
  int nextWeaponIndex() { return nextWeaponIndex; }
  void advanceAfter(int firedIndex) {
    // floorMod keeps the index in [0, size): with 3 weapons, firing index 2 wraps to 0, and -1
    // also gives 0.
    nextWeaponIndex = weaponStates.isEmpty() ? 0 : Math.floorMod(firedIndex + 1, weaponStates.size());
  }

  void resetTracking() {
    weaponStates.values().forEach(WeaponState::resetTracking);
  }

  /** Collects the targets whose line is currently observed clear by any weapon. */
  Map<UUID, Boolean> observedLines(int tickCount) {
    // Only clear lines are recorded, so an absent key means not observed clear rather than false;
    // several weapons on one target collapse into a single entry.
    Map<UUID, Boolean> result = new LinkedHashMap<>();
    for (WeaponState state : weaponStates.values()) {
      if (state.lineOfSightTarget != null
        && state.observedLineClear(state.lineOfSightTarget, tickCount)) {
        result.put(state.lineOfSightTarget, true);
      }
    }
    return Map.copyOf(result);
  }

  static final class Readiness {
    private Readiness() {}

    static DnvStationEngagementCore.WeaponReadiness inspect(
      VehicleEntity vehicle, List<String> weapons, DnvSbwStationRuntime runtime, int tickCount) {
      List<Sample> samples = new ArrayList<>(weapons.size());
      for (String name : weapons) {
        // A failure while reading one weapon marks only that sample unavailable, so one broken
        // weapon does not hide the others.
        try {
          GunData data = vehicle.getGunData(name);
          WeaponState state = runtime == null ? null : runtime.weapon(name);
          if (data == null || state == null) {
            samples.add(Sample.unavailable());
          } else {
            // Ammo is clamped at zero so the Sample invariant holds.
            samples.add(new Sample(true, Math.max(0, vehicle.getAmmo(data)),
              data.canShoot(vehicle.getAmmoSupplier()),
              state.cooldownReady(tickCount)));
          }
        } catch (RuntimeException | LinkageError e) {
          samples.add(Sample.unavailable());
        }
      }
      return aggregate(samples);
    }

    /** Reports the readiness of the best-ranked weapon sample. */
    static DnvStationEngagementCore.WeaponReadiness aggregate(List<Sample> samples) {
      // Starting from an unavailable sample (rank 0) with a strict > test keeps the first sample
      // of the highest rank; an empty list reports the station unavailable.
      Sample representative = Sample.unavailable();
      for (Sample sample : samples) {
        if (sample.rank() > representative.rank()) representative = sample;
      }
      // Example: samples of rank 1 (available, no ammo) and rank 3 (5 ammo, can shoot, cooling)
      // give hasAmmo true, cooldownReady false, available true and canShoot true.
      return new DnvStationEngagementCore.WeaponReadiness(
        representative.ammoCount() > 0 || representative.canShoot(),
        representative.cooldownReady(),
        true,
        representative.available(),
        representative.canShoot());
    }

    record Sample(boolean available, int ammoCount, boolean canShoot, boolean cooldownReady) {
      Sample {
        // An unavailable sample must carry zero ammo and no ability to shoot; negative ammo is
        // always rejected.
        if (ammoCount < 0 || (!available && (ammoCount != 0 || canShoot))) {
          throw new IllegalArgumentException("inconsistent weapon observation");
        }
      }
      static Sample unavailable() { return new Sample(false, 0, false, false); }
      /**
       * Ranks: 4 can shoot and off cooldown, 3 can shoot but cooling, 2 has ammo but cannot shoot,
       * 1 available and empty, 0 unavailable.
       */
      private int rank() {
        if (!available) return 0;
        if (canShoot) return cooldownReady ? 4 : 3;
        return ammoCount > 0 ? 2 : 1;
      }
    }
  }

  record WeaponFrame(String weaponName, GunData gunData, Vec3 aimPoint, Vec3 desired,
                     WeaponState state) {}

  /** Per-weapon real trigger cadence, line-of-sight and aim persistence. */
  static final class WeaponState {
    private UUID lineOfSightTarget;
    /**
     * Stored relative to the target's position, so the aim point follows the target as it moves.
     */
    private Vec3 aimOffset;
    private boolean blockLineClear;
    private boolean fireCorridorClear;
    /**
     * The observation is valid in the half-open window from lastLineOfSightTick up to but
     * excluding nextLineOfSightTick; the initial values force a refresh on first use.
     */
    private int nextLineOfSightTick;
    private int lastLineOfSightTick = -1;
    private int alignedTicks;
    private int nextFireTick;
    private UUID geometryOwner;
    private ServerLevel geometryLevel;
    private boolean geometryDeferred;
    private UUID lastCheckedTarget;
    private boolean lastCompletedLineUsable;

    /** @return whether the current line is usable after any refresh attempt */
    boolean refreshLineOfSight(ServerLevel level, Entity vehicle, Vec3 muzzle,
                               Entity target, Predicate<Entity> protections,
                               int tickCount, int refreshUntil,
                               String stationId, String weaponName) {
      // A level change resets all tracking, which releases the budget owner held in the previous
      // level.
      if (geometryLevel != level) {
        resetTracking();
        geometryLevel = level;
      }
      if (geometryOwner == null) {
        // Name-based UUID, so the same vehicle, station and weapon always map to the same budget
        // owner across resets.
        geometryOwner = UUID.nameUUIDFromBytes((vehicle.getUUID() + ":" + stationId + ":" + weaponName)
          .getBytes(StandardCharsets.UTF_8));
      }
      if (needsLineOfSightRefresh(target.getUUID(), tickCount)) {
        // Ask the geometry budget immediately before raycasting.
        if (!DnvTargetingBudget.admitGeometryCheck(level, geometryOwner)) {
          deferLineOfSight(target.getUUID());
          return false;
        }
        lineOfSightTarget = target.getUUID();
        geometryDeferred = false;
        this.aimOffset = DnvTargetLineOfSight
          .clearAimPoint(level, vehicle, muzzle, target)
          .map(point -> point.subtract(target.position()))
          .orElse(null);
        this.blockLineClear = aimOffset != null;
        // The entity corridor is checked only after the block line is clear, so aimOffset is
        // non-null whenever it is added.
        this.fireCorridorClear = blockLineClear && hasClearEntityCorridor(
          level, vehicle, muzzle, target.position().add(aimOffset), protections);
        lastCheckedTarget = target.getUUID();
        lastCompletedLineUsable = blockLineClear && fireCorridorClear;
        // The window end comes from the caller here, whereas recordLineOfSight always uses five
        // ticks.
        nextLineOfSightTick = refreshUntil;
        lastLineOfSightTick = tickCount;
      }
      // Without a refresh this returns the cached flags from the last scan.
      return DnvSbwCrewAutonomy.targetLineUsable(blockLineClear, fireCorridorClear);
    }

    boolean blockLineClear() { return blockLineClear; }

    boolean geometryDeferred() { return geometryDeferred; }

    /**
     * True while a deferred check is pending, unless the last completed check
     * for this same target found the line blocked.
     */
    boolean geometryPendingWithoutBlockedObservation(UUID targetId) {
      // Example: deferred on target A after A's last completed scan was blocked gives false;
      // deferred on a different target gives true.
      return geometryDeferred && (!targetId.equals(lastCheckedTarget) || lastCompletedLineUsable);
    }

    boolean needsLineOfSightRefresh(UUID targetId, int tickCount) {
      // Refresh when the target changes, the tick moved backwards, the window has expired, or a
      // deferred check is pending.
      return !targetId.equals(lineOfSightTarget)
        || tickCount < lastLineOfSightTick
        || tickCount >= nextLineOfSightTick
        || geometryDeferred;
    }

    void deferLineOfSight(UUID targetId) {
      lineOfSightTarget = targetId;
      aimOffset = null;
      blockLineClear = false;
      fireCorridorClear = false;
      geometryDeferred = true;
    }

    /** Observation is valid from the refresh tick until the next scheduled refresh. */
    boolean observedLineClear(UUID targetId, int tickCount) {
      return targetId.equals(lineOfSightTarget)
        && tickCount >= lastLineOfSightTick
        && tickCount < nextLineOfSightTick
        && blockLineClear
        && fireCorridorClear;
    }

    /** Re-checks the block ray and entity corridor from the muzzle to the aim point. */
    void revalidateForFire(ServerLevel level, Entity vehicle, Vec3 muzzle, Entity target,
                           Vec3 aimPoint, Predicate<Entity> protectedEntity, int tickCount) {
      // The ray tests block colliders only and ignores fluids, with the vehicle as the context
      // entity.
      ClipContext effectiveRayScan = new ClipContext(
        muzzle, aimPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle);
      boolean blockClear = level.clip(effectiveRayScan).getType() == HitResult.Type.MISS;
      boolean corridorClear = blockClear
        && hasClearEntityCorridor(level, vehicle, muzzle, aimPoint, protectedEntity);
      // The fresh result overwrites the cached observation and opens a new five-tick window from
      // this tick.
      recordLineOfSight(target.getUUID(), aimPoint.subtract(target.position()),
        blockClear, corridorClear, tickCount);
    }

    /** Records the outcome of a line-of-sight scan. */
    void recordLineOfSight(UUID targetId, Vec3 targetRelativeAimPoint,
                           boolean blockClear, boolean corridorClear, int tickCount) {
      this.lineOfSightTarget = targetId;
      // The offset is kept only when blocks are clear, so a blocked scan leaves no aim point.
      this.aimOffset = blockClear ? targetRelativeAimPoint : null;
      this.blockLineClear = blockClear;
      this.fireCorridorClear = blockClear && corridorClear;
      this.lastLineOfSightTick = tickCount;
      // Saturating add keeps a tick near Integer.MAX_VALUE from wrapping to a negative window end.
      this.nextLineOfSightTick = saturatingAdd(tickCount, 5);
      this.geometryDeferred = false;
      this.lastCheckedTarget = targetId;
      this.lastCompletedLineUsable = blockClear && corridorClear;
    }

    boolean fireCorridorClear() { return fireCorridorClear; }

    /**
     * Requires a non-null aimOffset, which exists only after a scan whose block line was clear.
     */
    Vec3 currentAimPoint(Entity target) { return target.position().add(aimOffset); }

    void updateAlignment(boolean aligned) {
      // Any misaligned update resets the streak to zero; aligned updates count 1, 2, 3 and then
      // stay at 3.
      alignedTicks = aligned ? Math.min(REQUIRED_ALIGNED_TICKS, alignedTicks + 1) : 0;
    }

    int alignedTicks() { return alignedTicks; }
    boolean alignedForFire() { return alignedTicks >= REQUIRED_ALIGNED_TICKS; }
    boolean cooldownReady(int tickCount) { return tickCount >= nextFireTick; }
    int cooldownRemaining(int tickCount) { return Math.max(0, nextFireTick - tickCount); }
    void onFired(int tickCount, int rpm) {
      // The next allowed shot is this tick plus the interval derived from rpm, saturated at
      // Integer.MAX_VALUE.
      nextFireTick = saturatingAdd(tickCount, DnvSbwCrewAutonomy.fireIntervalTicks(rpm));
    }
    void resetAlignment() { alignedTicks = 0; }

    void resetTracking() {
      // The budget owner is released only when both the level and the owner id are set.
      if (geometryLevel != null && geometryOwner != null) {
        DnvTargetingBudget.releaseGeometryOwner(geometryLevel, geometryOwner);
      }
      geometryLevel = null;
      geometryOwner = null;
      geometryDeferred = false;
      lastCheckedTarget = null;
      lastCompletedLineUsable = false;
      lineOfSightTarget = null;
      aimOffset = null;
      blockLineClear = false;
      fireCorridorClear = false;
      // Restoring the initial window values forces needsLineOfSightRefresh on the next call.
      nextLineOfSightTick = 0;
      lastLineOfSightTick = -1;
      resetAlignment();
    }

    private static boolean hasClearEntityCorridor(ServerLevel level, Entity vehicle, Vec3 from,
                                                  Vec3 to, Predicate<Entity> protections) {
      // Any matching entity whose slightly inflated box crosses the segment blocks the corridor.
      AABB corridor = new AABB(from, to).inflate(0.35D);
      // The inflated segment box is a broad-phase query over entities matching protections,
      // excluding the vehicle; each candidate's box, grown by 0.2, must then actually intersect
      // the segment to block.
      return level.getEntities(vehicle, corridor, protections).stream().noneMatch(entity ->
        entity.getBoundingBox().inflate(0.2D).clip(from, to).isPresent());
    }

    private static int saturatingAdd(int base, int increment) {
      // Example: a base of Integer.MAX_VALUE - 2 plus 5 returns Integer.MAX_VALUE instead of
      // overflowing.
      return base > Integer.MAX_VALUE - increment ? Integer.MAX_VALUE : base + increment;
    }
  }
}

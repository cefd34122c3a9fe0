/*
 * Runs the allied tank's own fire control over three weapon groups. Groups 0 and 1 aim with
 * projectile lead and elevation limits, and group 2 fires only after a twenty-tick lock on one
 * target. select rotates from nextGroup to pick a group. fire rechecks every condition, sets the
 * pending-shot fields and then calls the gun's shoot; admit spawns a projectile only if it matches
 * that pending shot on the same tick. After an accepted shot the group's cooldown is set and the
 * rotation moves on, and save and load keep those cooldowns as ticks remaining.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.tools.SeekTool;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class ApocalypseAutonomousWeapons {
  /**
   * Cosine of 3 degrees; missileTurretAligned compares horizontal dot products against it.
   */
  private static final double MISSILE_YAW_DOT = Math.cos(Math.toRadians(3.0));

  private final DnvAlliedApocalypseEntity tank;
  private final ApocalypseFriendlyLane friendlyLane;
  /**
   * Game tick before which each group may not fire again, indexed by group number.
   */
  private final long[] nextTrigger = new long[3];
  private int nextGroup;
  /**
   * Tick of the last fire attempt, so at most one attempt gets past the checks per tick.
   */
  private long lastAttempt = Long.MIN_VALUE;
  private UUID missileTarget;
  private int missileLockTicks;
  /**
   * Set only inside fire while the gun shoots and nulled in its finally block; admit refuses any
   * parameters other than this exact object.
   */
  private ShootParameters active;
  private String weapon;
  private Entity target;
  private int group;
  private long shotTick;
  /**
   * attempted stops admit from spawning a second projectile for one shot; accepted records whether
   * the level actually added it.
   */
  private boolean attempted;
  private boolean accepted;
  private int preferredAmmo;
  /**
   * Tick of the last ammo refresh; Long.MIN_VALUE forces the next call to refresh.
   */
  private long ammoCheckedAt = Long.MIN_VALUE;
  private boolean mainBackupAvailable;

  ApocalypseAutonomousWeapons(DnvAlliedApocalypseEntity tank) {
    this.tank = tank;
    friendlyLane = new ApocalypseFriendlyLane(tank);
  }

  /**
   * Returns TRUE when the main gun is out of range, since no shot is possible then; otherwise it
   * passes on the inspector's answer, which may be null, for the line from the main muzzle to the
   * led aim point.
   */
  Boolean mainLaneClear(Entity enemy) {

    if (!inRange(0, enemy))
      return Boolean.TRUE;
    return friendlyLane.inspect(
        tank.getShootPos(tank.getGunName(0, 0), 1), aimPoint(0, enemy), false);
  }

  /**
   * Traces along where the barrel really points, out to the aim distance, rather than straight at
   * the enemy; a null inspection counts as blocked. Group 2 is exempt.
   */
  private boolean directLaneClear(int selection, Entity enemy) {

    if (selection == 2)
      return true;
    String name = tank.getGunName(0, selection);
    Vec3 from = tank.getShootPos(name, 1);
    Vec3 end = from.add(tank.getShootVec(name, 1).normalize()
        .scale(from.distanceTo(aimPoint(selection, enemy))));
    return Boolean.TRUE.equals(friendlyLane.inspect(from, end, true));
  }

  /**
   * Three passes, each starting at nextGroup so the groups take turns: a group that is ready and
   * aligned, else the first ready one that still has to turn, else the first in range and
   * reachable but cooling down, else group 2. With nextGroup 1, the rocket ready but off-aim and
   * the main gun ready and aligned, group 0 wins.
   */
  int select(Entity enemy) {
    int tracking = -1;
    for (int i = 0; i < 3; i++) {
      int candidate = (this.nextGroup + i) % 3;
      if (inRange(candidate, enemy)
          && reachable(candidate, enemy)
          && ready(candidate)) {
        if (aligned(candidate, enemy))
          return candidate;
        if (tracking < 0)
          tracking = candidate;
      }
    }
    if (tracking >= 0)
      return tracking;
    for (int i = 0; i < 3; i++) {
      int candidate = (this.nextGroup + i) % 3;
      if (inRange(candidate, enemy) && reachable(candidate, enemy))
        return candidate;
    }
    return 2;
  }

  /**
   * Vector from the gun's firing pivot to the led aim point, rotated into the hull's own axes by
   * the inverted vehicle transform, so x and z give yaw and y gives rise relative to the hull.
   */
  private Vector3d localAim(int selection, Entity enemy) {
    String name = tank.getGunName(0, selection);
    Vec3 delta =
        aimPoint(selection, enemy).subtract(tank.firingPivot(name));
    return tank.getVehicleTransform(1).invert()
        .transformDirection(new Vector3d(delta.x, delta.y, delta.z));
  }

  boolean reachable(int selection, Entity enemy) {
    if (enemy == null)
      return false;
    if (selection == 2)
      return true;
    Vector3d local = localAim(selection, enemy);
    float yaw = (float) Math.toDegrees(Math.atan2(local.x, local.z));
    float elevation =
        (float) Math
            .toDegrees(Math.atan2(local.y, Math.hypot(local.x, local.z)));
    // The lower elevation bound depends on yaw and group through ApocalypseMotion.floor; the upper
    // bound is 10 degrees for group 1 and 25 for group 0.
    return Float.isFinite(elevation)
        && elevation
            >= ApocalypseMotion.floor(
                yaw, selection == 1)
        && elevation <= (selection == 1 ? 10 : 25);
  }

  /**
   * Turns the target's height relative to the hull into a standoff range: a 23 degree slope when
   * it is above and a 4 degree slope when below, clamped to 24–160. A rise of 10 gives about 23.6,
   * raised to 24; a drop of 5 gives about 71.5.
   */
  double combatDistance(Entity enemy) {
    double rise = localAim(0, enemy).y;
    double range = rise >= 0
        ? rise / Math.tan(Math.toRadians(23))
        : -rise / Math.tan(Math.toRadians(4));
    return Double.isFinite(range) ? Math.max(24, Math.min(160, range)) : 24;
  }

  /**
   * True when the cached main-gun check found rounds; otherwise any listed gun with loaded rounds,
   * a reload under way or backup ammo counts.
   */
  boolean hasSupply() {

    refreshAmmoPreference();
    if (this.mainBackupAvailable)
      return true;
    for (String name : new String[] {"MainL", "MainR",
        "RocketL", "RocketR", "Missiles"}) {
      GunData gun = tank.getGunData(name);
      if (gun != null
          && (gun.ammo.get() > 0 || gun.reloading()
              || gun.hasBackupAmmo(tank)))
        return true;
    }
    return false;
  }

  /**
   * Switching type clears the cache, so the refresh runs at once instead of up to 20 ticks later.
   */
  void preferAmmo(boolean armored) {
    int wanted = armored ? 1 : 0;
    if (this.preferredAmmo != wanted) {
      this.preferredAmmo = wanted;
      this.ammoCheckedAt = Long.MIN_VALUE;
    }
    refreshAmmoPreference();
  }

  /**
   * Cached for 20 ticks, and the now >= check forces a refresh if game time went backwards. If the
   * preferred consumer has nothing, virtual ammo included, the other is chosen when it has rounds.
   * With neither, the preferred index is still passed to the tank and mainBackupAvailable becomes
   * false.
   */
  private void refreshAmmoPreference() {
    long now = tank.level().getGameTime();
    if (this.ammoCheckedAt != Long.MIN_VALUE && now >= this.ammoCheckedAt
        && now - this.ammoCheckedAt < 20)
      return;
    this.ammoCheckedAt = now;
    GunData gun = tank.getGunData("MainL");
    if (gun == null) {
      this.mainBackupAvailable = false;
      return;
    }

    List<AmmoConsumer> consumers = gun.get(GunProp.AMMO_CONSUMER);
    int chosen = this.preferredAmmo;
    boolean preferred = consumers.size() > chosen && (gun.virtualAmmo.get() > 0
        || consumers.get(chosen).count(gun, tank) > 0);
    boolean alternate =
        !preferred && consumers.size() > 1 - chosen
            && consumers.get(1 - chosen).count(gun, tank) > 0;
    if (alternate)
      chosen = 1 - chosen;
    this.mainBackupAvailable = preferred || alternate;
    tank.setPreferredAmmo(chosen);
  }

  /**
   * Group 2, and any group without gun data, aims at the box centre with no lead.
   */
  Vec3 aimPoint(int selection, Entity enemy) {
    Vec3 point = enemy.getBoundingBox().getCenter();
    if (selection == 2)
      return point;
    String name = tank.getGunName(0, selection);
    GunData gun = tank.getGunData(name);
    if (gun == null)
      return point;
    return lead(tank.getShootPos(name, 1), point,
        enemy.getDeltaMovement(),
        (Double) gun.get(GunProp.VELOCITY),
        (Double) gun.get(GunProp.GRAVITY));
  }

  /**
   * Flight time is distance over speed, capped at 40; the target's velocity is capped at length 2
   * and the aim is raised by 0.5·g·t² for drop. At 60 away and speed 10, time is 6; velocity
   * (0.3,0,0) shifts the aim 1.8 along x, and gravity 0.05 lifts it 0.9.
   */
  static Vec3 lead(Vec3 muzzle, Vec3 point, Vec3 velocity,
      double speed, double gravity) {
    if (!Double.isFinite(speed) || speed <= 0 || !Double.isFinite(gravity))
      return point;
    double time = Math.min(40, muzzle.distanceTo(point) / speed);
    Vec3 motion =
        velocity.lengthSqr() > 4 ? velocity.normalize().scale(2) : velocity;
    return point.add(motion.scale(time)).add(0,
        .5 * Math.max(0, gravity) * time * time, 0);
  }

  /**
   * Builds the missile lock by one per call, up to 20, while the target stays seen, hostile, in
   * missile range and under the turret's heading. Switching targets restarts at 0, and any lapse
   * drops the lock.
   */
  void tickLock(Entity enemy, boolean observedVisible) {
    boolean valid = observedVisible && enemy != null
        && tank.activeEnemy(enemy)
        && inRange(2, enemy) && missileTurretAligned(enemy);
    if (!valid) {
      this.missileTarget = null;
      this.missileLockTicks = 0;
      return;
    }
    if (!enemy.getUUID().equals(this.missileTarget)) {
      this.missileTarget = enemy.getUUID();
      this.missileLockTicks = 0;
    }
    this.missileLockTicks = Math.min(20, this.missileLockTicks + 1);
  }

  /**
   * Refuses when a shot is pending or one was already tried this tick, then rechecks the whole
   * firing solution plus the muzzle, block line and friendly lane. Returns true only if admit
   * added a projectile during data.shoot.
   */
  boolean fire(int selection, Entity enemy) {
    long now = tank.level().getGameTime();
    if (active != null
        || this.lastAttempt == now
        || !tank.activeEnemy(enemy)
        || !ready(selection)
        || !inRange(selection, enemy)
        || !reachable(selection, enemy)
        || !tank.poseClear()
        || !aligned(selection, enemy)
        || !visible(enemy))
      return false;
    String name = tank.getGunName(0, selection);
    Vec3 muzzle = tank.getShootPos(name, 1);
    if (!tank.muzzleClear(name, muzzle)
        || !clearLine(muzzle, enemy.getBoundingBox().getCenter())
        || !directLaneClear(selection, enemy))
      return false;
    // The pending-shot state must be in place before shoot runs, because admit compares against
    // all of it.
    this.lastAttempt = now;
    this.weapon = name;
    this.target = enemy;
    this.group = selection;
    this.shotTick = now;
    this.accepted = false;
    this.attempted = false;
    try {
      tank.modifyGunData(name,
          data -> {
            active =
                new ShootParameters(tank,
                    tank,
                    (ServerLevel) tank.level(),
                    muzzle, tank.getShootVec(name, 1),
                    data,
                    (Double) data.get(GunProp.SPREAD),
                    true,
                    enemy.getUUID(),
                    enemy.getBoundingBox().getCenter());
            data.shoot(active);
          });
      return this.accepted;
    } finally {
      // On success the group's cooldown comes from the gun's RPM, advanceMain or advanceRocket is
      // called for that group, and the rotation moves on. The inner finally clears the pending
      // shot even if any of this throws, so later projectiles are refused.
      try {
        if (this.accepted) {
          GunData gun = active.data;
          this.nextTrigger[group] = now
              + ApocalypseMotion.fireInterval(
                  (Integer) gun.get(GunProp.RPM));
          if (this.group == 0)
            tank.advanceMain();
          else if (this.group == 1)
            tank.advanceRocket();
          this.nextGroup = (this.group + 1) % 3;
          tank.afterShoot(gun,
              this.active.shootDirection);
          tank.playShootSound3p(null, gun,
              this.active.shootPosition);
        }
      } finally {
        this.active = null;
        this.target = null;
        this.weapon = null;
      }
    }
  }

  /**
   * Last gate before a projectile enters the world. It must belong to this tick's pending shot,
   * and the target must still pass every fire check. The projectile's type, its position and the
   * muzzle pose must match the parameters within 1e-5 blocks (1e-10 squared). attempted is set
   * before adding, so one shot spawns at most one projectile even if the add fails.
   */
  boolean admit(ServerLevel level, Entity projectile,
      ShootParameters p) {
    if (p != active || attempted || level != tank.level()
        || level.getGameTime() != shotTick
        || !tank.activeEnemy(target)
        || !ready(group)
        || !inRange(group, target)
        || !reachable(group, target)
        || !tank.poseClear()
        || !aligned(group, target)
        || !visible(target)
        || tank.getGunData(weapon) != p.data
        || !weapon.equals(tank.getGunName(0, group))
        || p.shooter != tank || p.ammoSupplier != tank
        || !target.getUUID().equals(p.targetEntityUUID)
        || projectile.level() != level || projectile.isRemoved()
        || !BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType())
            .toString().equals(((ProjectileInfo) p.data
                .get(GunProp.PROJECTILE)).getItemId())
        || projectile.position().distanceToSqr(p.shootPosition) > 1e-10
        || tank.getShootPos(weapon, 1)
            .distanceToSqr(p.shootPosition) > 1e-10
        || tank.getShootVec(weapon, 1)
            .distanceToSqr(p.shootDirection) > 1e-10
        || !tank.muzzleClear(weapon, p.shootPosition)
        || !clearLine(p.shootPosition, target.getBoundingBox().getCenter())
        || !directLaneClear(group, target))
      return false;
    this.attempted = true;
    ApocalypseArmament.decorate(weapon, projectile, p);
    if (projectile instanceof DnvApocalypseMissile missile)
      missile.markAllied(tank);
    this.accepted = level.addFreshEntity(projectile);
    return this.accepted;
  }

  boolean accepted(ShootParameters p) {
    return active == p && attempted && accepted;
  }

  /**
   * Selections outside 0–2 are refused before nextTrigger is indexed; only guns with one
   * projectile per shot and no shoot delay qualify.
   */
  private boolean ready(int selection) {
    if (selection < 0 || selection > 2 || !tank.autonomousReady()
        || tank.level().getGameTime() < nextTrigger[selection])
      return false;
    GunData gun = tank.getGunData(tank.getGunName(0, selection));
    return gun != null
        && (Integer) gun.get(GunProp.PROJECTILE_AMOUNT) == 1
        && (Integer) gun.get(GunProp.SHOOT_DELAY_TIME) == 0 && gun.canShoot(tank);
  }

  /**
   * Squared distances from the lock origin: groups 0 and 1 need at least 10 blocks and group 2 at
   * least 14, with maxima of 192, 96 and 256. A target 100 away is out of range for group 1 only.
   */
  private boolean inRange(int selection, Entity enemy) {
    if (enemy == null)
      return false;
    double distance =
        tank.lockOrigin().distanceToSqr(enemy.getBoundingBox().getCenter());
    double max = selection == 1 ? 96
        : selection == 2 ? 256 : 192;
    return distance >= (selection == 2 ? 196 : 100)
        && distance <= max * max;
  }

  /**
   * For groups 0 and 1, shoot vectors 0 and 1 must both lie within 2 or 4 degrees of the aim.
   * Group 2 instead needs a full lock on this same target plus the turret heading check.
   */
  private boolean aligned(int selection, Entity enemy) {
    if (selection == 2)
      return this.missileLockTicks >= 20
          && enemy.getUUID().equals(this.missileTarget)
          && missileTurretAligned(enemy);
    String name = tank.getGunName(0, selection);
    Vec3 wanted =
        aimPoint(selection, enemy).subtract(tank.getShootPos(name, 1))
            .normalize();
    double tolerance = Math.cos(Math.toRadians(selection == 0 ? 2 : 4));
    return wanted.dot(tank.getShootVec(name, 0)
        .normalize()) >= tolerance
        && wanted.dot(tank.getShootVec(name, 1)
            .normalize()) >= tolerance;
  }

  /**
   * Takes MainL's pivot and shoot vector as the turret heading, ignores height, and allows 3
   * degrees.
   */
  private boolean missileTurretAligned(Entity enemy) {
    Vec3 delta =
        enemy.getBoundingBox().getCenter().subtract(tank.firingPivot("MainL"));
    return horizontalAlignment(tank.getShootVec("MainL", 0),
        delta) >= MISSILE_YAW_DOT
        && horizontalAlignment(tank.getShootVec("MainL", 1),
            delta) >= MISSILE_YAW_DOT;
  }

  /**
   * Cosine of the angle in the x–z plane; a nearly vertical vector gives 0, which fails the 3
   * degree test.
   */
  private static double horizontalAlignment(Vec3 direction,
      Vec3 delta) {
    double lengths =
        direction.horizontalDistance() * delta.horizontalDistance();
    return lengths < 1e-6 ? 0
        : (direction.x * delta.x + direction.z * delta.z) / lengths;
  }

  /**
   * Smoke hides a target even when the line is clear.
   */
  private boolean visible(Entity enemy) {
    return SeekTool.NOT_IN_SMOKE.test(enemy)
        && clearLine(tank.lockOrigin(), enemy.getBoundingBox().getCenter());
  }

  /**
   * ApocalypseTargeting.loadedRay must pass first; then a block clip, which ignores fluids and the
   * tank, must miss.
   */
  private boolean clearLine(Vec3 origin, Vec3 end) {
    return ApocalypseTargeting.loadedRay(tank, origin, end)
        && tank.level()
            .clip(new ClipContext(origin, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tank))
            .getType() == HitResult.Type.MISS;
  }

  /**
   * Drops the missile lock and the friendly-lane state but keeps cooldowns and rotation.
   */
  void clear() {
    this.missileTarget = null;
    this.missileLockTicks = 0;
    friendlyLane.clear();
  }

  /**
   * Cooldowns are stored as ticks remaining, clamped to 0–1200, so they survive a change in game
   * time; a trigger 50 ticks ahead saves 50.
   */
  void save(CompoundTag tag) {
    long now = tank.level().getGameTime();
    tag.putInt("NextGroup", nextGroup);
    for (int i = 0; i < 3; i++)
      tag.putInt("AiTrigger" + i, (int) Math
          .max(0, Math.min(300 * 4, nextTrigger[i] - now)));
  }

  /**
   * Rebuilds absolute triggers from the saved remainders and resets every pending-shot, lock and
   * ammo-cache field; floorMod keeps a bad NextGroup within 0–2.
   */
  void load(CompoundTag tag) {
    this.nextGroup = Math.floorMod(tag.getInt("NextGroup"), 3);
    long now = tank.level().getGameTime();
    for (int i = 0; i < 3; i++)
      nextTrigger[i] =
          now + Math.max(0, Math.min(300 * 4, tag.getInt("AiTrigger" + i)));
    this.lastAttempt = Long.MIN_VALUE;
    this.active = null;
    this.target = null;
    this.weapon = null;
    clear();
    this.ammoCheckedAt = Long.MIN_VALUE;
    this.mainBackupAvailable = false;
    this.preferredAmmo = 0;
  }

}

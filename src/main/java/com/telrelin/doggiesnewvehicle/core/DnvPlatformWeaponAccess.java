/*
 * Gives weapon systems access to a platform: aiming a weapon at a desired look, reading a seat's
 * look angles, checking a desired look against a weapon, and inspecting a ballistic profile.
 * UNAVAILABLE is a shared fallback that refuses every request.
 */
package com.telrelin.doggiesnewvehicle.core;

public interface DnvPlatformWeaponAccess {
  /**
   * Every boolean answer is false and profiles report BALLISTIC_PROFILE_UNVERIFIED, while angles
   * throws IllegalStateException instead of failing softly.
   */
  DnvPlatformWeaponAccess UNAVAILABLE = new DnvPlatformWeaponAccess() {
    @Override
    public boolean applies(String weapon) {
      return false;
    }

    @Override
    public boolean aim(String weapon, DnvProjectilePreflight.Point desired) {
      return false;
    }

    @Override
    public DnvProjectilePreflight.Point angles(int seat) {
      throw new IllegalStateException("platform pose unavailable");
    }

    @Override
    public DnvWeaponFireGate.Reason inspectProfile(Profile profile) {
      return DnvWeaponFireGate.Reason.BALLISTIC_PROFILE_UNVERIFIED;
    }

    @Override
    public boolean contains(String weapon, DnvProjectilePreflight.Point desired) {
      return false;
    }
  };

  boolean applies(String weapon);

  /** Aims the weapon toward the desired look; returns false if it cannot. */
  boolean aim(String weapon, DnvProjectilePreflight.Point desired);

  /** Current look angles of the given seat. */
  DnvProjectilePreflight.Point angles(int seat);

  boolean contains(String weapon, DnvProjectilePreflight.Point desired);

  /** Checks the weapon's ballistic profile and reports why it cannot fire, if so. */
  DnvWeaponFireGate.Reason inspectProfile(Profile profile);

  /**
   * Describes a weapon's round, including velocity, gravity, spread, explosion radius, amount and
   * delay.
   */
  record Profile(String weapon, String ammo, String projectile, String shellType, double velocity,
                 double gravity, double spread, double explosionRadius, int amount, int delay,
                 boolean customModifiers) {
    /**
     * Velocity, gravity and spread are narrowed to float, while explosion radius and maximum range
     * stay double.
     */
    public DnvProjectilePreflight.DryAirProfile dryAir(double maxRange, int maxTicks) {
      return new DnvProjectilePreflight.DryAirProfile((float) velocity, (float) gravity, (float) spread,
        explosionRadius, maxRange, maxTicks);
    }
  }
}

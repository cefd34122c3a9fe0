/*
 * Raises already-armored damage by a share of maximum health, scaled by the ratio
 * armored/incoming; any invalid input returns the armored value unchanged.
 */
package com.telrelin.doggiesnewvehicle.core;

public final class DnvPercentDamage {
  private DnvPercentDamage() {
  }

  public static float merge(float incoming, float armored, float maxHealth, float fraction) {
    if (!Float.isFinite(incoming) || incoming <= 0.0F
      || !Float.isFinite(armored) || armored <= 0.0F
      || !Float.isFinite(maxHealth) || maxHealth <= 0.0F
      || !Float.isFinite(fraction) || fraction <= 0.0F || fraction > 1.0F) {
      return armored;
    }
    // Example: incoming 10, armored 5, max health 40, fraction 0.25 gives 5 + 40 × 0.25 × 5 / 10 =
    // 10; the double result is capped at Float.MAX_VALUE.
    double result = (double) armored + (double) maxHealth * fraction * armored / incoming;
    return (float) Math.min(Float.MAX_VALUE, result);
  }
}

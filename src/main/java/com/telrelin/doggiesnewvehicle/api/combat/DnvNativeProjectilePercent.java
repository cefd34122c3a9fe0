/*
 * Supplies a direct-damage multiplier for each named damage type.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

/** Per-damage-type direct multiplier. */
public interface DnvNativeProjectilePercent {
    float directPercent(String mmodDamageType);
}

package com.telrelin.doggiesnewvehicle.api.combat;

/** Lets a projectile opt into upper-airspace collision. */
public interface DnvUpperAirspaceProjectile {
    /**
     * Implementers answer per call, so the opt-in may follow projectile state.
     */
    boolean admitsUpperAirspaceCollision();
}

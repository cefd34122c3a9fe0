package com.telrelin.doggiesnewvehicle.api.combat;

/** Per-material direct penetration value. */
public interface DnvNativeProjectilePenetration {
    /**
     * The direct penetration value for the given material id.
     */
    float directPenetration(String materialId);
}

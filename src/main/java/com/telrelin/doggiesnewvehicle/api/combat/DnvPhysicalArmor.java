package com.telrelin.doggiesnewvehicle.api.combat;

/** Physical-damage armor policy. */
public interface DnvPhysicalArmor {
    /** Fraction removed from an ordinary physical hit. */
    float ordinaryArmorReduction();
}

package com.telrelin.doggiesnewvehicle.api.combat;

/** DNV armor-plate tier identity. */
public interface DnvColdArmor {
    /**
     * The armor-plate tier of this armor.
     */
    Tier coldArmorTier();

    enum Tier {
        MEDIUM,
        HEAVY
    }
}

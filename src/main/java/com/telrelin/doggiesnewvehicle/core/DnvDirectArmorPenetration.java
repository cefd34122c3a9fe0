/*
 * A direct-hit damage source that also carries an armor penetration fraction; the shorter
 * constructor sets the inherited percent to zero.
 */
package com.telrelin.doggiesnewvehicle.core;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class DnvDirectArmorPenetration extends DnvDirectHitSource {
    private final float fraction;
    public DnvDirectArmorPenetration(Holder<DamageType> type, Entity direct, Entity attacker, float fraction) {
        this(type, direct, attacker, fraction, 0f);
    }
    public DnvDirectArmorPenetration(Holder<DamageType> type, Entity direct, Entity attacker, float fraction,
            float percent) {
        super(type, direct, attacker, percent);
        // Accepts values above 0 up to and including 1; NaN, infinities and zero are refused.
        if (!Float.isFinite(fraction) || fraction <= 0f || fraction > 1f) throw new IllegalArgumentException("fraction");
        this.fraction = fraction;
    }
    public float fraction() { return fraction; }
}

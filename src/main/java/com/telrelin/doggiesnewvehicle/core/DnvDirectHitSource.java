/*
 * A damage source carrying a percent in the range 0 to 1, plus a per-instance record of which
 * targets have already been claimed.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public class DnvDirectHitSource extends DamageSource {
    private final float percent;
    private final Set<UUID> claimed = new HashSet<>();
    public DnvDirectHitSource(Holder<DamageType> type, Entity direct, Entity attacker, float percent) {
        super(type, direct, attacker);
        if (!Float.isFinite(percent) || percent < 0f || percent > 1f) throw new IllegalArgumentException("percent");
        this.percent = percent;
    }
    public float percent() { return percent; }
    /**
     * Returns true only the first time a given target is claimed on this instance.
     */
    boolean claim(UUID target) { return claimed.add(target); }
}

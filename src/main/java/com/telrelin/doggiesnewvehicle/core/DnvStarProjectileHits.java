/*
 * Stores, on the persistent data of the projectile that dealt the damage, a per-target bit mask of
 * the star damage stages it has already applied, so star hit and star slash each land at most once
 * per target. starAlreadyHit reads the mask and recordStarHit sets bits in it. Other damage types,
 * and sources without a direct entity, are neither blocked nor recorded.
 */
package com.telrelin.doggiesnewvehicle.core;

import com.atsuishio.superbwarfare.init.ModDamageTypes;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** Tracks which star damage stages a projectile has already applied to each target. */
public final class DnvStarProjectileHits {
    private static final String STAR_HITS = "DnvBossStarHits";
    /**
     * Once this many targets are stored, any target not yet stored is reported as already hit and
     * is never recorded.
     */
    private static final int MAX_STAR_TARGETS = 128;

    private DnvStarProjectileHits() {}

    public static boolean starAlreadyHit(DamageSource source, UUID target) {
        int stage = starStage(source);
        Entity direct = source.getDirectEntity();
        if (stage == 0 || direct == null) return false;
        CompoundTag hits = direct.getPersistentData().getCompound(STAR_HITS);
        String key = target.toString();
        // Example: stored mask 1 after a star hit; a slash checks stage 2, 1 & 2 is 0, so the
        // slash is allowed.
        return (hits.getInt(key) & stage) != 0 || (!hits.contains(key) && hits.size() >= MAX_STAR_TARGETS);
    }

    public static void recordStarHit(DamageSource source, UUID target) {
        int stage = starStage(source);
        Entity direct = source.getDirectEntity();
        if (stage == 0 || direct == null) return;
        CompoundTag data = direct.getPersistentData();
        CompoundTag hits = data.getCompound(STAR_HITS);
        String key = target.toString();
        if (!hits.contains(key) && hits.size() >= MAX_STAR_TARGETS) return;
        // ORs in the stage so an earlier stage bit is kept; after a hit and then a slash the mask
        // becomes 3.
        hits.putInt(key, hits.getInt(key) | stage);
        // getCompound yields a detached empty tag when the entry is absent, so the tag must be put
        // back for a first hit to persist.
        data.put(STAR_HITS, hits);
    }

    private static int starStage(DamageSource source) {
        // Distinct bit values let both stages share one int per target.
        if (source.is(ModDamageTypes.SUPER_STAR_HIT)) return 1;
        if (source.is(ModDamageTypes.SUPER_STAR_SLASH)) return 2;
        return 0;
    }
}

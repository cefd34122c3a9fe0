/*
 * Timing and distance rules for hover summons. A lock is allowed only below two lifetime summons
 * and once the allowed time is reached. A warning counter climbs to 60 while the target stays
 * legal. After an attempt the next allowed time is 600 ticks on success or 100 on failure, and the
 * target must be within 24 horizontal units of the marked site.
 */
package com.telrelin.doggiesnewvehicle.core;

public final class DnvHoverSummonPolicy {
    public static final int WARNING_TICKS = 60;
    public static final int COOLDOWN_TICKS = 600;
    public static final int FAILED_SITE_RETRY_TICKS = 100;
    public static final int MAX_LIFETIME_SUMMONS = 2;
    public static final double MAX_TARGET_SITE_DISTANCE = 24.0;

    private DnvHoverSummonPolicy() {}

    public static boolean mayLock(int spawnedCount, long allowedAt, long gameTime) {
        // A negative spawn count is treated as invalid and never allows a lock.
        return spawnedCount >= 0 && spawnedCount < MAX_LIFETIME_SUMMONS && gameTime >= allowedAt;
    }

    public static int advanceWarning(int currentTicks, boolean targetStillLegal) {
        if (!targetStillLegal) return 0;
        // A negative counter restarts from 0, and the count saturates at 60.
        return Math.min(WARNING_TICKS, Math.max(0, currentTicks) + 1);
    }

    public static long nextAllowedTime(long gameTime, boolean succeeded) {
        int delay = succeeded ? COOLDOWN_TICKS : FAILED_SITE_RETRY_TICKS;
        // Saturates at Long.MAX_VALUE instead of overflowing near the end of the range.
        return gameTime > Long.MAX_VALUE - delay ? Long.MAX_VALUE : gameTime + delay;
    }

    public static boolean targetNearMarkedSite(double targetX, double targetZ,
                                               double summonX, double summonZ) {
        if (!Double.isFinite(targetX) || !Double.isFinite(targetZ)
                || !Double.isFinite(summonX) || !Double.isFinite(summonZ)) return false;
        double dx = targetX - summonX, dz = targetZ - summonZ;
        // Compares squared distances, so the limit is 576.
        return dx * dx + dz * dz <= MAX_TARGET_SITE_DISTANCE * MAX_TARGET_SITE_DISTANCE;
    }
}

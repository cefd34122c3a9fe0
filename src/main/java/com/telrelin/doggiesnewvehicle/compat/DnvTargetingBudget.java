/*
 * Schedules target scans and decisions per entity and rations scan steps and geometry checks per
 * level and game tick. Due times are spread by entity id and salt, so entities sharing an interval
 * do not all fire on the same tick. Each level lazily gets one ScanLedger per kind of work, keyed
 * weakly by the level. Callers call admit on each tick they want work and release when an owner
 * leaves; owners refused on one tick get reserved slots on the next.
 */
package com.telrelin.doggiesnewvehicle.compat;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Shared scheduling for target discovery: deterministic due-time spread and
 * per-level budgets for scan steps and geometry checks.
 */
public final class DnvTargetingBudget {
    /**
     * Sentinel for no scan yet; both scan-due checks test for it explicitly before subtracting.
     */
    public static final int NEVER_SCANNED = Integer.MIN_VALUE / 2;
    public static final int MIN_FULL_SCAN_INTERVAL = 20;
    public static final int MIN_DECISION_INTERVAL = 10;
    public static final int RELATION_RECHECK_INTERVAL = 20;
    public static final int GEOMETRY_RECHECK_INTERVAL = 5;
    public static final int MAX_SCAN_STEPS_PER_LEVEL_TICK = 16;
    public static final int MAX_GEOMETRY_CHECKS_PER_LEVEL_TICK = 32;
    private static final Map<ServerLevel, ScanLedger> SCAN_LEDGERS = new WeakHashMap<>();
    private static final Map<ServerLevel, ScanLedger> GEOMETRY_LEDGERS = new WeakHashMap<>();

    private DnvTargetingBudget() {
    }

    /** Applies the minimum full-scan interval to the requested interval. */
    public static int fullScanInterval(int requestedTicks) {
        return Math.max(MIN_FULL_SCAN_INTERVAL, requestedTicks);
    }

    public static int decisionInterval(int requestedTicks) {
        return Math.max(MIN_DECISION_INTERVAL, requestedTicks);
    }

    public static boolean isDecisionDue(long gameTime, long nextDecisionGameTime,
        boolean safetyStateChanged) {
        return safetyStateChanged || gameTime >= nextDecisionGameTime;
    }

    /**
     * Adds a spread of 0 to 4 ticks and saturates at Long.MAX_VALUE; entity 7, salt 0, interval 10
     * gives 217 mod 5 = 2, so 12 ticks later. floorMod keeps the spread non-negative when entityId
     * * 31 is negative or wraps.
     */
    public static long nextDecisionGameTime(long gameTime, int entityId, int requestedInterval,
        int salt) {
        int interval = decisionInterval(requestedInterval);
        int spread = Math.floorMod(entityId * 31 + salt * 17, Math.min(5, interval));
        long delta = interval + (long) spread;
        return gameTime > Long.MAX_VALUE - delta ? Long.MAX_VALUE : gameTime + delta;
    }

    /**
     * Fires only on ticks whose remainder matches the id's, and after a first scan also needs a
     * full interval elapsed; id 45 with interval 20 fires on ticks 5, 25, 45 and so on, so a
     * caller that misses its phase tick waits for the next matching one.
     */
    public static boolean isScanDue(int tick, int entityId, int lastScanTick, int requestedInterval) {
        int interval = fullScanInterval(requestedInterval);
        if (lastScanTick == DnvTargetingBudget.NEVER_SCANNED) {
            return Math.floorMod(tick, interval) == Math.floorMod(entityId, interval);
        }
        return tick - lastScanTick >= interval
            && Math.floorMod(tick, interval) == Math.floorMod(entityId, interval);
    }

    /**
     * Schedules a future tick from the current observation or completion time.
     * Unlike {@link #isScanDue}, elapsed time is not used as a catch-up trigger.
     */
    public static int nextCheckTick(int tick, int entityId, int interval, int salt) {
        // There is no 10-tick floor here; interval 3 with id 2 and salt 1 gives 79 mod 3 = 1, so
        // tick + 4.
        int safeInterval = Math.max(1, interval);
        int spreadWindow = Math.min(5, safeInterval);
        int spread = Math.floorMod(entityId * 31 + salt * 17, spreadWindow);
        return tick + safeInterval + spread;
    }

    /**
     * After the first scan only the time elapsed since the last start counts, with no phase match,
     * so a scan that took several ticks keeps its start-based rhythm.
     */
    static boolean isScanDueFromStart(int tick, int entityId, int lastStartTick,
            int requestedInterval) {
        return lastStartTick == DnvTargetingBudget.NEVER_SCANNED
            ? isScanDue(tick, entityId, lastStartTick, requestedInterval)
            : tick - lastStartTick >= fullScanInterval(requestedInterval);
    }

    static boolean admitScanStep(ServerLevel level, UUID owner) {
        return SCAN_LEDGERS.computeIfAbsent(level, ignored -> new ScanLedger())
            .admit(level.getGameTime(), owner);
    }

    static void releaseScanOwner(ServerLevel level, UUID owner) {
        ScanLedger ledger = SCAN_LEDGERS.get(level);
        if (ledger != null) {
            ledger.release(owner);
        }
    }

    /**
     * Shared per-level budget for geometry checks, granted at most once per
     * weapon owner and game tick.
     */
    public static boolean admitGeometryCheck(ServerLevel level, UUID weaponOwner) {
        // Geometry checks have their own ledger with 32 grants per tick against 16 for scan steps,
        // so neither kind uses the other's budget.
        return GEOMETRY_LEDGERS.computeIfAbsent(level,
            ignored -> new ScanLedger(MAX_GEOMETRY_CHECKS_PER_LEVEL_TICK))
            .admit(level.getGameTime(), weaponOwner);
    }

    public static void releaseGeometryOwner(ServerLevel level, UUID weaponOwner) {
        ScanLedger ledger = GEOMETRY_LEDGERS.get(level);
        if (ledger != null) {
            ledger.release(weaponOwner);
        }
    }

    /**
     * Grants at most limit admissions per game tick across all owners and at most one per owner
     * per tick.
     */
    static final class ScanLedger {
        private static final long STALE_TICKS = 200L;
        private final int limit;
        private final Map<UUID, Owner> owners = new HashMap<>();
        private final Set<UUID> reserved = new HashSet<>();
        private long tick = Long.MIN_VALUE;
        private int used;
        private int maxWaitTicks;
        private int ownerInspections;

        ScanLedger() {
            this(MAX_SCAN_STEPS_PER_LEVEL_TICK);
        }

        ScanLedger(int limit) {
            if (limit < 1) {
                throw new IllegalArgumentException("limit must be positive");
            }
            this.limit = limit;
        }

        boolean admit(long gameTime, UUID id) {
            // The first call of a new tick resets the count and picks reservations; time going
            // backwards also forgets every owner, whose recorded ticks would otherwise lie ahead
            // of the clock.
            if (gameTime != tick) {
                if (gameTime < tick) {
                    owners.clear();
                }
                tick = gameTime;
                used = 0;
                reserveRecentWaiters(gameTime);
            }
            Owner owner = owners.computeIfAbsent(id, ignored -> new Owner());
            owner.lastSeen = gameTime;
            if (owner.lastGranted == gameTime) {
                return false;
            }
            // firstPending keeps the first refused tick across retries and feeds maxWaitTicks.
            if (!owner.pending) {
                owner.firstPending = gameTime;
            }
            owner.pending = true;
            boolean hasReservation = reserved.contains(id);
            int availableForWaiters = limit - reserved.size();
            // Unreserved owners may only use slots not held for reservations: with limit 16 and 4
            // reserved they stop at 12 used, while reserved owners may go up to 16; each reserved
            // grant frees its reservation.
            if (used >= limit || !hasReservation && used >= availableForWaiters) {
                return false;
            }
            if (hasReservation) {
                reserved.remove(id);
            }
            used++;
            owner.pending = false;
            owner.lastGranted = gameTime;
            maxWaitTicks = Math.max(maxWaitTicks,
                (int) Math.min(Integer.MAX_VALUE, Math.max(0L, gameTime - owner.firstPending)));
            owner.firstPending = gameTime + 1L;
            return true;
        }

        /**
         * Runs once per tick change: drops owners unseen for more than STALE_TICKS, clears pending
         * on owners that did not ask on the previous tick, and reserves slots for up to limit
         * remaining waiters, granted longest ago first, ties by unsigned UUID.
         */
        private void reserveRecentWaiters(long gameTime) {
            reserved.clear();
            ownerInspections = 0;
            Comparator<Map.Entry<UUID, Owner>> oldestFirst = (left, right) -> {
                int granted = Long.compare(left.getValue().lastGranted, right.getValue().lastGranted);
                return granted != 0 ? granted
                    : DnvTargetCandidateCache.compareStableIds(left.getKey(), right.getKey());
            };
            // Reversed order makes the head the most recently granted retained waiter, which a
            // longer-waiting one displaces.
            PriorityQueue<Map.Entry<UUID, Owner>> oldest =
                new PriorityQueue<>(limit, oldestFirst.reversed());
            Iterator<Map.Entry<UUID, Owner>> entries = owners.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<UUID, Owner> entry = entries.next();
                ownerInspections++;
                Owner owner = entry.getValue();
                if (gameTime - owner.lastSeen > STALE_TICKS) {
                    entries.remove();
                } else if (owner.pending) {
                    // A waiter that skipped the previous tick has stopped asking, so it gets no
                    // reservation.
                    if (gameTime - owner.lastSeen > 1L) {
                        owner.pending = false;
                    } else if (oldest.size() < limit) {
                        oldest.add(entry);
                    } else if (oldestFirst.compare(entry, oldest.peek()) < 0) {
                        oldest.remove();
                        oldest.add(entry);
                    }
                }
            }
            for (Map.Entry<UUID, Owner> entry : oldest) {
                reserved.add(entry.getKey());
            }
        }

        int used() {
            return used;
        }

        int maxWaitTicks() {
            return maxWaitTicks;
        }

        int ownerInspections() {
            return ownerInspections;
        }

        /**
         * Frees the owner's reservation for others; slots already used this tick are not given
         * back.
         */
        void release(UUID owner) {
            owners.remove(owner);
            reserved.remove(owner);
        }

        int ownerCount() {
            return owners.size();
        }

        private static final class Owner {
            /**
             * Long.MIN_VALUE marks never granted, which sorts ahead of any real tick when picking
             * reservations.
             */
            private long lastSeen = Long.MIN_VALUE;
            private long lastGranted = Long.MIN_VALUE;
            private long firstPending = Long.MIN_VALUE;
            private boolean pending;
        }
    }

}

/*
 * Keeps a ranked list of at most 32 target UUIDs for one source entity, found by a scan of the
 * level's entity sections that can span several calls. A refresh call first decides whether a new
 * scan is due and, if so, creates a ScanState. It then asks DnvTargetingBudget for one scan step
 * and lets the scan's DnvTargetSectionPager advance through the section keys. Only when the pager
 * reports completion are the ranked ids swapped in and the scan tick recorded. Callers read the
 * ids through candidates or select, may pin an externally assigned target ahead of them, and call
 * clear to release the budget ownership.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.compat.mixin.DnvEntitySectionEntitiesAccess;
import com.telrelin.doggiesnewvehicle.compat.mixin.DnvEntitySectionKeysAccess;
import com.telrelin.doggiesnewvehicle.compat.mixin.DnvPersistentEntitySectionsAccess;
import com.telrelin.doggiesnewvehicle.compat.mixin.DnvServerLevelEntityManagerAccess;

import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DnvTargetCandidateCache {
    /**
     * Caps both the scan's retained heap and the pinned list, so candidateIds never holds more
     * than this many ids.
     */
    static final int MAX_CANDIDATES = 32;

    private final int requestedInterval;
    /**
     * Set when a scan completes: to the source's tickCount at completion, or to the start tick for
     * start-cadence refreshes.
     */
    private int lastScanTick = DnvTargetingBudget.NEVER_SCANNED;
    private List<UUID> candidateIds = List.of();
    private Set<UUID> authorizedIds = Set.of();
    private UUID pinnedExternalId;
    /**
     * True when the pinned id was already a scan result; unpinning then leaves it in the list.
     */
    private boolean pinnedExternalWasNativeCandidate;
    private ScanState scan;
    /**
     * Set when a completed scan ends with the source far from its start point, so the next call
     * begins a new scan at once without waiting for its cadence tick.
     */
    private boolean refreshAfterMovement;
    /**
     * The level and owner UUID under which scan steps were admitted; if either changes, the whole
     * cache is cleared so the old ledger entry is released.
     */
    @Nullable
    private ServerLevel budgetLevel;
    @Nullable
    private UUID budgetOwnerId;

    public DnvTargetCandidateCache(int requestedInterval) {
        this.requestedInterval = requestedInterval;
    }

    public boolean refreshIfDue(Entity source, double range, Predicate<Entity> acceptedTarget) {
        return refreshIfDue(source, range, acceptedTarget, requestedInterval);
    }

    public boolean refreshIfDue(Entity source, double range, Predicate<Entity> acceptedTarget, int interval) {
        // Rejected candidates score positive infinity, which the scan drops, so accepted ones rank
        // by squared distance with equal horizontal and vertical range.
        return refreshScoredIfDue(source, range, range, candidate -> acceptedTarget.test(candidate)
            ? source.distanceToSqr(candidate) : Double.POSITIVE_INFINITY, interval, false);
    }

    public boolean refreshScoredIfDue(Entity source, double range, double verticalRange,
            ToDoubleFunction<Entity> score) {
        return refreshScoredIfDue(source, range, verticalRange, score, requestedInterval, false);
    }

    /**
     * Times the next scan from when this one started, so a scan spread over several ticks does not
     * push later scans back.
     */
    public boolean refreshScoredOnStartCadence(Entity source, double range, double verticalRange,
            ToDoubleFunction<Entity> score) {
        return refreshScoredIfDue(source, range, verticalRange, score, requestedInterval, true);
    }

    private boolean refreshScoredIfDue(Entity source, double range, double verticalRange,
            ToDoubleFunction<Entity> score, int interval, boolean startCadence) {
        // Non-server levels and ranges that are non-finite or not positive do nothing and report
        // no refresh.
        if (!(source.level() instanceof ServerLevel level)
                || !Double.isFinite(range) || !Double.isFinite(verticalRange)
                || range <= 0.0D || verticalRange <= 0.0D) {
            return false;
        }
        UUID ownerId = source.getUUID();
        if (budgetLevel != null && (budgetLevel != level || !ownerId.equals(budgetOwnerId))) {
            clear();
        }
        budgetLevel = level;
        budgetOwnerId = ownerId;
        // An unfinished scan is dropped if its level changed, the source's tick count or the game
        // time went backwards, either range changed, or the source moved past the threshold before
        // any step ran; once a step has run, movement no longer restarts it.
        if (scan != null && (scan.level != level
                || source.tickCount < scan.startedAtTick
                || level.getGameTime() < scan.startedAtGameTime
                || Double.compare(range, scan.range) != 0
                || Double.compare(verticalRange, scan.verticalRange) != 0
                || shouldRestartMovingScan(scan.origin, source.position(), range, scan.startedSteps))) {
            scan = null;
        }

        // A tick count below the recorded scan tick means the count restarted, so the schedule is
        // treated as never scanned instead of waiting for the count to catch up.
        if (source.tickCount < lastScanTick) {
            lastScanTick = DnvTargetingBudget.NEVER_SCANNED;
        }
        // The cadence check only gates starting a fresh scan; a scan in progress or a
        // movement-triggered rescan goes on every call.
        if (scan == null && !refreshAfterMovement) {
            boolean due = startCadence
                ? DnvTargetingBudget.isScanDueFromStart(source.tickCount, source.getId(), lastScanTick, interval)
                : DnvTargetingBudget.isScanDue(source.tickCount, source.getId(), lastScanTick, interval);
            if (!due) {
                return false;
            }
        }
        if (scan == null) {
            scan = new ScanState(level, source.position(), source.getBoundingBox(), range,
                verticalRange, source.tickCount);
            refreshAfterMovement = false;
        }
        // One step per owner per game tick within the level's shared limit; a refused step leaves
        // the scan in place, and because scan is non-null the next call skips the due check and
        // retries.
        if (!DnvTargetingBudget.admitScanStep(level, ownerId)) {
            return false;
        }

        // Reads the sorted set of section keys from the level's entity storage through mixin
        // accessors; the pager walks these keys across steps.
        PersistentEntitySectionManager<Entity> manager =
            ((DnvServerLevelEntityManagerAccess) level).dnv$getEntityManager();
        EntitySectionStorage<Entity> sections = ((DnvPersistentEntitySectionsAccess) manager)
            .dnv$getSectionStorage();
        LongSortedSet sectionKeys = ((DnvEntitySectionKeysAccess) sections).dnv$getSectionIds();
        ScanState activeScan = scan;
        activeScan.startedSteps = true;
        DnvTargetSectionPager.Step step = activeScan.pager.step(sectionKeys, key -> {
            // Missing or inaccessible sections give the pager null instead of their entities.
            EntitySection<Entity> section = sections.getSection(key);
            return section != null && section.getStatus().isAccessible()
                ? ((DnvEntitySectionEntitiesAccess) section).dnv$getStorage().getAllInstances()
                : null;
        }, candidate -> {
            // The source itself and entities whose boxes miss the inflated scan bounds are skipped
            // before scoring.
            if (candidate == source || !candidate.getBoundingBox().intersects(activeScan.bounds)) {
                return;
            }
            double priority = score.applyAsDouble(candidate);
            // An infinite or NaN score means rejection, so only finite priorities enter the
            // ranking.
            if (Double.isFinite(priority)) {
                activeScan.accept(candidate.getUUID(), priority);
            }
        });
        // Until the pager completes, the ids from the previous refresh stay in use unchanged.
        if (!step.complete()) {
            return false;
        }
        // With start cadence a scan started at tick 100 that completes at 103 with interval 20 is
        // due again at 120, not 123.
        lastScanTick = startCadence ? activeScan.startedAtTick : source.tickCount;
        refreshAfterMovement = movedOutsideScanOrigin(activeScan.origin, source.position(), range);
        List<UUID> refreshed = scan.ids();
        scan = null;
        // A completed scan replaces any pin, so an external target must be pinned again after each
        // refresh.
        pinnedExternalId = null;
        pinnedExternalWasNativeCandidate = false;
        replaceIds(refreshed);
        return true;
    }

    /**
     * Releases any previous pin, then puts the assigned id first, followed by the current ids
     * without it, truncated to MAX_CANDIDATES so the last ranked id falls off a full list.
     */
    public void pinExternal(Entity assigned) {
        if (assigned == null) {
            clearPinnedExternal();
            return;
        }
        clearPinnedExternal();
        pinnedExternalId = assigned.getUUID();
        pinnedExternalWasNativeCandidate = authorizedIds.contains(pinnedExternalId);
        List<UUID> updated = new ArrayList<>(Math.min(MAX_CANDIDATES, candidateIds.size() + 1));
        updated.add(assigned.getUUID());
        for (UUID candidateId : candidateIds) {
            if (updated.size() >= MAX_CANDIDATES) {
                break;
            }
            if (!assigned.getUUID().equals(candidateId)) {
                updated.add(candidateId);
            }
        }
        replaceIds(updated);
    }

    /**
     * With nothing pinned this does nothing; a pinned id that was a scan result stays in the list,
     * any other is filtered out.
     */
    public void clearPinnedExternal() {
        if (pinnedExternalId == null) {
            return;
        }
        UUID released = pinnedExternalId;
        pinnedExternalId = null;
        if (pinnedExternalWasNativeCandidate) {
            pinnedExternalWasNativeCandidate = false;
            return;
        }
        pinnedExternalWasNativeCandidate = false;
        List<UUID> updated = candidateIds.stream()
            .filter(candidateId -> !released.equals(candidateId))
            .toList();
        replaceIds(updated);
    }

    /**
     * Looks each id up in the source's server level, drops those not currently found and keeps
     * rank order; the result is immutable.
     */
    public List<Entity> candidates(Entity source) {
        if (!(source.level() instanceof ServerLevel level)) {
            return List.of();
        }
        List<Entity> resolved = new ArrayList<>(candidateIds.size());
        for (UUID candidateId : candidateIds) {
            Entity candidate = level.getEntity(candidateId);
            if (candidate != null) {
                resolved.add(candidate);
            }
        }
        return List.copyOf(resolved);
    }

    public boolean isAuthorized(Entity entity) {
        return entity != null && authorizedIds.contains(entity.getUUID());
    }

    @Nullable
    public Entity select(Entity source, @Nullable Entity current, Predicate<Entity> eligible,
            ToDoubleFunction<Entity> distance, boolean ignoreForcedTaunt) {
        if (candidateIds.isEmpty()) {
            return null;
        }
        List<Entity> live = candidates(source);
        return selectBest(live, current, eligible, distance, Entity::getUUID);
    }

    @Nullable
    public static <T> T selectBest(List<T> live, @Nullable T current, Predicate<T> eligible,
            ToDoubleFunction<T> distance, Function<T, UUID> identity) {
        // A current target that is still live and eligible is always kept, even when a nearer one
        // exists.
        if (current != null && live.contains(current) && eligible.test(current)) {
            return current;
        }
        T nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (T candidate : live) {
            if (candidate == current || !eligible.test(candidate)) {
                continue;
            }
            double candidateDistance = distance.applyAsDouble(candidate);
            // Equal distances go to the lower unsigned UUID. Because nearest starts null at
            // positive infinity, a candidate with infinite or NaN distance is never chosen, and
            // null is returned when none has a finite distance.
            if (candidateDistance < nearestDistance
                    || candidateDistance == nearestDistance && nearest != null
                    && compareStableIds(identity.apply(candidate), identity.apply(nearest)) < 0) {
                nearest = candidate;
                nearestDistance = candidateDistance;
            }
        }
        return nearest;
    }

    /**
     * Releases this owner's scan-ledger entry before forgetting level and owner, then resets
     * everything, so the next refresh waits for its phase tick as if never scanned.
     */
    public void clear() {
        if (budgetLevel != null && budgetOwnerId != null) {
            DnvTargetingBudget.releaseScanOwner(budgetLevel, budgetOwnerId);
        }
        budgetLevel = null;
        budgetOwnerId = null;
        scan = null;
        refreshAfterMovement = false;
        lastScanTick = DnvTargetingBudget.NEVER_SCANNED;
        candidateIds = List.of();
        authorizedIds = Set.of();
        pinnedExternalId = null;
        pinnedExternalWasNativeCandidate = false;
    }

    public int lastScanTick() {
        return lastScanTick;
    }

    /**
     * For start-cadence scans the recorded tick is the start tick, not the completion tick.
     */
    public boolean refreshedAt(int tick) {
        return lastScanTick == tick;
    }

    /**
     * Threshold is the larger of 16 blocks and a quarter of the range, compared squared: range 40
     * gives 16 (256), range 100 gives 25 (625).
     */
    static boolean movedOutsideScanOrigin(Vec3 origin, Vec3 current, double range) {
        double threshold = Math.max(16.0D, range * 0.25D);
        return current.distanceToSqr(origin) > threshold * threshold;
    }

    /**
     * Movement restarts a scan only before its first step; after that the scan finishes and
     * refreshAfterMovement starts a new one.
     */
    static boolean shouldRestartMovingScan(Vec3 origin, Vec3 current, double range,
            boolean startedSteps) {
        return !startedSteps && movedOutsideScanOrigin(origin, current, range);
    }

    private static final class ScanState {
        private static final Comparator<RankedId> RANKING = Comparator
            .comparingDouble(RankedId::distance)
            .thenComparing(RankedId::id, DnvTargetCandidateCache::compareStableIds);

        private final ServerLevel level;
        private final Vec3 origin;
        private final AABB bounds;
        private final double range;
        private final double verticalRange;
        private final int startedAtTick;
        private final long startedAtGameTime;
        private final DnvTargetSectionPager<Entity> pager;
        private boolean startedSteps;
        /**
         * Reversed ranking makes this a max-heap whose head is the worst retained entry, the one
         * to evict.
         */
        private final PriorityQueue<RankedId> best = new PriorityQueue<>(RANKING.reversed());
        /**
         * Holds exactly the ids now in best, so an entity met twice in a scan is counted once;
         * evicted and rejected ids are removed to keep it no larger than the heap.
         */
        private final Set<UUID> seen = new HashSet<>();

        private ScanState(ServerLevel level, Vec3 origin, AABB sourceBox, double range,
                double verticalRange, int startedAtTick) {
            this.level = level;
            this.origin = origin;
            // Bounds reach range horizontally and verticalRange vertically from the source's box
            // edges, not its center.
            this.bounds = sourceBox.inflate(range, verticalRange, range);
            this.range = range;
            this.verticalRange = verticalRange;
            this.startedAtTick = startedAtTick;
            this.startedAtGameTime = level.getGameTime();
            this.pager = new DnvTargetSectionPager<>(this.bounds);
        }

        private void accept(UUID id, double distance) {
            if (!this.seen.add(id)) {
                return;
            }
            RankedId candidate = new RankedId(id, distance);
            if (this.best.size() < MAX_CANDIDATES) {
                this.best.add(candidate);
            } else if (RANKING.compare(candidate, this.best.peek()) < 0) {
                this.seen.remove(this.best.remove().id());
                this.best.add(candidate);
            } else {
                this.seen.remove(id);
            }
        }

        private List<UUID> ids() {
            List<RankedId> ordered = new ArrayList<>(this.best);
            // Ascending sort puts the best-scored id first.
            ordered.sort(RANKING);
            return ordered.stream().map(RankedId::id).toList();
        }
    }

    private record RankedId(UUID id, double distance) {
    }

    /**
     * Stores immutable copies; building the set separately collapses any duplicate ids there.
     */
    private void replaceIds(List<UUID> replacement) {
        Set<UUID> ids = new HashSet<>(replacement.size());
        for (UUID candidateId : replacement) {
            ids.add(candidateId);
        }
        this.candidateIds = List.copyOf(replacement);
        this.authorizedIds = Set.copyOf(ids);
    }

    /**
     * Compares high then low 64 bits as unsigned numbers, giving the total order every tie-break
     * uses; an id with its top bit set sorts after one with it clear.
     */
    public static int compareStableIds(UUID left, UUID right) {
        int most = Long.compareUnsigned(left.getMostSignificantBits(), right.getMostSignificantBits());
        return most != 0 ? most : Long.compareUnsigned(left.getLeastSignificantBits(), right.getLeastSignificantBits());
    }

    // Keeps the best eligible candidates up to the limit, ordered by distance then stable id.
    static <T> List<T> boundedTopK(List<T> candidates, Predicate<T> eligible,
            ToDoubleFunction<T> distance, Function<T, UUID> identity, int limit) {
        // A negative limit is an error; a zero limit returns empty without testing eligibility.
        if (limit < 0) {
            throw new IllegalArgumentException("limit must not be negative");
        }
        if (limit == 0) {
            return List.of();
        }
        Comparator<T> ranking = Comparator.comparingDouble(distance)
            .thenComparing(identity, DnvTargetCandidateCache::compareStableIds);
        // Same bounded max-heap as ScanState, with no de-duplication, so an element listed twice
        // can appear twice in the result.
        PriorityQueue<T> best = new PriorityQueue<>(ranking.reversed());
        for (T candidate : candidates) {
            if (!eligible.test(candidate)) {
                continue;
            }
            if (best.size() < limit) {
                best.add(candidate);
            } else if (ranking.compare(candidate, best.peek()) < 0) {
                best.remove();
                best.add(candidate);
            }
        }
        List<T> ordered = new ArrayList<>(best);
        ordered.sort(ranking);
        return List.copyOf(ordered);
    }
}

/*
 * Caches line-of-sight results for one turret slot and picks a visible target, rationing fresh
 * raycasts through a shared per-level geometry budget. visible() reuses a stored observation when
 * it still applies, returns null when the budget refuses a new check, and otherwise checks that
 * chunks are loaded, casts the aim-point ray and stores the result. select() first tries the
 * current target, then walks valid scanned entities in distance order from a rotating cursor, so a
 * later tick resumes where a refused check stopped. clear() releases the budget owner and resets
 * all cached state.
 */
package com.telrelin.doggiesnewvehicle.compat;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Per-turret target sight oracle.  An absent result means unavailable, not blocked;
 * selection then returns no target for that tick instead of scanning further.
 */
public final class DnvTargetSight {
    private final int slot;
    /**
     * Insertion-ordered, so when the cap is reached the target first added is the one evicted.
     */
    private final Map<UUID, DnvSightObservation> observations = new LinkedHashMap<>();
    private ServerLevel budgetLevel;
    private UUID budgetOwner;
    private int cursor;

    public DnvTargetSight(int slot) {
        this.slot = slot;
    }

    /** Returns null when the shared geometry budget refuses a fresh raycast. */
    public Boolean visible(Entity source, Vec3 aim, Entity target) {
        // A missing target or a client-side level counts as not visible (false), not as a budget
        // refusal (null).
        if (target == null || !(source.level() instanceof ServerLevel level)) {
            return false;
        }
        // A new level invalidates every cached observation, and the owner id is rebuilt. It is a
        // name-based UUID from the source UUID and slot, so the same turret gets the same id on
        // every rebuild.
        if (budgetLevel != level) {
            clear();
            budgetLevel = level;
            budgetOwner = UUID.nameUUIDFromBytes(
                    (source.getUUID() + ":sight:" + slot).getBytes(StandardCharsets.UTF_8));
        }
        UUID id = target.getUUID();
        DnvSightObservation old = observations.get(id);
        if (old != null && old.reusable(id, aim, target.getBoundingBox(), target.getEyeY(), 0L, source.tickCount)) {
            return old.clear();
        }
        // On refusal nothing is recorded, so the next call asks the budget again.
        if (!DnvTargetingBudget.admitGeometryCheck(level, budgetOwner)) {
            return null;
        }
        // The ray is skipped as not clear when any chunk between aim and target centre is
        // unloaded, because && short-circuits.
        boolean clear = loadedLine(level, aim, target.getBoundingBox().getCenter())
                && DnvTargetLineOfSight.clearAimPoint(level, source, aim, target).isPresent();
        // Caps the cache at 32 targets. An id already present is overwritten in place, so it never
        // triggers an eviction.
        if (observations.size() >= 32 && !observations.containsKey(id)) {
            observations.remove(observations.keySet().iterator().next());
        }
        observations.put(id, new DnvSightObservation(
                id, aim, target.getBoundingBox(), target.getEyeY(), 0L, source.tickCount,
                DnvTargetingBudget.nextCheckTick(source.tickCount, source.getId(), 5, slot), clear));
        return clear;
    }

    public Entity select(Entity source, Vec3 aim, List<Entity> scanned, Entity current,
                         Predicate<Entity> valid) {
        // A visible current target is kept. A refused check ends selection for this tick. A
        // blocked one falls through to the scan.
        if (current != null && valid.test(current)) {
            Boolean old = visible(source, aim, current);
            if (Boolean.TRUE.equals(old)) return current;
            if (old == null) return null;
        }
        // Ties in squared distance are broken by UUID, so the order stays stable across ticks.
        List<Entity> ordered = scanned.stream().filter(valid)
                .sorted(Comparator.comparingDouble((Entity e) -> source.distanceToSqr(e))
                        .thenComparing(Entity::getUUID)).toList();
        int start = cursor;
        for (int offset = 0; offset < ordered.size(); offset++) {
            // floorMod wraps a cursor left over from a longer list. For example, start 5 with 3
            // candidates gives index 2 at offset 0.
            int index = Math.floorMod(start + offset, ordered.size());
            Entity candidate = ordered.get(index);
            // The current target was already checked above; a current target that fails the
            // predicate was already filtered out of the list.
            if (candidate == current) continue;
            Boolean result = visible(source, aim, candidate);
            // After a refusal the cursor stays on this candidate so it is retried first. Otherwise
            // it moves one past it, wrapping to 0 after the last.
            cursor = result == null ? index : (index + 1) % ordered.size();
            if (result == null) return null;
            if (result) return candidate;
        }
        return null;
    }

    /**
     * Checks every chunk column in the axis-aligned x/z rectangle between the points. Shifting by
     * 4 turns block coordinates into chunk coordinates; x from 15.5 to 33 floors to 15 and 33,
     * giving chunks 0 through 2.
     */
    private static boolean loadedLine(ServerLevel level, Vec3 from, Vec3 to) {
        for (int x = ((int) Math.floor(Math.min(from.x, to.x))) >> 4;
             x <= ((int) Math.floor(Math.max(from.x, to.x))) >> 4; x++) {
            for (int z = ((int) Math.floor(Math.min(from.z, to.z))) >> 4;
                 z <= ((int) Math.floor(Math.max(from.z, to.z))) >> 4; z++) {
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void clear() {
        if (budgetLevel != null && budgetOwner != null) {
            DnvTargetingBudget.releaseGeometryOwner(budgetLevel, budgetOwner);
        }
        observations.clear();
        cursor = 0;
        budgetLevel = null;
        budgetOwner = null;
    }
}

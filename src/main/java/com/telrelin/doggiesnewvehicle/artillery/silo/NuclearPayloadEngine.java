/*
 * Runs nuclear impacts from the store a bounded amount per server tick, turning each impact's scan
 * cursor into batches of block positions that are handed to World. tick first starts at most one
 * pending impact, then spends what is left of the visit, candidate and time budget on started
 * impacts in rotating order. The progress flags pick one of three scans: crater-shape columns,
 * wave columns, or a sphere scan per phase. Progress is written back to the store before each
 * batch is applied. An impact is finished once its cursor reaches the end of its scan.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;

public final class NuclearPayloadEngine {
    /**
     * Every batch is offered to the phases in this order. FIRE reuses the terrain radius.
     */
    public enum Phase {
        TERRAIN,
        FLUID,
        FIRE
    }

    /**
     * Callbacks into the game world. When begin or mayModify returns false, the impact is
     * finished.
     */
    public interface World {
        boolean begin(NuclearSiloStore.Impact impact);

        default void present(NuclearSiloStore.Impact impact) {
        }

        default void advanced(NuclearSiloStore.Impact impact, int previous, int current) {
        }

        boolean mayModify(NuclearSiloStore.Impact impact);

        /**
         * Filters one position for one phase. Only positions that pass it are given to apply and
         * counted as candidates.
         */
        boolean eligible(NuclearSiloStore.Impact impact, BlockPos position, Phase phase);

        void apply(NuclearSiloStore.Impact impact, List<BlockPos> positions, Phase phase);
    }

    /**
     * Per-tick counts: impacts started, scan visits charged, and positions that passed eligible.
     */
    public record Work(int starts, int visits, int candidates) {
    }

    private NuclearPayloadEngine() {
    }

    /**
     * Uses the system clock with a two-millisecond time slice.
     */
    public static Work tick(NuclearSiloStore store, World world, long worldTick) {
        return tick(store, world, worldTick, System::nanoTime, 2_000_000L);
    }

    /**
     * Returns zero work without touching any impact when the store is not writable.
     */
    public static Work tick(NuclearSiloStore store, World world, long worldTick, LongSupplier nanos, long sliceNanos) {
        if (!store.writable()) {
            return new Work(0, 0, 0);
        }
        long start = nanos.getAsLong();
        int starts = 0;
        int visits = 0;
        int candidates = 0;
        NuclearPayloadRules rules = NuclearPayloadRules.DEFAULT;
        // Only the first unstarted nuclear impact in store order is started per tick. The break
        // below ends the loop after it, whatever the outcome.
        for (NuclearSiloStore.Impact pending : store.pendingImpacts()) {
            if (pending.kind() != SiloPayloadKind.NUCLEAR || pending.progress().started()) {
                continue;
            }
            // Marks the impact started before begin is called, so this loop never picks it again,
            // even if begin or mayModify fails.
            store.advanceImpact(pending.id(), pending.progress().advance(0, 0, 0));
            starts++;
            if (!world.begin(pending)) {
                store.finishImpact(pending.id());
            } else {
                // Re-read from the store so that the progress passed on has started set.
                NuclearSiloStore.Impact current = store.pendingImpact(pending.id());
                if (world.mayModify(current)) {
                    // A new composite or wave impact gets one batch right away, with the full
                    // budgets and the clock check skipped, so it does work even on a slow tick. The
                    // counts are assigned rather than added because nothing has been charged yet.
                    Work work = current.progress().composite()
                            ? composite(store, world, current, rules.visitsPerTick(), rules.blocksPerTick(), nanos, start, sliceNanos, true)
                            : current.progress().wave()
                            ? wave(store, world, current, rules.visitsPerTick(), rules.blocksPerTick(), nanos, start, sliceNanos, true)
                            : new Work(0, 0, 0);
                    visits = work.visits();
                    candidates = work.candidates();
                } else {
                    store.finishImpact(pending.id());
                }
                // present runs for every impact that begin accepted, even when mayModify has just
                // finished it.
                world.present(current);
            }
            break;
        }
        // Re-read after the start step, so the impact just started is included if it is still
        // pending.
        List<NuclearSiloStore.Impact> active = store.pendingImpacts().stream()
                .filter(job -> job.kind() == SiloPayloadKind.NUCLEAR && job.progress().started())
                .toList();
        // Stops here if nothing is running or the start step already used up the time slice.
        if (active.isEmpty() || nanos.getAsLong() - start >= sliceNanos) {
            return new Work(starts, visits, candidates);
        }

        // Rotates which job goes first, using the world tick. With 3 active impacts on tick 7, the
        // jobs run in the order 1, 2, 0. floorMod keeps the index non-negative for negative ticks.
        int firstJob = Math.floorMod(worldTick, active.size());
        for (int jobOffset = 0; jobOffset < active.size()
                && visits < rules.visitsPerTick()
                && candidates < rules.blocksPerTick(); jobOffset++) {
            NuclearSiloStore.Impact impact = active.get((firstJob + jobOffset) % active.size());
            if (!world.mayModify(impact)) {
                store.finishImpact(impact.id());
                continue;
            }
            var progress = impact.progress();
            int terrain = progress.terrainCursor();
            int fluid = progress.fluidCursor();
            int fire = progress.fireCursor();
            // Composite is checked before wave because composite progress is always also wave
            // progress.
            if (progress.composite()) {
                // Each job receives only what remains of the shared visit and candidate budgets.
                Work work = composite(store, world, impact, rules.visitsPerTick() - visits,
                        rules.blocksPerTick() - candidates, nanos, start, sliceNanos, false);
                visits += work.visits();
                candidates += work.candidates();
                if (nanos.getAsLong() - start >= sliceNanos) {
                    break;
                }
                continue;
            }
            if (progress.wave()) {
                Work work = wave(store, world, impact, rules.visitsPerTick() - visits,
                        rules.blocksPerTick() - candidates, nanos, start, sliceNanos, false);
                visits += work.visits();
                candidates += work.candidates();
                if (nanos.getAsLong() - start >= sliceNanos) {
                    break;
                }
                continue;
            }
            // Sphere mode: the cursors index every cell of the scan for the phase radius. A cell
            // outside the sphere still costs a visit.
            for (Phase phase : Phase.values()) {
                int radius = phase == Phase.FLUID ? progress.fluidRadius() : progress.terrainRadius();
                int cursor = switch (phase) {
                    case TERRAIN -> terrain;
                    case FLUID -> fluid;
                    case FIRE -> fire;
                };
                ArrayList<BlockPos> positions = new ArrayList<>();
                // Stops mid-phase when either budget or the time slice runs out. The cursor saved
                // below resumes from there on a later tick.
                while (cursor < NuclearSphereScan.size(radius)
                        && visits < rules.visitsPerTick()
                        && candidates < rules.blocksPerTick()
                        && nanos.getAsLong() - start < sliceNanos) {
                    BlockPos offset = NuclearSphereScan.offset(radius, cursor);
                    cursor++;
                    visits++;
                    if (!NuclearSphereScan.contains(offset, radius)) {
                        continue;
                    }
                    BlockPos position = impact.position().offset(offset);
                    if (world.eligible(impact, position, phase)) {
                        positions.add(position);
                        candidates++;
                    }
                }
                terrain = phase == Phase.TERRAIN ? cursor : terrain;
                fluid = phase == Phase.FLUID ? cursor : fluid;
                fire = phase == Phase.FIRE ? cursor : fire;
                // The new cursor is stored before the batch is applied, so cells already taken are
                // not scanned again.
                store.advanceImpact(impact.id(), progress.advance(terrain, fluid, fire));
                if (!positions.isEmpty()) {
                    world.apply(impact, List.copyOf(positions), phase);
                }
                // Later phases wait for a later tick. On that tick, phases whose cursor is already
                // at its end add no visits.
                if (visits >= rules.visitsPerTick()
                        || candidates >= rules.blocksPerTick()
                        || nanos.getAsLong() - start >= sliceNanos) {
                    break;
                }
            }
            // impact still holds the progress from the start of this job, so completion is checked
            // on a copy that carries the new cursors.
            if (progress.advance(terrain, fluid, fire).complete()) {
                store.finishImpact(impact.id());
            }
            if (nanos.getAsLong() - start >= sliceNanos) {
                break;
            }
        }
        return new Work(starts, visits, candidates);
    }

    /**
     * Scans the crater shape of the wave radius in whole columns and stores only terrainCursor.
     * Each batch is tested against each phase radius and eligible, and every position in it is
     * charged three visits, one per phase. With skipClockThisTick set, at most one column is taken
     * and the clock is never read.
     */
    private static Work composite(NuclearSiloStore store, World world, NuclearSiloStore.Impact impact,
                                  int visitBudget, int candidateBudget, LongSupplier nanos, long sliceStart,
                                  long sliceNanos, boolean skipClockThisTick) {
        var progress = impact.progress();
        int radius = progress.waveRadius();
        int cursor = progress.terrainCursor();
        int initial = cursor;
        int total = NuclearCraterShape.size(radius);
        int visits = 0;
        int candidates = 0;
        while (cursor < total) {
            int remainingVisits = visitBudget - visits;
            int remainingCandidates = candidateBudget - candidates;
            // A batch holds at most 128 positions and at most a third of each remaining budget.
            // With 2000 visits and 300 candidates left, that is min(128, 666, 100) = 100.
            int columnBudget = Math.min(128, Math.min(remainingVisits / 3, remainingCandidates / 3));
            ArrayList<BlockPos> positions = new ArrayList<>();
            while (cursor < total) {
                int end = NuclearCraterShape.columnEnd(radius, cursor);
                // Columns are never split. A column that does not fit is left for a later batch,
                // and if even the first column does not fit, the batch is empty and scanning
                // stops.
                if (positions.size() + end - cursor > columnBudget
                        || (!skipClockThisTick && nanos.getAsLong() - sliceStart >= sliceNanos)) {
                    break;
                }
                while (cursor < end) {
                    positions.add(impact.position().offset(NuclearCraterShape.offset(radius, cursor++)));
                }
                if (skipClockThisTick) {
                    break;
                }
            }
            if (positions.isEmpty()) {
                break;
            }
            // Charged three times per position, whether or not any phase accepts it.
            visits += positions.size() * 3;
            // Stored before apply. The fluid and fire cursors stay zero in this mode, as the
            // progress rules require.
            store.advanceImpact(impact.id(), progress.advance(cursor, 0, 0));
            for (Phase phase : Phase.values()) {
                ArrayList<BlockPos> affected = new ArrayList<>();
                int phaseRadius = phase == Phase.FLUID
                        ? progress.fluidRadius()
                        : progress.terrainRadius();
                for (BlockPos position : positions) {
                    // A position can lie inside the crater shape for the wave radius but outside a
                    // smaller phase radius, so each phase filters again.
                    if (progress.distanceSquared(position.subtract(impact.position()), phaseRadius) <= 1.0D
                            && world.eligible(impact, position, phase)) {
                        affected.add(position);
                    }
                }
                candidates += affected.size();
                if (!affected.isEmpty()) {
                    world.apply(impact, List.copyOf(affected), phase);
                }
            }
            if (skipClockThisTick || nanos.getAsLong() - sliceStart >= sliceNanos) {
                break;
            }
        }
        // advanced is told the cursor range covered in this call, once, and only when the cursor
        // moved.
        if (cursor > initial) {
            world.advanced(impact, initial, cursor);
        }
        // This also covers an empty scan: an impact with nothing to scan is finished in the same
        // call.
        if (cursor == total) {
            store.finishImpact(impact.id());
        }
        return new Work(0, visits, candidates);
    }

    /**
     * Scans wave columns of the wave radius by index and stores only terrainCursor. Unlike
     * composite, a batch can stop partway through a column. Cells outside the wave shape are
     * dropped before the phase tests, yet every index scanned is charged three visits.
     */
    private static Work wave(NuclearSiloStore store, World world, NuclearSiloStore.Impact impact,
                             int visitBudget, int candidateBudget, LongSupplier nanos, long sliceStart,
                             long sliceNanos, boolean skipClockThisTick) {
        NuclearPayloadProgress progress = impact.progress();
        int radius = progress.waveRadius();
        int cursor = progress.terrainCursor();
        int total = NuclearSphereScan.waveSize(radius);
        int visits = 0;
        int candidates = 0;
        while (cursor < total) {
            int columnHeight = NuclearSphereScan.columnHeight(radius);
            int remainingVisits = visitBudget - visits;
            int remainingCandidates = candidateBudget - candidates;
            // A batch never crosses a column boundary. With a column height of 20 and cursor 45,
            // at most 20 - 5 = 15 indices are taken, or fewer if a third of a remaining budget is
            // smaller.
            int columnBudget = Math.min(columnHeight - cursor % columnHeight,
                    Math.min(remainingVisits / 3, remainingCandidates / 3));
            // This is zero when either remaining budget is below 3, which ends the call.
            if (columnBudget == 0) {
                break;
            }
            ArrayList<BlockPos> positions = new ArrayList<>(columnBudget);
            int end = Math.min(cursor + columnBudget, total);
            int start = cursor;
            // Unless skipped, the clock is checked at every index, so a batch can stop early and
            // resume mid-column.
            while (cursor < end && (skipClockThisTick || nanos.getAsLong() - sliceStart < sliceNanos)) {
                BlockPos offset = NuclearSphereScan.columnOffset(radius, cursor);
                cursor++;
                if (progress.distanceSquared(offset, radius) <= 1.0D) {
                    positions.add(impact.position().offset(offset));
                }
            }
            int visited = cursor - start;
            // Nothing was scanned because the time slice had already run out.
            if (visited == 0) {
                break;
            }
            visits += visited * 3;
            store.advanceImpact(impact.id(), progress.advance(cursor, 0, 0));
            for (Phase phase : Phase.values()) {
                ArrayList<BlockPos> affected = new ArrayList<>();
                int phaseRadius = phase == Phase.FLUID ? progress.fluidRadius() : progress.terrainRadius();
                for (BlockPos position : positions) {
                    if (progress.distanceSquared(position.subtract(impact.position()), phaseRadius) <= 1.0D
                            && world.eligible(impact, position, phase)) {
                        affected.add(position);
                    }
                }
                candidates += affected.size();
                if (!affected.isEmpty()) {
                    world.apply(impact, List.copyOf(affected), phase);
                }
            }
            if (skipClockThisTick || nanos.getAsLong() - sliceStart >= sliceNanos) {
                break;
            }
        }
        // Wave mode makes no advanced callback. The impact ends once the whole wave has been
        // scanned.
        if (cursor == total) {
            store.finishImpact(impact.id());
        }
        return new Work(0, visits, candidates);
    }
}

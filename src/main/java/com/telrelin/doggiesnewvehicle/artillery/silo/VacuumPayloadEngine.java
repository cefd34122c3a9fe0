/*
 * Drives vacuum-payload impacts forward by one game tick under fixed per-call budgets. Each call
 * takes the pending impacts of kind DOGEGG from the store, visits them in a rotating order and,
 * for each, starts it, ages its progress, triggers the burst, scans blast terrain, pulls entities
 * and scans vacuum terrain. Every state change is written back through store.advanceVacuum before
 * the matching World callback runs. The visit, block, entity and nanosecond budgets are shared by
 * every impact in one call, so early impacts can use up the budget for later ones.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;

public final class VacuumPayloadEngine {
    /**
     * Limits for one call summed over all impacts; a visit counts every scanned offset, including
     * offsets that are rejected.
     */
    public static final int VISITS_PER_TICK = 2048;
    public static final int BLOCKS_PER_TICK = 512;
    public static final int ENTITIES_PER_TICK = 512;

    /**
     * Callbacks into the game world; the engine decides which positions and entities to handle and
     * the World applies the effects.
     */
    public interface World {
        boolean available(NuclearSiloStore.Impact impact);
        boolean ensureVisual(NuclearSiloStore.Impact impact);
        boolean begin(NuclearSiloStore.Impact impact);
        List<UUID> pull(NuclearSiloStore.Impact impact, int budget);
        boolean eligible(NuclearSiloStore.Impact impact, BlockPos position);
        void peel(NuclearSiloStore.Impact impact, List<BlockPos> positions);
        boolean burst(NuclearSiloStore.Impact impact);
        boolean blastEligible(NuclearSiloStore.Impact impact, BlockPos position);
        void blastTerrain(NuclearSiloStore.Impact impact, List<BlockPos> positions);
    }

    /**
     * Counts of what one call did: impacts started, bursts fired, offsets visited, blocks queued
     * for removal and entities pulled.
     */
    public record Work(int starts, int bursts, int visits, int blocks, int entities) {
    }

    private VacuumPayloadEngine() {
    }

    public static Work tick(NuclearSiloStore store, World world, long time) {
        // Uses System.nanoTime with a budget of 2,000,000 ns, which is 2 ms of wall time per call.
        return tick(store, world, time, System::nanoTime, 2_000_000L);
    }

    public static Work tick(
            NuclearSiloStore store,
            World world,
            long time,
            LongSupplier clock,
            long budgetNanos
    ) {
        // A store that cannot be written gets no work at all, so no progress changes and no World
        // callbacks run.
        if (!store.writable()) {
            return new Work(0, 0, 0, 0, 0);
        }
        long started = clock.getAsLong();
        int starts = 0;
        int bursts = 0;
        int visits = 0;
        int blocks = 0;
        int entities = 0;
        List<NuclearSiloStore.Impact> jobs = store.pendingImpacts().stream()
                .filter(impact -> impact.kind() == SiloPayloadKind.DOGEGG)
                .toList();
        if (jobs.isEmpty()) {
            return new Work(0, 0, 0, 0, 0);
        }
        // Rotates the start index by game time so one impact cannot always use the shared budget
        // first; with 3 jobs at time 7, first is 1 and the order is 1, 2, 0.
        int first = Math.floorMod(time, jobs.size());
        for (int index = 0; index < jobs.size(); index++) {
            NuclearSiloStore.Impact impact = jobs.get((first + index) % jobs.size());
            // 222 equals TOTAL_TICKS, so the visual is only required until the payload reaches its
            // final age; floorMod above also keeps first non-negative for negative times.
            if (!world.available(impact)
                    || impact.vacuum().age() < 222 && !world.ensureVisual(impact)) {
                continue;
            }
            VacuumPayloadProgress progress = impact.vacuum();
            if (!progress.started()) {
                // At most one impact is started per call; any others wait for a later tick.
                if (starts > 0) {
                    continue;
                }
                // The start is saved before begin runs; if begin returns false the impact is
                // finished at once rather than retried.
                store.advanceVacuum(impact.id(), progress.start(time));
                starts++;
                if (!world.begin(impact)) {
                    store.finishImpact(impact.id());
                }
                continue;
            }
            // Stops a second call at the same or an earlier game time from ageing the impact
            // twice.
            if (time <= progress.lastTick()) {
                continue;
            }
            progress = progress.tick(time);
            store.advanceVacuum(impact.id(), progress);
            // Re-read after saving so the World callbacks below receive the stored impact with its
            // new progress.
            NuclearSiloStore.Impact current = store.pendingImpact(impact.id());

            if (progress.age() >= VacuumPayloadProgress.BURST_TICK
                    && !progress.burst()) {
                // The burst flag is saved before world.burst, so a burst that returns false is not
                // retried; its blastCursor stays -1 and the blast scan below never runs.
                progress = progress.consumeBurst();
                store.advanceVacuum(impact.id(), progress);
                if (world.burst(store.pendingImpact(impact.id()))) {
                    progress = progress.blastTerrain(0);
                    store.advanceVacuum(impact.id(), progress);
                }
                bursts++;
            }

            // Blast scanning runs only while the cursor lies in [0, blastSize); -1 means no blast
            // and blastSize means the blast is done.
            if (progress.burst()
                    && progress.blastCursor() >= 0
                    && progress.blastCursor() < VacuumTerrainScan.blastSize()) {
                ArrayList<BlockPos> destroy = new ArrayList<>();
                int blastCursor = progress.blastCursor();
                // Blast offsets are taken around a point two blocks above the impact, not the
                // impact position itself.
                BlockPos destructionCenter = current.position().above(2);
                while (blastCursor < VacuumTerrainScan.blastSize()
                        && visits < VISITS_PER_TICK
                        && blocks < BLOCKS_PER_TICK
                        && clock.getAsLong() - started < budgetNanos) {
                    BlockPos position = destructionCenter.offset(
                            VacuumTerrainScan.blastOffset(blastCursor++)
                    );
                    visits++;
                    if (world.blastEligible(current, position)) {
                        destroy.add(position);
                        blocks++;
                    }
                }
                // The cursor is saved only when it moved, so a tick with an exhausted budget does
                // no store write.
                if (blastCursor != progress.blastCursor()) {
                    progress = progress.blastTerrain(blastCursor);
                    store.advanceVacuum(impact.id(), progress);
                }
                if (!destroy.isEmpty()) {
                    world.blastTerrain(store.pendingImpact(impact.id()), List.copyOf(destroy));
                }
            }

            // An impact ends once it reaches TOTAL_TICKS and has no blast still running; an
            // unfinished blast keeps it pending past that age.
            if (progress.age() >= VacuumPayloadProgress.TOTAL_TICKS
                    && (progress.blastCursor() < 0
                    || progress.blastCursor() >= VacuumTerrainScan.blastSize())) {
                store.finishImpact(impact.id());
                continue;
            }
            // Entity pulling and terrain peeling happen only during the first PULL_TICKS ages.
            if (progress.age() >= VacuumPayloadProgress.PULL_TICKS) {
                continue;
            }
            if (entities < ENTITIES_PER_TICK) {
                List<UUID> pulled = world.pull(current, ENTITIES_PER_TICK - entities);
                // The World must respect the remaining entity budget and return no UUID twice;
                // breaking either stops the whole tick with an exception.
                if (pulled.size() > ENTITIES_PER_TICK - entities
                        || new HashSet<>(pulled).size() != pulled.size()) {
                    throw new IllegalStateException("Vacuum entity budget or duplicate capture");
                }
                entities += pulled.size();
                VacuumPayloadProgress expanded = progress.capture(pulled);
                // capture returns the same instance when nothing new was caught, so reference
                // equality tells whether a store write is needed.
                if (expanded != progress) {
                    progress = expanded;
                    store.advanceVacuum(
                            impact.id(),
                            progress
                    );
                    current = store.pendingImpact(impact.id());
                }
            }
            ArrayList<BlockPos> destroy = new ArrayList<>();
            int cursor = progress.terrainCursor();
            // Resumes the vacuum scan at the saved cursor and stops at the end of the scan or when
            // any shared budget runs out.
            while (cursor < VacuumTerrainScan.size()
                    && visits < VISITS_PER_TICK
                    && blocks < BLOCKS_PER_TICK
                    && clock.getAsLong() - started < budgetNanos) {
                BlockPos offset = VacuumTerrainScan.offset(cursor++);
                visits++;
                // Offsets outside the TERRAIN_RADIUS sphere still use a visit and move the cursor,
                // but are never offered to the World.
                if (!NuclearSphereScan.contains(
                        offset,
                        VacuumPayloadProgress.TERRAIN_RADIUS
                )) {
                    continue;
                }
                BlockPos position = current.position().offset(offset);
                if (world.eligible(current, position)) {
                    destroy.add(position);
                    blocks++;
                }
            }
            if (cursor != progress.terrainCursor()) {
                store.advanceVacuum(impact.id(), progress.terrain(cursor));
            }
            if (!destroy.isEmpty()) {
                world.peel(current, List.copyOf(destroy));
            }
        }
        return new Work(starts, bursts, visits, blocks, entities);
    }
}

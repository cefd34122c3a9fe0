/*
 * Builds a silo store from NBT holding one nuclear impact and its receipt, then ticks
 * NuclearPayloadEngine against a recording World until no impacts remain. The World accepts every
 * position and stores each batch by phase. The test then checks that each phase covers its sphere
 * exactly once and that the FLUID wave starts at the centre column. A second test checks the
 * progress record's completion bound, its constructor checks and its save and load round trip.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

/** The wave-ordered scan of a nuclear impact, run by the payload engine from a loaded silo store. */
class NuclearWaveScanTest {
    /**
     * The radius-3 disc has 7 + 2·5 + 2·5 + 2 = 29 columns, with x from -3 to 3. A height of 7
     * gives 203 positions per wave.
     */
    private static final BlockPos CENTRE = new BlockPos(100, 64, -20);
    /** Columns of the radius-3 disc (x*x + z*z <= 9) times a height of 7. */
    private static final int WAVE_SIZE_3 = 29 * 7;

    /**
     * The impact and its receipt share the same id. Flights and tickets are empty lists in the
     * schema 2 layout.
     */
    private static NuclearSiloStore storeWith(UUID id, NuclearPayloadProgress progress) {
        CompoundTag impact = new CompoundTag();
        impact.putUUID("Id", id);
        impact.putUUID("Actor", UUID.randomUUID());
        impact.putLong("Position", CENTRE.asLong());
        impact.putString("Kind", "NUCLEAR");
        impact.put("Payload", progress.save());
        ListTag impacts = new ListTag();
        impacts.add(impact);
        CompoundTag receipt = new CompoundTag();
        receipt.putUUID("Id", id);
        ListTag receipts = new ListTag();
        receipts.add(receipt);
        CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", 2);
        tag.put("Flights", new ListTag());
        tag.put("Impacts", impacts);
        tag.put("Tickets", new ListTag());
        tag.put("Receipts", receipts);
        return NuclearSiloStore.load(tag);
    }

    /**
     * Every position within the radius of CENTRE, boundary included, is counted the same way as
     * the phase spheres below.
     */
    private static Set<BlockPos> sphere(int radius) {
        Set<BlockPos> result = new HashSet<>();
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++)
                    if (x * x + y * y + z * z <= radius * radius) result.add(CENTRE.offset(x, y, z));
        return result;
    }

    @Test
    void waveImpactAppliesEachPhaseSphereOnceFromTheCentreColumnOut() {
        UUID id = UUID.randomUUID();
        NuclearSiloStore store = storeWith(id, new NuclearPayloadProgress(true, 0, 0, 0, 2, 3, true));
        assertTrue(store.writable());
        Map<NuclearPayloadEngine.Phase, List<List<BlockPos>>> batches = new EnumMap<>(NuclearPayloadEngine.Phase.class);
        NuclearPayloadEngine.World world = new NuclearPayloadEngine.World() {
            public boolean begin(NuclearSiloStore.Impact impact) { return true; }
            public boolean mayModify(NuclearSiloStore.Impact impact) { return true; }
            public boolean eligible(NuclearSiloStore.Impact impact, BlockPos position, NuclearPayloadEngine.Phase phase) {
                return true;
            }
            public void apply(NuclearSiloStore.Impact impact, List<BlockPos> positions, NuclearPayloadEngine.Phase phase) {
                batches.computeIfAbsent(phase, p -> new ArrayList<>()).add(positions);
            }
        };
        int visits = 0;
        for (int tick = 0; tick < 100 && !store.pendingImpacts().isEmpty(); tick++) {
            // Up to 100 ticks while impacts remain. The test expects 609 visits in total, three
            // times the radius-3 wave size.
            visits += NuclearPayloadEngine.tick(store, world, tick, () -> 0L, 1L).visits();
        }
        assertTrue(store.pendingImpacts().isEmpty());
        assertEquals(3 * WAVE_SIZE_3, visits);
        for (NuclearPayloadEngine.Phase phase : NuclearPayloadEngine.Phase.values()) {
            List<BlockPos> all = batches.get(phase).stream().flatMap(List::stream).toList();
            // FLUID is expected to cover the radius-3 sphere and every other phase the radius-2
            // sphere, each position applied exactly once.
            Set<BlockPos> expected = sphere(phase == NuclearPayloadEngine.Phase.FLUID ? 3 : 2);
            assertEquals(expected, new HashSet<>(all), phase.name());
            assertEquals(expected.size(), all.size(), phase + " applied a position twice");
        }
        List<BlockPos> first = batches.get(NuclearPayloadEngine.Phase.FLUID).get(0);
        // The first FLUID batch is the centre column alone: 7 positions, from y 61 to 67.
        assertEquals(7, first.size());
        assertTrue(first.stream().allMatch(p -> p.getX() == CENTRE.getX() && p.getZ() == CENTRE.getZ()), first::toString);
    }

    @Test
    void waveProgressEndsAtTheWaveSizeOfTheLargerRadius() {
        NuclearPayloadProgress done = new NuclearPayloadProgress(true, WAVE_SIZE_3, 0, 0, 2, 3, true);
        assertTrue(done.complete());
        // With the radii given in either order, completion is measured against the radius-3 wave
        // size. At 202 of 203 the progress is not complete.
        assertFalse(new NuclearPayloadProgress(true, WAVE_SIZE_3 - 1, 0, 0, 3, 2, true).complete());
        // A progress value past the wave size is rejected when constructed.
        assertThrows(IllegalArgumentException.class, () -> new NuclearPayloadProgress(true, WAVE_SIZE_3 + 1, 0, 0, 2, 3, true));
        assertThrows(IllegalArgumentException.class, () -> new NuclearPayloadProgress(true, 5, 1, 0, 2, 3, true));
        // Save followed by load gives back an equal progress record.
        assertEquals(done, NuclearPayloadProgress.load(done.save()));
        assertEquals(1.0D, done.distanceSquared(new BlockPos(0, -2, 0), 2));
    }
}

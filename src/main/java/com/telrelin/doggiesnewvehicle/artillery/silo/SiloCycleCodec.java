/*
 * Converts SiloCycle snapshots to and from compound tags. write always emits schema 6 and stores
 * the target as a packed BlockPos long. read accepts schemas 1 to 6, checks each field's tag type,
 * and rescales countdowns saved under older schemas to the current default durations. It then runs
 * the result through SiloCycle.restore with NuclearRules.DEFAULT, so a returned snapshot meets the
 * same rules a live cycle enforces. A malformed tag throws IllegalArgumentException rather than
 * yielding a partial state.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.telrelin.doggiesnewvehicle.artillery.silo.SiloCycle.Phase;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class SiloCycleCodec {
    private SiloCycleCodec() {}

    public static CompoundTag write(SiloCycle.Snapshot state) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", 6);
        tag.putString("Phase", state.phase().name());
        tag.putInt("Remaining", state.remaining());
        if (state.launch() != null) tag.putUUID("Launch", state.launch());
        if (state.target() != null) tag.putLong("Target", new BlockPos(state.target().x(),
                state.target().y(), state.target().z()).asLong());
        // The retained flag is written only for RETURNING, and read rejects it on any other phase.
        if (state.phase() == Phase.RETURNING) {
            tag.putBoolean("PreparationRetained", state.preparationRetained());
        }
        return tag;
    }

    public static SiloCycle.Snapshot read(CompoundTag tag) {
        if (!tag.contains("Schema", Tag.TAG_INT)
                || tag.getInt("Schema") < 1
                || tag.getInt("Schema") > 6
                || !tag.contains("Phase", Tag.TAG_STRING)
                || !tag.contains("Remaining", Tag.TAG_INT)) {
            throw new IllegalArgumentException("Invalid cycle schema");
        }
        // Phase.valueOf throws IllegalArgumentException for an unknown name, matching the other
        // failures here.
        Phase phase = Phase.valueOf(tag.getString("Phase"));
        if (phase == Phase.RETURNING
                && tag.getInt("Schema") < 6) {
            throw new IllegalArgumentException("Returning phase requires schema 6");
        }
        // Stored as a byte: the key must exist for RETURNING, and only 0 or 1 is accepted.
        if (phase == Phase.RETURNING && (!tag.contains("PreparationRetained", Tag.TAG_BYTE)
                || tag.getByte("PreparationRetained") != 0
                && tag.getByte("PreparationRetained") != 1)) {
            throw new IllegalArgumentException("Invalid retained preparation");
        }
        if (phase != Phase.RETURNING && tag.contains("PreparationRetained")) {
            throw new IllegalArgumentException("Unexpected retained preparation");
        }
        // hasUUID checks for the four-int array form, so a Launch key of another type is rejected
        // instead of being read as absent.
        if (tag.contains("Launch") && !tag.hasUUID("Launch")) {
            throw new IllegalArgumentException("Launch UUID type");
        }
        SiloCycle.Target target = null;
        if (tag.contains("Target")) {
            if (!tag.contains("Target", Tag.TAG_LONG)) throw new IllegalArgumentException("Target type");
            BlockPos p = BlockPos.of(tag.getLong("Target"));
            target = new SiloCycle.Target(p.getX(), p.getY(), p.getZ());
        }
        int remaining = tag.getInt("Remaining");
        // Schemas before 5 counted against other phase durations; rescale the remaining
        // ticks proportionally to the current durations.
        if (tag.getInt("Schema") < 5
                && (phase == Phase.OPENING || phase == Phase.CLOSING
                || phase == Phase.DEPARTING)) {
            // Picks the old full duration by schema and phase. Schema 4 uses 148, 321 or 374 for
            // opening, departing or closing; schema 3 uses 100 for departing and 160 otherwise.
            // Schemas 1 and 2 use 54 for departing, then 190 and 40, or 54 and 80, for opening and
            // closing.
            int oldDuration = tag.getInt("Schema") == 4
                    ? phase == Phase.OPENING ? 148 : phase == Phase.DEPARTING ? 321 : 374
                    : tag.getInt("Schema") == 3
                    ? phase == Phase.DEPARTING ? 100 : 160
                    : phase == Phase.DEPARTING ? 54 : tag.getInt("Schema") == 1
                    ? phase == Phase.OPENING ? 190 : 40 : phase == Phase.OPENING ? 54 : 80;
            if (remaining < 0 || remaining > oldDuration) {
                throw new IllegalArgumentException("Invalid legacy duration");
            }
            int duration = switch (phase) {
                case OPENING -> NuclearRules.DEFAULT.openTicks();
                case CLOSING -> NuclearRules.DEFAULT.closeTicks();
                default -> NuclearRules.DEFAULT.departureTicks();
            };
            // Keeps the fraction left: 74 of 148 under schema 4 becomes half the current
            // openTicks, rounded up, so a non-zero count never rounds to zero.
            remaining = (int) Math.ceil((double) remaining * duration / oldDuration);
        }
        SiloCycle.Snapshot state = new SiloCycle.Snapshot(phase, remaining,
                tag.hasUUID("Launch") ? tag.getUUID("Launch") : null, target,
                phase == Phase.RETURNING && tag.getBoolean("PreparationRetained"));
        // restore serves only as a validator here; the throwaway cycle is dropped and the snapshot
        // itself returned.
        new SiloCycle(NuclearRules.DEFAULT).restore(state);
        return state;
    }
}

/*
 * Holds the immutable per-impact state of a vacuum payload: whether it started, its age in ticks,
 * the two terrain scan cursors, the burst flag, the last game tick counted and the captured entity
 * IDs. Each transition returns a new record, and the compact constructor rejects any combination
 * that breaks the phase rules, so an invalid state cannot be built or loaded. save writes schema
 * 4, and load also reads schemas 1 to 3 by mapping their cursors onto the current scan.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record VacuumPayloadProgress(
        boolean started,
        int age,
        int terrainCursor,
        boolean burst,
        long lastTick,
        int blastCursor,
        List<UUID> captured
) {
    /**
     * Timeline in ages: pulling from 0 to 119, reveal from 120 to 159, burst at 160 and end at
     * 222.
     */
    public static final int PULL_TICKS = 120;
    public static final int REVEAL_TICKS = 40;
    public static final int BURST_TICK = PULL_TICKS + REVEAL_TICKS;
    public static final int TOTAL_TICKS = BURST_TICK + 62;
    public static final int PULL_RADIUS = 32;
    public static final int EXECUTE_RADIUS = 12;
    public static final int TERRAIN_RADIUS = 16;
    public static final int MAX_CAPTURED = 512;
    public static final int BLAST_RADIUS = 16;
    public static final float BLAST_DAMAGE = 325.0F;
    /**
     * The unstarted state, with lastTick -1 and no blast; it is the only shape the constructor
     * allows while started is false.
     */
    public static final VacuumPayloadProgress EMPTY = new VacuumPayloadProgress(
            false,
            0,
            0,
            false,
            -1L
    );

    public VacuumPayloadProgress(
            boolean started,
            int age,
            int terrainCursor,
            boolean burst,
            long lastTick
    ) {
        // A blastCursor of -1 means no blast scan is active.
        this(started, age, terrainCursor, burst, lastTick, -1);
    }

    public VacuumPayloadProgress(
            boolean started,
            int age,
            int terrainCursor,
            boolean burst,
            long lastTick,
            int blastCursor
    ) {
        this(started, age, terrainCursor, burst, lastTick, blastCursor, List.of());
    }

    /**
     * The captured list is copied first, so the duplicate and size checks run on the stored copy;
     * burst before PULL_TICKS is rejected, and a blast cursor other than -1 needs burst.
     */
    public VacuumPayloadProgress {
        captured = List.copyOf(captured);
        if (age < 0
                || age > TOTAL_TICKS
                || terrainCursor < 0
                || terrainCursor > VacuumTerrainScan.size()
                || lastTick < -1L
                || blastCursor < -1
                || blastCursor > VacuumTerrainScan.blastSize()
                || !burst && blastCursor != -1
                || !started
                && (age != 0
                || terrainCursor != 0
                || burst
                || lastTick != -1L
                || !captured.isEmpty())
                || captured.size() > MAX_CAPTURED
                || new LinkedHashSet<>(captured).size() != captured.size()
                || started && lastTick < 0L
                || burst && age < PULL_TICKS) {
            throw new IllegalArgumentException("Invalid vacuum payload progress");
        }
    }

    public VacuumPayloadProgress start(long time) {
        // Calling start on a started state keeps its original age and lastTick.
        return started ? this : new VacuumPayloadProgress(true, 0, 0, false, time);
    }

    public VacuumPayloadProgress tick(long time) {
        // An unstarted state or a repeated time leaves age unchanged; otherwise age goes up by one
        // and is capped at TOTAL_TICKS, so age 222 stays 222.
        if (!started || time <= lastTick) {
            return this;
        }
        return new VacuumPayloadProgress(
                true,
                Math.min(TOTAL_TICKS, age + 1),
                terrainCursor,
                burst,
                time,
                blastCursor,
                captured
        );
    }

    /**
     * No check here beyond the constructor, which still rejects a cursor below 0 or above
     * VacuumTerrainScan.size().
     */
    public VacuumPayloadProgress terrain(int cursor) {
        return new VacuumPayloadProgress(
                started,
                age,
                cursor,
                burst,
                lastTick,
                blastCursor,
                captured
        );
    }

    /**
     * Idempotent once burst is set; before BURST_TICK it throws instead of firing early.
     */
    public VacuumPayloadProgress consumeBurst() {
        if (burst) {
            return this;
        }
        if (age < BURST_TICK) {
            throw new IllegalStateException("Vacuum burst is not ready");
        }
        return new VacuumPayloadProgress(
                started,
                age,
                terrainCursor,
                true,
                lastTick,
                blastCursor,
                captured
        );
    }

    public VacuumPayloadProgress blastTerrain(int cursor) {
        return new VacuumPayloadProgress(
                started,
                age,
                terrainCursor,
                burst,
                lastTick,
                cursor,
                captured
        );
    }

    /**
     * Targets already captured are ignored, so only new IDs are added; adding new IDs after the
     * pull phase or after the burst throws.
     */
    public VacuumPayloadProgress capture(List<UUID> targets) {
        LinkedHashSet<UUID> merged = new LinkedHashSet<>(captured);
        merged.addAll(targets);
        if (merged.size() == captured.size()) {
            return this;
        }
        if (!started || burst || age >= PULL_TICKS) {
            throw new IllegalStateException("Vacuum capture phase ended");
        }
        return new VacuumPayloadProgress(
                started,
                age,
                terrainCursor,
                burst,
                lastTick,
                blastCursor,
                List.copyOf(merged)
        );
    }

    /**
     * Schema is always written as 4, so a saved tag is read back on the schema-4 path of load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", 4);
        tag.putBoolean("Started", started);
        tag.putInt("Age", age);
        tag.putInt("Terrain", terrainCursor);
        tag.putInt("BlastTerrain", blastCursor);
        tag.putBoolean("Burst", burst);
        tag.putLong("LastTick", lastTick);
        ListTag targets = new ListTag();
        for (UUID id : captured) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            targets.add(entry);
        }
        tag.put("Captured", targets);
        return tag;
    }

    public static VacuumPayloadProgress load(CompoundTag tag) {
        // The numbers are NBT tag type IDs: 3 is int, 1 is byte (booleans), 4 is long.
        if (!tag.contains("Schema", 3)
                || tag.getInt("Schema") < 1
                || tag.getInt("Schema") > 4
                || !tag.contains("Started", 1)
                || !tag.contains("Age", 3)
                || !tag.contains("Terrain", 3)
                || !tag.contains("Burst", 1)
                || !tag.contains("LastTick", 4)) {
            throw new IllegalArgumentException("Unknown vacuum progress");
        }
        int schema = tag.getInt("Schema");
        int oldCursor = tag.getInt("Terrain");
        // Each schema is checked against the terrain scan size it was saved with: the radius-16
        // sphere size for 1, a fixed 57_777 for 3 and VacuumTerrainScan.size() for 2.
        int oldLimit = schema == 1 ? NuclearSphereScan.size(TERRAIN_RADIUS)
                : schema == 3 ? 57_777 : VacuumTerrainScan.size();
        if (schema < 4
                && (oldCursor < 0
                || oldCursor > oldLimit
                || !tag.getBoolean("Started") && oldCursor != 0)) {
            throw new IllegalArgumentException("Invalid legacy vacuum cursor");
        }
        if (schema >= 3 && !tag.contains("BlastTerrain", 3)) {
            throw new IllegalArgumentException("Missing vacuum blast cursor");
        }
        // Schemas 1 and 2 restart the vacuum scan from 0, and schema 3 clamps its cursor to the
        // current scan size.
        int cursor = schema < 3 ? 0
                : schema == 3 ? Math.min(oldCursor, VacuumTerrainScan.size()) : oldCursor;
        // Before schema 3 no blast cursor was stored, so a burst payload is loaded as if its blast
        // were complete and an unburst one as having no blast.
        int blastCursor = schema < 3
                ? tag.getBoolean("Burst") ? VacuumTerrainScan.blastSize() : -1
                : tag.getInt("BlastTerrain");
        ArrayList<UUID> targets = new ArrayList<>();
        // Only schema 4 stores captured entities; older tags load with an empty list. Type 9 is
        // list and 10 is compound.
        if (schema == 4) {
            if (!tag.contains("Captured", 9)) {
                throw new IllegalArgumentException("Missing vacuum capture list");
            }
            ListTag list = tag.getList("Captured", 10);
            // A size mismatch means the stored list holds non-compound entries
            if (list.size() > MAX_CAPTURED || ((ListTag) tag.get("Captured")).size() != list.size()) {
                throw new IllegalArgumentException("Invalid vacuum capture list");
            }
            for (Tag value : list) {
                CompoundTag entry = (CompoundTag) value;
                if (!entry.hasUUID("Id")) {
                    throw new IllegalArgumentException("Invalid vacuum target");
                }
                targets.add(entry.getUUID("Id"));
            }
        }
        return new VacuumPayloadProgress(
                tag.getBoolean("Started"),
                tag.getInt("Age"),
                cursor,
                tag.getBoolean("Burst"),
                tag.getLong("LastTick"),
                blastCursor,
                targets
        );
    }
}

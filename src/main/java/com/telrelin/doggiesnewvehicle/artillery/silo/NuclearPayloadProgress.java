/*
 * Immutable scan state for one nuclear impact, saved as NBT and validated on every construction.
 * It covers three modes. Sphere mode keeps separate terrain, fluid and fire cursors. Wave and
 * composite modes keep only terrainCursor, over a scan of the larger radius. The engine moves
 * cursors only through advance, and complete and distanceSquared give mode-specific answers for
 * its loops.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record NuclearPayloadProgress(
        boolean started,
        int terrainCursor,
        int fluidCursor,
        int fireCursor,
        int terrainRadius,
        int fluidRadius,
        boolean wave,
        boolean composite
) {
    /**
     * Unstarted composite progress with the default radii. load also returns it for any unstarted
     * tag.
     */
    public static final NuclearPayloadProgress EMPTY = new NuclearPayloadProgress(
            false, 0, 0, 0, NuclearPayloadRules.DEFAULT.terrainRadius(), NuclearPayloadRules.DEFAULT.fluidRadius(),
            true, true);

    /**
     * Non-composite form of the full constructor.
     */
    public NuclearPayloadProgress(boolean started, int terrainCursor, int fluidCursor, int fireCursor,
                                  int terrainRadius, int fluidRadius, boolean wave) {
        this(started, terrainCursor, fluidCursor, fireCursor, terrainRadius, fluidRadius, wave, false);
    }

    /**
     * Sphere mode with the default radii and the fire cursor at zero.
     */
    public NuclearPayloadProgress(boolean started, int terrainCursor, int fluidCursor) {
        this(started, terrainCursor, fluidCursor, 0, NuclearPayloadRules.DEFAULT.terrainRadius(),
                NuclearPayloadRules.DEFAULT.fluidRadius());
    }

    public NuclearPayloadProgress(boolean started, int terrainCursor, int fluidCursor, int fireCursor,
                                  int terrainRadius, int fluidRadius) {
        this(started, terrainCursor, fluidCursor, fireCursor, terrainRadius, fluidRadius, false);
    }

    /**
     * Cursors must be non-negative and no further than the end of their scan; for terrainCursor,
     * where the scan ends depends on the mode. The wave modes must keep the fluid and fire cursors
     * at zero. Unstarted progress must have all cursors at zero. Composite without wave is
     * refused.
     */
    public NuclearPayloadProgress(boolean started, int terrainCursor, int fluidCursor, int fireCursor,
                                  int terrainRadius, int fluidRadius, boolean wave, boolean composite) {
        if (composite && !wave) {
            throw new IllegalArgumentException("Composite scan requires wave ordering");
        }
        if (terrainCursor < 0
                || terrainCursor > (composite
                ? NuclearCraterShape.size(Math.max(terrainRadius, fluidRadius))
                : wave
                ? NuclearSphereScan.waveSize(Math.max(terrainRadius, fluidRadius))
                : NuclearSphereScan.size(terrainRadius))
                || fluidCursor < 0 || fluidCursor > NuclearSphereScan.size(fluidRadius)
                || fireCursor < 0 || fireCursor > NuclearSphereScan.size(terrainRadius)
                || (wave && (fluidCursor != 0 || fireCursor != 0))
                || (!started && (terrainCursor != 0 || fluidCursor != 0 || fireCursor != 0))) {
            throw new IllegalArgumentException("Invalid payload progress");
        }
        this.started = started;
        this.terrainCursor = terrainCursor;
        this.fluidCursor = fluidCursor;
        this.fireCursor = fireCursor;
        this.terrainRadius = terrainRadius;
        this.fluidRadius = fluidRadius;
        this.wave = wave;
        this.composite = composite;
    }

    /**
     * Always returns started progress with the same radii and mode. The new cursors go through the
     * same validation, so an out-of-range cursor throws here.
     */
    public NuclearPayloadProgress advance(int nextTerrainCursor, int nextFluidCursor, int nextFireCursor) {
        return new NuclearPayloadProgress(true, nextTerrainCursor, nextFluidCursor, nextFireCursor,
                terrainRadius, fluidRadius, wave, composite);
    }

    /**
     * Wave and composite scans cover the larger of the two radii.
     */
    int waveRadius() {
        return Math.max(terrainRadius, fluidRadius);
    }

    /**
     * Returns the offset's distance scaled so that 1.0 marks the edge of the radius. In sphere
     * mode, offset (3, 4, 0) with radius 5 gives 25 / 25 = 1.0, which the engine's <= 1.0 test
     * keeps.
     */
    public double distanceSquared(BlockPos offset, int radius) {
        if (composite) {
            return NuclearCraterShape.distance(offset, radius);
        }
        return wave
                ? NuclearSphereScan.waveDistance(offset, radius)
                : ((double) offset.getX() * offset.getX()
                + (double) offset.getY() * offset.getY()
                + (double) offset.getZ() * offset.getZ()) / (radius * radius);
    }

    /**
     * Sphere mode needs all three cursors at their ends. The other modes check terrainCursor
     * alone.
     */
    public boolean complete() {
        if (composite) {
            return started && terrainCursor == NuclearCraterShape.size(waveRadius());
        }
        if (wave) {
            return started && terrainCursor == NuclearSphereScan.waveSize(waveRadius());
        }
        return started
                && terrainCursor == NuclearSphereScan.size(terrainRadius)
                && fluidCursor == NuclearSphereScan.size(fluidRadius)
                && fireCursor == NuclearSphereScan.size(terrainRadius);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Schema records the mode: 4 is composite, 3 is wave, 2 is sphere. The mode flags are not
        // stored any other way.
        tag.putInt("Schema", composite ? 4 : wave ? 3 : 2);
        tag.putBoolean("Started", started);
        tag.putInt("TerrainRadius", terrainRadius);
        tag.putInt("FluidRadius", fluidRadius);
        tag.putInt("Terrain", terrainCursor);
        tag.putInt("Fluid", fluidCursor);
        tag.putInt("Fire", fireCursor);
        return tag;
    }

    public static NuclearPayloadProgress load(CompoundTag tag) {
        int schema = tag.getInt("Schema");
        // In these checks, tag type 3 is an int and type 1 is a byte, which is how NBT stores
        // booleans.
        if (!tag.contains("Schema", 3) || schema < 1 || schema > 4
                || !tag.contains("Started", 1)
                || !tag.contains("Terrain", 3) || !tag.contains("Fluid", 3)) {
            throw new IllegalArgumentException("Unknown payload progress");
        }
        // Schema 1 progress always gets radii 8 and 10 and a fire cursor already at its end.
        if (schema == 1) {
            return tag.getBoolean("Started")
                    ? new NuclearPayloadProgress(true, tag.getInt("Terrain"), tag.getInt("Fluid"),
                    NuclearSphereScan.size(8), 8, 10)
                    : EMPTY;
        }
        if (!tag.contains("TerrainRadius", 3) || !tag.contains("FluidRadius", 3)
                || (schema >= 3 && !tag.contains("Fire", 3))) {
            throw new IllegalArgumentException("Missing payload scan fields");
        }
        // Schema 2 tags may lack Fire. Started progress then treats the fire phase as done, and
        // unstarted progress starts it at zero.
        NuclearPayloadProgress progress = new NuclearPayloadProgress(
                tag.getBoolean("Started"),
                tag.getInt("Terrain"),
                tag.getInt("Fluid"),
                tag.contains("Fire", 3) ? tag.getInt("Fire")
                        : tag.getBoolean("Started") ? NuclearSphereScan.size(tag.getInt("TerrainRadius")) : 0,
                tag.getInt("TerrainRadius"),
                tag.getInt("FluidRadius"),
                schema >= 3,
                schema == 4);
        // Any unstarted tag becomes EMPTY, which drops its saved radii and mode.
        return progress.started() ? progress : EMPTY;
    }
}

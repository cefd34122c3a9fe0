/*
 * Lists the cells of a cube centred on the origin in shells of growing radius, one per next()
 * call, so a blast can be spread over several ticks. The cursor is the only state, and
 * cursor/restore save and reload it. A cursor equal to total means finished, and begin resets it
 * to 0.
 */
package com.telrelin.doggiesnewvehicle.boss;

public final class MothershipBlastFront {
    public static final int RADIUS = 16;
    public static final int MAX_VISITS_PER_TICK = 4096;
    public static final int MAX_BLOCKS_PER_TICK = 256;
    /**
     * 33³ = 35937 cells at radius 16.
     */
    public static final int TOTAL = cube(RADIUS * 2 + 1);

    public record Cell(int x, int y, int z) {
    }

    private final int total;
    private int cursor;

    public MothershipBlastFront() {
        this(RADIUS);
    }

    public MothershipBlastFront(int radius) {
        if (radius < 1 || radius > RADIUS) {
            throw new IllegalArgumentException("Invalid blast radius");
        }
        this.total = cube(radius * 2 + 1);
        // Starts finished, so begin must be called before next.
        this.cursor = total;
    }

    public void begin() {
        cursor = 0;
    }

    public boolean active() {
        return cursor < total;
    }

    public int cursor() {
        return cursor;
    }

    /**
     * Out-of-range values mark the front as finished.
     */
    public void restore(int value) {
        cursor = value >= 0 && value <= total ? value : total;
    }

    /**
     * Index 0 is the origin. Otherwise the shell radius is the smallest r whose (2r+1)³ exceeds
     * the index, and the offset is taken past the inner cube. Each shell lists its two full z
     * faces, then two y faces with z inset, then two x faces with y and z inset; e.g. index 26 →
     * radius 1, local 25 → x face 1 → (1,0,0).
     */
    public Cell next() {
        if (!active()) {
            throw new IllegalStateException("Blast front is complete");
        }
        int index = cursor++;
        if (index == 0) {
            return new Cell(0, 0, 0);
        }
        int radius = 1;
        // Linear search over radius, at most 16 steps.
        while (cube(radius * 2 + 1) <= index) {
            radius++;
        }
        int width = radius * 2 + 1;
        int inside = width - 2;
        int local = index - cube(inside);
        int plane = width * width;
        if (local < plane * 2) {
            int face = local / plane;
            local %= plane;
            return new Cell(local % width - radius, local / width - radius, face == 0 ? -radius : radius);
        }
        local -= plane * 2;
        plane = width * inside;
        if (local < plane * 2) {
            int face = local / plane;
            local %= plane;
            return new Cell(local % width - radius, face == 0 ? -radius : radius,
                    local / width - radius + 1);
        }
        local -= plane * 2;
        plane = inside * inside;
        int face = local / plane;
        local %= plane;
        return new Cell(face == 0 ? -radius : radius, local % inside - radius + 1,
                local / inside - radius + 1);
    }

    private static int cube(int value) {
        return value * value * value;
    }
}

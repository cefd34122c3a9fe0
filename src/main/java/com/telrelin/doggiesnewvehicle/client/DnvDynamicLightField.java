package com.telrelin.doggiesnewvehicle.client;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Keeps the current dynamic light sources bound to one light engine and answers per-block emission
 * lookups from them. update filters, ranks and caps candidate sources near the camera, then
 * publishes them as one immutable snapshot through a volatile field, so readers in emission see
 * either the old or the new set whole. It returns the blocks whose lighting must be rechecked: the
 * previous positions when the engine is unchanged, plus the new ones.
 */
public final class DnvDynamicLightField {
    public static final int MAX_SOURCES = 8;
    public static final int MAX_REFRESH = 16;

    public record Source(double x, double y, double z, int level) {}

    public record Block(int x, int y, int z) {}

    private record Binding(Object engine, List<Source> sources) {}

    private volatile Binding current = new Binding(null, List.of());

    public List<Block> update(Object engine, List<Source> candidates, double cameraX, double cameraY, double cameraZ) {
        Binding previous = current;
        // Keeps finite sources with level 1 to 15 within 64 blocks (squared distance at most
        // 4096), nearest first, at most 8, with coordinates floored to block corners.
        List<Source> capped = engine == null ? List.of() : candidates.stream()
                .filter(s -> s != null && Double.isFinite(s.x) && Double.isFinite(s.y) && Double.isFinite(s.z)
                        && s.level > 0 && s.level <= 15
                        && square(s.x - cameraX) + square(s.y - cameraY) + square(s.z - cameraZ) <= 64.0 * 64.0)
                .sorted(Comparator.comparingDouble(s -> square(s.x - cameraX) + square(s.y - cameraY) + square(s.z - cameraZ)))
                .limit(MAX_SOURCES)
                .map(s -> new Source(Math.floor(s.x), Math.floor(s.y), Math.floor(s.z), s.level))
                .toList();
        current = new Binding(engine, capped);
        if (engine == null) return List.of();
        LinkedHashSet<Block> refresh = new LinkedHashSet<>();
        // Old positions are rechecked only for the same engine; a LinkedHashSet merges duplicates
        // while keeping order.
        if (previous.engine == engine) for (Source source : previous.sources) refresh.add(block(source));
        for (Source source : capped) refresh.add(block(source));
        return List.copyOf(refresh);
    }

    public int emission(Object engine, int x, int y, int z) {
        Binding snapshot = current;
        // Lookups made through any other engine see no light.
        if (engine == null || engine != snapshot.engine) return 0;
        int level = 0;
        for (Source source : snapshot.sources) {
            // Coordinates were floored in update, so exact comparison works; overlapping sources
            // take the brightest level.
            if (source.x == x && source.y == y && source.z == z) level = Math.max(level, source.level);
        }
        return level;
    }

    /**
     * Binds an empty set to the engine and returns the previously lit blocks if the engine is
     * unchanged, so they go dark.
     */
    public List<Block> clear(Object engine) {return update(engine, List.of(), 0.0, 0.0, 0.0);}
    int sourceCount() {return current.sources.size();}

    private static Block block(Source source) {
        return new Block((int) source.x, (int) source.y, (int) source.z);
    }

    private static double square(double value) {return value * value;}
}

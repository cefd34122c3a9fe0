/*
 * Keeps recent tracer segments grouped by trail id, capped at 64 trails of 128 segments each, and
 * drops any segment older than 24 ticks. accept prunes first. It then rejects segments stamped
 * more than 5 ticks ahead or already expired, evicts the earliest-inserted trail when the cap is
 * reached, and ignores any segment whose sequence does not increase.
 */
package com.telrelin.doggiesnewvehicle.client.weapons;

import com.telrelin.doggiesnewvehicle.network.Dsx1TrailNetwork;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.UUID;

/** Client-side fading store for DSX-1 tracer segments. */
public final class Dsx1TrailStore {
    public static final int MAX_TRAILS = 64;
    public static final int MAX_SEGMENTS = 128;
    public static final int LIFE_TICKS = 24;

    private final LinkedHashMap<UUID, Trail> trails = new LinkedHashMap<>();
    /**
     * Game time of the last prune. Time going backwards clears the whole store.
     */
    private long clock = Long.MIN_VALUE;

    public void accept(Dsx1TrailNetwork.Segment segment, long gameTime) {
        prune(gameTime);
        if (segment.tick() > gameTime + 5 || segment.tick() < gameTime - LIFE_TICKS) return;
        Trail trail = trails.get(segment.trail());
        if (trail == null) {
            // The LinkedHashMap's insertion order makes the first key the oldest trail.
            if (trails.size() >= MAX_TRAILS) trails.remove(trails.keySet().iterator().next());
            trail = new Trail();
            trails.put(segment.trail(), trail);
        }
        // Duplicate or out-of-order sequences are dropped. A new trail starts at -1, so it accepts
        // any sequence of 0 or more.
        if (segment.sequence() <= trail.sequence) return;
        trail.sequence = segment.sequence();
        if (trail.segments.size() >= MAX_SEGMENTS) trail.segments.removeFirst();
        trail.segments.addLast(segment);
    }

    public void prune(long gameTime) {
        if (gameTime < clock) clear();
        clock = gameTime;
        for (Trail trail : trails.values()) {
            while (!trail.segments.isEmpty()
                    && trail.segments.peekFirst().tick() < gameTime - LIFE_TICKS) {
                trail.segments.removeFirst();
            }
        }
        // Trails emptied by expiry are removed so they stop counting toward MAX_TRAILS.
        trails.values().removeIf(t -> t.segments.isEmpty());
    }

    public Iterable<Trail> trails() {
        return trails.values();
    }

    public int size() {
        return trails.size();
    }

    public void clear() {
        trails.clear();
        clock = Long.MIN_VALUE;
    }

    /**
     * Quadratic fade over the 24-tick life: age 0 gives 1, age 12 gives 0.25, age 24 or more gives
     * 0. Negative ages clamp to 1.
     */
    public static float alpha(double age) {
        float f = (float) Math.max(0, Math.min(1, 1 - age / LIFE_TICKS));
        return f * f;
    }

    public static final class Trail {
        private int sequence = -1;
        private final ArrayDeque<Dsx1TrailNetwork.Segment> segments = new ArrayDeque<>();

        public Iterable<Dsx1TrailNetwork.Segment> segments() {
            return segments;
        }

        public int size() {
            return segments.size();
        }
    }
}

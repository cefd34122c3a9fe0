/*
 * Presents a list as a read-only rotated view that reads through to the original list on each get,
 * without copying it.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.AbstractList;
import java.util.List;

/**
 * Produces a deterministic round-robin order without copying the underlying
 * target list.
 */
public final class DnvCandidateProbeOrder {
    private DnvCandidateProbeOrder() { }

    public static <T> List<T> startingAt(final List<T> candidates, final int startIndex) {
        if (candidates.isEmpty()) {
            return List.of();
        }
        // Size is fixed when the view is created, so the view keeps this length even if the
        // underlying list later changes.
        final int size = candidates.size();
        // floorMod wraps negative or oversized starts into range. For example, start -1 with size
        // 4 gives 3, so the view reads 3, 0, 1, 2.
        final int start = Math.floorMod(startIndex, size);
        return new AbstractList<>() {
            @Override
            public T get(final int index) {
                if (index < 0 || index >= size) {
                    throw new IndexOutOfBoundsException(index);
                }
                return candidates.get((start + index) % size);
            }

            @Override
            public int size() {
                return size;
            }
        };
    }
}

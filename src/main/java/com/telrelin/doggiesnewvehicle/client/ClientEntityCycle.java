/*
 * Holds entries by ascending id and visits a bounded number per call, resuming after the last
 * visited id so repeated calls cycle through all of them.
 */
package com.telrelin.doggiesnewvehicle.client;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

final class ClientEntityCycle<T> {
    private final TreeMap<Integer, T> loaded = new TreeMap<>();
    private Integer cursor;

    void put(int id, T entity) {
        loaded.put(id, entity);
    }

    void remove(int id, T entity) {
        // Removes only when the id still maps to this entity.
        loaded.remove(id, entity);
    }

    void clear() {
        loaded.clear();
        cursor = null;
    }

    void visit(int budget, Consumer<T> visitor) {
        // Clamping to 0..size means one call never visits an entry twice; with ids 3, 5, 9, cursor
        // 5 and budget 2, it visits 9 then wraps to 3.
        int remaining = Math.min(Math.max(0, budget), loaded.size());
        while (remaining-- > 0 && !loaded.isEmpty()) {
            Map.Entry<Integer, T> next = cursor == null
                    ? loaded.firstEntry()
                    : loaded.higherEntry(cursor);
            if (next == null) {
                next = loaded.firstEntry();
            }
            cursor = next.getKey();
            visitor.accept(next.getValue());
        }
    }
}

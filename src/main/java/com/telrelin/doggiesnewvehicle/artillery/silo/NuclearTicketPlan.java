/*
 * Moves a ticket set from before to desired, at most three chunks each, by first releasing chunks
 * no longer wanted and then acquiring new ones. The checkpoint receives each intermediate set,
 * taken after a release but before an acquire.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/** Rolling ticket transition; releases happen before replacement acquires. */
public final class NuclearTicketPlan {
    private NuclearTicketPlan() {}
    public static void apply(Set<Long> before, Set<Long> desired, LongConsumer remove, LongConsumer add) { apply(before, desired, remove, add, checkpoint -> {}); }
    public static void apply(Set<Long> before, Set<Long> desired, LongConsumer remove, LongConsumer add, Consumer<Set<Long>> checkpoint) {
        if (before.size() > 3 || desired.size() > 3) throw new IllegalArgumentException("Nuclear chunk budget");
        LinkedHashSet<Long> current = new LinkedHashSet<>(before);
        for (long chunk : before) if (!desired.contains(chunk)) { remove.accept(chunk); current.remove(chunk); checkpoint.accept(Set.copyOf(current)); }
        // Before {A,B} and desired {B,C}: remove A, checkpoint {B}, checkpoint {B,C}, add C.
        for (long chunk : desired) if (!before.contains(chunk)) { current.add(chunk); checkpoint.accept(Set.copyOf(current)); add.accept(chunk); }
    }
}

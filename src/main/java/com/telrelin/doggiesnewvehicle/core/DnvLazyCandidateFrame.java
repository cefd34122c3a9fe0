/*
 * Defers building a candidate list until the first get, then keeps an unmodifiable copy and drops
 * the supplier. Every later get returns that same list, and close releases both, after which get
 * throws.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/** Resolves a candidate list on first use and shares it until closed. */
public final class DnvLazyCandidateFrame<T> implements AutoCloseable {
    private Supplier<List<T>> resolver;
    private List<T> resolved;

    public DnvLazyCandidateFrame(Supplier<List<T>> resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    public List<T> get() {
        // Both fields are null only after close, because the constructor requires a resolver and
        // get stores the result before dropping it.
        if (resolver == null && resolved == null) throw new IllegalStateException("candidate frame has closed");
        if (resolved == null) {
            // If the supplier returns null or a list containing null, this throws and keeps the
            // resolver, so a later get tries again.
            resolved = List.copyOf(Objects.requireNonNull(resolver.get(), "candidate frame"));
            resolver = null;
        }
        return resolved;
    }

    @Override public void close() { resolver = null; resolved = null; }
}

/*
 * Keeps a pair of client handlers that open() and directory() delegate to; until install is
 * called, both calls do nothing.
 */
package com.telrelin.doggiesnewvehicle.mission;

import java.util.Objects;
import java.util.function.Consumer;

/** Registration point for the client handlers; defaults to no-ops. */
public final class DnvManagedVehicleClientProjection {
    /**
     * The field is volatile and starts with no-op handlers, so calls made before install are
     * harmless.
     */
    private static volatile Handlers handlers = new Handlers(() -> {
    }, view -> {
    });

    private DnvManagedVehicleClientProjection() {
    }

    public static void install(Runnable open, Consumer<DnvManagedVehicleDirectory.View> directory) {
        // Both handlers are swapped as a single record, so a reader never pairs a new open handler
        // with an old directory handler.
        handlers = new Handlers(open, directory);
    }

    public static void open() {
        handlers.open().run();
    }

    public static void directory(DnvManagedVehicleDirectory.View view) {
        handlers.directory().accept(view);
    }

    private record Handlers(Runnable open,
                            Consumer<DnvManagedVehicleDirectory.View> directory) {
        private Handlers {
            // A null handler fails at install time rather than on first use.
            Objects.requireNonNull(open, "open");
            Objects.requireNonNull(directory, "directory");
        }
    }
}

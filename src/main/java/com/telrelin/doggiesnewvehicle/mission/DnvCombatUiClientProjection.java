package com.telrelin.doggiesnewvehicle.mission;

import java.util.Objects;
import java.util.function.Consumer;

/** Forwards combat views to the installed sink; views are dropped until one is installed. */
public final class DnvCombatUiClientProjection {
    private static Consumer<DnvCombatUi.View> sink;

    private DnvCombatUiClientProjection() {
    }

    public static synchronized void install(Consumer<DnvCombatUi.View> installed) {
        sink = Objects.requireNonNull(installed, "installed");
    }

    public static void accept(DnvCombatUi.View view) {
        // The sink is read once so the check and the call use the same consumer; the view is
        // null-checked only when a sink exists.
        Consumer<DnvCombatUi.View> current = sink;
        if (current != null) {
            current.accept(Objects.requireNonNull(view, "view"));
        }
    }
}

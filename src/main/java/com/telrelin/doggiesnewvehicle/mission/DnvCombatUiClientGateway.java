/*
 * Holds one process-wide sender, and send() forwards each request to it; install must run before
 * send, and a later install replaces the earlier sender.
 */
package com.telrelin.doggiesnewvehicle.mission;

import java.util.Objects;
import java.util.function.Consumer;

/** Client path for sending combat UI requests through the installed transport. */
public final class DnvCombatUiClientGateway {
    private static Consumer<DnvCombatUi.Request> sender;

    private DnvCombatUiClientGateway() {
    }

    public static synchronized void install(Consumer<DnvCombatUi.Request> installed) {
        sender = Objects.requireNonNull(installed, "installed");
    }

    public static void send(DnvCombatUi.Request request) {
        // The field is read once, so the null check and the call both use the same sender.
        Consumer<DnvCombatUi.Request> current = sender;
        if (current == null) {
            // Sending before install throws, and the null check on the request only runs once a
            // transport exists.
            throw new IllegalStateException("combat UI transport is unavailable");
        }
        current.accept(Objects.requireNonNull(request, "request"));
    }
}

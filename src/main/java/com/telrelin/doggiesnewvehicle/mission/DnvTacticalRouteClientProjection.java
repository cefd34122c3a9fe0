/*
 * A static relay for route responses: install replaces the consumer, and response hands each
 * non-null response to the current one. The field is volatile, so a swap is seen across threads,
 * and responses that arrive before any install are dropped.
 */
package com.telrelin.doggiesnewvehicle.mission;

import java.util.Objects;
import java.util.function.Consumer;

public final class DnvTacticalRouteClientProjection {
    private static volatile Consumer<DnvTacticalRouteProtocol.RouteResponse> handler = value -> {};

    private DnvTacticalRouteClientProjection() {
    }

    public static void install(
            final Consumer<DnvTacticalRouteProtocol.RouteResponse> response
    ) {
        handler = Objects.requireNonNull(response, "response");
    }

    public static void response(
            final DnvTacticalRouteProtocol.RouteResponse response
    ) {
        handler.accept(Objects.requireNonNull(response, "response"));
    }
}

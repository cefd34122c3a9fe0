/*
 * Callback through which a view receives tactical route responses.
 */
package com.telrelin.doggiesnewvehicle.mission;

public interface DnvTacticalRouteView {
    void dnv$acceptRouteResponse(
            DnvTacticalRouteProtocol.RouteResponse response);
}

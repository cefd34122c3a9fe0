package com.telrelin.doggiesnewvehicle.route;

/**
 * A drafted route point in world coordinates. Values are kept as given; validation reports
 * non-finite points instead of the constructor rejecting them.
 */
public record DnvRouteWaypoint(double x, double y, double z) {
    public boolean isFinite() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}

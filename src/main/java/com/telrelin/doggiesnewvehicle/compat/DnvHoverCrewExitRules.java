/*
 * Checks whether a surface lies within a vertical limit of a reference height, with 1.6 as the
 * stored limit; non-finite heights or a negative limit always fail.
 */
package com.telrelin.doggiesnewvehicle.compat;

final class DnvHoverCrewExitRules {
    static final double MAX_GROUND_OFFSET = 1.6;

    private DnvHoverCrewExitRules() {
    }

    static boolean groundClose(double referenceY, double surfaceY, double maxOffset) {
        return Double.isFinite(referenceY) && Double.isFinite(surfaceY) && maxOffset >= 0
                && Math.abs(surfaceY - referenceY) <= maxOffset;
    }
}

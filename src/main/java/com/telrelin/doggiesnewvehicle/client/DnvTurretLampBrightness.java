/*
 * Returns 0 when unpowered and 1 when intact. When damaged it flickers in a 16-tick sine between
 * 0.12 (tick 12) and 1.0 (tick 4).
 */
package com.telrelin.doggiesnewvehicle.client;

public final class DnvTurretLampBrightness {
    private DnvTurretLampBrightness() {
    }

    public static float value(boolean powered, boolean damaged, float ageInTicks) {
        if (!powered) {
            return 0.0f;
        }
        if (!damaged) {
            return 1.0f;
        }
        double phase = ageInTicks * Math.PI * 2.0 / 16.0;
        return 0.12f + 0.88f * (float) ((Math.sin(phase) + 1.0) * 0.5);
    }
}

/*
 * Maps silo phase, energy and health to a packed RGB light colour, where 0 means off; moving
 * phases pulse even without energy.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.telrelin.doggiesnewvehicle.artillery.silo.SiloCycle.Phase;

public final class SiloStatusLight {
    private SiloStatusLight() {}
    public static int color(SiloCycle.Phase phase, int energy, boolean healthy, double tick) {
        if (!healthy || phase == null) return 0;
        if (phase == Phase.OPENING || phase == Phase.RETURNING || phase == Phase.DEPARTING
                || phase == Phase.CLOSING) return breathe(0xFF2818, tick);
        if (energy <= 0) return 0;
        if (phase == Phase.RELOADING) return breathe(0xFF8A18, tick);
        if (phase == Phase.READY) return 0xFF8A18;
        return 0xFFDC38;
    }
    private static int breathe(int rgb, double tick) {
        if (!Double.isFinite(tick)) return 0;
        double phase = Math.abs(tick % 60.0);
        if (phase > 30.0) phase = 60.0 - phase;
        // The folded phase runs from 0 to 30, so gain rises from 0 to 1 and falls back over 60
        // ticks; at tick 15 gain is 0.5, and red 255 becomes 128.
        double gain = 0.5 - 0.5 * Math.cos(phase / 60.0 * Math.PI * 2.0);
        int r = (int) Math.round(((rgb >> 16) & 0xFF) * gain);
        int g = (int) Math.round(((rgb >> 8) & 0xFF) * gain);
        int b = (int) Math.round((rgb & 0xFF) * gain);
        return (r << 16) | (g << 8) | b;
    }
}

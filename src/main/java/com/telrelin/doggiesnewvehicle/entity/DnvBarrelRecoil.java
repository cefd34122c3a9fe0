/*
 * Records the tick each of four barrels fired and turns the time since that shot into a recoil
 * amount for rendering.
 */
package com.telrelin.doggiesnewvehicle.entity;

import java.util.Arrays;

/** Per-barrel recoil clock for a four-barrel mount. */
public final class DnvBarrelRecoil {
    private final int[] fired = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

    public void shot(int barrel, int tick) {
        if (barrel < 0 || barrel >= fired.length) throw new IllegalArgumentException("barrel");
        fired[barrel] = tick;
    }

    /** Returns 0..1 backward recoil: rises over the first 20% of the duration, then settles along an ease-in-out curve. */
    public float progress(int barrel, int tick, float partial, int recoilTicks) {
        if (fired[barrel] == Integer.MIN_VALUE) return 0;
        // Long arithmetic keeps tick - fired from overflowing. With recoilTicks = 10, a partial
        // tick of 1.0 gives t = 0.1 and returns 0.5, and t = 0.6 gives r = 0.5 and also returns
        // 0.5.
        float t = ((long) tick - fired[barrel] + partial) / recoilTicks;
        if (t < 0 || t >= 1) return 0;
        if (t < .2F) return t / .2F;
        float r = (t - .2F) / .8F;
        return 1 - r * r * (3 - 2 * r);
    }

    public void reset() {
        Arrays.fill(fired, Integer.MIN_VALUE);
    }
}

/*
 * Turns the reload animation frame into sound cues, reporting each cue's start at most once per
 * reload.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.artillery.silo.SiloCycle;

/** Frame-gated acoustic observer; tick jitter cannot retrigger a resolved cue. */
public final class NuclearSoundCues {
    public enum Cue {
        /**
         * Frame windows for each cue within the RELOADING animation.
         */
        TURNTABLE(31, 181), COVER(211, 661), LIFT(781, 1381);

        public final int start;
        public final int end;

        Cue(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public boolean active(SiloCycle.Phase phase, float frame) {
            // The window stays open 1.5 frames past the end.
            return phase == SiloCycle.Phase.RELOADING && frame >= start
                    && frame < end + 1.5f;
        }
    }

    private float previous = Float.NaN;
    /**
     * Bit per cue ordinal, set once that cue has fired and cleared on EMPTY or on RELOADING at
     * frame 1 or below.
     */
    private int fired;

    public Cue observe(SiloCycle.Phase phase, float frame) {
        if (!Float.isFinite(frame)) {
            previous = Float.NaN;
            return null;
        }
        if (phase == SiloCycle.Phase.EMPTY
                || (phase == SiloCycle.Phase.RELOADING && frame <= 1f)) {
            fired = 0;
            previous = frame;
            return null;
        }
        Cue fresh = null;
        // Only forward steps of at most 3.01 frames count: from 30 to 32 TURNTABLE fires at 31,
        // but a jump from 100 to 300 skips COVER at 211.
        if (phase == SiloCycle.Phase.RELOADING && Float.isFinite(previous)
                && frame >= previous && frame - previous <= 3.01f) {
            for (Cue cue : Cue.values()) {
                if ((fired & (1 << cue.ordinal())) == 0 && previous < cue.start
                        && frame >= cue.start) {
                    fired |= 1 << cue.ordinal();
                    fresh = cue;
                    break;
                }
            }
        }
        previous = frame;
        return fresh;
    }
}

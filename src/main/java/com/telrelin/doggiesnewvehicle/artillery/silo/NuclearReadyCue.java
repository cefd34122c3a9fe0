/*
 * Edge detectors for silo readiness, kept as state on each instance. observe fires only when the
 * state goes from not posed to posed, after at least one earlier observation. announce fires once
 * per READY period with resources ready; EMPTY or RELOADING rearms it.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

public final class NuclearReadyCue {
    private boolean observed, ready, announcementObserved, announced;

    public boolean observe(SiloCycle.Snapshot before, SiloCycle.Snapshot after) {
        // Seeding with before on the first call means a silo that starts out posed does not fire
        // the cue.
        if (!observed) observe(before);
        return observe(after);
    }

    public boolean observe(SiloCycle.Snapshot state) {
        boolean posed = switch (state.phase()) {
            case READY, OPENING, RETURNING -> true;
            // RELOADING counts as posed once its mechanical timeline frame reaches 1381.
            case RELOADING -> NuclearMechanicalTimeline.frame(state.phase(), state.remaining(), NuclearRules.DEFAULT)
                    >= 1381.0f;
            default -> false;
        };
        return observe(posed);
    }

    public boolean observe(boolean now) {
        // The first observation only records the state and never cues.
        boolean cue = observed && !ready && now;
        observed = true;
        ready = now;
        return cue;
    }

    public boolean announce(SiloCycle.Snapshot before, SiloCycle.Snapshot after, boolean resourcesReady) {
        if (!announcementObserved) {
            announcementObserved = true;
            // The first call primes from before, so a silo already READY with resources is not
            // announced again.
            announced = before.phase() == SiloCycle.Phase.READY && resourcesReady;
        }
        if (after.phase() == SiloCycle.Phase.EMPTY || after.phase() == SiloCycle.Phase.RELOADING) {
            announced = false;
            return false;
        }
        if (after.phase() == SiloCycle.Phase.READY && resourcesReady && !announced) {
            announced = true;
            return true;
        }
        return false;
    }
}

/*
 * Tracks reload timers for six weapon stations, each bound to a weapon kind, in arrays indexed by
 * Station ordinal. tryFire allows one attempt per station per tick once the cooldown has passed,
 * then calls the emitter once per barrel. remaining and restore turn the timers into relative
 * countdowns and rebuild them against a new clock.
 */
package com.telrelin.doggiesnewvehicle.boss;

import java.util.Arrays;
import java.util.Objects;

public final class MothershipArmament {
    /**
     * In this class only reloadTicks sets the cooldown and barrels sets the emitter calls per
     * shot.
     */
    public enum Kind {
        AUTOCANNON(10, 1, 10, 5, 1, false, 96),
        HE_ROCKET(100, 1, 20, 15, 2, false, 96),
        TWIN_LASER(100, 2, 50, 0, 0, true, 160);

        public final int reloadTicks;
        public final int barrels;
        public final int damage;
        public final int blastDamage;
        public final int blastRadius;
        public final boolean piercing;
        public final int range;

        Kind(int reloadTicks, int barrels, int damage, int blastDamage, int blastRadius,
                boolean piercing, int range) {
            this.reloadTicks = reloadTicks;
            this.barrels = barrels;
            this.damage = damage;
            this.blastDamage = blastDamage;
            this.blastRadius = blastRadius;
            this.piercing = piercing;
            this.range = range;
        }
    }

    public enum Station {
        FRONT_PORT(Kind.AUTOCANNON), FRONT_STARBOARD(Kind.AUTOCANNON),
        MIDDLE_PORT(Kind.HE_ROCKET), MIDDLE_STARBOARD(Kind.HE_ROCKET),
        REAR_FORWARD(Kind.TWIN_LASER), REAR_AFT(Kind.TWIN_LASER);

        public final Kind kind;

        Station(Kind kind) {
            this.kind = kind;
        }
    }

    @FunctionalInterface
    public interface Emitter {
        boolean fire(Station station, int barrel);
    }

    /**
     * readyAt holds the absolute tick a station may fire again and lastAttempt its latest attempt
     * tick; lastAttempt starts at -1 so tick 0 can fire.
     */
    private final long[] readyAt = new long[Station.values().length];
    private final long[] lastAttempt = new long[Station.values().length];

    public MothershipArmament() {
        Arrays.fill(lastAttempt, -1L);
    }

    /**
     * Clamped to 0..reloadTicks; e.g. an HE rocket with readyAt 150 at now 120 reports 30.
     */
    public long[] remaining(long now) {
        long[] remaining = new long[readyAt.length];
        for (int i = 0; i < remaining.length; i++) {
            remaining[i] = Math.max(0L, Math.min(Station.values()[i].kind.reloadTicks, readyAt[i] - now));
        }
        return remaining;
    }

    /**
     * A missing, short or out-of-range array gives full reload. lastAttempt is set to now, so no
     * station fires on the restore tick itself.
     */
    public void restore(long now, long[] remaining) {
        for (int i = 0; i < readyAt.length; i++) {
            int maximum = Station.values()[i].kind.reloadTicks;
            long value = remaining != null && i < remaining.length ? remaining[i] : maximum;
            readyAt[i] = now + (value >= 0 && value <= maximum ? value : maximum);
            lastAttempt[i] = now;
        }
    }

    public boolean ready(Station station, long now) {
        return now >= readyAt[station.ordinal()] && now > lastAttempt[station.ordinal()];
    }

    public int tryFire(Station station, long now, Emitter emitter) {
        Objects.requireNonNull(station);
        Objects.requireNonNull(emitter);
        int index = station.ordinal();
        // Rejects a negative clock, a second attempt in the same tick, an unfinished cooldown, or
        // a tick where adding the reload would overflow.
        if (now < 0 || now <= lastAttempt[index] || now < readyAt[index]
                || now > Long.MAX_VALUE - station.kind.reloadTicks) {
            return 0;
        }
        // The cooldown is committed before the emitter runs.
        lastAttempt[index] = now;
        readyAt[index] = now + station.kind.reloadTicks;
        int fired = 0;
        for (int barrel = 0; barrel < station.kind.barrels; barrel++) {
            if (emitter.fire(station, barrel)) {
                fired++;
            }
        }
        // If no barrel fired, the cooldown is cleared but lastAttempt stays, so a retry can happen
        // on the next tick.
        if (fired == 0) {
            readyAt[index] = now;
        }
        return fired;
    }
}

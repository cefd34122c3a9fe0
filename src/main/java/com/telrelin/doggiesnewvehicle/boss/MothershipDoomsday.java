/*
 * Schedules the doomsday weapon in game ticks. After begin, each advance maps the age since begin
 * to a phase: LOCKING for 100 ticks, then CHARGING for 160, then FIRING with hits at ages 260,
 * 290, 320 and 360. After that the cycle ends and cooldown runs until readyAt. The Update's
 * hitMask and soundMask carry only bits newly due since the last call, so each hit and cue is
 * reported once even when ticks are skipped. cancel, abort and restoreCooldown reset the cycle.
 */
package com.telrelin.doggiesnewvehicle.boss;

import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic lock, charge and fire cycle with fixed ignition sites. */
public final class MothershipDoomsday {
    public static final int LOCK_TICKS = 100;
    public static final int CHARGE_TICKS = 160;
    public static final int FIRST_HIT_TICK = LOCK_TICKS + CHARGE_TICKS;
    public static final int FIRE_TICKS = 100;
    public static final int COOLDOWN_TICKS = 100;
    public static final int REFIRE_INTERVAL_TICKS = 3600;
    public static final int LAST_HIT_TICK = FIRST_HIT_TICK + FIRE_TICKS;
    public static final int FIRE_END_TICK = LAST_HIT_TICK;
    public static final int LOST_LOCK_RETRY_TICKS = 200;
    public static final int ABORT_TICKS = 30;
    public static final int DIRECT_DAMAGE = 1000;
    public static final int BLAST_DAMAGE = DIRECT_DAMAGE / 2;
    public static final double DEFAULT_BLAST_RADIUS = 16.0D;
    public static final double FINAL_VISUAL_RADIUS = 29.4D;
    public static final int MAX_FIRE_SITES = 32;

    public enum Phase { READY, LOCKING, CHARGING, FIRING, COOLDOWN, ABORTING }

    public record Pose(double x, double y, double z, float yaw, float pitch) {
        public Pose {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Float.isFinite(yaw) || !Float.isFinite(pitch))
                throw new IllegalArgumentException("Non-finite pose");
        }
    }

    public record FireSite(double x, double z) {}
    public record Hit(int ordinal, int directDamage, int blastDamage, double blastRadius, boolean igniteGround) {
        /**
         * Adds 8% of maximum health per ordinal; clamps to Float.MAX_VALUE instead of
         * overflowing into infinity. */
        public float directDamageAgainst(double maximumHealth) {
            double health = Double.isFinite(maximumHealth) ? Math.max(0.0D, maximumHealth) : 0.0D;
            // Ordinal 2 against 200 maximum health gives 500 + 200 * 0.08 * 2 = 532. A non-finite
            // or negative maximum health counts as zero.
            return (float) Math.min(Float.MAX_VALUE, directDamage + health * 0.08D * ordinal);
        }
    }
    public record Update(Phase phase, long elapsed, int hitMask, Pose firingPose, long cooldownRemaining, int soundMask) {
        public boolean movementLocked() { return phase == Phase.FIRING; }
        public boolean targetGlowing() { return phase == Phase.LOCKING; }
    }

    private final double blastRadius;
    private final List<FireSite> fireSites;
    private long started = -1L;
    private long lastTick = -1L;
    /**
     * First tick a new cycle may start. begin sets it 3600 ahead, the first hit resets it, and
     * cancel, abort and restoreCooldown rewrite it.
     */
    private long readyAt;
    /**
     * Hits already reported; this is also the next bit to set in hitMask.
     */
    private int consumed;
    private int soundsConsumed;
    private Pose firingPose;
    private boolean active;
    private long abortStarted = -1L;
    private long abortElapsed;

    /** Whether a new cycle may begin at this tick. */
    public boolean ready(long now) {
        return !active && now >= readyAt && now >= lastTick;
    }

    public MothershipDoomsday() { this(DEFAULT_BLAST_RADIUS); }
    public MothershipDoomsday(double blastRadius) {
        if (!Double.isFinite(blastRadius) || blastRadius < 1.0D || blastRadius > 64.0D)
            throw new IllegalArgumentException("Blast radius must be 1..64 blocks");
        this.blastRadius = blastRadius;
        this.fireSites = ignitionSites(blastRadius);
    }

    public static List<FireSite> ignitionSites(double blastRadius) {
        if (!Double.isFinite(blastRadius) || blastRadius < 1.0D || blastRadius > 64.0D)
            throw new IllegalArgumentException("Blast radius must be 1..64 blocks");
        List<FireSite> sites = new ArrayList<>(MAX_FIRE_SITES);
        for (int ring = 1; ring <= 4; ring++) {
            // Rings sit at 22.5%, 45%, 67.5% and 90% of the blast radius, so radius 16 gives 3.6,
            // 7.2, 10.8 and 14.4 blocks.
            double radius = blastRadius * ring / 4.0D * 0.90D;
            for (int side = 0; side < 8; side++) {
                // Odd rings turn half a step, 22.5 degrees, so their eight sites fall between
                // those of the even rings.
                double angle = (side + (ring % 2) * 0.5D) * Math.PI / 4.0D;
                sites.add(new FireSite(Math.cos(angle) * radius, Math.sin(angle) * radius));
            }
        }
        return List.copyOf(sites);
    }

    public boolean begin(long now) {
        if (now < 0L || now < lastTick || now < readyAt || now > Long.MAX_VALUE - REFIRE_INTERVAL_TICKS
                || active && now <= started + FIRE_END_TICK)
            return false;
        started = now;
        lastTick = now;
        readyAt = now + REFIRE_INTERVAL_TICKS;
        consumed = 0;
        soundsConsumed = 0;
        firingPose = null;
        active = true;
        abortStarted = -1L;
        return true;
    }

    public Update advance(long now, Pose currentPose) {
        if (currentPose == null)
            throw new IllegalArgumentException("Missing ship pose");
        boolean forward = now >= 0L && now >= lastTick;
        // A call with an earlier tick reuses lastTick and, with forward false, reports the phase
        // without using up hits or sounds.
        long tick = Math.max(0L, Math.max(now, lastTick));
        lastTick = tick;
        long age = started < 0L ? -1L : tick - started;
        int mask = 0;
        int sounds = 0;
        if (abortStarted >= 0L) {
            // For ABORT_TICKS after an abort, ABORTING is reported with the frozen elapsed age,
            // even when readyAt lies further ahead.
            if (tick - abortStarted < ABORT_TICKS)
                return new Update(Phase.ABORTING, abortElapsed, 0, null, Math.max(0L, readyAt - tick), 0);
            abortStarted = -1L;
        }
        if (active && forward) {
            // Stages map to cue bits 1, 2, 4 and 8. A call that jumps several stages sends only
            // the latest cue: going from age 50 to 270 sends 4 alone.
            int soundsDue = age >= FIRE_END_TICK ? 4 : age >= FIRST_HIT_TICK ? 3 : age >= LOCK_TICKS ? 2 : 1;
            if (soundsConsumed < soundsDue) {
                sounds = 1 << (soundsDue - 1);
                soundsConsumed = soundsDue;
            }
            int due = hitsDue(age);
            if (due > 0 && firingPose == null) {
                // The pose at the first due hit is kept for the rest of the cycle.
                firingPose = currentPose;
                // The reload starts once the firing pose locks, so the next cycle is due
                // REFIRE_INTERVAL_TICKS after begin.
                long delay = REFIRE_INTERVAL_TICKS - FIRST_HIT_TICK;
                // With the first hit at age 260 this puts readyAt at begin + 3600. A late first
                // advance moves readyAt later by the same amount.
                readyAt = tick > Long.MAX_VALUE - delay ? Long.MAX_VALUE : tick + delay;
            }
            while (consumed < due)
                mask |= 1 << consumed++;
            if (age > FIRE_END_TICK)
                active = false;
        }
        Phase phase = active
                ? (age < LOCK_TICKS ? Phase.LOCKING : age < FIRST_HIT_TICK ? Phase.CHARGING : Phase.FIRING)
                : tick < readyAt ? Phase.COOLDOWN : Phase.READY;
        boolean preparing = phase == Phase.LOCKING || phase == Phase.CHARGING;
        // While LOCKING or CHARGING the reported cooldown is 0, because readyAt then holds only
        // the value begin set.
        return new Update(phase, age, mask, firingPose, preparing ? 0L : Math.max(0L, readyAt - tick), sounds);
    }

    /** Stops the cycle; a cycle cancelled before any hit leaves no cooldown. */
    public void cancel() {
        boolean preparing = active && consumed == 0;
        active = false;
        firingPose = null;
        abortStarted = -1L;
        if (preparing)
            readyAt = Math.max(0L, lastTick);
    }

    /** Aborts a cycle before its first hit; a target lost while locking waits LOST_LOCK_RETRY_TICKS, otherwise ABORT_TICKS. */
    public boolean abort(long now, boolean lostTarget) {
        if (!active || consumed != 0 || now < lastTick || now < 0L || now > Long.MAX_VALUE - LOST_LOCK_RETRY_TICKS)
            return false;
        long age = Math.max(0L, now - started);
        cancel();
        lastTick = now;
        abortStarted = now;
        abortElapsed = Math.min(FIRST_HIT_TICK - 1L, age);
        // A target lost during locking delays the next try by 200 ticks; any other abort delays it
        // by 30. abortElapsed is capped at 259, before the first hit.
        readyAt = now + (lostTarget && age < LOCK_TICKS ? LOST_LOCK_RETRY_TICKS : ABORT_TICKS);
        return true;
    }

    public long abortStarted() { return abortStarted; }
    public long abortElapsed() { return abortElapsed; }

    public int consumedHits() { return consumed; }
    public long cooldownToSave(long now) {
        // A cycle still preparing saves no cooldown. Otherwise the remaining wait is saved,
        // clamped to 0..3600.
        return active && consumed == 0 ? 0L : Math.max(0L, Math.min(REFIRE_INTERVAL_TICKS, readyAt - now));
    }

    public void restoreCooldown(long now, long remaining) {
        active = false;
        abortStarted = -1L;
        started = -1L;
        lastTick = now;
        consumed = 0;
        soundsConsumed = 0;
        firingPose = null;
        // A negative or over-long wait restores the full interval. Because started is -1, later
        // Updates report COOLDOWN or READY.
        long delay = remaining >= 0L && remaining <= REFIRE_INTERVAL_TICKS ? remaining : REFIRE_INTERVAL_TICKS;
        readyAt = now > Long.MAX_VALUE - delay ? Long.MAX_VALUE : now + delay;
    }
    public double blastRadius() { return blastRadius; }
    public List<FireSite> fireSites() { return fireSites; }
    public Hit hit(int ordinal) {
        damageTick(ordinal);
        // Values scale in quarters of the ordinal: ordinal 2 gives 500 direct, 250 blast and
        // radius 8 at the default 16. Only the fourth hit ignites the ground.
        return new Hit(ordinal, DIRECT_DAMAGE * ordinal / 4, BLAST_DAMAGE * ordinal / 4,
                blastRadius * ordinal / 4.0D, ordinal == 4);
    }
    public static int damageTick(int ordinal) {
        if (ordinal < 1 || ordinal > 4)
            throw new IllegalArgumentException("Hit ordinal must be 1..4");
        return FIRST_HIT_TICK + switch (ordinal) {
            case 1 -> 0;
            case 2 -> 30;
            case 3 -> 60;
            default -> 100;
        };
    }
    public static int hitsDue(double elapsed) {
        if (!Double.isFinite(elapsed) || elapsed < FIRST_HIT_TICK)
            return 0;
        int due = 0;
        for (int ordinal = 1; ordinal <= 4; ordinal++)
            if (elapsed >= damageTick(ordinal))
                due++;
        return due;
    }
}

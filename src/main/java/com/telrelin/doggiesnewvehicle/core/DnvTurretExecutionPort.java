package com.telrelin.doggiesnewvehicle.core;

import java.util.Optional;
import java.util.UUID;

/** Port through which turret logic inspects, aims and fires a platform's weapon. */
public interface DnvTurretExecutionPort {
    Frame inspect(UUID desiredAttachmentId);
    /**
     * Aim and fire take the frame from inspect so the implementation can reject work planned
     * against stale state.
     */
    Result applyAim(Frame expected, DnvProjectilePreflight.Point target);
    Result tryFire(Frame expected);
    void invalidate();
    boolean pending();

    /** Callbacks for effect-driven turrets: per-card state, target checks and release. */
    interface EffectHooks<T> {
        boolean active();
        EffectState state(int card);
        boolean targetAllowed(T target);
        boolean targetStillValid(T target);
        boolean pathClear(T target);
        boolean release(int card, T target);
    }

    record EffectState(String targetId, int state, int timer, int charge, boolean energyReserved,
                       long lastReleaseTick, DnvStationEngagementCore.WeaponReadiness readiness) {}

    /**
     * Revisions, tick and target identify what a decision was planned against; lastReceipt is
     * empty if no deferred shot is known.
     */
    record Frame(UUID platformId, String dimension, String profileId, long profileRevision, long controlRevision,
                 long tick, String station, String weapon, UUID targetId,
                 DnvStationEngagementCore.WeaponReadiness readiness, String reason,
                 Optional<DnvDeferredShot.Receipt> lastReceipt) {}

    /** Callbacks for submitting aim to the native weapon and confirming acceptance. */
    interface Hooks<T, V> {
        boolean active();
        boolean settled();
        boolean targetAllowed(T target);
        void submitNative(T owner, UUID target, V physicalAim);
        void accepted(V plannedAim);
    }
    record Result(boolean accepted, String reason) {
        /**
         * Rejections always carry a reason; acceptance is built directly.
         */
        public static Result rejected(String reason) { return new Result(false, reason); }
    }
}

/*
 * Tracks one client menu's exchange with the server for a remote weapon. It keeps at most one
 * request in flight and accepts only the response that echoes that request's sequence. Each
 * accepted response replaces the view and resets the heartbeat, input-throttle and
 * control-deadline timers that controlFresh, cameraTarget and canMechanism use to gate later
 * requests. retry resends the pending request unchanged, and close makes every later call refuse.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi;

import java.util.UUID;

/** Client UI state. Menu identity and request sequence are enforced locally. */
public final class DnvRemoteWeaponUiState {
    /**
     * Age in ms after which a pending request may be resent and after which cameraTarget stops
     * trusting it.
     */
    public static final long RETRY_MILLIS = 3_000L;
    public static final long HEARTBEAT_MILLIS = 1_000L;
    public static final long INPUT_MILLIS = 100L;
    private final int menuId;
    private final UUID identity;
    private int sequence;
    private DnvRemoteWeaponUi.Request pending;
    private DnvRemoteWeaponUi.View view;
    private long sentAt;
    private long receivedAt;
    private long beganAt;
    private long controlDeadline;
    private long nextHeartbeatAt;
    private long nextInputAt;
    private boolean closed;
    /**
     * Control key id that this client obtained through its own accepted CLAIM; cameraTarget only
     * exposes the camera while the current key still matches it.
     */
    private UUID explicitlyAcquired;

    public DnvRemoteWeaponUiState(int menuId, UUID identity) {
        this.menuId = menuId;
        this.identity = identity;
    }

    public boolean accept(DnvRemoteWeaponUi.Response response, long now) {
        if (closed
            || response.menuId() != menuId
            || !response.menu().equals(identity)
            || ((pending == null) ? (view != null || response.sequence() != 0)
                : response.sequence() != pending.sequence())) {
            return false;
        }
        DnvRemoteWeaponUi.View next = response.view();
        if (pending != null && pending.action() == DnvRemoteWeaponUi.Action.CLAIM
            && next.accepted()
            && next.control().key().present()) {
            this.explicitlyAcquired = next.control().key().id();
        }
        // Moving to any key other than the one this client claimed forgets the claim.
        if (!next.control().key().id().equals(this.explicitlyAcquired)) {
            this.explicitlyAcquired = null;
        }
        if (view == null || !view.control().key().equals(next.control().key())) {
            nextHeartbeatAt = now + HEARTBEAT_MILLIS;
        }
        if (pending != null && (pending.action() == DnvRemoteWeaponUi.Action.AIM
            || pending.action() == DnvRemoteWeaponUi.Action.HEARTBEAT
            || pending.action() == DnvRemoteWeaponUi.Action.CLAIM
            || pending.action().mechanism())) {
            nextInputAt = now + INPUT_MILLIS;
        }
        // Ticks are 50 ms each. Counting from when the request began rather than when the reply
        // arrived keeps the deadline early: a request begun at 1000 with 40 ticks left gives 3000.
        controlDeadline = (pending == null ? now : beganAt)
            + next.control().remainingTicks() * 50L;
        view = next;
        receivedAt = now;
        pending = null;
        return true;
    }

    public DnvRemoteWeaponUi.Request begin(DnvRemoteWeaponUi.Action action, long now) {
        if (action == DnvRemoteWeaponUi.Action.AIM) return null;
        return begin(action, DnvRemoteWeaponUi.AimDelta.ZERO, now);
    }

    private DnvRemoteWeaponUi.Request begin(
        DnvRemoteWeaponUi.Action action, DnvRemoteWeaponUi.AimDelta aim, long now
    ) {
        // Refuses while closed, while another request is in flight, before any view except for
        // REFRESH, and once the sequence reaches one million.
        if (closed || (view == null && action != DnvRemoteWeaponUi.Action.REFRESH) || pending != null
            || sequence >= 1_000_000) return null;
        if (action == DnvRemoteWeaponUi.Action.HEARTBEAT
            && (!controlFresh(now) || now < nextHeartbeatAt || now < nextInputAt)) {
            return null;
        }
        if (action == DnvRemoteWeaponUi.Action.AIM
            && (!aim.moving() || !cameraTarget(now).present() || now < nextInputAt)) return null;
        if (action.mechanism() && (!canMechanism(action, now) || now < nextInputAt)) return null;
        pending = new DnvRemoteWeaponUi.Request(menuId, identity, ++sequence, action,
            view == null ? 0L : view.revision(),
            view == null ? new UUID(0L, 0L) : view.operation(),
            view == null ? DnvRemoteWeaponUi.SessionKey.EMPTY : view.control().key(), aim);
        sentAt = now;
        // retry later moves sentAt only, so beganAt keeps the original send time used for the
        // control deadline and cameraTarget's age check.
        beganAt = now;
        return pending;
    }

    public DnvRemoteWeaponUi.Request aim(DnvRemoteWeaponUi.AimDelta delta, long now) {
        return begin(DnvRemoteWeaponUi.Action.AIM, delta, now);
    }

    public DnvRemoteWeaponUi.Request retry(long now) {
        if (!canRetry(now)) return null;
        sentAt = now;
        return pending;
    }

    public boolean canRetry(long now) {
        return !closed && pending != null && now - sentAt >= RETRY_MILLIS;
    }

    public DnvRemoteWeaponUi.Request heartbeat(long now) {
        return begin(DnvRemoteWeaponUi.Action.HEARTBEAT, now);
    }

    public boolean controlFresh(long now) {
        return !closed && view != null && view.control().key().present() && now < controlDeadline;
    }

    public DnvRemoteWeaponUi.CameraTarget cameraTarget(long now) {
        // The camera is only offered while control is fresh, was claimed by this client and has
        // status NONE, and while any pending request is not a RELEASE and began under RETRY_MILLIS
        // ago.
        return controlFresh(now) && view.control().key().id().equals(explicitlyAcquired)
            && view.status().equals("NONE")
            && (pending == null || (pending.action() != DnvRemoteWeaponUi.Action.RELEASE
                && now - beganAt < RETRY_MILLIS))
            ? view.control().camera() : DnvRemoteWeaponUi.CameraTarget.EMPTY;
    }

    public boolean claiming() {
        return pending != null && pending.action() == DnvRemoteWeaponUi.Action.CLAIM;
    }

    public boolean canMechanism(DnvRemoteWeaponUi.Action action, long now) {
        return !waiting() && now >= nextInputAt && cameraTarget(now).present()
            && view.mechanism().allows(action);
    }

    public String controlStatus(long now) {
        if (view == null) return "NOT_CONTROLLING";
        if (!view.control().key().present()) return view.control().reason();
        return controlFresh(now) && !canRetry(now) ? "CONTROLLING" : "CONTROL_UNCERTAIN";
    }

    public void close() {
        closed = true;
        pending = null;
    }

    public boolean waiting() {
        return pending != null;
    }

    public DnvRemoteWeaponUi.View view() {
        return view;
    }

    public int remainingTicks(long now) {
        // Estimates ticks left by subtracting the whole 50 ms ticks elapsed since receipt, clamped
        // at zero: 100 ticks with 1234 ms elapsed gives 100 - 24 = 76.
        return view == null ? 0 : (int) Math.max(0L,
            view.remainingTicks() - Math.max(0L, now - receivedAt) / 50L);
    }
}

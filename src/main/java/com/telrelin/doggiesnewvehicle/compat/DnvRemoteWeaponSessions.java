/*
 * Keeps a per-server registry of remote weapon control sessions and decides when each one may
 * start, continue or must end. `claim` runs a chain of checks and records a Binding holding the
 * exact player, level, anchor block entity, target entity and control instances it saw. Every
 * later call compares the world against those instances through `validateWorld`. `request`,
 * `inspect`, `aim` and `mechanism` revalidate before acting, while `tick` and the change hooks end
 * bindings that no longer hold. Ending a binding closes its session, ends the target's mechanism
 * and drops the server's map once it is empty.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi;
import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteManualTarget;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponLinks.Reason;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponLinks.Station;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponMechanism;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponSession;
import com.telrelin.doggiesnewvehicle.core.DnvTurretDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class DnvRemoteWeaponSessions {
	/**
	 * Per-server cap on concurrent bindings; `claim` answers SESSION_CAPACITY once this many are
	 * registered.
	 */
	static final int MAX_SESSIONS = 128;
	/**
	 * Squared distance in blocks, so the player may drift at most one block from where they stood
	 * at claim time; moving 0.8 in x and 0.7 in z gives 0.64 + 0.49 = 1.13 and ends the session.
	 */
	private static final double ANCHOR_DISTANCE_SQUARED = 1;
	/**
	 * Outer map is weak on the server key; the inner LinkedHashMap is keyed by session id and
	 * keeps claim order.
	 */
	private static final Map<MinecraftServer, LinkedHashMap<UUID, Binding>> SERVERS = new WeakHashMap<>();

	private DnvRemoteWeaponSessions() {
	}

	/**
	 * Checks run in a fixed order and the first failure returns a rejection with no session id.
	 * Running `tick` first purges invalid bindings so they do not trigger SESSION_OCCUPIED.
	 */
	public static Reply claim(ServerPlayer player, BlockPos pos, long expectedLinkRevision) {
		requireThread(player.server);
		tick(player.server);
		DnvRemoteWeaponLinkStore store = DnvRemoteWeaponLinkStore.get(player.server);
		if (!store.writable()) {
			return rejected("STORAGE_INVALID");
		}
		Reason access = DnvRemoteWeaponServices.access(player, player.serverLevel(), pos);
		if (access != Reason.NONE) {
			return rejected(access.name());
		}
		Station station = DnvRemoteWeaponServices.station(player, pos).orElse(null);
		if (station == null) {
			return rejected("STATION_MISSING_OR_NOT_OWNED");
		}
		// A client acting on an outdated view of the link is refused instead of binding to a
		// station whose link has since changed.
		if (station.revision() != expectedLinkRevision) {
			return rejected("STALE_LINK_REVISION");
		}
		Reason status = DnvRemoteWeaponServices.status(player.serverLevel(), station);
		if (status != Reason.NONE) {
			return rejected(status.name());
		}
		// `status` has already returned NONE; `orElseThrow` would throw if the station had no
		// linked target.
		Entity target = player.serverLevel().getEntity(station.target().orElseThrow().id());
		if (!(target instanceof DnvRemoteManualTarget capable)) {
			return rejected("CONTROL_HOST_MISSING");
		}
		DnvControlAuthority control = capable.remoteManualControl().orElse(null);
		String controlStation = capable.remoteManualStation();
		DnvTurretDefinition definition = capable.remoteManualDefinition();
		// The control must list the station id, and the turret definition must also carry a weapon
		// for that same station.
		if (control == null || !control.stationIds().contains(controlStation)
				|| definition == null || !definition.stationWeapons().containsKey(controlStation)) {
			return rejected("CONTROL_HOST_MISSING");
		}
		Binding binding = new Binding(player, player.serverLevel(), station,
				DnvRemoteWeaponServices.anchor(player.serverLevel(), pos), target, control, controlStation,
				player.position());
		// The fresh binding goes through the same checks that later revalidation uses, so a
		// session never starts in a state that the first `tick` would end.
		String valid = validateWorld(binding);
		if (!valid.equals("NONE")) {
			return rejected(valid);
		}
		LinkedHashMap<UUID, Binding> sessions = SERVERS.computeIfAbsent(player.server,
				ignored -> new LinkedHashMap<>());
		// Allows at most one session per player, per station and per target entity, all compared
		// by UUID.
		for (Binding active : sessions.values()) {
			if (active.player.getUUID().equals(player.getUUID())
					|| active.station.id().equals(station.id())
					|| active.target.getUUID().equals(target.getUUID())) {
				return rejected("SESSION_OCCUPIED");
			}
		}
		if (sessions.size() >= MAX_SESSIONS) {
			return rejected("SESSION_CAPACITY");
		}
		// The session layer can still refuse, for example when the control is already held, so
		// `session` stays null and the binding is never stored.
		binding.session = DnvRemoteWeaponSession.claim(player.getUUID(), controlStation, control,
				player.server.getTickCount());
		if (binding.session == null) {
			return rejected("CONTROL_OCCUPIED_OR_NOT_MANUAL_ONLY");
		}
		sessions.put(binding.session.id(), binding);
		return reply(binding, "NONE", true);
	}

	/**
	 * Looks the binding up by session id and player UUID. A different ServerPlayer object with the
	 * same UUID closes the session as PLAYER_INSTANCE_CHANGED. A RELEASED outcome still counts as
	 * accepted.
	 */
	public static Reply request(ServerPlayer player, UUID sessionId, long sequence, long revision, boolean release) {
		requireThread(player.server);
		LinkedHashMap<UUID, Binding> sessions = SERVERS.get(player.server);
		Binding binding = sessions == null ? null : sessions.get(sessionId);
		if (binding == null || !binding.player.getUUID().equals(player.getUUID())) {
			return rejected("SESSION_MISSING");
		}
		String reason = player != binding.player ? "PLAYER_INSTANCE_CHANGED" : validateWorld(binding);
		if (!reason.equals("NONE")) {
			// On a failed world check the session is closed directly, and its own `request` is not
			// called.
			binding.session.close(reason);
		} else {
			reason = binding.session.request(player.getUUID(), sessionId, sequence, revision,
					player.server.getTickCount(), release);
		}
		boolean accepted = reason.equals("NONE") || reason.equals("RELEASED");
		// Built before removal so the reply carries the final sequence, revision and remaining
		// ticks.
		Reply reply = reply(binding, reason, accepted);
		// Covers both closure paths, the failed check above and a release or failure inside the
		// session; this uses `remove`, so no chat message is sent.
		if (binding.session.closed()) {
			remove(player.server, binding);
		}
		return reply;
	}

	public static void tick(MinecraftServer server) {
		requireThread(server);
		LinkedHashMap<UUID, Binding> sessions = SERVERS.get(server);
		if (sessions == null) {
			return;
		}
		// Iterates over a copy because `terminate` removes entries from the live map.
		for (Binding binding : new ArrayList<>(sessions.values())) {
			String reason = validateWorld(binding);
			if (reason.equals("NONE")) {
				reason = binding.session.validate(server.getTickCount());
			}
			if (!reason.equals("NONE")) {
				terminate(server, binding, reason);
			}
		}
	}

	/**
	 * Calls `inspect` first, which ends invalid sessions. A request for exactly the next sequence
	 * at the same revision, while more than 98 ticks remain, is rate limited without touching the
	 * session. For example, with sequence 5, revision 2 and 99 ticks left, sequence 6 at revision
	 * 2 is refused; with 98 ticks left it goes through. The MAX_VALUE test keeps `sequence() + 1`
	 * from overflowing.
	 */
	static Reply aim(ServerPlayer player, UUID sessionId, long sequence, long revision,
			DnvRemoteWeaponUi.AimDelta delta) {
		Reply observed = inspect(player, sessionId);
		if (!observed.accepted()) {
			return observed;
		}
		if (observed.sequence() != Long.MAX_VALUE && sequence == observed.sequence() + 1
				&& revision == observed.revision()
				&& observed.remainingTicks() > 98) {
			return new Reply(false, "AIM_RATE_LIMITED", sessionId, observed.sequence(), observed.revision(),
					observed.remainingTicks());
		}
		Reply renewed = request(player, sessionId, sequence, revision, false);
		if (!renewed.accepted()) {
			return renewed;
		}
		// After an accepted `request` the binding is still registered, because a closed session
		// would have been refused.
		Binding binding = SERVERS.get(player.server).get(sessionId);
		String reason = validateWorld(binding);
		if (reason.equals("NONE")) {
			reason = binding.session.validate(player.server.getTickCount());
		}
		// Aim only applies to the one literal target type, and the target must accept the delta.
		// Otherwise the whole session is terminated as AIM_UNAVAILABLE.
		if (reason.equals("NONE")
				&& (!binding.station.target().orElseThrow().type().equals("doggievehicle:m1_yunlong")
				|| !((DnvRemoteManualTarget) binding.target).applyRemoteManualAim(player.getUUID(),
				binding.session.revision(), delta.yaw(), delta.elevation()))) {
			reason = "AIM_UNAVAILABLE";
		}
		if (!reason.equals("NONE")) {
			terminate(player.server, binding, reason);
			return rejected(reason);
		}
		return reply(binding, "NONE", true);
	}

	/**
	 * Shares the rate-limit gate and renewal with `aim`. A wrong target type or a failing reason
	 * from the target is only reported back and does not end the session.
	 */
	static Reply mechanism(ServerPlayer player, UUID sessionId, long sequence, long revision,
			DnvRemoteWeaponMechanism.Intent intent) {
		Reply observed = inspect(player, sessionId);
		if (!observed.accepted()) {
			return observed;
		}
		if (observed.sequence() != Long.MAX_VALUE && sequence == observed.sequence() + 1
				&& revision == observed.revision()
				&& observed.remainingTicks() > 98) {
			return new Reply(false, "MECHANISM_RATE_LIMITED", sessionId, observed.sequence(),
					observed.revision(), observed.remainingTicks());
		}
		Reply renewed = request(player, sessionId, sequence, revision, false);
		if (!renewed.accepted()) {
			return renewed;
		}
		Binding binding = SERVERS.get(player.server).get(sessionId);
		if (!binding.station.target().orElseThrow().type().equals("doggievehicle:m1_yunlong")) {
			return reply(binding, "MECHANISM_UNAVAILABLE", false);
		}
		String reason = ((DnvRemoteManualTarget) binding.target).applyRemoteManualMechanism(player.getUUID(),
				sessionId, binding.session.revision(), intent);
		return reply(binding, reason, reason.equals("NONE"));
	}

	static Reply inspect(ServerPlayer player, UUID sessionId) {
		requireThread(player.server);
		LinkedHashMap<UUID, Binding> sessions = SERVERS.get(player.server);
		Binding binding = sessions == null ? null : sessions.get(sessionId);
		// Requires the same ServerPlayer instance, which is stricter than `request`; a mismatch is
		// reported without closing anything.
		if (binding == null || binding.player != player) {
			return rejected("SESSION_MISSING");
		}
		String reason = validateWorld(binding);
		if (reason.equals("NONE")) {
			reason = binding.session.validate(player.server.getTickCount());
		}
		if (!reason.equals("NONE")) {
			terminate(player.server, binding, reason);
			return rejected(reason);
		}
		return reply(binding, "NONE", true);
	}

	static void releaseAcquired(ServerPlayer player, UUID sessionId) {
		requireThread(player.server);
		LinkedHashMap<UUID, Binding> sessions = SERVERS.get(player.server);
		Binding binding = sessions == null ? null : sessions.get(sessionId);
		// Only the player instance that owns the binding can end it; other callers are ignored.
		if (binding != null && binding.player == player) {
			terminate(player.server, binding, "MENU_CLOSED");
		}
	}

	/**
	 * Unlike the other hooks, this one does not check the thread. It ends every binding on the
	 * given station id.
	 */
	static void changed(MinecraftServer server, UUID station) {
		LinkedHashMap<UUID, Binding> sessions = SERVERS.get(server);
		if (sessions != null) {
			for (Binding binding : new ArrayList<>(sessions.values())) {
				if (binding.station.id().equals(station)) {
					terminate(server, binding, "LINK_CHANGED");
				}
			}
		}
	}

	public static void clearPlayer(MinecraftServer server, UUID player, String reason) {
		requireThread(server);
		LinkedHashMap<UUID, Binding> sessions = SERVERS.get(server);
		if (sessions != null) {
			// Matches by UUID, so bindings held by any instance of that player are ended.
			for (Binding binding : new ArrayList<>(sessions.values())) {
				if (binding.player.getUUID().equals(player)) {
					terminate(server, binding, reason);
				}
			}
		}
	}

	static void anchorUnavailable(MinecraftServer server, BlockEntity anchor) {
		requireThread(server);
		LinkedHashMap<UUID, Binding> sessions = SERVERS.get(server);
		if (sessions != null) {
			for (Binding binding : new ArrayList<>(sessions.values())) {
				// Matches by block entity identity, not by position.
				if (binding.anchor == anchor) {
					terminate(server, binding, "STATION_INSTANCE_UNAVAILABLE");
				}
			}
		}
	}

	public static void clear(MinecraftServer server) {
		requireThread(server);
		// The whole server map is detached first. Sessions are closed and mechanisms ended without
		// `terminate`, so no messages are sent.
		LinkedHashMap<UUID, Binding> sessions = SERVERS.remove(server);
		if (sessions != null) {
			sessions.values().forEach(binding -> {
				binding.session.close("SERVER_STOPPING");
				((DnvRemoteManualTarget) binding.target).endRemoteManualMechanism(binding.session.id());
			});
		}
	}

	public static int activeCount(MinecraftServer server) {
		LinkedHashMap<UUID, Binding> sessions = SERVERS.get(server);
		return sessions == null ? 0 : sessions.size();
	}

	/**
	 * Returns "NONE" or the first failing reason.
	 */
	private static String validateWorld(Binding binding) {
		ServerPlayer player = binding.player;
		BlockPos pos = BlockPos.of(binding.station.position());
		Reason access = DnvRemoteWeaponServices.access(player, binding.level, pos);
		if (access != Reason.NONE) {
			return access.name();
		}
		// Riding is allowed only in a seat that `DnvRemoteWeaponSeat` permits for this anchor.
		// Sleeping always fails.
		if ((player.isPassenger() && !DnvRemoteWeaponSeat.permits(player, binding.anchor)) || player.isSleeping()
				|| player.position().distanceToSqr(binding.playerAnchor) > ANCHOR_DISTANCE_SQUARED) {
			return "PLAYER_LEFT_ANCHOR";
		}
		DnvRemoteWeaponLinkStore store = DnvRemoteWeaponLinkStore.get(player.server);
		if (!store.writable()) {
			return "STORAGE_INVALID";
		}
		// The stored station must still equal the snapshot taken at claim, so any change to the
		// record, such as a new revision, yields LINK_CHANGED.
		if (store.station(binding.station.id()).filter(binding.station::equals).isEmpty()) {
			return "LINK_CHANGED";
		}
		Reason station = DnvRemoteWeaponServices.stationObservation(binding.level, binding.station);
		if (station != Reason.NONE) {
			return station.name();
		}
		// Compares identity, so a block entity replaced at the same position counts as a change.
		if (DnvRemoteWeaponServices.anchor(binding.level, pos) != binding.anchor) {
			return "STATION_INSTANCE_CHANGED";
		}
		Reason target = DnvRemoteWeaponServices.targetObservation(binding.level, pos, player.getUUID(),
				binding.station.target().orElseThrow(), binding.target);
		if (target != Reason.NONE) {
			return target.name();
		}
		DnvRemoteManualTarget capable = (DnvRemoteManualTarget) binding.target;
		// Both the control object and the station id must be the ones captured at claim time.
		if (capable.remoteManualControl().orElse(null) != binding.control
				|| !binding.controlStation.equals(capable.remoteManualStation())) {
			return "CONTROL_INSTANCE_CHANGED";
		}
		DnvTurretDefinition definition = capable.remoteManualDefinition();
		// The definition must still opt in, match the linked target type and keep a weapon for the
		// bound station.
		if (definition == null || !definition.remoteManualOptIn()
				|| !definition.entityType().equals(binding.station.target().orElseThrow().type())
				|| !definition.stationWeapons().containsKey(binding.controlStation)) {
			return "TARGET_NOT_REMOTE_MANUAL_CAPABLE";
		}
		if (!player.getUUID().equals(capable.remoteManualOwner())) {
			return "TARGET_NOT_OWNED";
		}
		// Access, anchor, station observation and link are checked again after the target checks.
		// A station observation failure here is reported as STATION_INSTANCE_CHANGED rather than
		// by its own reason name.
		access = DnvRemoteWeaponServices.access(player, binding.level, pos);
		if (access != Reason.NONE) {
			return access.name();
		}
		if (DnvRemoteWeaponServices.anchor(binding.level, pos) != binding.anchor
				|| DnvRemoteWeaponServices.stationObservation(binding.level, binding.station) != Reason.NONE) {
			return "STATION_INSTANCE_CHANGED";
		}
		if (store.station(binding.station.id()).filter(binding.station::equals).isEmpty()) {
			return "LINK_CHANGED";
		}
		// The level must still resolve the UUID to this exact entity, and it must be alive and in
		// the bound level.
		if (binding.level.getEntity(binding.target.getUUID()) != binding.target
				|| binding.target.isRemoved() || binding.target.level() != binding.level || !binding.target.isAlive()) {
			return "TARGET_CHANGED";
		}
		if (!binding.level.hasChunkAt(binding.target.blockPosition())) {
			return "TARGET_UNLOADED";
		}
		// The limit is 128 squared, measured from the station block's centre to the target; a
		// target 130 blocks away gives 16900 and returns TOO_FAR.
		if (binding.target.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) > 16384.0) {
			return "TOO_FAR";
		}
		if (player.position().distanceToSqr(binding.playerAnchor) > ANCHOR_DISTANCE_SQUARED) {
			return "PLAYER_LEFT_ANCHOR";
		}
		return "NONE";
	}

	/**
	 * Closes the session, unregisters it and ends the mechanism. The player gets a chat message
	 * with the reason and session id only if the player list still holds this same instance.
	 */
	private static void terminate(MinecraftServer server, Binding binding, String reason) {
		binding.session.close(reason);
		remove(server, binding);
		if (server.getPlayerList().getPlayer(binding.player.getUUID()) == binding.player) {
			binding.player.sendSystemMessage(Component.literal("远控已退出：" + reason + " · session "
				+ binding.session.id()));
		}
	}

	private static void remove(MinecraftServer server, Binding binding) {
		((DnvRemoteManualTarget) binding.target).endRemoteManualMechanism(binding.session.id());
		LinkedHashMap<UUID, Binding> sessions = SERVERS.get(server);
		if (sessions != null) {
			// Two-argument remove only drops the entry while it still maps to this binding.
			sessions.remove(binding.session.id(), binding);
			if (sessions.isEmpty()) {
				SERVERS.remove(server);
			}
		}
	}

	private static void requireThread(MinecraftServer server) {
		if (!server.isSameThread()) {
			throw new IllegalStateException("RWS session requires server thread");
		}
	}

	/**
	 * Rejections carry no session id, -1 for sequence and revision, and zero remaining ticks.
	 */
	private static Reply rejected(String reason) {
		return new Reply(false, reason, null, -1, -1, 0);
	}

	/**
	 * Remaining ticks are computed against the server's current tick count.
	 */
	private static Reply reply(Binding binding, String reason, boolean accepted) {
		return new Reply(accepted, reason, binding.session.id(), binding.session.sequence(),
				binding.session.revision(), binding.session.remainingTicks(binding.player.server.getTickCount()));
	}

	public record Reply(boolean accepted, String reason, UUID session, long sequence, long revision,
			int remainingTicks) {
	}

	/**
	 * Snapshot of the instances seen at claim. `session` is set only after the session claim
	 * succeeds, and `validateWorld` never reads it.
	 */
	private static final class Binding {
		final ServerPlayer player;
		final ServerLevel level;
		final Station station;
		final BlockEntity anchor;
		final Entity target;
		final DnvControlAuthority control;
		final String controlStation;
		/**
		 * Player position at claim, checked against the ANCHOR_DISTANCE_SQUARED radius.
		 */
		final Vec3 playerAnchor;
		DnvRemoteWeaponSession session;

		Binding(ServerPlayer player, ServerLevel level, Station station, BlockEntity anchor, Entity target,
				DnvControlAuthority control, String controlStation, Vec3 playerAnchor) {
			this.player = player;
			this.level = level;
			this.station = station;
			this.anchor = anchor;
			this.target = target;
			this.control = control;
			this.controlStation = controlStation;
			this.playerAnchor = playerAnchor;
		}
	}
}

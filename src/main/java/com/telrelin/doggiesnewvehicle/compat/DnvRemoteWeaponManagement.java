/*
 * Opens the remote weapon station menu on the server for the station's owner and seats them at the
 * station block. A per-menu Context then handles every client request made through that menu. open
 * checks the station record, the anchor block entity type and the station observation, then any
 * seat rejection and ownership, and only then enters the seat and opens the menu. Context keeps
 * the player, level, anchor, station id, position and seat fixed for one menu instance, along with
 * a mutable control session key and reason. execute checks each request, sends it to the link
 * services or control sessions by action, and returns a freshly built View. closed gives back any
 * held session and the seat.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponMenu;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteManualTarget;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponLinks;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponMechanism;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class DnvRemoteWeaponManagement {
    private DnvRemoteWeaponManagement() {
    }

    /**
     * When the station record, the anchor type or the observation fails, the player is sent to
     * DnvRemoteWeaponCommands.stationEntry rather than getting a message. Ownership overrides any
     * seat rejection, so a non-owner always sees the key
     * "screen.doggiesnewvehicle.rws.seat.NOT_OWNER".
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        DnvRemoteWeaponLinks.Station station = DnvRemoteWeaponServices.station(player, pos).orElse(null);
        BlockEntity anchor = DnvRemoteWeaponServices.anchor(player.serverLevel(), pos);
        if (station == null
                || !(anchor instanceof DnvRemoteWeaponStationContent.StationBlockEntity)
                || DnvRemoteWeaponServices.stationObservation(player.serverLevel(), station)
                != DnvRemoteWeaponLinks.Reason.NONE) {
            DnvRemoteWeaponCommands.stationEntry(player, pos);
            return;
        }
        String rejection = DnvRemoteWeaponSeat.rejection(player, anchor);
        if (!station.owner().equals(player.getUUID())) {
            rejection = "NOT_OWNER";
        }
        if (!rejection.equals("NONE")) {
            player.sendSystemMessage(Component.translatable("screen.doggiesnewvehicle.rws.seat." + rejection));
            return;
        }
        // Closes whatever container is open before the seat is entered and the new menu is opened.
        player.closeContainer();
        // One random identity links the menu instance, the UUID written to the client buffer and
        // the first Response.
        UUID identity = UUID.randomUUID();
        DnvRemoteWeaponSeat seat = DnvRemoteWeaponSeat.enter(player, anchor, identity);
        if (seat == null) {
            player.sendSystemMessage(Component.translatable("screen.doggiesnewvehicle.rws.seat.ENTER_FAILED"));
            return;
        }
        // Storing pos.immutable() keeps the Context position fixed even if the caller later
        // changes a mutable BlockPos.
        Context context = new Context(player, player.serverLevel(), anchor, station.id(), pos.immutable(), seat);
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, actor) -> new DnvRemoteWeaponMenu(id, identity, context),
                Component.translatable("screen.doggiesnewvehicle.rws.title")), buffer -> buffer.writeUUID(identity));
        // After openMenu, the player's open menu must be the one just created with this identity;
        // otherwise the seat is closed so the player is not left seated without a menu.
        if (!(player.containerMenu instanceof DnvRemoteWeaponMenu menu) || !menu.identity.equals(identity)) {
            seat.close();
            return;
        }
        // The first snapshot goes out with revision 0 and an empty issue, addressed by the menu's
        // container id.
        DnvRemoteWeaponUiNetwork.send(player, new DnvRemoteWeaponUi.Response(
                menu.containerId,
                identity,
                0,
                context.view("", false, false)));
    }

    /**
     * Server-side backend for one open menu; it lives as long as the menu and is tied to exactly
     * one player, anchor and station id.
     */
    private static final class Context implements DnvRemoteWeaponMenu.Backend {
        private final ServerPlayer player;
        private final ServerLevel level;
        private final BlockEntity anchor;
        private final UUID stationId;
        private final BlockPos pos;
        private final DnvRemoteWeaponSeat seat;
        /**
         * acquired.present() tells whether this menu holds a control session; controlReason is
         * what the client sees when it does not.
         */
        private DnvRemoteWeaponUi.SessionKey acquired = DnvRemoteWeaponUi.SessionKey.EMPTY;
        private String controlReason = "NOT_CONTROLLING";

        Context(ServerPlayer player,
                ServerLevel level,
                BlockEntity anchor,
                UUID stationId,
                BlockPos pos,
                DnvRemoteWeaponSeat seat) {
            this.player = player;
            this.level = level;
            this.anchor = anchor;
            this.stationId = stationId;
            this.pos = pos;
            this.seat = seat;
        }

        @Override
        public boolean valid(Player actor) {
            DnvRemoteWeaponLinks.Station current = current();
            return actor == player
                    && seat.valid(player, anchor)
                    && DnvRemoteWeaponServices.access(player, level, pos) == DnvRemoteWeaponLinks.Reason.NONE
                    && current != null
                    && current.owner().equals(player.getUUID())
                    && DnvRemoteWeaponServices.anchor(level, pos) == anchor
                    && DnvRemoteWeaponServices.stationObservation(level, current)
                    == DnvRemoteWeaponLinks.Reason.NONE;
        }

        /**
         * Looks the station up by id in the server-wide link store on every call, so revision and
         * target are always current; returns null once the station is removed.
         */
        private DnvRemoteWeaponLinks.Station current() {
            return DnvRemoteWeaponLinkStore.get(player.server).station(stationId).orElse(null);
        }

        @Override
        public DnvRemoteWeaponUi.View execute(DnvRemoteWeaponUi.Request request) {
            DnvRemoteWeaponLinks.Station station = current();
            if (station == null || !valid(player)) {
                throw new IllegalStateException("Invalid RWS menu backend call");
            }
            // Only SELECT_TARGET and PREPARE_UNLINK are turned away here on a stale revision. For
            // example, request revision 3 against station revision 4 gives STALE_REVISION. Control
            // actions check the revision in their own branches, and CONFIRM and CANCEL depend on
            // the pending token.
            if (request.action() != DnvRemoteWeaponUi.Action.REFRESH
                    && (request.action() == DnvRemoteWeaponUi.Action.SELECT_TARGET
                    || request.action() == DnvRemoteWeaponUi.Action.PREPARE_UNLINK)
                    && request.revision() != station.revision()) {
                return view(DnvRemoteWeaponLinks.Reason.STALE_REVISION.name(), false, false);
            }
            return switch (request.action()) {
                case REFRESH -> view("", false, false);
                case SELECT_TARGET -> {
                    // Checks the main hand first, then the off hand, and uses the first connector
                    // item found; accepted is true only when the reason is NONE.
                    for (InteractionHand hand : InteractionHand.values()) {
                        ItemStack stack = player.getItemInHand(hand);
                        if (stack.getItem() instanceof DnvRemoteWeaponConnectorItem) {
                            DnvRemoteWeaponServices.ToolState result =
                                    DnvRemoteWeaponServices.selectStation(player, pos, stack, hand);
                            yield view(result.reason() == DnvRemoteWeaponLinks.Reason.NONE
                                            ? "SELECTED" : result.reason().name(),
                                    result.reason() == DnvRemoteWeaponLinks.Reason.NONE,
                                    false);
                        }
                    }
                    yield view("CONNECTOR_REQUIRED", false, false);
                }
                case PREPARE_UNLINK -> {
                    // An unlinked station returns STATION_UNLINKED before prepare is called.
                    if (station.target().isEmpty()) {
                        yield view(DnvRemoteWeaponLinks.Reason.STATION_UNLINKED.name(), false, false);
                    }
                    // A successful prepare only creates a draft awaiting CONFIRM, so accepted
                    // stays false even on PREPARED.
                    DnvRemoteWeaponServices.Preparation result = DnvRemoteWeaponServices.prepare(
                            player, pos, DnvRemoteWeaponLinks.Action.UNLINK, null);
                    yield view(result.reason() == DnvRemoteWeaponLinks.Reason.NONE
                                    ? "PREPARED" : result.reason().name(),
                            false,
                            false);
                }
                case CONFIRM -> {
                    DnvRemoteWeaponServices.Pending pending =
                            DnvRemoteWeaponServices.pendingFor(player, stationId);
                    // Confirmation goes ahead only for a Draft whose token equals the request's
                    // operation and whose anchor and level are this menu's own objects. A
                    // non-draft pending entry, or a draft from another anchor or level, gives
                    // DRAFT_MISSING.
                    if (!(pending instanceof DnvRemoteWeaponServices.Draft draft)
                            || !pending.token().equals(request.operation())
                            || draft.anchor() != anchor
                            || draft.level() != level) {
                        yield view(DnvRemoteWeaponLinks.Reason.DRAFT_MISSING.name(), false, false);
                    }
                    DnvRemoteWeaponLinks.Result result =
                            DnvRemoteWeaponServices.confirm(player, request.operation());
                    yield view(result.reason().name(), result.accepted(), result.replayed());
                }
                case CANCEL -> {
                    DnvRemoteWeaponLinks.Reason reason =
                            DnvRemoteWeaponServices.cancelPending(player, stationId, request.operation());
                    yield view(reason == DnvRemoteWeaponLinks.Reason.NONE ? "CANCELLED" : reason.name(),
                            false,
                            false);
                }
                case CLAIM -> {
                    // control() is called first because it clears acquired once the session has
                    // lapsed, so an expired session does not block a new claim.
                    control();
                    if (acquired.present()) {
                        yield view("ALREADY_CONTROLLING", false, false);
                    }
                    DnvRemoteWeaponSessions.Reply result =
                            DnvRemoteWeaponSessions.claim(player, pos, request.revision());
                    // The key is stored only on acceptance; on failure the reply's reason becomes
                    // the control reason and the issue.
                    if (result.accepted()) {
                        acquired = key(result);
                    }
                    controlReason = result.accepted() ? "CONTROLLING" : result.reason();
                    yield view(result.accepted() ? "CLAIMED" : result.reason(), result.accepted(), false);
                }
                case HEARTBEAT, RELEASE, AIM -> {
                    // The request's session must equal the held key, and then its revision must
                    // match the station's current revision.
                    if (!acquired.present() || !request.session().equals(acquired)) {
                        yield view("SESSION_MISMATCH", false, false);
                    }
                    if (request.revision() != station.revision()) {
                        yield view("STALE_LINK_REVISION", false, false);
                    }
                    // The sequence saturates at Long.MAX_VALUE instead of wrapping negative; a
                    // held sequence of 7 sends 8.
                    long sequence = acquired.sequence() == Long.MAX_VALUE
                            ? Long.MAX_VALUE : acquired.sequence() + 1L;
                    // AIM goes to aim with the request's aim data; HEARTBEAT and RELEASE both go
                    // to request, with the flag true only for RELEASE.
                    DnvRemoteWeaponSessions.Reply result = request.action() == DnvRemoteWeaponUi.Action.AIM
                            ? DnvRemoteWeaponSessions.aim(player, acquired.id(), sequence,
                                    acquired.revision(), request.aim())
                            : DnvRemoteWeaponSessions.request(player, acquired.id(), sequence,
                                    acquired.revision(), request.action() == DnvRemoteWeaponUi.Action.RELEASE);
                    // Because of operator precedence, the key is refreshed from the reply when it
                    // was accepted with reason NONE, or whenever the reason is AIM_RATE_LIMITED.
                    // Any other reply drops the session.
                    acquired = result.accepted() && result.reason().equals("NONE")
                            || result.reason().equals("AIM_RATE_LIMITED")
                            ? key(result) : DnvRemoteWeaponUi.SessionKey.EMPTY;
                    controlReason = acquired.present() ? "CONTROLLING" : result.reason();
                    yield view(result.reason(), result.accepted(), false);
                }
                // The action name is passed to Intent.valueOf, so each of these four action names
                // must match an Intent constant.
                case CONFIGURE_TEST, RELOAD_TEST, CYCLE_TEST, CANCEL_TEST -> {
                    if (!acquired.present() || !request.session().equals(acquired)) {
                        yield view("SESSION_MISMATCH", false, false);
                    }
                    if (request.revision() != station.revision()) {
                        yield view("STALE_LINK_REVISION", false, false);
                    }
                    long sequence = acquired.sequence() == Long.MAX_VALUE
                            ? Long.MAX_VALUE : acquired.sequence() + 1L;
                    DnvRemoteWeaponSessions.Reply result = DnvRemoteWeaponSessions.mechanism(player,
                            acquired.id(), sequence, acquired.revision(),
                            DnvRemoteWeaponMechanism.Intent.valueOf(request.action().name()));
                    // Unlike the aim branch, this one keeps the session whenever the reply carries
                    // one with remaining ticks above zero, whether or not it was accepted.
                    acquired = result.session() != null && result.remainingTicks() > 0
                            ? key(result) : DnvRemoteWeaponUi.SessionKey.EMPTY;
                    controlReason = acquired.present() ? "CONTROLLING" : result.reason();
                    yield view(result.accepted() ? "MECHANISM_UPDATED" : result.reason(),
                            result.accepted(),
                            false);
                }
                default -> throw new IllegalArgumentException("Unknown RWS menu intent");
            };
        }

        /**
         * Builds a complete snapshot after the action, calling current() again so the action's
         * effects show; it expects the station to still exist. A Draft gives the PREPARED stage,
         * no pending entry gives EMPTY, and any other pending entry gives SELECTING. For
         * remaining: created at tick 1000 and read at tick 1150 gives 50, while a read at tick
         * 1250 clamps to 0.
         */
        private DnvRemoteWeaponUi.View view(String issue,
                boolean accepted,
                boolean replayed) {
            DnvRemoteWeaponLinks.Station station = current();
            DnvRemoteWeaponServices.Pending pending = DnvRemoteWeaponServices.pendingFor(player, stationId);
            DnvRemoteWeaponUi.Stage stage = pending instanceof DnvRemoteWeaponServices.Draft
                    ? DnvRemoteWeaponUi.Stage.PREPARED
                    : pending == null ? DnvRemoteWeaponUi.Stage.EMPTY : DnvRemoteWeaponUi.Stage.SELECTING;
            DnvRemoteWeaponServices.Draft draft =
                    pending instanceof DnvRemoteWeaponServices.Draft value ? value : null;
            // Ticks left of the 200-tick window since the pending operation was created.
            int remaining = pending == null ? 0 : (int) Math.max(0L,
                    200L - (player.server.getTickCount() - pending.createdTick()));
            // control() runs inside this constructor call, so building a view can clear acquired
            // and change controlReason.
            return new DnvRemoteWeaponUi.View(
                    station.id(),
                    station.position(),
                    station.revision(),
                    DnvRemoteWeaponServices.status(level, station).name(),
                    describe(station.target()),
                    stage,
                    pending == null ? DnvRemoteWeaponUi.NONE : pending.token(),
                    draft == null ? "" : draft.request().action().name(),
                    pending == null ? "" : describe(pending.station().target()),
                    draft == null ? "" : describe(draft.request().target()),
                    remaining,
                    issue,
                    accepted,
                    replayed,
                    control(),
                    mechanism(station));
        }

        /**
         * Reports the weapon's mechanism phase and remaining ticks only when the station status is
         * NONE and the target entity is loaded and implements DnvRemoteManualTarget. A NONE status
         * is taken to mean a target is linked, which orElseThrow requires.
         */
        private DnvRemoteWeaponUi.Mechanism mechanism(DnvRemoteWeaponLinks.Station station) {
            if (DnvRemoteWeaponServices.status(level, station) != DnvRemoteWeaponLinks.Reason.NONE) {
                return DnvRemoteWeaponUi.Mechanism.UNAVAILABLE;
            }
            Entity entity = level.getEntity(station.target().orElseThrow().id());
            if (!(entity instanceof DnvRemoteManualTarget target)) {
                return DnvRemoteWeaponUi.Mechanism.UNAVAILABLE;
            }
            return target.remoteManualMechanism()
                    .map(value -> new DnvRemoteWeaponUi.Mechanism(
                            value.phase().name(),
                            value.remainingTicks()))
                    .orElse(DnvRemoteWeaponUi.Mechanism.UNAVAILABLE);
        }

        /**
         * Checks the live session on each call. When inspection is refused, the key is dropped and
         * the session's reason is adopted. While controlling, the camera target is EMPTY if the
         * target entity is not loaded in this level.
         */
        private DnvRemoteWeaponUi.Control control() {
            if (!acquired.present()) {
                return new DnvRemoteWeaponUi.Control(
                        DnvRemoteWeaponUi.SessionKey.EMPTY, 0, controlReason);
            }
            DnvRemoteWeaponSessions.Reply observed =
                    DnvRemoteWeaponSessions.inspect(player, acquired.id());
            if (!observed.accepted()) {
                acquired = DnvRemoteWeaponUi.SessionKey.EMPTY;
                controlReason = observed.reason();
                return new DnvRemoteWeaponUi.Control(
                        DnvRemoteWeaponUi.SessionKey.EMPTY, 0, controlReason);
            }
            DnvRemoteWeaponLinks.Target target = current().target().orElseThrow();
            Entity entity = level.getEntity(target.id());
            DnvRemoteWeaponUi.CameraTarget camera = entity == null
                    ? DnvRemoteWeaponUi.CameraTarget.EMPTY
                    : new DnvRemoteWeaponUi.CameraTarget(
                            entity.getUUID(),
                            entity.getId(),
                            level.dimension().location().toString(),
                            target.type());
            return new DnvRemoteWeaponUi.Control(
                    acquired, observed.remainingTicks(), "CONTROLLING", camera);
        }

        /**
         * Copies the session id, sequence and revision from a session reply into the key the
         * client must echo back.
         */
        private static DnvRemoteWeaponUi.SessionKey key(DnvRemoteWeaponSessions.Reply reply) {
            return new DnvRemoteWeaponUi.SessionKey(
                    reply.session(), reply.sequence(), reply.revision());
        }

        @Override
        public void closed(Player actor) {
            if (actor != player) {
                return;
            }
            if (acquired.present()) {
                DnvRemoteWeaponSessions.releaseAcquired(player, acquired.id());
            }
            acquired = DnvRemoteWeaponUi.SessionKey.EMPTY;
            controlReason = "MENU_CLOSED";
            seat.release();
        }

        /**
         * Formats a target as "type / id", or returns an empty string when there is no target.
         */
        private static String describe(Optional<DnvRemoteWeaponLinks.Target> target) {
            return target.map(value -> value.type() + " / " + value.id()).orElse("");
        }
    }
}

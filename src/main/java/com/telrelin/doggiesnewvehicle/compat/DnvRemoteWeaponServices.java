/*
 * Runs the server side of linking a remote weapon station block to a turret entity. A station is
 * created by writing a fresh UUID into the anchor block entity's persistent data and registering
 * that UUID in DnvRemoteWeaponLinkStore. Link, replace and retire work in two steps. First
 * prepare, or the connector's selectStation and then selectTarget, builds a Draft kept in a
 * per-server map. Then confirm checks the player, the anchor and the target again before calling
 * store.apply. Drafts and connector selections live in WeakHashMaps keyed by server and expire
 * DRAFT_TICKS after creation.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.core.DnvRemoteManualTarget;
import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponLinks;
import com.telrelin.doggiesnewvehicle.core.DnvTurretDefinition;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoItemData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Immediate server owner for station tokens, short-lived drafts, and retirement. */
public final class DnvRemoteWeaponServices {
    /**
     * Persistent-data key on the anchor block entity that holds the station's UUID; hasIdentity
     * compares it with the store's station id.
     */
    static final String STATION_TAG = "dnv_rws_station";
    /**
     * Lifetime of drafts and selections in server ticks, ten seconds at 20 ticks per second. Ages
     * 0 through 199 are live; 200 or more, or a negative age, count as expired.
     */
    static final int DRAFT_TICKS = 200;
    /**
     * Cap on entries per server, checked separately for drafts and selections. The acting player's
     * own entry is removed before the check, so a player replacing their own entry is never
     * refused for capacity.
     */
    static final int MAX_DRAFTS = 128;
    /**
     * Squared reach from the player to the station block centre: 64 means 8 blocks. A player
     * offset by 6 on both X and Z is at 72 and gets TOO_FAR.
     */
    static final double STATION_DISTANCE_SQUARED = 64.0D;
    /**
     * Squared limit from the station block centre to the linked target, which is 128 blocks.
     */
    static final double LINK_DISTANCE_SQUARED = 128.0D * 128.0D;

    /**
     * Pending drafts per server, keyed by operation UUID in insertion order. The weak keys let a
     * discarded server's entry go, and clear removes it explicitly.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Draft>> DRAFTS = new WeakHashMap<>();
    /**
     * Connector selections per server, keyed by token and kept the same way as DRAFTS.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Selection>> SELECTIONS = new WeakHashMap<>();

    private DnvRemoteWeaponServices() {
    }

    /**
     * Checks access, then requires a loaded station block entity and a writable store. The token
     * is written to the anchor only after store.create reports NONE, so a failed create leaves the
     * block untouched; any other Reason from the store is returned as is.
     */
    public static DnvRemoteWeaponLinks.Reason create(ServerPlayer player, BlockPos pos) {
        DnvRemoteWeaponLinks.Reason access = access(player, player.serverLevel(), pos);
        if (access != DnvRemoteWeaponLinks.Reason.NONE) {
            return access;
        }
        BlockEntity anchor = anchor(player.serverLevel(), pos);
        if (anchor == null) {
            return DnvRemoteWeaponLinks.Reason.STATION_MISSING;
        }
        DnvRemoteWeaponLinkStore store = DnvRemoteWeaponLinkStore.get(player.server);
        if (!store.writable()) {
            return DnvRemoteWeaponLinks.Reason.STORAGE_INVALID;
        }
        // A token pointing at a station the store no longer knows may be replaced.
        if (anchor.getPersistentData().contains(STATION_TAG)
                && (!anchor.getPersistentData().hasUUID(STATION_TAG)
                        || store.station(anchor.getPersistentData().getUUID(STATION_TAG)).isPresent())) {
            // A tag that exists but is not stored as a UUID also blocks creation, because hasUUID
            // fails and the condition holds.
            return DnvRemoteWeaponLinks.Reason.STATION_EXISTS;
        }
        // The same random id becomes both the store key and the anchor token.
        UUID id = UUID.randomUUID();
        DnvRemoteWeaponLinks.Reason created = store.create(id, player.getUUID(), dimension(player.serverLevel()), pos.asLong());
        if (created == DnvRemoteWeaponLinks.Reason.NONE) {
            anchor.getPersistentData().putUUID(STATION_TAG, id);
            anchor.setChanged();
        }
        return created;
    }

    /**
     * Gives the store's station at pos only when access passes and the player owns it; any failure
     * yields an empty Optional with no reason.
     */
    public static Optional<DnvRemoteWeaponLinks.Station> station(ServerPlayer player, BlockPos pos) {
        if (access(player, player.serverLevel(), pos) != DnvRemoteWeaponLinks.Reason.NONE) {
            return Optional.empty();
        }
        return DnvRemoteWeaponLinkStore.get(player.server)
                .at(dimension(player.serverLevel()), pos.asLong())
                .filter(station -> station.owner().equals(player.getUUID()));
    }

    /**
     * Anchor problems take precedence, then a station with no target gives STATION_UNLINKED. Only
     * after that is the stored target looked up by UUID and checked from the station's own
     * position. A target entity that is not loaded yields TARGET_UNLOADED.
     */
    public static DnvRemoteWeaponLinks.Reason status(
            ServerLevel level, DnvRemoteWeaponLinks.Station station) {
        DnvRemoteWeaponLinks.Reason anchor = stationObservation(level, station);
        if (anchor != DnvRemoteWeaponLinks.Reason.NONE) {
            return anchor;
        }
        if (station.target().isEmpty()) {
            return DnvRemoteWeaponLinks.Reason.STATION_UNLINKED;
        }
        DnvRemoteWeaponLinks.Target identity = station.target().orElseThrow();
        Entity target = level.getEntity(identity.id());
        return targetObservation(
                level, BlockPos.of(station.position()), station.owner(), identity, target);
    }

    /**
     * Builds a Draft without changing the store. Checks run in this order: access, writable store,
     * station at pos, ownership, station observation, and target observation for LINK and REPLACE.
     * Access and station observation are then checked again after the entity lookup, and a late
     * anchor failure becomes STATION_CHANGED. RETIRE skips both station observations, so a station
     * whose block is gone or changed can still be retired.
     */
    public static Preparation prepare(
            ServerPlayer player, BlockPos pos, DnvRemoteWeaponLinks.Action action, UUID targetId) {
        ServerLevel level = player.serverLevel();
        DnvRemoteWeaponLinks.Reason access = access(player, level, pos);
        if (access != DnvRemoteWeaponLinks.Reason.NONE) {
            return new Preparation(access, Optional.empty());
        }
        DnvRemoteWeaponLinkStore store = DnvRemoteWeaponLinkStore.get(player.server);
        if (!store.writable()) {
            return new Preparation(DnvRemoteWeaponLinks.Reason.STORAGE_INVALID, Optional.empty());
        }
        DnvRemoteWeaponLinks.Station station = store.at(dimension(level), pos.asLong()).orElse(null);
        if (station == null) {
            return new Preparation(DnvRemoteWeaponLinks.Reason.STATION_MISSING,
                    Optional.empty());
        }
        if (!station.owner().equals(player.getUUID())) {
            return new Preparation(DnvRemoteWeaponLinks.Reason.NOT_OWNER, Optional.empty());
        }
        DnvRemoteWeaponLinks.Reason observation = stationObservation(level, station);
        if (action != DnvRemoteWeaponLinks.Action.RETIRE
                && observation != DnvRemoteWeaponLinks.Reason.NONE) {
            return new Preparation(observation, Optional.empty());
        }

        // A null targetId means no entity; for LINK and REPLACE this becomes TARGET_UNLOADED
        // below.
        Entity target = targetId == null ? null : level.getEntity(targetId);
        Optional<DnvRemoteWeaponLinks.Target> identity = Optional.empty();
        if (action == DnvRemoteWeaponLinks.Action.LINK || action == DnvRemoteWeaponLinks.Action.REPLACE) {
            if (target == null) {
                return new Preparation(DnvRemoteWeaponLinks.Reason.TARGET_UNLOADED, Optional.empty());
            }
            // Records the UUID, registry type and dimension now; confirm compares the live entity
            // against this snapshot.
            identity = Optional.of(identity(target));
            observation = targetObservation(level, pos, player.getUUID(), identity.orElseThrow(), target);
            if (observation != DnvRemoteWeaponLinks.Reason.NONE) {
                return new Preparation(observation, Optional.empty());
            }
        }

        access = access(player, level, pos);
        if (access != DnvRemoteWeaponLinks.Reason.NONE) {
            return new Preparation(access, Optional.empty());
        }
        if (action != DnvRemoteWeaponLinks.Action.RETIRE && stationObservation(level, station)
                != DnvRemoteWeaponLinks.Reason.NONE) {
            return new Preparation(DnvRemoteWeaponLinks.Reason.STATION_CHANGED, Optional.empty());
        }
        LinkedHashMap<UUID, Draft> drafts = drafts(player.server);
        // Any earlier draft by this player is dropped first, so each player holds at most one
        // draft per server.
        drafts.entrySet().removeIf(entry -> entry.getValue().player().getUUID().equals(player.getUUID()));
        if (drafts.size() >= MAX_DRAFTS) {
            return new Preparation(DnvRemoteWeaponLinks.Reason.CAPACITY, Optional.empty());
        }
        UUID operation = UUID.randomUUID();
        // The request carries the station revision as read here and a fresh operation id, which
        // also serves as the draft's token.
        DnvRemoteWeaponLinks.Request request = new DnvRemoteWeaponLinks.Request(
                player.getUUID(), operation, station.id(), station.revision(), action, identity);
        // Keeps the anchor and target object references so confirm can detect a block entity or
        // entity that was replaced at the same position or UUID.
        Draft draft = new Draft(request, station, player, level, anchor(level, pos), target, player.server.getTickCount());
        drafts.put(operation, draft);
        return new Preparation(DnvRemoteWeaponLinks.Reason.NONE, Optional.of(draft));
    }

    /**
     * A draft that is absent and a draft owned by another player both answer DRAFT_MISSING, so
     * another player's token looks the same as an unknown one. Expired drafts are removed and
     * rejected.
     */
    public static DnvRemoteWeaponLinks.Result confirm(ServerPlayer player, UUID operation) {
        LinkedHashMap<UUID, Draft> drafts = DRAFTS.get(player.server);
        Draft draft = drafts == null ? null : drafts.get(operation);
        if (draft == null || !draft.request().actor().equals(player.getUUID())) {
            return rejected(operation, DnvRemoteWeaponLinks.Reason.DRAFT_MISSING);
        }
        // Example: a draft created at tick 1000 and confirmed at 1199 has age 199 and passes; at
        // 1200 it is expired.
        long elapsed = player.server.getTickCount() - draft.createdTick();
        if (elapsed < 0L || elapsed >= DRAFT_TICKS) {
            drafts.remove(operation);
            return rejected(operation, DnvRemoteWeaponLinks.Reason.DRAFT_EXPIRED);
        }
        BlockPos pos = BlockPos.of(draft.station().position());
        DnvRemoteWeaponLinks.Reason access = access(player, draft.level(), pos);
        // Compares player objects: a different ServerPlayer for the same UUID, as after
        // reconnecting, cannot confirm a draft made by the earlier object.
        if (player != draft.player()) {
            access = DnvRemoteWeaponLinks.Reason.ACTOR_UNAVAILABLE;
        }
        if (access != DnvRemoteWeaponLinks.Reason.NONE) {
            return rejected(operation, access);
        }
        DnvRemoteWeaponLinkStore store = DnvRemoteWeaponLinkStore.get(player.server);
        DnvRemoteWeaponLinks.Reason observation = DnvRemoteWeaponLinks.Reason.NONE;
        // As in prepare, RETIRE needs no intact anchor; every other action needs the same anchor
        // object that prepare saw.
        if (draft.request().action() != DnvRemoteWeaponLinks.Action.RETIRE) {
            observation = stationObservation(draft.level(), draft.station());
            if (observation == DnvRemoteWeaponLinks.Reason.NONE
                    && anchor(draft.level(), pos) != draft.anchor()) {
                observation = DnvRemoteWeaponLinks.Reason.STATION_CHANGED;
            }
            if (observation != DnvRemoteWeaponLinks.Reason.NONE) {
                return rejected(operation, observation);
            }
        }
        // A failed target observation is not rejected here; its Reason goes to store.apply
        // together with the request. Access and the anchor are checked again after it, and any
        // anchor change now reports STATION_CHANGED.
        if (draft.request().target().isPresent()) {
            observation = targetObservation(
                    draft.level(), pos, player.getUUID(),
                    draft.request().target().orElseThrow(), draft.target());
            access = access(player, draft.level(), pos);
            if (access != DnvRemoteWeaponLinks.Reason.NONE) {
                return rejected(operation, access);
            }
            if (stationObservation(draft.level(), draft.station()) != DnvRemoteWeaponLinks.Reason.NONE
                    || anchor(draft.level(), pos) != draft.anchor()) {
                return rejected(operation, DnvRemoteWeaponLinks.Reason.STATION_CHANGED);
            }
        }
        // Reads the draft again after all the checks. If clear or anchorUnavailable dropped the
        // server map or this entry in the meantime, nothing is applied.
        if (DRAFTS.get(player.server) != drafts || drafts.get(operation) != draft) {
            return rejected(operation, DnvRemoteWeaponLinks.Reason.DRAFT_MISSING);
        }
        DnvRemoteWeaponLinks.Result result = store.apply(draft.request(), observation);
        // Sessions are told of the change only when the store accepted the request and it was not
        // a replay.
        if (result.accepted() && !result.replayed()) DnvRemoteWeaponSessions.changed(player.server, draft.station().id());
        // After an accepted retire, the token is removed only if the block entity at pos still
        // carries this station's id, so a newer station placed there keeps its token.
        if (result.accepted()
                && draft.request().action() == DnvRemoteWeaponLinks.Action.RETIRE) {
            BlockEntity current = anchor(draft.level(), pos);
            if (current != null && hasIdentity(current, draft.station().id())) {
                current.getPersistentData().remove(STATION_TAG);
                current.setChanged();
            }
        }
        return result;
    }

    /**
     * Checks in order: dimension, loaded entity and chunk, liveness and identity, the
     * DnvRemoteManualTarget opt-in with a matching entity type, ownership by actor, then distance.
     * Example: a target 100 blocks from the station centre has 10000 squared, within 16384, so
     * NONE; at 130 blocks it has 16900 and gets TOO_FAR.
     */
    static DnvRemoteWeaponLinks.Reason targetObservation(
            ServerLevel level, BlockPos pos, UUID actor, DnvRemoteWeaponLinks.Target expected, Entity target) {
        if (!expected.dimension().equals(dimension(level))) {
            return DnvRemoteWeaponLinks.Reason.WRONG_DIMENSION;
        }
        if (target == null || !level.hasChunkAt(target.blockPosition())) {
            return DnvRemoteWeaponLinks.Reason.TARGET_UNLOADED;
        }
        // The entity must still be the one the level returns for the recorded UUID, and must still
        // give the same UUID, type and dimension.
        if (target.level() != level || target.isRemoved() || !target.isAlive()
                || level.getEntity(expected.id()) != target
                || !identity(target).equals(expected)) {
            return DnvRemoteWeaponLinks.Reason.TARGET_CHANGED;
        }
        if (!(target instanceof DnvRemoteManualTarget capable)) {
            return DnvRemoteWeaponLinks.Reason.TARGET_NOT_REMOTE_MANUAL_CAPABLE;
        }
        DnvTurretDefinition definition = capable.remoteManualDefinition();
        UUID owner = capable.remoteManualOwner();
        // A null definition, one that has not opted in, or one for another entity type all count
        // as not capable.
        if (definition == null || !definition.remoteManualOptIn()
                || !definition.entityType().equals(expected.type())) {
            return DnvRemoteWeaponLinks.Reason.TARGET_NOT_REMOTE_MANUAL_CAPABLE;
        }
        // With a null owner, actor.equals(owner) is false, so an unowned turret gives
        // TARGET_NOT_OWNED.
        if (!actor.equals(owner)) {
            return DnvRemoteWeaponLinks.Reason.TARGET_NOT_OWNED;
        }
        // Liveness, identity and chunk are checked again after the calls to the target's
        // remoteManualDefinition and remoteManualOwner, so the verdict describes the entity as it
        // stands after those calls.
        if (target.level() != level || target.isRemoved() || !target.isAlive()
                || level.getEntity(expected.id()) != target
                || !identity(target).equals(expected)) {
            return DnvRemoteWeaponLinks.Reason.TARGET_CHANGED;
        }
        if (!level.hasChunkAt(target.blockPosition())) {
            return DnvRemoteWeaponLinks.Reason.TARGET_UNLOADED;
        }
        return target.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D)
                <= LINK_DISTANCE_SQUARED
                        ? DnvRemoteWeaponLinks.Reason.NONE
                        : DnvRemoteWeaponLinks.Reason.TOO_FAR;
    }

    /**
     * Checks dimension, loaded chunk and a valid anchor, then requires the anchor token to equal
     * the station id. A token for another id, or no token at all, gives STATION_CHANGED.
     */
    static DnvRemoteWeaponLinks.Reason stationObservation(ServerLevel level, DnvRemoteWeaponLinks.Station station) {
        if (!dimension(level).equals(station.dimension())) {
            return DnvRemoteWeaponLinks.Reason.WRONG_DIMENSION;
        }
        BlockPos pos = BlockPos.of(station.position());
        if (!level.hasChunkAt(pos)) {
            return DnvRemoteWeaponLinks.Reason.STATION_UNLOADED;
        }
        BlockEntity anchor = anchor(level, pos);
        if (anchor == null) {
            return DnvRemoteWeaponLinks.Reason.STATION_MISSING;
        }
        return hasIdentity(anchor, station.id())
                ? DnvRemoteWeaponLinks.Reason.NONE
                : DnvRemoteWeaponLinks.Reason.STATION_CHANGED;
    }

    /**
     * False when the tag is absent or not stored as a UUID.
     */
    private static boolean hasIdentity(BlockEntity anchor, UUID id) {
        return anchor.getPersistentData().hasUUID(STATION_TAG)
                && anchor.getPersistentData().getUUID(STATION_TAG).equals(id);
    }

    /**
     * Gate for every player-driven operation. It throws off the server thread instead of returning
     * a reason. The player must be in this level, alive, not a spectator, and the same object the
     * player list holds for their UUID. Then the chunk must be loaded, the block centre must be
     * within 8 blocks, and level.mayInteract must allow the position, else NOT_OWNER.
     */
    static DnvRemoteWeaponLinks.Reason access(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("RWS requires the server thread");
        }
        if (player.serverLevel() != level) {
            return DnvRemoteWeaponLinks.Reason.WRONG_DIMENSION;
        }
        if (!player.isAlive() || player.isRemoved() || player.isSpectator()
                || player.server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return DnvRemoteWeaponLinks.Reason.ACTOR_UNAVAILABLE;
        }
        if (!level.hasChunkAt(pos)) {
            return DnvRemoteWeaponLinks.Reason.STATION_UNLOADED;
        }
        if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D)
                > STATION_DISTANCE_SQUARED) {
            return DnvRemoteWeaponLinks.Reason.TOO_FAR;
        }
        return level.mayInteract(player, pos) ? DnvRemoteWeaponLinks.Reason.NONE : DnvRemoteWeaponLinks.Reason.NOT_OWNER;
    }

    /**
     * Returns null when the chunk is unloaded or the block entity is absent or removed. It also
     * returns null when the block entity is not a StationBlockEntity or the block state is not the
     * station block, so both must agree.
     */
    static BlockEntity anchor(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity == null || entity.isRemoved()) {
            return null;
        }
        return entity instanceof DnvRemoteWeaponStationContent.StationBlockEntity
                && level.getBlockState(pos).is(DnvRemoteWeaponStationContent.BLOCK)
                ? entity
                : null;
    }

    /**
     * Drops the pending drafts and sessions for this anchor first. The store's station at that
     * position is retired only when the anchor still carries its id, using the owner as actor, a
     * fresh operation id and the stored revision. The Result is not used.
     */
    static void stationRemoved(ServerLevel level, BlockEntity anchor) {
        anchorUnavailable(level, anchor);
        DnvRemoteWeaponLinkStore store = DnvRemoteWeaponLinkStore.get(level.getServer());
        DnvRemoteWeaponLinks.Station station = store.at(dimension(level), anchor.getBlockPos().asLong())
                .orElse(null);
        if (station == null || !hasIdentity(anchor, station.id())) {
            return;
        }
        store.apply(new DnvRemoteWeaponLinks.Request(
                station.owner(), UUID.randomUUID(), station.id(), station.revision(),
                DnvRemoteWeaponLinks.Action.RETIRE, Optional.empty()), DnvRemoteWeaponLinks.Reason.NONE);
    }

    /**
     * Drops drafts that hold this exact block entity object and informs the sessions; selections
     * are left as they are.
     */
    static void anchorUnavailable(ServerLevel level, BlockEntity anchor) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("RWS requires the server thread");
        }
        LinkedHashMap<UUID, Draft> drafts = DRAFTS.get(level.getServer());
        if (drafts != null) {
            drafts.entrySet().removeIf(entry -> entry.getValue().anchor() == anchor);
        }
        DnvRemoteWeaponSessions.anchorUnavailable(level.getServer(), anchor);
    }

    /**
     * Builds the snapshot compared in targetObservation. The level is cast to ServerLevel, so this
     * works only for server-side entities.
     */
    private static DnvRemoteWeaponLinks.Target identity(Entity target) {
        return new DnvRemoteWeaponLinks.Target(
                target.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString(),
                dimension((ServerLevel) target.level()));
    }

    /**
     * Dimension id as a string, the form stored in stations and targets.
     */
    private static String dimension(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * Returns the reason and the operation id to the caller, with -1 and false in the other
     * fields.
     */
    private static DnvRemoteWeaponLinks.Result rejected(UUID operation, DnvRemoteWeaponLinks.Reason reason) {
        return new DnvRemoteWeaponLinks.Result(reason, -1L, operation, false);
    }

    /**
     * Creates the server's map on first use and prunes expired drafts on every call, so callers
     * never see an expired entry through it.
     */
    private static LinkedHashMap<UUID, Draft> drafts(MinecraftServer server) {
        LinkedHashMap<UUID, Draft> result = DRAFTS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        result.entrySet().removeIf(entry -> {
            long elapsed = server.getTickCount() - entry.getValue().createdTick();
            return elapsed < 0L || elapsed >= DRAFT_TICKS;
        });
        return result;
    }

    /**
     * Drops every draft and selection for the server at once.
     */
    public static void clear(MinecraftServer server) {
        DRAFTS.remove(server);
        SELECTIONS.remove(server);
    }

    /** Expire drafts that cannot be used on the current server tick. */
    public static void expire(MinecraftServer server) {
        // Besides age, a draft is dropped when its player has died, been removed or moved to
        // another level; the server's map is removed once it is empty.
        LinkedHashMap<UUID, Draft> drafts = DRAFTS.get(server);
        if (drafts == null) {
            return;
        }
        drafts.entrySet().removeIf(entry -> {
            Draft draft = entry.getValue();
            long elapsed = server.getTickCount() - draft.createdTick();
            return elapsed < 0L || elapsed >= DRAFT_TICKS || !draft.player().isAlive()
                    || draft.player().isRemoved()
                    || draft.player().serverLevel() != draft.level();
        });
        if (drafts.isEmpty()) {
            DRAFTS.remove(server);
        }
    }

    /**
     * Removes the player's drafts and selections by UUID. Selections are reached through
     * selections(), which also prunes expired entries.
     */
    public static void clearPlayer(MinecraftServer server, UUID player) {
        LinkedHashMap<UUID, Draft> drafts = DRAFTS.get(server);
        if (drafts != null) {
            drafts.entrySet().removeIf(entry -> entry.getValue().player().getUUID().equals(player));
        }
        selections(server).entrySet().removeIf(entry -> entry.getValue().player().getUUID().equals(player));
    }

    /**
     * Connector tool flow: using the connector on a station selects it (a Selection), using it on
     * an entity then prepares a link or replace Draft for that station. The connector stack stores the
     * token of its current pending operation under DnvRemoteWeaponConnectorItem.TOKEN. Selections
     * share the drafts' 200-tick window and one-per-player rule.
     */
    public static ToolState toolState(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        // The stack must be the very object in the given hand and must carry a token. Drafts are
        // searched before selections, so a token present in both resolves to the draft. An entry
        // of another player answers DRAFT_MISSING. The age check happens here because the maps are
        // read directly, without pruning.
        CompoundTag data = DnvNeoItemData.read(stack);
        if (player.getItemInHand(hand) != stack || data == null
                || !data.hasUUID(DnvRemoteWeaponConnectorItem.TOKEN)) {
            return new ToolState(DnvRemoteWeaponLinks.Reason.DRAFT_MISSING, null);
        }
        UUID token = data.getUUID(DnvRemoteWeaponConnectorItem.TOKEN);
        LinkedHashMap<UUID, Draft> drafts = DRAFTS.get(player.server);
        LinkedHashMap<UUID, Selection> selections = SELECTIONS.get(player.server);
        Pending pending = drafts != null && drafts.containsKey(token) ? drafts.get(token)
                : selections == null ? null : selections.get(token);
        if (pending == null || !pending.player().getUUID().equals(player.getUUID())) {
            return new ToolState(DnvRemoteWeaponLinks.Reason.DRAFT_MISSING, null);
        }
        long elapsed = player.server.getTickCount() - pending.createdTick();
        return elapsed < 0L || elapsed >= DRAFT_TICKS
                ? new ToolState(DnvRemoteWeaponLinks.Reason.DRAFT_EXPIRED, null)
                : new ToolState(DnvRemoteWeaponLinks.Reason.NONE, pending);
    }

    /** Selects the player's own, intact station at pos, replacing the player's earlier selection. */
    public static ToolState selectStation(ServerPlayer player, BlockPos pos, ItemStack stack, InteractionHand hand) {
        ServerLevel level = player.serverLevel();
        // A stack no longer held in that hand is reported as ACTOR_UNAVAILABLE.
        DnvRemoteWeaponLinks.Reason reason = player.getItemInHand(hand) != stack
                ? DnvRemoteWeaponLinks.Reason.ACTOR_UNAVAILABLE : access(player, level, pos);
        DnvRemoteWeaponLinks.Station station = reason != DnvRemoteWeaponLinks.Reason.NONE ? null
                : DnvRemoteWeaponLinkStore.get(player.server).at(dimension(level), pos.asLong()).orElse(null);
        if (reason == DnvRemoteWeaponLinks.Reason.NONE) {
            reason = station == null ? DnvRemoteWeaponLinks.Reason.STATION_MISSING
                    : !station.owner().equals(player.getUUID()) ? DnvRemoteWeaponLinks.Reason.NOT_OWNER
                    : stationObservation(level, station);
        }
        if (reason != DnvRemoteWeaponLinks.Reason.NONE) {
            return new ToolState(reason, null);
        }
        LinkedHashMap<UUID, Selection> selections = selections(player.server);
        // Applies the same one-per-player rule and cap to selections as prepare applies to drafts.
        selections.entrySet().removeIf(entry -> entry.getValue().player().getUUID().equals(player.getUUID()));
        if (selections.size() >= MAX_DRAFTS) {
            return new ToolState(DnvRemoteWeaponLinks.Reason.CAPACITY, null);
        }
        Selection selection = new Selection(UUID.randomUUID(), station, player, level, player.server.getTickCount());
        selections.put(selection.token(), selection);
        // The stack now points at this selection's token and drops any earlier token.
        DnvNeoItemData.update(stack, tag -> tag.putUUID(DnvRemoteWeaponConnectorItem.TOKEN, selection.token()));
        return new ToolState(DnvRemoteWeaponLinks.Reason.NONE, selection);
    }

    /**
     * Prepares LINK, or REPLACE when the station already has a target, from the connector's
     * pending station to the clicked entity; the draft's token then replaces the selection's.
     */
    public static Preparation selectTarget(ServerPlayer player, ItemStack stack, InteractionHand hand, Entity target) {
        // Reads the station fresh from the store by id, so the LINK or REPLACE choice and the
        // revision reflect the store now, not the moment of selection.
        ToolState state = toolState(player, stack, hand);
        if (state.reason() != DnvRemoteWeaponLinks.Reason.NONE) {
            return new Preparation(state.reason(), Optional.empty());
        }
        DnvRemoteWeaponLinks.Station station = DnvRemoteWeaponLinkStore.get(player.server)
                .station(state.pending().station().id()).orElse(null);
        if (station == null) {
            return new Preparation(DnvRemoteWeaponLinks.Reason.STATION_MISSING, Optional.empty());
        }
        Preparation preparation = prepare(player, BlockPos.of(station.position()), station.target().isPresent()
                ? DnvRemoteWeaponLinks.Action.REPLACE : DnvRemoteWeaponLinks.Action.LINK, target.getUUID());
        // Only on success is the selection removed and the stack switched to the draft token; on
        // failure both stay for another attempt until they expire.
        preparation.draft().ifPresent(draft -> {
            selections(player.server).remove(state.pending().token());
            DnvNeoItemData.update(stack, tag -> tag.putUUID(DnvRemoteWeaponConnectorItem.TOKEN, draft.token()));
        });
        return preparation;
    }

    /** Drops the connector's pending operation, if it is the player's, and its token. */
    public static void cancelTool(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        // The token is removed from the stack even when toolState finds nothing pending.
        ToolState state = toolState(player, stack, hand);
        if (state.pending() != null) {
            remove(player.server, state.pending());
        }
        DnvNeoItemData.update(stack, tag -> tag.remove(DnvRemoteWeaponConnectorItem.TOKEN));
    }

    /** The player's live draft for the station, else the player's live selection of it, else null. */
    public static Pending pendingFor(ServerPlayer player, UUID stationId) {
        // Both loops use the pruning accessors, so only unexpired entries can be returned.
        for (Draft draft : drafts(player.server).values()) {
            if (draft.player().getUUID().equals(player.getUUID()) && draft.station().id().equals(stationId)) {
                return draft;
            }
        }
        for (Selection selection : selections(player.server).values()) {
            if (selection.player().getUUID().equals(player.getUUID()) && selection.station().id().equals(stationId)) {
                return selection;
            }
        }
        return null;
    }

    /**
     * Cancels only when the given operation equals the token of the player's pending entry for
     * that station; otherwise it returns DRAFT_MISSING.
     */
    public static DnvRemoteWeaponLinks.Reason cancelPending(ServerPlayer player, UUID stationId, UUID operation) {
        Pending pending = pendingFor(player, stationId);
        if (pending == null || !pending.token().equals(operation)) {
            return DnvRemoteWeaponLinks.Reason.DRAFT_MISSING;
        }
        remove(player.server, pending);
        return DnvRemoteWeaponLinks.Reason.NONE;
    }

    /**
     * Each map loses the entry only when it matches this pending, so a different entry under the
     * same token is kept.
     */
    private static void remove(MinecraftServer server, Pending pending) {
        LinkedHashMap<UUID, Draft> drafts = DRAFTS.get(server);
        if (drafts != null && drafts.get(pending.token()) == pending) {
            drafts.remove(pending.token());
        }
        selections(server).remove(pending.token(), pending);
    }

    private static LinkedHashMap<UUID, Selection> selections(MinecraftServer server) {
        LinkedHashMap<UUID, Selection> result = SELECTIONS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        result.entrySet().removeIf(entry -> {
            long elapsed = server.getTickCount() - entry.getValue().createdTick();
            return elapsed < 0L || elapsed >= DRAFT_TICKS;
        });
        return result;
    }

    /** A pending connector operation: a selected station, or a prepared draft. */
    public interface Pending {
        /**
         * The station as captured when the entry was made.
         */
        DnvRemoteWeaponLinks.Station station();

        /**
         * Key in DRAFTS or SELECTIONS, and the value written to the connector stack.
         */
        UUID token();

        ServerPlayer player();

        /**
         * Server tick count at creation, used for the DRAFT_TICKS age check.
         */
        long createdTick();
    }

    /**
     * The token is random and unrelated to any operation id.
     */
    public record Selection(UUID token, DnvRemoteWeaponLinks.Station station, ServerPlayer player,
            ServerLevel level, long createdTick) implements Pending {
    }

    /**
     * pending is null whenever reason is not NONE.
     */
    public record ToolState(DnvRemoteWeaponLinks.Reason reason, Pending pending) {
    }

    /**
     * draft is present only when reason is NONE.
     */
    public record Preparation(DnvRemoteWeaponLinks.Reason reason, Optional<Draft> draft) {
    }

    /**
     * A prepared request not yet applied, together with the objects prepare saw. anchor may be
     * null for RETIRE, and target is null when no target id was given or the entity was not found.
     */
    public record Draft(
            DnvRemoteWeaponLinks.Request request, DnvRemoteWeaponLinks.Station station, ServerPlayer player,
            ServerLevel level, BlockEntity anchor, Entity target, long createdTick) implements Pending {
        @Override
        public UUID token() {
            // The operation id doubles as the token, which matches the key under which prepare
            // stores the draft.
            return request.operation();
        }
    }
}

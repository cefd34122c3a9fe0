/*
 * Keeps server-side vehicle crew state in step with the SBW catalog and with each vehicle's crew
 * attachment, and rolls back per-player state when a player leaves or changes dimension. Vehicle
 * join, inventory and seat events run through the attachment's synchronize, and vehicles whose
 * result reports a core present are kept in a per-server map keyed by UUID. Each server tick runs
 * autonomy for tracked vehicles, and every twentieth tick also re-synchronizes them and expires
 * config sessions. Core configuration is opened, committed and cancelled through a per-server
 * session store, checked against the held core's decoded data and the catalog revision.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewProfile;
import com.telrelin.doggiesnewvehicle.core.DnvEntityDesignationSession;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewConfigSessions;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewCoreCodec;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewCoreItem;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Owns service registration, SBW synchronization, and portable player rollback
 * for vehicle crew state.
 */
@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvVehicleCrewServices {
    /**
     * Period of the drift correction pass in trackedVehicleTick: with 20, the pass runs on server
     * tick counts 0, 20, 40 and so on.
     */
    private static final int DRIFT_CORRECTION_INTERVAL_TICKS = 20;
    private static final ResourceLocation CREW_CAPABILITY_ID =
            ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "vehicle_crew_runtime");
    private static final DnvSbwVehicleCrewCatalog SBW_CATALOG = new DnvSbwVehicleCrewCatalog();
    /**
     * Outer map is keyed by server identity, so each server instance has its own tracked set;
     * inner maps come from track as LinkedHashMaps keyed by vehicle UUID and are dropped by
     * untrack once empty.
     */
    private static final Map<MinecraftServer, Map<UUID, VehicleEntity>> TRACKED = new IdentityHashMap<>();
    /**
     * One session store per server, created lazily by configSessions and removed when that server
     * stops.
     */
    private static final Map<MinecraftServer, DnvVehicleCrewConfigSessions> CONFIG_SESSIONS =
            new IdentityHashMap<>();

    private DnvVehicleCrewServices() {
    }

    public static DnvSbwVehicleCrewCatalog sbwCatalog() {
        return SBW_CATALOG;
    }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        // The reload listener is handed catalogReloaded as its callback, which clears every config
        // session and revalidates tracked vehicles.
        event.addListener(new DnvSbwVehicleCrewReloadListener(SBW_CATALOG,
                DnvVehicleCrewServices::catalogReloaded));
    }

    @SubscribeEvent
    public static void vehicleJoined(EntityJoinLevelEvent event) {
        // Only joins in a ServerLevel are handled; synchronization there decides whether the
        // vehicle becomes tracked.
        if (event.getEntity() instanceof VehicleEntity vehicle && event.getLevel() instanceof ServerLevel) {
            synchronizeVehicle(vehicle);
        }
    }

    @SubscribeEvent
    public static void vehicleLeft(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof VehicleEntity vehicle)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // untrack also calls clearOnUnload on the attachment, even for a vehicle that was never in
        // the tracked map.
        untrack(level.getServer(), vehicle);
    }

    @SubscribeEvent
    public static void passengerMountChanged(EntityMountEvent event) {
        if (!(event.getEntityBeingMounted() instanceof VehicleEntity vehicle)
                || !(vehicle.level() instanceof ServerLevel level)) {
            return;
        }
        // Seat synchronization is handed to the server's executor rather than run inline; only
        // mounts onto vehicles in a server level get here.
        level.getServer().execute(() -> synchronizeSeats(vehicle));
    }

    @SubscribeEvent
    public static void trackedVehicleTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % DRIFT_CORRECTION_INTERVAL_TICKS == 0) {
            synchronizeTracked(event.getServer());
            // Sessions are expired against the same tick counter that open and commit pass in.
            configSessions(event.getServer()).expire(event.getServer().getTickCount());
        }
        // Autonomy runs on every tick, after the drift pass on the ticks that have one.
        tickTrackedAutonomy(event.getServer());
    }

    @SubscribeEvent
    public static void bindCrewCore(PlayerInteractEvent.EntityInteract event) {
        // Binding needs a sneaking player targeting a vehicle while holding the crew core in the
        // interacting hand.
        if (!event.getEntity().isShiftKeyDown()
                || !(event.getTarget() instanceof VehicleEntity vehicle)) {
            return;
        }
        ItemStack stack = event.getEntity().getItemInHand(event.getHand());
        if (!stack.is(com.telrelin.doggiesnewvehicle.init.ModItems.VEHICLE_CREW_CORE.get())) {
            return;
        }
        // The event is cancelled on both sides so the vehicle's own interaction does not run; the
        // bind itself happens only for a ServerPlayer below.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(stack.getItem() instanceof DnvVehicleCrewCoreItem coreItem)) {
            return;
        }
        DnvVehicleCrewCoreItem.BindResult result = coreItem.bind(stack, vehicle, player, SBW_CATALOG);
        // A rejected bind shows the issue's enum name as the message argument; the final true
        // sends it to the action bar.
        Component bindMessage = result.accepted()
                ? Component.translatable("message.doggiesnewvehicle.vehicle_crew_core.bound")
                : Component.translatable("message.doggiesnewvehicle.vehicle_crew_core.bind_failed",
                        result.issue().name());
        player.displayClientMessage(bindMessage, true);
    }

    @SubscribeEvent
    public static void clearServerState(ServerStoppedEvent event) {
        // The server's map is removed first, and each attachment is then cleared from a copy of
        // its values.
        Map<UUID, VehicleEntity> vehicles = TRACKED.remove(event.getServer());
        if (vehicles != null) {
            new ArrayList<>(vehicles.values()).forEach(vehicle ->
                    DnvVehicleCrewCapability.find(vehicle).ifPresent(DnvVehicleCrewAttachment::clearOnUnload));
        }
        // The catalog is cleared using its current snapshot revision.
        long revision = SBW_CATALOG.snapshot().revision();
        SBW_CATALOG.clear(revision);
        // Combat coordinator state is cleared with no server argument, so it is not scoped per
        // server here.
        DnvCombatCoordinator.clearRuntimeState();
        DnvVehicleCrewConfigSessions sessions = CONFIG_SESSIONS.remove(event.getServer());
        if (sessions != null) {
            sessions.clear();
        }
    }

    @SubscribeEvent
    public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clearPlayerPortableState(event.getEntity());
    }

    @SubscribeEvent
    public static void playerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearPlayerPortableState(event.getEntity());
    }

    /**
     * Decodes the core's custom data and rejects a non-core item or failed decode as
     * PROFILE_REJECTED, a vehicle type absent from the catalog as CATALOG_MISMATCH, and otherwise
     * any issue the session store reports; on success the session view is sent to the client.
     */
    public static void openCoreConfiguration(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        DnvVehicleCrewCoreCodec.DecodeResult decoded = DnvVehicleCrewCoreCodec.decode(
                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag());
        if (!stack.is(com.telrelin.doggiesnewvehicle.init.ModItems.VEHICLE_CREW_CORE.get())
                || !decoded.accepted()) {
            displayConfigOpenFailure(player,
                    DnvVehicleCrewConfigSessions.Issue.PROFILE_REJECTED);
            return;
        }
        // An accepted decode is expected to carry a draft; orElseThrow throws if it does not.
        DnvVehicleCrewProfile.Draft draft = decoded.draft().orElseThrow();
        java.util.Optional<DnvSbwVehicleCrewAdapter.AllowlistEntry> allowlist =
                SBW_CATALOG.find(draft.vehicleTypeId());
        if (allowlist.isEmpty()) {
            displayConfigOpenFailure(player,
                    DnvVehicleCrewConfigSessions.Issue.CATALOG_MISMATCH);
            return;
        }
        DnvVehicleCrewConfigSessions.OpenResult result = configSessions(player.server).open(
                draft,
                allowlist.orElseThrow(),
                player.getUUID(),
                player.hasPermissions(2),
                SBW_CATALOG.snapshot().revision(),
                player.server.getTickCount(),
                handSlot(hand));
        if (!result.accepted()) {
            displayConfigOpenFailure(player, result.issue());
            return;
        }
        DnvVehicleCrewConfigNetwork.open(player, result.view().orElseThrow());
    }

    /**
     * Re-decodes the stack in the requested hand at commit time; a missing or undecodable core
     * closes the token and answers CORE_CHANGED with empty values, otherwise the raw wire names go
     * to commitWireValues.
     */
    public static void commitCoreConfiguration(
            ServerPlayer player,
            DnvVehicleCrewConfigNetwork.CommitRequest request) {
        InteractionHand hand = interactionHand(request.hand());
        ItemStack stack = player.getItemInHand(hand);
        DnvVehicleCrewCoreCodec.DecodeResult decoded = DnvVehicleCrewCoreCodec.decode(
                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag());
        if (!stack.is(com.telrelin.doggiesnewvehicle.init.ModItems.VEHICLE_CREW_CORE.get())
                || !decoded.accepted()) {
            configSessions(player.server).close(request.token(), player.getUUID());
            DnvVehicleCrewConfigNetwork.respond(player, request.token(), false,
                    DnvVehicleCrewConfigSessions.Issue.CORE_CHANGED,
                    java.util.Optional.empty(), List.of(), List.of());
            return;
        }
        DnvVehicleCrewConfigSessions.CommitResult result = configSessions(player.server).commitWireValues(
                request.token(),
                player.getUUID(),
                player.hasPermissions(2),
                SBW_CATALOG.snapshot().revision(),
                player.server.getTickCount(),
                request.hand(),
                decoded.draft().orElseThrow(),
                request.flightModeName(),
                request.stationIds(),
                request.stationModeNames());
        if (result.accepted()) {
            // Only an accepted commit rewrites the core's custom data; a rejected one leaves the
            // stack untouched but still gets a response with the result's values.
            stack.set(DataComponents.CUSTOM_DATA,
                    CustomData.of(DnvVehicleCrewCoreCodec.encode(result)));
            // Marks the player's inventory changed after the stack's data was replaced in place.
            player.getInventory().setChanged();
        }
        DnvVehicleCrewConfigNetwork.respond(player, request.token(), result.accepted(), result.issue(),
                result.flightModeName(), result.stationIds(), result.stationModeNames());
    }

    public static void cancelCoreConfiguration(ServerPlayer player, UUID token) {
        // The player's UUID is passed with the token to close.
        configSessions(player.server).close(token, player.getUUID());
    }

    /**
     * Runs a full sync, so a change here can start or stop tracking.
     */
    public static void vehicleInventoryChanged(VehicleEntity vehicle) {
        synchronizeVehicle(vehicle);
    }

    /**
     * Seat-only sync, which never changes tracking.
     */
    public static void vehicleSeatChanged(VehicleEntity vehicle) {
        synchronizeSeats(vehicle);
    }

    /**
     * Skips client-side and removed vehicles; vehicles without an attachment are left as they are,
     * neither tracked nor untracked.
     */
    private static void synchronizeVehicle(VehicleEntity vehicle) {
        if (!(vehicle.level() instanceof ServerLevel level) || vehicle.isRemoved()) {
            return;
        }
        DnvVehicleCrewCapability.find(vehicle).ifPresent(attachment -> {
            DnvVehicleCrewAttachment.SyncResult result = attachment.synchronize(SBW_CATALOG);
            if (result.corePresent()) {
                track(level.getServer(), vehicle);
            } else {
                untrack(level.getServer(), vehicle);
            }
        });
    }

    private static void synchronizeSeats(VehicleEntity vehicle) {
        if (!(vehicle.level() instanceof ServerLevel) || vehicle.isRemoved()) {
            return;
        }
        DnvVehicleCrewCapability.find(vehicle).ifPresent(
                attachment -> attachment.synchronizeSeats(SBW_CATALOG));
    }

    /**
     * Iterates a copy because untrack and synchronizeVehicle can remove entries during the loop;
     * entries that fail the registered check are untracked instead of synchronized.
     */
    static void synchronizeTracked(MinecraftServer server) {
        Map<UUID, VehicleEntity> vehicles = TRACKED.get(server);
        if (vehicles == null || vehicles.isEmpty()) {
            return;
        }
        for (VehicleEntity vehicle : new ArrayList<>(vehicles.values())) {
            if (!registered(server, vehicle)) {
                untrack(server, vehicle);
                continue;
            }
            synchronizeVehicle(vehicle);
        }
    }

    private static void catalogReloaded() {
        // Sessions of every server are cleared, not just one.
        CONFIG_SESSIONS.values().forEach(DnvVehicleCrewConfigSessions::clear);
        revalidateTrackedVehicles();
    }

    private static void revalidateTrackedVehicles() {
        // Copies the key set since synchronizeTracked can remove a server's entry when its map
        // empties.
        for (MinecraftServer server : new ArrayList<>(TRACKED.keySet())) {
            synchronizeTracked(server);
        }
    }

    private static void tickTrackedAutonomy(MinecraftServer server) {
        Map<UUID, VehicleEntity> vehicles = TRACKED.get(server);
        if (vehicles == null || vehicles.isEmpty()) {
            return;
        }
        // Same registered check as synchronizeTracked, then tickAutonomy on each remaining
        // attachment.
        for (VehicleEntity vehicle : new ArrayList<>(vehicles.values())) {
            if (!registered(server, vehicle)) {
                untrack(server, vehicle);
                continue;
            }
            DnvVehicleCrewCapability.find(vehicle).ifPresent(DnvVehicleCrewAttachment::tickAutonomy);
        }
    }

    private static void track(MinecraftServer server, VehicleEntity vehicle) {
        Map<UUID, VehicleEntity> vehicles = TRACKED.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        // Drops entries holding this same object under another key: a vehicle stored under UUID A
        // whose UUID is now B loses entry A, then is put under B, so each object sits under at
        // most one key, its current UUID.
        vehicles.entrySet().removeIf(entry -> entry.getValue() == vehicle
                && !entry.getKey().equals(vehicle.getUUID()));
        vehicles.put(vehicle.getUUID(), vehicle);
    }

    private static void untrack(MinecraftServer server, VehicleEntity vehicle) {
        // The attachment is cleared before the map lookup, so this happens even when the server
        // has no tracked map.
        DnvVehicleCrewCapability.find(vehicle).ifPresent(DnvVehicleCrewAttachment::clearOnUnload);
        Map<UUID, VehicleEntity> vehicles = TRACKED.get(server);
        if (vehicles == null) {
            return;
        }
        // Removal is by object identity rather than UUID, so an entry under an outdated key is
        // still found.
        vehicles.entrySet().removeIf(entry -> entry.getValue() == vehicle);
        if (vehicles.isEmpty()) {
            TRACKED.remove(server);
        }
    }

    private static DnvVehicleCrewConfigSessions configSessions(MinecraftServer server) {
        // A null server throws NullPointerException with the message "server".
        return CONFIG_SESSIONS.computeIfAbsent(Objects.requireNonNull(server, "server"),
                ignored -> new DnvVehicleCrewConfigSessions());
    }

    /**
     * For each tracked vehicle, invalidates the designation session as ISSUER_UNAVAILABLE when its
     * binding is owned by the player or its active order was issued by the player, then closes
     * that player's config sessions; entities that are not ServerPlayers are ignored.
     */
    private static void clearPlayerPortableState(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        for (VehicleEntity vehicle : trackedVehicles(player.server)) {
            DnvVehicleCrewCapability.find(vehicle).ifPresent(attachment -> {
                DnvEntityDesignationSession session = attachment.combatOrders();
                // The view and the invalidation both use the vehicle level's current game time.
                DnvEntityDesignationSession.View snapshot = session.view(vehicle.level().getGameTime());
                if (snapshot.binding().filter(binding -> binding.ownerId().equals(player.getUUID()))
                        .isPresent() || snapshot.orders().activeOrder()
                                .filter(order -> order.issuerId().equals(player.getUUID())).isPresent()) {
                    session.invalidate(DnvEntityDesignationSession.State.ISSUER_UNAVAILABLE,
                            vehicle.level().getGameTime());
                }
            });
        }
        // Uses get rather than configSessions so no empty store is created for a player who never
        // opened one.
        DnvVehicleCrewConfigSessions sessions = CONFIG_SESSIONS.get(player.server);
        if (sessions != null) {
            sessions.closePlayer(player.getUUID());
        }
    }

    /**
     * Returns empty for an unknown UUID or a vehicle failing the registered check; unlike the tick
     * paths it does not untrack that vehicle.
     */
    static java.util.Optional<VehicleEntity> trackedVehicle(MinecraftServer server, UUID vehicleId) {
        Map<UUID, VehicleEntity> vehicles = TRACKED.get(server);
        if (vehicles == null) {
            return java.util.Optional.empty();
        }
        VehicleEntity vehicle = vehicles.get(vehicleId);
        return vehicle != null && registered(server, vehicle)
                ? java.util.Optional.of(vehicle)
                : java.util.Optional.empty();
    }

    static List<VehicleEntity> trackedVehicles(MinecraftServer server) {
        Map<UUID, VehicleEntity> vehicles = TRACKED.get(server);
        // Returns an immutable copy, so callers cannot change the tracked map; entries are not
        // filtered by the registered check.
        return vehicles == null ? List.of() : List.copyOf(vehicles.values());
    }

    /**
     * Requires the vehicle to be live in a ServerLevel of this server, and the level's lookup by
     * its UUID to return this exact object, so a stale instance whose UUID now resolves to another
     * entity fails.
     */
    private static boolean registered(MinecraftServer server, VehicleEntity vehicle) {
        return !vehicle.isRemoved()
                && vehicle.level() instanceof ServerLevel level
                && level.getServer() == server
                && level.getEntity(vehicle.getUUID()) == vehicle;
    }

    private static DnvVehicleCrewConfigSessions.HandSlot handSlot(InteractionHand hand) {
        // Anything other than MAIN_HAND, including null, maps to OFF_HAND.
        return hand == InteractionHand.MAIN_HAND
                ? DnvVehicleCrewConfigSessions.HandSlot.MAIN_HAND
                : DnvVehicleCrewConfigSessions.HandSlot.OFF_HAND;
    }

    private static InteractionHand interactionHand(DnvVehicleCrewConfigSessions.HandSlot hand) {
        // Anything other than MAIN_HAND, including null, maps to OFF_HAND.
        return hand == DnvVehicleCrewConfigSessions.HandSlot.MAIN_HAND
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
    }

    private static void displayConfigOpenFailure(ServerPlayer player,
                                                 DnvVehicleCrewConfigSessions.Issue issue) {
        // PROFILE_REJECTED and CATALOG_MISMATCH share the platform_changed key; every other issue
        // uses config_failed, and the issue's name is the argument either way.
        String message = issue == DnvVehicleCrewConfigSessions.Issue.PROFILE_REJECTED
                || issue == DnvVehicleCrewConfigSessions.Issue.CATALOG_MISMATCH
                ? "message.doggiesnewvehicle.vehicle_crew_core.platform_changed"
                : "message.doggiesnewvehicle.vehicle_crew_core.config_failed";
        player.displayClientMessage(Component.translatable(message, issue.name()), true);
    }
}

/*
 * Carries the vehicle crew configuration screen between server and client over one channel with
 * four message kinds: the server opens a view, the client commits or cancels it, and the server
 * answers a commit with a response. Messages bound for the client are handed to the client
 * projection on the client thread, and messages bound for the server go to the crew services with
 * the sending player. Every message is matched to its request by a session token. Each encoder and
 * its decoder must keep the same field order, and decoders bound every list count before looping.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewProfile;
import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewClientProjection;
import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewConfigSessions;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoDist;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public final class DnvVehicleCrewConfigNetwork {
    /**
     * Both acceptance checks require the peer's version string to equal this value exactly, so any
     * change here must reach client and server together.
     */
    private static final String PROTOCOL = "2";
    /**
     * Character cap for ids on both write and read; writeUtf throws on a longer string, and
     * readUtf rejects longer input.
     */
    private static final int MAX_ID_LENGTH = 256;
    private static final DnvNeoChannel CHANNEL = DnvNeoChannel.create(
            ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "vehicle_crew_config"),
            () -> PROTOCOL,
            protocol -> PROTOCOL.equals(protocol),
            protocol -> PROTOCOL.equals(protocol));
    /**
     * Set once by initialize under its lock; open and respond read it to drop sends made before
     * the channel has messages registered.
     */
    private static boolean initialized;

    private DnvVehicleCrewConfigNetwork() {}

    /**
     * Registers the four message kinds under discriminators 0 to 3; both sides must register the
     * same classes under the same numbers. A repeat call returns early, so it never registers
     * twice.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        CHANNEL.registerMessage(0, OpenView.class, DnvVehicleCrewConfigNetwork::encodeOpen,
                DnvVehicleCrewConfigNetwork::decodeOpen, DnvVehicleCrewConfigNetwork::handleOpen,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, CommitRequest.class, DnvVehicleCrewConfigNetwork::encodeCommit,
                DnvVehicleCrewConfigNetwork::decodeCommit, DnvVehicleCrewConfigNetwork::handleCommit,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(2, DnvVehicleCrewClientProjection.CommitResponse.class,
                DnvVehicleCrewConfigNetwork::encodeResponse, DnvVehicleCrewConfigNetwork::decodeResponse,
                DnvVehicleCrewConfigNetwork::handleResponse,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(3, CancelRequest.class, DnvVehicleCrewConfigNetwork::encodeCancel,
                DnvVehicleCrewConfigNetwork::decodeCancel, DnvVehicleCrewConfigNetwork::handleCancel,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
        initialized = true;
    }

    /**
     * Does nothing before initialize, so a screen opened too early is lost without an error.
     */
    public static void open(ServerPlayer player, DnvVehicleCrewConfigSessions.View view) {
        if (!initialized) {
            return;
        }
        CHANNEL.send(DnvNeoTargets.PLAYER.with(() -> player), new OpenView(view));
    }

    /**
     * The station and mode name lists are paired by index and are sent only when
     * savedFlightModeName is present; see encodeResponse.
     */
    public static void respond(
            ServerPlayer player,
            UUID token,
            boolean accepted,
            DnvVehicleCrewConfigSessions.Issue issue,
            Optional<String> savedFlightModeName,
            List<String> savedStationIds,
            List<String> savedStationModeNames) {
        if (!initialized) {
            return;
        }
        CHANNEL.send(DnvNeoTargets.PLAYER.with(() -> player), new DnvVehicleCrewClientProjection.CommitResponse(
                token, accepted, issue, savedFlightModeName, savedStationIds, savedStationModeNames));
    }

    /**
     * The CommitRequest constructor runs before sending, so more than 32 stations or a null token,
     * hand or mode throws here on the client.
     */
    @OnlyIn(Dist.CLIENT)
    public static void commit(
            UUID token,
            DnvVehicleCrewConfigSessions.HandSlot hand,
            DnvVehicleCrewProfile.FlightMode flightMode,
            List<DnvVehicleCrewProfile.StationDraft> stations) {
        CHANNEL.sendToServer(new CommitRequest(token, hand, flightMode, stations));
    }

    @OnlyIn(Dist.CLIENT)
    public static void cancel(UUID token) {
        CHANNEL.sendToServer(new CancelRequest(token));
    }

    /**
     * Writes token, hand, core id, vehicle type, current flight mode, allowed flight modes, then
     * per station its id, seat, AI flag, mode and allowed modes; decodeOpen reads the same order.
     */
    private static void encodeOpen(OpenView message, FriendlyByteBuf buffer) {
        DnvVehicleCrewConfigSessions.View view = message.view();
        buffer.writeUUID(view.token());
        buffer.writeEnum(view.hand());
        buffer.writeUUID(view.coreId());
        buffer.writeUtf(view.vehicleTypeId(), MAX_ID_LENGTH);
        buffer.writeEnum(view.flightMode());
        writeEnums(buffer, view.allowedFlightModes());
        // Not capped here, but decodeOpen accepts at most 32 stations.
        buffer.writeVarInt(view.stations().size());
        for (DnvVehicleCrewConfigSessions.StationView station : view.stations()) {
            buffer.writeUtf(station.stationId(), MAX_ID_LENGTH);
            buffer.writeVarInt(station.seatIndex());
            buffer.writeBoolean(station.aiCapable());
            buffer.writeEnum(station.mode());
            writeEnums(buffer, station.allowedModes());
        }
    }

    private static OpenView decodeOpen(FriendlyByteBuf buffer) {
        UUID token = buffer.readUUID();
        DnvVehicleCrewConfigSessions.HandSlot hand = buffer.readEnum(DnvVehicleCrewConfigSessions.HandSlot.class);
        UUID coreId = buffer.readUUID();
        String vehicleTypeId = buffer.readUtf(MAX_ID_LENGTH);
        DnvVehicleCrewProfile.FlightMode flightMode =
                buffer.readEnum(DnvVehicleCrewProfile.FlightMode.class);
        // The cap equals the number of FlightMode constants; with three constants, a count of 4
        // throws.
        List<DnvVehicleCrewProfile.FlightMode> flightModes = readEnums(buffer,
                DnvVehicleCrewProfile.FlightMode.class, DnvVehicleCrewProfile.FlightMode.values().length);
        // Same 32 station limit that CommitRequest enforces in its constructor.
        int stationCount = boundedCount(buffer, 32, "station count");
        List<DnvVehicleCrewConfigSessions.StationView> stations = new ArrayList<>();
        for (int index = 0; index < stationCount; index++) {
            String stationId = buffer.readUtf(MAX_ID_LENGTH);
            int seatIndex = buffer.readVarInt();
            boolean aiCapable = buffer.readBoolean();
            DnvControlAuthority.WeaponMode mode =
                    buffer.readEnum(DnvControlAuthority.WeaponMode.class);
            List<DnvControlAuthority.WeaponMode> modes = readEnums(buffer,
                    DnvControlAuthority.WeaponMode.class, DnvControlAuthority.WeaponMode.values().length);
            stations.add(new DnvVehicleCrewConfigSessions.StationView(
                    stationId, seatIndex, aiCapable, mode, modes));
        }
        return new OpenView(new DnvVehicleCrewConfigSessions.View(
                token, hand, coreId, vehicleTypeId, flightMode, flightModes, stations));
    }

    /**
     * Sends only each station's id and chosen mode; the server is expected to look up the rest
     * from its session by token.
     */
    private static void encodeCommit(CommitRequest message, FriendlyByteBuf buffer) {
        buffer.writeUUID(message.token());
        buffer.writeEnum(message.hand());
        buffer.writeEnum(message.flightMode());
        buffer.writeVarInt(message.stations().size());
        for (DnvVehicleCrewProfile.StationDraft station : message.stations()) {
            buffer.writeUtf(station.stationId(), MAX_ID_LENGTH);
            buffer.writeEnum(station.mode());
        }
    }

    private static CommitRequest decodeCommit(FriendlyByteBuf buffer) {
        UUID token = buffer.readUUID();
        DnvVehicleCrewConfigSessions.HandSlot hand = buffer.readEnum(DnvVehicleCrewConfigSessions.HandSlot.class);
        DnvVehicleCrewProfile.FlightMode flightMode =
                buffer.readEnum(DnvVehicleCrewProfile.FlightMode.class);
        int count = boundedCount(buffer, 32, "station count");
        List<DnvVehicleCrewProfile.StationDraft> stations = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            stations.add(new DnvVehicleCrewProfile.StationDraft(buffer.readUtf(MAX_ID_LENGTH),
                    buffer.readEnum(DnvControlAuthority.WeaponMode.class)));
        }
        return new CommitRequest(token, hand, flightMode, stations);
    }

    private static void encodeResponse(
            DnvVehicleCrewClientProjection.CommitResponse message, FriendlyByteBuf buffer) {
        buffer.writeUUID(message.token());
        buffer.writeBoolean(message.accepted());
        buffer.writeEnum(message.issue());
        // Presence flag; the station lists are written only inside the ifPresent block, so with no
        // flight mode name nothing about stations is sent even if the lists hold entries.
        buffer.writeBoolean(message.savedFlightModeName().isPresent());
        message.savedFlightModeName().ifPresent(savedFlightModeName -> {
            // Mode names are capped at 64 characters, matching the readUtf(64) calls in
            // decodeResponse.
            buffer.writeUtf(savedFlightModeName, 64);
            buffer.writeVarInt(message.savedStationIds().size());
            // Loops over the id list and reads mode names at the same index, so the mode name list
            // must be at least as long as the id list.
            for (int index = 0; index < message.savedStationIds().size(); index++) {
                buffer.writeUtf(message.savedStationIds().get(index), MAX_ID_LENGTH);
                buffer.writeUtf(message.savedStationModeNames().get(index), 64);
            }
        });
    }

    private static DnvVehicleCrewClientProjection.CommitResponse decodeResponse(FriendlyByteBuf buffer) {
        UUID token = buffer.readUUID();
        boolean accepted = buffer.readBoolean();
        DnvVehicleCrewConfigSessions.Issue issue =
                buffer.readEnum(DnvVehicleCrewConfigSessions.Issue.class);
        Optional<String> savedFlightModeName = Optional.empty();
        List<String> savedStationIds = List.of();
        List<String> savedStationModeNames = List.of();
        // Mirrors the presence flag; when it is false the response keeps an empty name and empty
        // lists.
        if (buffer.readBoolean()) {
            savedFlightModeName = Optional.of(buffer.readUtf(64));
            int count = boundedCount(buffer, 32, "saved station count");
            List<String> stationIds = new ArrayList<>();
            List<String> stationModeNames = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                stationIds.add(buffer.readUtf(MAX_ID_LENGTH));
                stationModeNames.add(buffer.readUtf(64));
            }
            // Immutable copies so the response's lists cannot change after decoding.
            savedStationIds = List.copyOf(stationIds);
            savedStationModeNames = List.copyOf(stationModeNames);
        }
        return new DnvVehicleCrewClientProjection.CommitResponse(token, accepted, issue,
                savedFlightModeName, savedStationIds, savedStationModeNames);
    }

    private static void encodeCancel(CancelRequest message, FriendlyByteBuf buffer) {
        buffer.writeUUID(message.token());
    }

    private static CancelRequest decodeCancel(FriendlyByteBuf buffer) {
        return new CancelRequest(buffer.readUUID());
    }

    /**
     * enqueueWork moves the call off the network thread onto the game thread; the nested supplier
     * means the client-only projection is reached only when running on the client.
     */
    private static void handleOpen(OpenView message, Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        context.enqueueWork(() -> DnvNeoDist.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DnvVehicleCrewClientProjection.open(message.view())));
    }

    private static void handleCommit(
            CommitRequest message, Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        // getSender gives null when there is no sending server player, and the commit is then
        // dropped rather than applied to anyone.
        ServerPlayer player = context.getSender();
        if (player != null) {
            context.enqueueWork(() -> DnvVehicleCrewServices.commitCoreConfiguration(player, message));
        }
    }

    private static void handleResponse(DnvVehicleCrewClientProjection.CommitResponse message,
            Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        context.enqueueWork(() -> DnvNeoDist.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DnvVehicleCrewClientProjection.respond(message)));
    }

    private static void handleCancel(
            CancelRequest message, Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        // Same null sender check as handleCommit; a cancel with no player is ignored.
        ServerPlayer player = context.getSender();
        if (player != null) {
            context.enqueueWork(() -> DnvVehicleCrewServices.cancelCoreConfiguration(player, message.token()));
        }
    }

    /**
     * Writes the count followed by each value via writeEnum; readEnums reads them back in list
     * order.
     */
    private static <E extends Enum<E>> void writeEnums(FriendlyByteBuf buffer, List<E> values) {
        buffer.writeVarInt(values.size());
        values.forEach(buffer::writeEnum);
    }

    private static <E extends Enum<E>> List<E> readEnums(
            FriendlyByteBuf buffer, Class<E> type, int maximum) {
        int count = boundedCount(buffer, maximum, "enum count");
        List<E> values = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            values.add(buffer.readEnum(type));
        }
        return List.copyOf(values);
    }

    /**
     * Rejects negative counts as well as large ones, since a varint can decode to a negative int.
     * With maximum 32, a count of 33 throws IllegalArgumentException, aborting the decode before
     * any list is built.
     */
    private static int boundedCount(FriendlyByteBuf buffer, int maximum, String label) {
        int count = buffer.readVarInt();
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException(label + " is outside protocol bounds");
        }
        return count;
    }

    /**
     * Wraps the view so the open message has its own registered class; a null view throws on
     * construction.
     */
    private record OpenView(DnvVehicleCrewConfigSessions.View view) {
        private OpenView { Objects.requireNonNull(view, "view"); }
    }

    /**
     * Public because the crew services receive the decoded request and read its fields and helper
     * methods.
     */
    public record CommitRequest(UUID token, DnvVehicleCrewConfigSessions.HandSlot hand,
                                DnvVehicleCrewProfile.FlightMode flightMode,
                                List<DnvVehicleCrewProfile.StationDraft> stations) {
        public CommitRequest {
            Objects.requireNonNull(token, "token");
            Objects.requireNonNull(hand, "hand");
            Objects.requireNonNull(flightMode, "flightMode");
            // Copies before the size check, so a null list or null element throws from
            // List.copyOf, and later changes to the caller's list do not reach the request.
            stations = List.copyOf(stations);
            if (stations.size() > 32) {
                throw new IllegalArgumentException("too many station updates");
            }
        }

        /**
         * Exposes the flight mode as its enum constant name.
         */
        String flightModeName() { return flightMode.name(); }

        /**
         * Station ids in the order the client sent them, matching stationModeNames index for
         * index.
         */
        List<String> stationIds() {
            return stations.stream().map(DnvVehicleCrewProfile.StationDraft::stationId).toList();
        }

        List<String> stationModeNames() {
            return stations.stream().map(DnvVehicleCrewProfile.StationDraft::modeName).toList();
        }
    }

    /**
     * Carries only the session token; the server side looks up what to cancel from it and the
     * sending player.
     */
    private record CancelRequest(UUID token) {
        private CancelRequest { Objects.requireNonNull(token, "token"); }
    }
}

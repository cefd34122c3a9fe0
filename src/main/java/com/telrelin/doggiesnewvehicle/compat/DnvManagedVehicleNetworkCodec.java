/*
 * Reads and writes the managed vehicle directory messages on a FriendlyByteBuf: the query a client
 * sends, the view the server returns, and their nested selection, detail and weapon parts. Each
 * writer and its reader must list the same fields in the same order with the same string limits,
 * because nothing on the wire names a field. An optional part is written as a presence boolean,
 * followed by its body only when the flag is true. A list is written as a VarInt count followed by
 * its entries. The readers cap list counts, so senders must stay within 64 vehicles and 256
 * weapons.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

final class DnvManagedVehicleNetworkCodec {
    private DnvManagedVehicleNetworkCodec() { }

    static void encode(DnvManagedVehicleDirectory.View view,
                       FriendlyByteBuf buffer) {
        buffer.writeUUID(view.requestId());
        buffer.writeBoolean(view.administrator());
        // The string limits here must match the readUtf limits in decode. A longer string fails
        // when written, and a mismatched limit would reject valid data on read.
        buffer.writeUtf(view.issue(), 96);
        buffer.writeVarInt(view.vehicles().size());
        for (var vehicle : view.vehicles()) {
            buffer.writeUUID(vehicle.vehicleId());
            buffer.writeUtf(vehicle.vehicleTypeId(), 256);
            buffer.writeUtf(vehicle.dimension(), 256);
            buffer.writeInt(vehicle.x());
            buffer.writeInt(vehicle.y());
            buffer.writeInt(vehicle.z());
            buffer.writeUtf(vehicle.flightMode(), 64);
            buffer.writeUtf(vehicle.runtimeState(), 64);
            buffer.writeBoolean(vehicle.teleportAllowed());
            buffer.writeUUID(vehicle.coreId());
            buffer.writeVarLong(vehicle.coreRevision());
        }
        buffer.writeBoolean(view.detail().isPresent());
        view.detail().ifPresent(detail -> writeDetail(detail, buffer));
    }

    static DnvManagedVehicleDirectory.View decode(FriendlyByteBuf buffer) {
        UUID requestId = buffer.readUUID();
        boolean administrator = buffer.readBoolean();
        String issue = buffer.readUtf(96);
        int count = buffer.readVarInt();
        // The count comes from the peer, so it is checked before the loop runs. The server must
        // therefore send at most 64 vehicles per view.
        if (count < 0 || count > 64) {
            throw new IllegalArgumentException(
                    "managed vehicle count is out of bounds");
        }
        List<DnvManagedVehicleDirectory.Vehicle> vehicles = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // buffer in the order encode wrote them: id, type, dimension, x, y, z, flight mode,
            // runtime state, teleport flag, core id, core revision.
            vehicles.add(new DnvManagedVehicleDirectory.Vehicle(
                    buffer.readUUID(), buffer.readUtf(256),
                    buffer.readUtf(256), buffer.readInt(), buffer.readInt(),
                    buffer.readInt(), buffer.readUtf(64), buffer.readUtf(64),
                    buffer.readBoolean(), buffer.readUUID(),
                    buffer.readVarLong()));
        }
        Optional<DnvManagedVehicleDirectory.Detail> detail =
                buffer.readBoolean() ? Optional.of(readDetail(buffer))
                        : Optional.empty();
        return new DnvManagedVehicleDirectory.View(requestId, administrator,
                issue, vehicles, detail);
    }

    /**
     * A query with no selection takes 17 bytes: 16 for the UUID, written as two longs, and 1 for
     * the false flag.
     */
    static void encodeQuery(DnvManagedVehicleDirectory.Query query,
                            FriendlyByteBuf buffer) {
        buffer.writeUUID(query.requestId());
        buffer.writeBoolean(query.selected().isPresent());
        query.selected().ifPresent(selection ->
                writeSelection(selection, buffer));
    }

    static DnvManagedVehicleDirectory.Query decodeQuery(
            FriendlyByteBuf buffer) {
        // The request id is read into a local first, so it is taken from the buffer before the
        // presence flag, matching the order in encodeQuery.
        UUID requestId = buffer.readUUID();
        return new DnvManagedVehicleDirectory.Query(requestId,
                buffer.readBoolean()
                        ? Optional.of(readSelection(buffer))
                        : Optional.empty());
    }

    /**
     * Queries and details share this layout, so changing it changes both messages.
     */
    private static void writeSelection(
            DnvManagedVehicleDirectory.Selection selection,
            FriendlyByteBuf buffer) {
        buffer.writeUUID(selection.vehicleId());
        buffer.writeUtf(selection.dimension(), 256);
        buffer.writeUUID(selection.coreId());
        buffer.writeVarLong(selection.coreRevision());
    }

    private static DnvManagedVehicleDirectory.Selection readSelection(
            FriendlyByteBuf buffer) {
        return new DnvManagedVehicleDirectory.Selection(
                buffer.readUUID(), buffer.readUtf(256),
                buffer.readUUID(), buffer.readVarLong());
    }

    private static void writeDetail(
            DnvManagedVehicleDirectory.Detail detail,
            FriendlyByteBuf buffer) {
        writeSelection(detail.identity(), buffer);
        // writeEnum sends the constant's ordinal as a VarInt, so both sides need the DetailStatus
        // constants in the same order. Reordering them would change what each status decodes to.
        buffer.writeEnum(detail.status());
        buffer.writeBoolean(detail.routeSupported());
        buffer.writeVarLong(detail.sampleAgeTicks());
        buffer.writeVarInt(detail.weapons().size());
        for (var weapon : detail.weapons()) {
            buffer.writeUtf(weapon.stationId(), 160);
            buffer.writeUtf(weapon.weaponName(), 160);
            buffer.writeUtf(weapon.controlOwner(), 64);
            buffer.writeUtf(weapon.gateReason(), 64);
            buffer.writeVarInt(weapon.ammoCount());
            buffer.writeBoolean(weapon.canShoot());
            buffer.writeVarInt(weapon.cooldownTicks());
        }
    }

    private static DnvManagedVehicleDirectory.Detail readDetail(
            FriendlyByteBuf buffer) {
        var identity = readSelection(buffer);
        var status = buffer.readEnum(
                DnvManagedVehicleDirectory.DetailStatus.class);
        boolean supported = buffer.readBoolean();
        long age = buffer.readVarLong();
        int count = buffer.readVarInt();
        // Uses the same guard as the vehicle count, with a cap of 256 weapons per detail.
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException(
                    "vehicle weapon count is out of bounds");
        }
        List<DnvManagedVehicleDirectory.Weapon> weapons = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            weapons.add(new DnvManagedVehicleDirectory.Weapon(
                    buffer.readUtf(160), buffer.readUtf(160),
                    buffer.readUtf(64), buffer.readUtf(64),
                    buffer.readVarInt(), buffer.readBoolean(),
                    buffer.readVarInt()));
        }
        return new DnvManagedVehicleDirectory.Detail(identity, status,
                supported, age, weapons);
    }
}

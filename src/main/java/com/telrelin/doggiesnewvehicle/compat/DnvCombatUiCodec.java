/*
 * Serializes combat control-plane messages, client requests and server views, to and from a
 * FriendlyByteBuf field by field. Each decoder reads in exactly the order its encoder writes, and
 * both share helpers for the vehicle selection, target identity and order, so any layout change
 * must be made on both sides at once. Strings carry maximum lengths, list counts are checked on
 * read, and an optional value is sent as a presence boolean followed by the value only when it is
 * present.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.mission.DnvCombatUi;
import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Bounded UTF-8 wire format for the combat control plane. */
final class DnvCombatUiCodec {
    private DnvCombatUiCodec() {}

    /**
     * The write order here is the request wire layout: id, sequence, selection, expected order
     * revision, operation id, action, optional target.
     */
    static void encodeRequest(DnvCombatUi.Request request, FriendlyByteBuf buffer) {
        buffer.writeUUID(request.requestId());
        buffer.writeVarLong(request.sequence());
        writeSelection(request.selection(), buffer);
        buffer.writeVarLong(request.expectedOrderRevision());
        buffer.writeUUID(request.operationId());
        buffer.writeEnum(request.action());
        writeOptionalTarget(request.target(), buffer);
    }

    /**
     * Java evaluates constructor arguments left to right, which keeps these reads in the order
     * encodeRequest writes. Bytes left after the last field mean the peer used a different layout,
     * so the message is refused instead of being accepted with the rest ignored.
     */
    static DnvCombatUi.Request decodeRequest(FriendlyByteBuf buffer) {
        DnvCombatUi.Request parsed = new DnvCombatUi.Request(buffer.readUUID(), buffer.readVarLong(),
                readSelection(buffer), buffer.readVarLong(), buffer.readUUID(),
                buffer.readEnum(DnvCombatUi.Action.class), readOptionalTarget(buffer));
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("unexpected combat request payload");
        }
        return parsed;
    }

    /**
     * Each string goes out with the same cap decodeView reads it with (96 for result and issues,
     * 160 for labels), and writeUtf rejects a longer string. List sizes are not capped here, but
     * decodeView refuses more than 8 capabilities or 32 targets, so producers must stay within
     * those counts.
     */
    static void encodeView(DnvCombatUi.View view, FriendlyByteBuf buffer) {
        buffer.writeUUID(view.requestId());
        buffer.writeVarLong(view.sequence());
        writeSelection(view.selection(), buffer);
        buffer.writeUtf(view.result(), 96);
        buffer.writeVarLong(view.orderRevision());
        buffer.writeVarLong(view.serverGameTime());
        buffer.writeVarInt(view.capabilities().size());
        for (DnvCombatUi.Capability capability : view.capabilities()) {
            buffer.writeBoolean(capability.entityDesignation());
            buffer.writeBoolean(capability.ready());
            buffer.writeUtf(capability.issue(), 96);
        }
        buffer.writeVarInt(view.targets().size());
        for (DnvCombatUi.Target target : view.targets()) {
            writeTarget(target.identity(), buffer);
            buffer.writeUtf(target.label(), 160);
            buffer.writeBoolean(target.eligible());
            buffer.writeUtf(target.issue(), 96);
        }
        buffer.writeBoolean(view.order().isPresent());
        view.order().ifPresent(order -> writeOrder(order, buffer));
    }

    /**
     * Reads the view in encodeView's order; unlike decodeRequest, it does not check for bytes left
     * after the last field.
     */
    static DnvCombatUi.View decodeView(FriendlyByteBuf buffer) {
        UUID requestId = buffer.readUUID();
        long sequence = buffer.readVarLong();
        DnvManagedVehicleDirectory.Selection selection = readSelection(buffer);
        String result = buffer.readUtf(96);
        long orderRevision = buffer.readVarLong();
        long serverGameTime = buffer.readVarLong();
        // The count is validated before any element is read, so a bad varint fails at once instead
        // of driving the loop.
        int capabilityCount = boundedCount(buffer.readVarInt(), 8,
                "capability");
        List<DnvCombatUi.Capability> capabilities = new ArrayList<>();
        for (int index = 0; index < capabilityCount; index++) {
            capabilities.add(new DnvCombatUi.Capability(buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readUtf(96)));
        }
        // Targets are capped at 32, the same limit the server uses when picking nearby candidates;
        // a count of 33 throws here, while 0 gives an empty list.
        int targetCount = boundedCount(buffer.readVarInt(), 32,
                "target");
        List<DnvCombatUi.Target> targets = new ArrayList<>();
        for (int index = 0; index < targetCount; index++) {
            targets.add(new DnvCombatUi.Target(readTarget(buffer),
                    buffer.readUtf(160), buffer.readBoolean(),
                    buffer.readUtf(96)));
        }
        Optional<DnvCombatUi.Order> order = buffer.readBoolean() ? Optional.of(readOrder(buffer)) : Optional.empty();
        return new DnvCombatUi.View(requestId, sequence, selection, result, orderRevision, serverGameTime,
                capabilities, targets, order);
    }

    /**
     * Order layout: id, revision, optional target, cancellable flag, phase, reason of up to 96
     * chars, expiry game time; readOrder consumes the same sequence.
     */
    private static void writeOrder(DnvCombatUi.Order order, FriendlyByteBuf buffer) {
        buffer.writeUUID(order.orderId());
        buffer.writeVarLong(order.revision());
        writeOptionalTarget(order.target(), buffer);
        buffer.writeBoolean(order.cancellable());
        buffer.writeEnum(order.phase());
        buffer.writeUtf(order.reason(), 96);
        buffer.writeVarLong(order.expiresGameTime());
    }

    private static DnvCombatUi.Order readOrder(FriendlyByteBuf buffer) {
        return new DnvCombatUi.Order(buffer.readUUID(), buffer.readVarLong(), readOptionalTarget(buffer),
                buffer.readBoolean(), buffer.readEnum(DnvCombatUi.Phase.class),
                buffer.readUtf(96), buffer.readVarLong());
    }

    /**
     * Selection layout shared by requests and views: vehicle id, dimension string of up to 256
     * chars, core id, core revision.
     */
    private static void writeSelection(DnvManagedVehicleDirectory.Selection selection, FriendlyByteBuf buffer) {
        buffer.writeUUID(selection.vehicleId());
        buffer.writeUtf(selection.dimension(), 256);
        buffer.writeUUID(selection.coreId());
        buffer.writeVarLong(selection.coreRevision());
    }

    private static DnvManagedVehicleDirectory.Selection readSelection(FriendlyByteBuf buffer) {
        return new DnvManagedVehicleDirectory.Selection(buffer.readUUID(),
                buffer.readUtf(256), buffer.readUUID(), buffer.readVarLong());
    }

    /**
     * An absent target costs one false byte; a present one adds the dimension string and entity
     * UUID written by writeTarget.
     */
    private static void writeOptionalTarget(Optional<DnvCombatUi.TargetIdentity> target, FriendlyByteBuf buffer) {
        buffer.writeBoolean(target.isPresent());
        target.ifPresent(value -> writeTarget(value, buffer));
    }

    private static Optional<DnvCombatUi.TargetIdentity> readOptionalTarget(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? Optional.of(readTarget(buffer)) : Optional.empty();
    }

    private static void writeTarget(DnvCombatUi.TargetIdentity target, FriendlyByteBuf buffer) {
        buffer.writeUtf(target.dimension(), 256);
        buffer.writeUUID(target.entityId());
    }

    private static DnvCombatUi.TargetIdentity readTarget(FriendlyByteBuf buffer) {
        return new DnvCombatUi.TargetIdentity(
                buffer.readUtf(256), buffer.readUUID());
    }

    /**
     * Accepts counts from 0 to maximum inclusive, and a negative varint is rejected too; with
     * maximum 8, a count of 8 passes and 9 throws "combat capability count is out of bounds".
     */
    private static int boundedCount(int count, int maximum, String label) {
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("combat " + label + " count is out of bounds");
        }
        return count;
    }
}

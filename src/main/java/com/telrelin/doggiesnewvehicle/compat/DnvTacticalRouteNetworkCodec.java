/*
 * Serializes the tactical route packets to and from a FriendlyByteBuf: the snapshot, action and
 * commit requests from the client and the route response from the server. Each encode method has a
 * matching decode method that must read fields in exactly the order they were written, because the
 * buffer carries no field tags or lengths per field. Private helpers for the request context,
 * draft reference, projection, snapshot, waypoint list and validation result are shared by several
 * messages, so changing one helper changes every message that embeds it. Optional values are sent
 * as a boolean presence flag, with the value following only when the flag is true. Decoding throws
 * IllegalArgumentException for waypoint or segment counts outside fixed bounds.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.mission.DnvAirRouteValidation;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteProtocol;
import com.telrelin.doggiesnewvehicle.route.DnvRouteWaypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;

final class DnvTacticalRouteNetworkCodec {
    private DnvTacticalRouteNetworkCodec() {
    }

    /**
     * Wire order is context, then the presence flag with the optional draft reference, then the
     * expected revision as a var-long; decodeSnapshotRequest reads them back in that order.
     */
    static void encodeSnapshotRequest(
        DnvTacticalRouteNetwork.SnapshotRequest message,
        FriendlyByteBuf buffer
    ) {
        writeContext(buffer, message.context());
        buffer.writeBoolean(message.reference().isPresent());
        message.reference().ifPresent(reference -> writeReference(buffer, reference));
        // The revision is written whether or not a reference is present, so the decoder can read
        // it without checking the flag.
        buffer.writeVarLong(message.expectedRevision());
    }

    static DnvTacticalRouteNetwork.SnapshotRequest decodeSnapshotRequest(FriendlyByteBuf buffer) {
        DnvTacticalRouteProtocol.RequestContext context = readContext(buffer);
        // The flag must be read before the reference: when it is false no UUID pair follows, and
        // the next bytes are the revision.
        Optional<DnvTacticalRouteDrafts.DraftRef> reference = buffer.readBoolean()
            ? Optional.of(readReference(buffer))
            : Optional.empty();
        return new DnvTacticalRouteNetwork.SnapshotRequest(
            context,
            reference,
            buffer.readVarLong()
        );
    }

    static void encodeActionRequest(
        DnvTacticalRouteNetwork.ActionRequest message,
        FriendlyByteBuf buffer
    ) {
        writeContext(buffer, message.context());
        // writeEnum stores the constant's ordinal as a var-int, so reordering the Action constants
        // changes what existing encoded values mean.
        buffer.writeEnum(message.action());
        writeReference(buffer, message.reference());
        buffer.writeVarLong(message.expectedRevision());
    }

    static DnvTacticalRouteNetwork.ActionRequest decodeActionRequest(
        FriendlyByteBuf buffer
    ) {
        // Java evaluates constructor arguments left to right, so these reads happen in the written
        // order: context, action, reference, revision.
        return new DnvTacticalRouteNetwork.ActionRequest(
            readContext(buffer),
            buffer.readEnum(DnvTacticalRouteProtocol.Action.class),
            readReference(buffer),
            buffer.readVarLong()
        );
    }

    static void encodeCommitRequest(
        DnvTacticalRouteNetwork.CommitRequest message,
        FriendlyByteBuf buffer
    ) {
        writeContext(buffer, message.context());
        writeReference(buffer, message.reference());
        buffer.writeVarLong(message.expectedRevision());
        // Waypoints are written last and without a count check here; readWaypoints rejects a list
        // of more than 32 on the receiving side.
        writeWaypoints(buffer, message.waypoints());
    }

    static DnvTacticalRouteNetwork.CommitRequest decodeCommitRequest(
        FriendlyByteBuf buffer
    ) {
        return new DnvTacticalRouteNetwork.CommitRequest(
            readContext(buffer),
            readReference(buffer),
            buffer.readVarLong(),
            readWaypoints(buffer)
        );
    }

    /**
     * Wire order is context, action, accepted, replayed and issue, followed by the projection and
     * then the validation, each behind its own presence flag.
     */
    static void encodeResponse(
        DnvTacticalRouteProtocol.RouteResponse message,
        FriendlyByteBuf buffer
    ) {
        writeContext(buffer, message.context());
        buffer.writeEnum(message.action());
        buffer.writeBoolean(message.accepted());
        buffer.writeBoolean(message.replayed());
        buffer.writeEnum(message.issue());
        buffer.writeBoolean(message.projection().isPresent());
        message.projection().ifPresent(projection -> writeProjection(buffer, projection));
        buffer.writeBoolean(message.validation().isPresent());
        message.validation().ifPresent(validation -> writeValidation(buffer, validation));
    }

    static DnvTacticalRouteProtocol.RouteResponse decodeResponse(
        FriendlyByteBuf buffer
    ) {
        DnvTacticalRouteProtocol.RequestContext context = readContext(buffer);
        DnvTacticalRouteProtocol.Action action = buffer.readEnum(
            DnvTacticalRouteProtocol.Action.class
        );
        boolean accepted = buffer.readBoolean();
        boolean replayed = buffer.readBoolean();
        // The issue is read at its wire position even though it is the last argument of the
        // RouteResponse constructor; the locals keep the read order separate from the argument
        // order.
        DnvTacticalRouteDrafts.Issue issue = buffer.readEnum(
            DnvTacticalRouteDrafts.Issue.class
        );
        Optional<DnvTacticalRouteDrafts.DraftProjection> projection = buffer.readBoolean()
            ? Optional.of(readProjection(buffer))
            : Optional.empty();
        Optional<DnvAirRouteValidation.Result> validation = buffer.readBoolean()
            ? Optional.of(readValidation(buffer))
            : Optional.empty();
        return new DnvTacticalRouteProtocol.RouteResponse(
            context,
            action,
            accepted,
            replayed,
            projection,
            validation,
            issue
        );
    }

    /**
     * Writes the overall status, reason, sample count and budget, then the segment count, then for
     * each segment its index, status, reason, range start and end fractions as doubles, and the
     * range's sample count. The segment count is not checked here; readValidation accepts 0
     * through 31.
     */
    private static void writeValidation(
        FriendlyByteBuf buffer,
        DnvAirRouteValidation.Result validation
    ) {
        buffer.writeEnum(validation.status());
        buffer.writeEnum(validation.reason());
        buffer.writeVarInt(validation.sampleCount());
        buffer.writeVarInt(validation.sampleBudget());
        buffer.writeVarInt(validation.segments().size());
        for (DnvAirRouteValidation.SegmentResult segment : validation.segments()) {
            buffer.writeVarInt(segment.segmentIndex());
            buffer.writeEnum(segment.status());
            buffer.writeEnum(segment.reason());
            buffer.writeDouble(segment.sampleRange().startFraction());
            buffer.writeDouble(segment.sampleRange().endFraction());
            buffer.writeVarInt(segment.sampleRange().sampleCount());
        }
    }

    private static DnvAirRouteValidation.Result readValidation(FriendlyByteBuf buffer) {
        DnvAirRouteValidation.Status status = buffer.readEnum(DnvAirRouteValidation.Status.class);
        DnvAirRouteValidation.Reason reason = buffer.readEnum(DnvAirRouteValidation.Reason.class);
        int sampleCount = buffer.readVarInt();
        int sampleBudget = buffer.readVarInt();
        int segmentCount = buffer.readVarInt();
        // The count is checked before the loop, so a malformed value fails fast instead of driving
        // the loop; for example 31 is accepted and 32 throws. Only the segment count is
        // range-checked; sampleCount and sampleBudget are taken as read.
        if (
            segmentCount < 0
                || segmentCount > 31
        ) {
            throw new IllegalArgumentException(
                "AIR route validation segment count is outside protocol bounds"
            );
        }
        List<DnvAirRouteValidation.SegmentResult> segments = new ArrayList<>();
        for (int index = 0; index < segmentCount; index++) {
            // Left-to-right argument evaluation makes these six reads follow writeValidation's
            // per-segment order exactly.
            segments.add(new DnvAirRouteValidation.SegmentResult(
                buffer.readVarInt(),
                buffer.readEnum(DnvAirRouteValidation.Status.class),
                buffer.readEnum(DnvAirRouteValidation.Reason.class),
                new DnvAirRouteValidation.SampleRange(
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readVarInt()
                )
            ));
        }
        // The constructor takes the segments before the sample count and budget, while on the wire
        // they come after; the locals keep the two orders independent.
        return new DnvAirRouteValidation.Result(
            status,
            reason,
            segments,
            sampleCount,
            sampleBudget
        );
    }

    private static void writeContext(
        FriendlyByteBuf buffer,
        DnvTacticalRouteProtocol.RequestContext context
    ) {
        // Every message begins with this context: a 16-byte UUID followed by the sequence as a
        // var-long.
        buffer.writeUUID(context.requestId());
        buffer.writeVarLong(context.sequence());
    }

    private static DnvTacticalRouteProtocol.RequestContext readContext(
        FriendlyByteBuf buffer
    ) {
        return new DnvTacticalRouteProtocol.RequestContext(
            buffer.readUUID(),
            buffer.readVarLong()
        );
    }

    private static void writeReference(
        FriendlyByteBuf buffer,
        DnvTacticalRouteDrafts.DraftRef reference
    ) {
        // The core id is written before the draft id, and readReference passes them to DraftRef in
        // that same order.
        buffer.writeUUID(reference.coreId());
        buffer.writeUUID(reference.draftId());
    }

    private static DnvTacticalRouteDrafts.DraftRef readReference(
        FriendlyByteBuf buffer
    ) {
        return new DnvTacticalRouteDrafts.DraftRef(
            buffer.readUUID(),
            buffer.readUUID()
        );
    }

    /**
     * Writes the reference, then the snapshot, then the vehicle binding's dimension, core id and
     * vehicle id, and finally the ordinal and the total draft count as var-ints.
     */
    private static void writeProjection(
        FriendlyByteBuf buffer,
        DnvTacticalRouteDrafts.DraftProjection projection
    ) {
        writeReference(buffer, projection.reference());
        writeSnapshot(buffer, projection.snapshot());
        // writeUtf with a limit of 256 throws for a longer string, and readUtf(256) rejects longer
        // input, so both sides share the same cap.
        buffer.writeUtf(projection.binding().dimension(), 256);
        buffer.writeUUID(projection.binding().coreId());
        buffer.writeUUID(projection.binding().vehicleId());
        buffer.writeVarInt(projection.ordinal());
        buffer.writeVarInt(projection.totalDrafts());
    }

    private static DnvTacticalRouteDrafts.DraftProjection readProjection(
        FriendlyByteBuf buffer
    ) {
        DnvTacticalRouteDrafts.DraftRef reference = readReference(buffer);
        DnvTacticalRouteDrafts.Snapshot snapshot = readSnapshot(buffer);
        DnvTacticalRouteDrafts.VehicleBinding binding =
            new DnvTacticalRouteDrafts.VehicleBinding(
                buffer.readUtf(256),
                buffer.readUUID(),
                buffer.readUUID()
            );
        // The two trailing var-ints are read as ordinal and then totalDrafts, matching the write
        // order through left-to-right evaluation.
        return new DnvTacticalRouteDrafts.DraftProjection(
            reference,
            snapshot,
            binding,
            buffer.readVarInt(),
            buffer.readVarInt()
        );
    }

    private static void writeSnapshot(
        FriendlyByteBuf buffer,
        DnvTacticalRouteDrafts.Snapshot snapshot
    ) {
        // A snapshot is its revision, its dimension (capped at 256 characters) and its waypoint
        // list, in that order.
        buffer.writeVarLong(snapshot.revision());
        buffer.writeUtf(snapshot.dimension(), 256);
        writeWaypoints(buffer, snapshot.waypoints());
    }

    private static DnvTacticalRouteDrafts.Snapshot readSnapshot(
        FriendlyByteBuf buffer
    ) {
        return new DnvTacticalRouteDrafts.Snapshot(
            buffer.readVarLong(),
            buffer.readUtf(256),
            readWaypoints(buffer)
        );
    }

    private static void writeWaypoints(
        FriendlyByteBuf buffer,
        List<DnvRouteWaypoint> waypoints
    ) {
        // The count prefix is followed by three doubles per waypoint, which is 24 bytes each; for
        // example, 32 waypoints take 768 bytes plus the var-int count. This writer does not
        // enforce the 32-waypoint limit.
        buffer.writeVarInt(waypoints.size());
        for (DnvRouteWaypoint waypoint : waypoints) {
            buffer.writeDouble(waypoint.x());
            buffer.writeDouble(waypoint.y());
            buffer.writeDouble(waypoint.z());
        }
    }

    private static List<DnvRouteWaypoint> readWaypoints(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // readVarInt can return a negative int from malformed bytes, so both ends of the 0 to 32
        // range are checked before the loop runs.
        if (
            count < 0
                || count > 32
        ) {
            throw new IllegalArgumentException(
                "route waypoint count is outside protocol bounds"
            );
        }
        List<DnvRouteWaypoint> waypoints = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            waypoints.add(new DnvRouteWaypoint(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()
            ));
        }
        // Returns an unmodifiable copy, so a decoded message's waypoint list cannot be changed
        // through the returned reference.
        return List.copyOf(waypoints);
    }
}

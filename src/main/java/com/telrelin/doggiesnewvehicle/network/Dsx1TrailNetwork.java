/*
 * Carries trail segments from server to client over one client-bound channel registered at common
 * setup. send builds a Segment stamped with the level's dimension and game time, then sends it to
 * each player within 256 blocks of the segment. The client handler runs on the main thread and
 * passes each decoded segment to the consumer given to installClient, or drops it if no consumer
 * is installed. Segment's constructor checks every field, so both send and decode reject bad
 * samples.
 */
package com.telrelin.doggiesnewvehicle.network;

import com.telrelin.doggiesnewvehicle.api.combat.DnvNativeShotVisual;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoTargets;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/** Sends DSX-1 trail segments to clients near them. */
@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD)
public final class Dsx1TrailNetwork {
    private static DnvNeoChannel channel;
    private static volatile Consumer<Segment> sink;

    private Dsx1TrailNetwork() {}

    public record Segment(
            ResourceLocation dimension, UUID trail, int sequence,
            long tick, Vec3 from, Vec3 to) {
        public Segment {
            // Sequence must be 0 to 127 and tick must be non-negative. Because decode also builds
            // segments through this constructor, a malformed packet fails while decoding.
            if (dimension == null || dimension.toString().length() > 256
                    || trail == null || sequence < 0 || sequence >= 128 || tick < 0
                    || !validSegment(from, to)) {
                throw new IllegalArgumentException("Invalid trail sample");
            }
        }
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        channel = DnvNeoChannel.create(
            ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "dsx1_trails"), () -> "1",
            "1"::equals, "1"::equals);
        channel.registerMessage(0, Segment.class, Dsx1TrailNetwork::encode,
            Dsx1TrailNetwork::decode, (s, supplier) -> {
                DnvNeoChannel.Context context = supplier.get();
                context.enqueueWork(() -> {
                    Consumer<Segment> current = sink;
                    if (current != null) current.accept(s);
                });
            }, Optional.of(DnvNeoChannel.Direction.PLAY_TO_CLIENT));
    }

    public static void installClient(Consumer<Segment> consumer) {
        sink = Objects.requireNonNull(consumer);
    }

    public static void send(
            ServerLevel level, UUID trail, int sequence, Vec3 from, Vec3 to) {
        // Nothing is sent before setup has created the channel, or when the shared shot-visual
        // check refuses the segment. A sequence outside 0 to 127 still throws from the
        // constructor.
        if (channel == null || !validSegment(from, to)) return;
        Segment sample = new Segment(
            level.dimension().location(), trail, sequence, level.getGameTime(), from, to);
        for (ServerPlayer player : level.players()) {
            if (distanceSquared(player.position(), from, to) <= 256d * 256d) {
                channel.send(DnvNeoTargets.PLAYER.with(() -> player), sample);
            }
        }
    }

    public static boolean validSegment(Vec3 from, Vec3 to) {
        return DnvNativeShotVisual.validSegment(from, to);
    }

    /**
     * Returns the squared distance from the point to the nearest point of the segment, found by
     * projecting onto the segment and clamping t to the range 0 to 1. Example: with from (0,0,0)
     * and to (10,0,0), point (5,3,0) gives t 0.5 and a result of 9, and point (-4,0,0) clamps to t
     * 0 and gives 16. A near-zero-length segment measures to from.
     */
    private static double distanceSquared(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        double length = delta.lengthSqr();
        double t = length < 1e-12 ? 0
            : Math.max(0, Math.min(1, point.subtract(from).dot(delta) / length));
        return point.distanceToSqr(from.add(delta.scale(t)));
    }

    /**
     * The field order here must match decode exactly.
     */
    public static void encode(Segment s, FriendlyByteBuf b) {
        b.writeResourceLocation(s.dimension); b.writeUUID(s.trail);
        b.writeVarInt(s.sequence); b.writeLong(s.tick);
        b.writeDouble(s.from.x); b.writeDouble(s.from.y); b.writeDouble(s.from.z);
        b.writeDouble(s.to.x); b.writeDouble(s.to.y); b.writeDouble(s.to.z);
    }

    public static Segment decode(FriendlyByteBuf b) {
        return new Segment(b.readResourceLocation(), b.readUUID(), b.readVarInt(), b.readLong(),
            new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
            new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
    }
}

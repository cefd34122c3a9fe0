/*
 * Provides named message channels over NeoForge's payload registration. create checks the protocol
 * version and records the channel in a global list. registerMessage gives each message class its
 * own payload type and codec, and queues a registration callback. install hooks registerPayloads
 * onto the mod bus, and when RegisterPayloadHandlersEvent fires it runs each channel's queued
 * callbacks once. Messages must therefore be registered before that event; afterwards
 * registerMessage throws. To send, the message's runtime class is looked up to find its payload
 * type, and the declared direction is enforced.
 */
package com.telrelin.doggiesnewvehicle.neoforge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DnvNeoChannel {
    /**
     * All created channels. create reads and appends under the class lock and rejects any id
     * already present.
     */
    private static final List<DnvNeoChannel> CHANNELS = new ArrayList<>();

    private final ResourceLocation id;
    private final String version;
    /**
     * Keyed by the exact runtime class, because wrap looks up message.getClass(), so an instance
     * of a subclass of a registered type is not found.
     */
    private final Map<Class<?>, Entry> messages = new LinkedHashMap<>();
    /**
     * Indices already used on this channel. Set.add returns false on a repeat, which
     * registerMessage treats as a duplicate.
     */
    private final Set<Integer> ids = new HashSet<>();
    /**
     * Deferred per-message registrations, run only when the payload event reaches
     * registerPayloads.
     */
    private final List<Consumer<RegisterPayloadHandlersEvent>> registrations = new ArrayList<>();

    /**
     * Set once the callbacks have run. After that, registerMessage refuses new messages and a
     * second payload event throws.
     */
    private boolean registered;

    private DnvNeoChannel(ResourceLocation id, String version) {
        this.id = id;
        this.version = version;
    }

    public static synchronized DnvNeoChannel create(
            ResourceLocation id,
            Supplier<String> version,
            Predicate<String> clientVersion,
            Predicate<String> serverVersion) {
        // The version is read once, and both predicates must accept it; for example, a supplier of
        // "1" with "1".equals checks passes.
        String current = version.get();
        if (!clientVersion.test(current) || !serverVersion.test(current)) {
            throw new IllegalArgumentException("Channel rejects its own protocol: " + id);
        }
        if (CHANNELS.stream().anyMatch(channel -> channel.id.equals(id))) {
            throw new IllegalStateException("Duplicate channel: " + id);
        }
        DnvNeoChannel channel = new DnvNeoChannel(id, current);
        CHANNELS.add(channel);
        return channel;
    }

    public static void install(IEventBus modBus) {
        modBus.addListener(DnvNeoChannel::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Iterates a snapshot, so channels created while the callbacks run are not visited in this
        // pass.
        for (DnvNeoChannel channel : List.copyOf(CHANNELS)) {
            if (channel.registered) {
                throw new IllegalStateException("Duplicate payload registration");
            }
            channel.registrations.forEach(registration -> registration.accept(event));
            channel.registered = true;
        }
    }

    public <M> void registerMessage(
            int index,
            Class<M> type,
            BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<Context>> handler,
            Optional<Direction> direction) {
        // Short-circuit order matters: the index is recorded in ids only if the channel is not yet
        // registered and the class is new.
        if (registered || messages.containsKey(type) || !ids.add(index))
            throw new IllegalStateException("Duplicate or late packet in " + id + ": " + index);

        // An empty Optional throws NoSuchElementException here, after the index has already been
        // recorded.
        Direction actual = direction.orElseThrow();
        // Each message gets its own payload id, the channel path plus "/" plus the index; for
        // example, doggiesnewvehicle:vehicle_mode with index 0 gives
        // doggiesnewvehicle:vehicle_mode/0.
        CustomPacketPayload.Type<Envelope> payloadType = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "/" + index));
        // Encoding writes only the inner message. Decoding rebuilds the Envelope with this payload
        // type, so the receiver sees the same type it was registered under.
        StreamCodec<RegistryFriendlyByteBuf, Envelope> codec = StreamCodec.of(
                (buffer, envelope) -> encoder.accept(type.cast(envelope.message()), buffer),
                buffer -> new Envelope(payloadType, decoder.apply(buffer)));
        messages.put(type, new Entry(payloadType, actual, codec));

        // Each call builds a new Context supplier around the NeoForge context, and the message is
        // cast back to the registered class.
        IPayloadHandler<Envelope> payloadHandler = (envelope, context) -> handler.accept(
                type.cast(envelope.message()), () -> new Context(context));
        registrations.add(event -> {
            // The registrar is obtained with this channel's version string for every message.
            PayloadRegistrar registrar = event.registrar(version);
            if (actual == Direction.PLAY_TO_SERVER) {
                registrar.playToServer(payloadType, codec, payloadHandler);
            } else {
                registrar.playToClient(payloadType, codec, payloadHandler);
            }
        });
    }

    private Envelope wrap(Object message, Direction direction) {
        // Throws unless the message's exact class was registered with the same direction, so a
        // client-bound message cannot be sent to the server, and the reverse.
        Entry entry = messages.get(message.getClass());
        if (entry == null || entry.direction != direction)
            throw new IllegalArgumentException("Unregistered packet or wrong direction in " + id);
        return new Envelope(entry.type, message);
    }

    public void sendToServer(Object message) {
        PacketDistributor.sendToServer(wrap(message, Direction.PLAY_TO_SERVER));
    }

    /**
     * The distributor decides who receives the payload; for example, a consumer built by
     * DnvNeoTargets.
     */
    public void send(Consumer<CustomPacketPayload> distributor, Object message) {
        distributor.accept(wrap(message, Direction.PLAY_TO_CLIENT));
    }

    public record Context(IPayloadContext payload) {
        public ServerPlayer getSender() {
            // Returns null when the context's player is not a ServerPlayer.
            return payload.player() instanceof ServerPlayer player ? player : null;
        }

        public void enqueueWork(Runnable work) {
            payload.enqueueWork(work);
        }
    }

    public enum Direction {PLAY_TO_SERVER, PLAY_TO_CLIENT}

    /**
     * One record class serves every message. The type component supplies
     * CustomPacketPayload.type(), telling the network layer which registered payload it is.
     */
    public record Envelope(CustomPacketPayload.Type<Envelope> type,
                           Object message) implements CustomPacketPayload {}

    private record Entry(CustomPacketPayload.Type<Envelope> type,
                         Direction direction,
                         StreamCodec<RegistryFriendlyByteBuf, Envelope> codec) {}
}

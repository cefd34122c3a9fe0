// Stand-in for NeoForge's PayloadRegistrar: keeps each registered payload type with its codec, handler and direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registrations are kept process-wide by payload id, so whoever carries a payload sent through
 * PacketDistributor can hand it to its handler with handle(payload, player).
 */
public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTRATIONS.put(type.id(), new Registration<>(type, codec, handler, true, version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTRATIONS.put(type.id(), new Registration<>(type, codec, handler, false, version));
        return this;
    }

    /** The registration for a payload id, or null. */
    public static Registration<?> find(ResourceLocation id) {
        return REGISTRATIONS.get(id);
    }

    /**
     * Gives a payload to its registered handler as if received from (server-bound) or by
     * (client-bound) the player. Like a real connection, the payload is first written with its
     * codec into a buffer and read back, and the handler gets the copy; the context's
     * enqueueWork runs the work at once.
     */
    @SuppressWarnings("unchecked")
    public static void handle(CustomPacketPayload payload, Player player) {
        Registration<CustomPacketPayload> registration =
                (Registration<CustomPacketPayload>) REGISTRATIONS.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("No handler registered for payload " + payload.type().id());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        CustomPacketPayload received = registration.codec().decode(buffer);
        IPayloadContext context = () -> player;
        registration.handler().handle(received, context);
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer,
            String version) {
    }
}

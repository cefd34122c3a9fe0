/*
 * Carries platform gun requests from client to server. The client helpers wrap a toggle or a fire
 * target in an ActionRequest, which encode and decode move over a channel that initialize
 * registers once. handle queues dispatch for the sending player. dispatch finds the platform by
 * UUID in the sender's level, claims, releases or fires, and reports the outcome to the player as
 * a translated message.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public final class DnvHoverPlatformGunNetwork {
    private static final String PROTOCOL = "1";
    /**
     * The network version and both acceptance checks all use PROTOCOL, so the two sides connect on
     * this channel only when both report the same string.
     */
    private static final DnvNeoChannel CHANNEL = DnvNeoChannel.create(
            ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "hover_platform_gun"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    private static boolean initialized;

    private DnvHoverPlatformGunNetwork() {}

    /**
     * synchronized plus the flag make repeated calls harmless; message id 0 is registered once,
     * for client-to-server play traffic only.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        CHANNEL.registerMessage(0, ActionRequest.class, DnvHoverPlatformGunNetwork::encode,
                DnvHoverPlatformGunNetwork::decode, DnvHoverPlatformGunNetwork::handle,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
        initialized = true;
    }

    @OnlyIn(Dist.CLIENT)
    public static void toggle(UUID platformId) {
        // Toggle needs no target, so a zero vector fills the field that is always encoded.
        CHANNEL.sendToServer(new ActionRequest(Action.TOGGLE, platformId, Vec3.ZERO));
    }

    @OnlyIn(Dist.CLIENT)
    public static void fire(UUID platformId, Vec3 target) {
        CHANNEL.sendToServer(new ActionRequest(Action.FIRE, platformId, target));
    }

    private enum Action { TOGGLE, FIRE }

    private record ActionRequest(Action action, UUID platformId, Vec3 target) {
        /**
         * Validation runs when sending and when decoding, so a received packet with a null or
         * non-finite field throws instead of reaching dispatch.
         */
        private ActionRequest {
            if (action == null || platformId == null || target == null || !Double.isFinite(target.x)
                    || !Double.isFinite(target.y) || !Double.isFinite(target.z)) {
                throw new IllegalArgumentException("invalid platform gun request");
            }
        }
    }

    /**
     * Field order must match decode exactly: action, UUID, then x, y, z.
     */
    private static void encode(ActionRequest message, FriendlyByteBuf buffer) {
        buffer.writeEnum(message.action());
        buffer.writeUUID(message.platformId());
        buffer.writeDouble(message.target().x);
        buffer.writeDouble(message.target().y);
        buffer.writeDouble(message.target().z);
    }

    private static ActionRequest decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the three reads fill x, y and z in written
        // order.
        return new ActionRequest(buffer.readEnum(Action.class), buffer.readUUID(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    private static void handle(ActionRequest message, Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Requests with no sending player are dropped.
        if (player != null) {
            context.enqueueWork(() -> dispatch(player, message));
        }
    }

    private static void dispatch(ServerPlayer player, ActionRequest message) {
        // The lookup uses the sender's current level, so a platform in another dimension counts as
        // unavailable.
        if (!(player.serverLevel().getEntity(message.platformId()) instanceof DnvHoverRoutePlatformEntity platform)) {
            player.sendSystemMessage(Component.translatable("message.doggiesnewvehicle.hover_route_platform.unavailable"));
            return;
        }
        if (message.action() == Action.TOGGLE) {
            // Toggling releases when the player already holds a session on this platform, and
            // claims one otherwise.
            boolean release = DnvHoverPlatformWeapons.activeSession(player, platform);
            DnvHoverPlatformWeapons.SessionIssue issue = release
                    ? DnvHoverPlatformWeapons.release(player)
                    : DnvHoverPlatformWeapons.claim(player, platform);
            // The translation key ends with the issue constant's name, so renaming a constant
            // changes the key it resolves to.
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.gun." + (release ? "release." : "claim.")
                            + issue.name()));
            return;
        }
        DnvHoverPlatformWeapons.ShotIssue issue = DnvHoverPlatformWeapons.fire(player, platform, message.target());
        player.sendSystemMessage(Component.translatable(
                "message.doggiesnewvehicle.hover_route_platform.gun.fire." + issue.name()));
    }
}

/*
 * Registers the remote weapon management menu type and a versioned network channel carrying three
 * messages: requests and closes from client to server, and responses from server to client. Server
 * handlers capture the sender, then on the main thread check that the player's open container is a
 * DnvRemoteWeaponMenu and hand the message to it. Replies go back to the same player through send.
 * initialize runs once and installs send hooks into DnvRemoteWeaponUi, so client code can send
 * without holding the channel.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponMenu;
import com.telrelin.doggiesnewvehicle.api.rws.DnvRemoteWeaponUi;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoTargets;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD)
public final class DnvRemoteWeaponUiNetwork {
    /**
     * The channel is built to accept only this exact version string, on both the client and the
     * server side.
     */
    static final String PROTOCOL = "7";
    private static DnvNeoChannel channel;

    private DnvRemoteWeaponUiNetwork() {
    }

    @SubscribeEvent
    public static void register(final RegisterEvent event) {
        event.register(
            Registries.MENU,
            helper -> helper.register(
                ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "remote_weapon_management"),
                DnvRemoteWeaponMenu.TYPE
            )
        );
    }

    @SubscribeEvent
    public static void setup(final FMLCommonSetupEvent event) {
        initialize();
    }

    /**
     * Synchronized with a null check, so repeat calls (from setup or elsewhere) return early
     * instead of registering the messages a second time.
     */
    public static synchronized void initialize() {
        if (channel != null) {
            return;
        }
        channel = DnvNeoChannel.create(
            ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "rws_management"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
        );
        // The numbers 0, 1 and 2 are the message ids, and each one is bound to a single class and
        // direction; both sides must use the same mapping.
        channel.registerMessage(
            0,
            DnvRemoteWeaponUi.Request.class,
            DnvRemoteWeaponUiCodec::encodeRequest,
            DnvRemoteWeaponUiCodec::decodeRequest,
            DnvRemoteWeaponUiNetwork::request,
            Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER)
        );
        channel.registerMessage(
            1,
            DnvRemoteWeaponUi.Response.class,
            DnvRemoteWeaponUiCodec::encodeResponse,
            DnvRemoteWeaponUiCodec::decodeResponse,
            DnvRemoteWeaponUiNetwork::response,
            Optional.of(DnvNeoChannel.Direction.PLAY_TO_CLIENT)
        );
        channel.registerMessage(
            2,
            DnvRemoteWeaponUi.Close.class,
            DnvRemoteWeaponUiCodec::encodeClose,
            DnvRemoteWeaponUiCodec::decodeClose,
            DnvRemoteWeaponUiNetwork::close,
            Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER)
        );
        // Both hooks read the static channel field when they run, so they work only after this
        // method has assigned it.
        DnvRemoteWeaponUi.installSender(request -> channel.sendToServer(request));
        DnvRemoteWeaponUi.installCloser(request -> channel.sendToServer(request));
    }

    private static void request(final DnvRemoteWeaponUi.Request request, final Supplier<DnvNeoChannel.Context> context) {
        // The sender is read on the network thread, while the menu check waits for the queued task
        // so it sees the player's current container.
        DnvNeoChannel.Context value = context.get();
        ServerPlayer player = value.getSender();
        value.enqueueWork(() -> {
            // The request is dropped without a reply when there is no sender or the open menu is
            // not a remote weapon menu, for example if the player closed it before the packet
            // arrived.
            if (player == null || !(player.containerMenu instanceof DnvRemoteWeaponMenu menu)) {
                return;
            }
            DnvRemoteWeaponUi.Response response = menu.handle(player, request);
            // A null result from handle means nothing is sent back.
            if (response != null) {
                send(player, response);
            }
        });
    }

    private static void response(final DnvRemoteWeaponUi.Response response, final Supplier<DnvNeoChannel.Context> context) {
        // Client side: the response is passed to DnvRemoteWeaponUi on the main thread.
        context.get().enqueueWork(() -> DnvRemoteWeaponUi.receive(response));
    }

    private static void close(final DnvRemoteWeaponUi.Close request, final Supplier<DnvNeoChannel.Context> context) {
        DnvNeoChannel.Context value = context.get();
        ServerPlayer player = value.getSender();
        value.enqueueWork(() -> {
            // Same guard as request, but close never sends a reply.
            if (player != null && player.containerMenu instanceof DnvRemoteWeaponMenu menu) {
                menu.close(player, request);
            }
        });
    }

    /**
     * channel stays null until initialize runs, so an earlier call fails with a
     * NullPointerException.
     */
    static void send(final ServerPlayer player, final DnvRemoteWeaponUi.Response response) {
        channel.send(DnvNeoTargets.PLAYER.with(() -> player), response);
    }
}

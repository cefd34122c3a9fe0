/*
 * Wires up the platform's client side and turns key presses into server requests. On the mod bus,
 * it installs a route-response callback during setup. That callback hands each response to the
 * current screen, but only if that screen is a tactical route view. The same bus registers the
 * platform renderer and three key mappings; the gun toggle and mode keys both default to G. The
 * nested InputEvents class listens on the game bus and polls these keys on every client tick.
 * Requests are sent only when the player is riding a matching vehicle and has no screen open.
 */
package com.telrelin.doggiesnewvehicle.platform.client;

import com.telrelin.doggiesnewvehicle.api.DnvVehicleModeSwitch;
import com.telrelin.doggiesnewvehicle.compat.DnvHoverPlatformGunNetwork;
import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteClientProjection;
import com.telrelin.doggiesnewvehicle.network.DnvVehicleModeNetwork;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteView;
import com.telrelin.doggiesnewvehicle.platform.DnvPlatformContent;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DnvPlatformClientEvents {
    private static final KeyMapping TOGGLE_GUN = new KeyMapping(
            "key.doggiesnewvehicle.hover_gun.toggle",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            "key.categories.doggiesnewvehicle.platform"
    );
    private static final KeyMapping FIRE_GUN = new KeyMapping(
            "key.doggiesnewvehicle.hover_gun.fire",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_H,
            "key.categories.doggiesnewvehicle.platform"
    );
    /** The mode key of the vehicles that switch modes (Blizzard); Libertad's helm reuses it by name. */
    private static final KeyMapping VEHICLE_MODE = new KeyMapping(
            "key.doggiesnewvehicle.blizzard_mode",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            "key.categories.doggiesnewvehicle"
    );

    private DnvPlatformClientEvents() {
    }

    @SubscribeEvent
    public static void setupClient(FMLClientSetupEvent event) {
        // enqueueWork moves installation onto the main thread after parallel setup. The screen is
        // read when each response arrives, so a response that comes in while no route view is open
        // is dropped.
        event.enqueueWork(() -> DnvTacticalRouteClientProjection.install(response -> {
            Screen screen = Minecraft.getInstance().screen;
            if (screen instanceof DnvTacticalRouteView view) {
                view.dnv$acceptRouteResponse(response);
            }
        }));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(
                DnvPlatformContent.HOVER_ROUTE_PLATFORM.get(),
                DnvHoverRoutePlatformRenderer::new
        );
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_GUN);
        event.register(FIRE_GUN);
        event.register(VEHICLE_MODE);
    }

    /**
     * No bus is given, so this class listens on the game bus, where client tick events fire.
     */
    @EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
    public static final class InputEvents {
        /**
         * Holds the platform for which the controls hint was last shown. It is cleared whenever
         * the player is not riding a platform, so dismounting and remounting the same platform
         * shows the hint again.
         */
        private static UUID lastPlatform;

        private InputEvents() {
        }

        /** A press asks the server to switch the mode of the ridden vehicle; presses elsewhere are dropped. */
        @SubscribeEvent
        public static void vehicleMode(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            // Every queued click is drained each tick, so presses made in a menu or on foot never
            // replay later.
            while (VEHICLE_MODE.consumeClick()) {
                if (minecraft.player != null && minecraft.screen == null
                        && minecraft.player.getVehicle() instanceof DnvVehicleModeSwitch) {
                    DnvVehicleModeNetwork.request(minecraft.player.getVehicle().getUUID());
                }
            }
        }

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            boolean pressedToggle = false;
            // Both keys are drained before any check, so clicks made while a screen is open are
            // discarded. Several presses within one tick collapse into a single toggle or fire.
            while (TOGGLE_GUN.consumeClick()) {
                pressedToggle = true;
            }
            boolean pressedFire = false;
            while (FIRE_GUN.consumeClick()) {
                pressedFire = true;
            }

            if (minecraft.player == null
                    || minecraft.screen != null
                    || !(minecraft.player.getVehicle() instanceof DnvHoverRoutePlatformEntity platform)) {
                lastPlatform = null;
                return;
            }

            UUID platformUuid = platform.getUUID();
            if (!platformUuid.equals(lastPlatform)) {
                // The true flag shows the hint in the action bar rather than in chat.
                minecraft.player.displayClientMessage(
                        Component.translatable(
                                "message.doggiesnewvehicle.hover_route_platform.gun.controls",
                                TOGGLE_GUN.getTranslatedKeyMessage(),
                                FIRE_GUN.getTranslatedKeyMessage()
                        ),
                        true
                );
                lastPlatform = platformUuid;
            }

            if (pressedToggle) {
                DnvHoverPlatformGunNetwork.toggle(platformUuid);
            }
            if (pressedFire) {
                // Aims at the crosshair hit, whether a block or an entity. On a miss it aims 45
                // blocks along the look vector: for example, eyes at (0, 64, 0) looking along +Z
                // give a target of (0, 64, 45).
                Vec3 target = minecraft.hitResult != null && minecraft.hitResult.getType() != HitResult.Type.MISS
                        ? minecraft.hitResult.getLocation()
                        : minecraft.player.getEyePosition().add(
                                minecraft.player.getLookAngle().scale(45.0D));
                DnvHoverPlatformGunNetwork.fire(platformUuid, target);
            }
        }
    }
}

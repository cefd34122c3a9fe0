/*
 * Client-side key handling for riding CubeVehicle entities. A fixed list of bindings is registered
 * on the mod bus by Registration and polled every client tick. Each consumed click is checked
 * against the open screen, the player and a Context for the current vehicle, then either opens
 * CubeStationScreen or becomes a "carriercube ..." command. The tick also keeps the previous
 * vehicle and seat in static fields, so the panel key hint shows only when a control seat is
 * entered. Separately, first-person hands are hidden on a carrier, and use-item clicks on foot are
 * redirected onto a hull found by CubeVehicle.pickHull.
 */
package com.telrelin.carriercube;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "dnvcarriercube", value = Dist.CLIENT)
public final class CubeKeys {
    private static final String CATEGORY = "key.categories.dnvcarriercube";
    /**
     * Order matters here: tick reads BINDINGS.get(0) for the hint text, so "panel" must stay
     * first. Each action string serves three purposes: the switch key in tick, the suffix of the
     * mapping name "key.dnvcarriercube.<action>", and often the command argument itself.
     */
    private static final List<Binding> BINDINGS = List.of(
            binding("panel", GLFW.GLFW_KEY_O, Context.OCCUPANT),
            binding("storage", GLFW.GLFW_KEY_I, Context.CARRIER),
            binding("flight_station", GLFW.GLFW_KEY_F7, Context.STATION),
            binding("board_aircraft", GLFW.GLFW_KEY_F8, Context.CARRIER),
            binding("launch", GLFW.GLFW_KEY_F9, Context.CARRIER),
            binding("flight_mode", GLFW.GLFW_KEY_G, Context.AIRCRAFT),
            binding("capture", GLFW.GLFW_KEY_HOME, Context.AIRCRAFT),
            binding("return_to_carrier", GLFW.GLFW_KEY_END, Context.AIRCRAFT));
    /**
     * Vehicle and seat from the previous tick; -1 means no CubeVehicle seat. Comparing against
     * them makes the hint fire only on a change, and they are rewritten every tick, including with
     * null.
     */
    private static Entity lastVehicle;
    private static int lastSeat = -1;

    private CubeKeys() {
    }

    /**
     * Cancels hand rendering only in first person, only when the camera is the player itself, and
     * only while riding a carrier.
     */
    @SubscribeEvent
    public static void hideBridgeHands(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.getCameraType().isFirstPerson()
                && mc.player != null
                && mc.getCameraEntity() == mc.player
                && mc.player.getVehicle() instanceof CubeVehicle cube
                && cube.carrier()) {
            event.setCanceled(true);
        }
    }

    /**
     * HIGHEST priority makes this run before lower-priority subscribers of the same tick event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        Entity vehicle = client.player == null ? null : client.player.getVehicle();
        // getSeatIndex is called only for CubeVehicle riders; the seat then gates both the hint
        // and the storage key.
        int seat = vehicle instanceof CubeVehicle cube ? cube.getSeatIndex(client.player) : -1;
        // Show the panel key hint once when the player takes a control seat
        if (vehicle instanceof CubeVehicle cube
                && seat >= 0
                && seat < (cube.carrier() ? 2 : 1)
                && (vehicle != lastVehicle || seat != lastSeat)) {
            // Passing true shows the message on the action bar rather than in chat.
            client.player.displayClientMessage(Component.translatable(
                    "message.dnvcarriercube.panel_hint",
                    BINDINGS.get(0).mapping().getTranslatedKeyMessage()), true);
        }
        lastVehicle = vehicle;
        lastSeat = seat;

        for (Binding binding : BINDINGS) {
            // All queued clicks are drained, even ones that do not apply: the continue still
            // consumes them, so they cannot pile up and fire after a screen closes or the vehicle
            // changes.
            while (binding.mapping().consumeClick()) {
                if (client.screen != null || client.player == null || !binding.context().applies(vehicle)) {
                    continue;
                }
                switch (binding.action()) {
                    // The OCCUPANT check above guarantees the vehicle is a CubeVehicle here.
                    case "panel" -> CubeStationScreen.open(client, (CubeVehicle) vehicle);
                    case "storage" -> {
                        // The CARRIER context admits any seat, but storage is sent only from seat
                        // 0.
                        if (seat == 0) {
                            client.player.connection.sendCommand("carriercube storage");
                        }
                    }
                    case "flight_mode" -> {
                        // Swallow clicks of a Curios key bound to the same key
                        for (KeyMapping other : client.options.keyMappings) {
                            if (other.getName().equals("key.curios.open.desc") && other.same(binding.mapping())) {
                                while (other.consumeClick()) {
                                }
                            }
                        }
                        client.player.connection.sendCommand("carriercube flight_mode");
                    }
                    // Both keys send the same command.
                    case "capture", "return_to_carrier" -> client.player.connection.sendCommand("carriercube return_key");
                    // Covers flight_station, board_aircraft and launch, whose command name equals
                    // the action string.
                    default -> client.player.connection.sendCommand("carriercube " + binding.action());
                }
            }
        }
    }

    /**
     * Runs only for a main-hand use while on foot, and not when the crosshair already hits a
     * CubeVehicle entity. The ray is clipped to the current hit distance, so a hull behind an
     * existing target is ignored. For example, with reach 3 and a block hit at 2.5, the ray is 2.5
     * long. A hull hit replaces client.hitResult, so the use action targets it.
     */
    @SubscribeEvent
    public static void pickHull(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft client = Minecraft.getInstance();
        if (!event.isUseItem()
                || event.getHand() != InteractionHand.MAIN_HAND
                || client.player == null
                || client.player.isPassenger()
                || client.hitResult == null
                || client.hitResult instanceof EntityHitResult entity
                        && entity.getEntity() instanceof CubeVehicle) {
            return;
        }
        LocalPlayer player = client.player;
        Vec3 start = player.getEyePosition();
        double reach = player.entityInteractionRange();
        // A MISS still has a location, but it is not a real obstacle, so the full reach is kept.
        if (client.hitResult.getType() != HitResult.Type.MISS) {
            reach = Math.min(reach, start.distanceTo(client.hitResult.getLocation()));
        }
        Vec3 end = start.add(player.getViewVector(1.0F).scale(reach));
        EntityHitResult target = CubeVehicle.pickHull(player, start, end);
        if (target != null) {
            client.hitResult = target;
        }
    }

    /**
     * Each mapping is active only in game, uses a keyboard keysym, and is filed under CATEGORY.
     */
    private static Binding binding(String action, int key, Context context) {
        KeyMapping mapping = new KeyMapping("key.dnvcarriercube." + action,
                KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, key, CATEGORY);
        return new Binding(mapping, action, context);
    }

    private enum Context {
        STATION,
        CARRIER,
        AIRCRAFT,
        OCCUPANT;

        boolean applies(Entity vehicle) {
            return switch (this) {
                // STATION also works on foot, when the vehicle is null, but not while riding an
                // aircraft or any other entity.
                case STATION -> vehicle == null || isCarrier(vehicle);
                case CARRIER -> isCarrier(vehicle);
                // An aircraft is any CubeVehicle that is not a carrier.
                case AIRCRAFT -> vehicle instanceof CubeVehicle cube && !cube.carrier();
                case OCCUPANT -> vehicle instanceof CubeVehicle;
            };
        }

        private static boolean isCarrier(Entity vehicle) {
            return vehicle instanceof CubeVehicle cube && cube.carrier();
        }
    }

    private record Binding(KeyMapping mapping, String action, Context context) {
    }

    /**
     * Registers the same KeyMapping instances that tick polls, so their rebindings and clicks are
     * the ones read there.
     */
    @EventBusSubscriber(modid = "dnvcarriercube", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            for (Binding binding : CubeKeys.BINDINGS) {
                event.register(binding.mapping());
            }
        }
    }
}

/*
 * Client-side control and HUD for the ship. Each tick it turns key presses into the four channel
 * messages, sending helm-zoom and side-gunner state only when that state changes or while firing.
 * Before every tick and frame it snaps and clamps the local rider's yaw to the seat's allowed arc.
 * During world rendering it captures a projection matrix that the GUI pass takes once and clears.
 * Static fields carry edge-detection and per-seat state between ticks; a ship id of -1 means
 * "none".
 */
package com.telrelin.libertad.client;

import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.init.ModKeyMappings;
import com.atsuishio.superbwarfare.init.ModMobEffects;
import com.telrelin.libertad.Libertad;
import com.telrelin.libertad.naval.CrewControl;
import com.telrelin.libertad.ship.LibertadEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = Libertad.ID, value = Dist.CLIENT)
public final class LibertadClient {
    private static final ResourceLocation SBW_VEHICLE_CROSSHAIR = ResourceLocation.fromNamespaceAndPath("superbwarfare", "vehicle_crosshair");
    private static final ResourceLocation VANILLA_CROSSHAIR = ResourceLocation.fromNamespaceAndPath("minecraft", "crosshair");
    /**
     * Default V; active only under HelmContext, so it fires only for the helm seat with no screen
     * open.
     */
    private static final KeyMapping SECONDARIES;
    static {
        SECONDARIES = new KeyMapping("key.libertad.secondaries", HelmContext.INSTANCE, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.libertad");
    }
    /**
     * Created only when doggiesnewvehicle is absent; sharedMode caches whichever mode key is
     * finally used.
     */
    private static KeyMapping standaloneMode;
    private static KeyMapping sharedMode;
    private static boolean modeDown; private static int previousShip = -1; private static int previousSeat = -1;
    /**
     * Side-gunner state is reset whenever the ship id or operator generation changes, so a new
     * session never inherits a held trigger or a zoom latch.
     */
    private static long sideGeneration; private static int sideShip = -1; private static boolean sideHigh, sideArmed, sideZoomOwner, sideZoomLatched, sideSwitchDown;
    private static LibertadEntity helmShip; private static long helmGeneration; private static boolean helmZoom;
    private static MainBatteryHud.Projection projection;

    private LibertadClient() {}

    /**
     * Active only with no screen open while the local player sits in seat 0 of a ship. It
     * conflicts only with itself, so its keys can share a binding with keys from other contexts.
     */
    private enum HelmContext implements IKeyConflictContext {
        INSTANCE;

        @Override public boolean isActive() {
            Minecraft client = Minecraft.getInstance();
            return client.screen == null && client.player != null
                    && client.player.getVehicle() instanceof LibertadEntity ship
                    && ship.getSeatIndex(client.player) == 0;
        }

        @Override public boolean conflicts(IKeyConflictContext other) { return this == other; }
    }

    @EventBusSubscriber(modid = Libertad.ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(SECONDARIES);
            event.register(WatchCamera.KEY);
            // When doggiesnewvehicle is loaded its blizzard mode key is reused instead, so no G
            // binding is added.
            if (!ModList.get().isLoaded("doggiesnewvehicle")) {
                standaloneMode = new KeyMapping("key.libertad.mode", HelmContext.INSTANCE, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.libertad");
                event.register(standaloneMode);
            }
        }
    }

    /**
     * Looks the shared key up by name on first use and caches it, falling back to standaloneMode.
     * If both are absent the result is null and the search repeats on each call, so callers must
     * handle null.
     */
    private static KeyMapping modeKey(Minecraft client) {
        if (sharedMode == null) {
            for (KeyMapping key : client.options.keyMappings) {
                if (key.getName().equals("key.doggiesnewvehicle.blizzard_mode")) { sharedMode = key; break; }
            }
            if (sharedMode == null) sharedMode = standaloneMode;
        }
        return sharedMode;
    }

    @SubscribeEvent
    public static void beforeTick(ClientTickEvent.Pre event) { constrainLocalHelm(Minecraft.getInstance()); }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        LibertadEntity ship = riding(client);
        int seat = ship == null ? -1 : ship.getSeatIndex(client.player);
        boolean acceptsInput = client.screen == null && !client.isPaused() && client.isWindowActive();

        // Rising-edge detection: one toggle per press. modeDown still updates while input is
        // refused, so a key already held when a screen closes does not fire.
        KeyMapping mode = modeKey(client);
        boolean down = mode != null && mode.isDown();
        if (down && !modeDown && acceptsInput && seat >= 0)
            Libertad.NETWORK.sendToServer(new Libertad.ToggleCrewMode(ship.getId()));
        modeDown = down;

        // Clicks are drained even when refused, so they cannot pile up and fire later.
        while (SECONDARIES.consumeClick())
            if (acceptsInput && seat >= 0)
                Libertad.NETWORK.sendToServer(new Libertad.ToggleSecondaries(ship.getId()));

        // A zero helm token means no active helm operator, and nothing is sent. The packet goes
        // out only when the ship, token or zoom flag changes; for example, pressing zoom sends one
        // message with true, and the following unchanged ticks send none. Zoom owned by the
        // side-gunner code is excluded.
        LibertadEntity helm = seat == 0 ? ship : null;
        long helmToken = helm == null ? 0L : helm.fireSnapshot().getLong("operator0");
        boolean zoom = helm != null && !sideZoomOwner && ClientEventHandler.zoomVehicle;
        if (helmToken != 0L && (helm != helmShip || helmToken != helmGeneration || zoom != helmZoom))
            Libertad.NETWORK.sendToServer(new Libertad.HelmOptic(helm.getId(), helmToken, zoom));
        helmShip = helm; helmGeneration = helmToken; helmZoom = zoom;

        // Side seats get a nonzero generation only in multicrew mode; zero routes to the reset
        // branch below.
        long generation = seat > 0 && ship.multicrew()
                ? ship.fireSnapshot().getLong("operator" + seat) : 0L;
        if (acceptsInput && generation != 0L && !client.player.hasEffect(ModMobEffects.SHOCK)) {
            boolean high = !client.options.getCameraType().isFirstPerson();
            boolean fire = keyDown(client, ModKeyMappings.FIRE);
            boolean switchZoom = keyDown(client, ModKeyMappings.SWITCH_ZOOM);
            // A new ship or generation disarms the trigger if fire is already held, so a press
            // carried over from before will not shoot until it is released once.
            if (sideShip != ship.getId() || sideGeneration != generation) {
                sideArmed = !fire;
                sideZoomLatched = false;
                sideSwitchDown = switchZoom;
            }
            // Rising edge of the switch key flips the zoom latch; holding the hold-zoom key zooms
            // without touching the latch.
            if (switchZoom && !sideSwitchDown) sideZoomLatched = !sideZoomLatched;
            sideSwitchDown = switchZoom;
            sideZoomOwner = true;
            ClientEventHandler.zoomVehicle = keyDown(client, ModKeyMappings.HOLD_ZOOM) || sideZoomLatched;
            if (!fire) sideArmed = true;
            boolean shoot = fire && sideArmed;
            // Sent on any state change, and every tick while shooting, so the server sees
            // continuous fire while the trigger stays held.
            if (sideShip != ship.getId() || sideGeneration != generation || high != sideHigh || shoot)
                Libertad.NETWORK.sendToServer(new Libertad.SideInput(ship.getId(), generation, high, shoot));
            sideShip = ship.getId(); sideGeneration = generation; sideHigh = high;
        } else {
            // Zoom is cleared only when this code owned it or the player sits in a side seat, so
            // helm zoom is left alone.
            if (sideZoomOwner || seat > 0) ClientEventHandler.zoomVehicle = false;
            sideSwitchDown = sideZoomLatched = sideZoomOwner = false;
            sideShip = -1;
        }
    }

    /**
     * Returns false when the mapping's context or modifier is inactive. Mouse bindings are polled
     * straight from GLFW; a negative button code counts as not pressed.
     */
    private static boolean keyDown(Minecraft client, KeyMapping mapping) {
        if (!mapping.isConflictContextAndModifierActive()) return false;
        InputConstants.Key key = mapping.getKey();
        return key.getType() == InputConstants.Type.MOUSE
                ? key.getValue() >= 0
                        && GLFW.glfwGetMouseButton(client.getWindow().getWindow(), key.getValue()) == GLFW.GLFW_PRESS
                : mapping.isDown();
    }

    @SubscribeEvent
    public static void beforeFrame(RenderFrameEvent.Pre event) { constrainLocalHelm(Minecraft.getInstance()); }

    /**
     * Entering a side seat, whether a new ship or a new seat, snaps yaw to the ship's yaw minus 90
     * for seat 1 and plus 90 otherwise. Copying it into yRotO stops the view from interpolating
     * across the old angle. Clamping then runs every call.
     */
    private static void constrainLocalHelm(Minecraft client) {
        LibertadEntity ship = riding(client);
        int id = ship == null ? -1 : ship.getId();
        int seat = ship == null ? -1 : ship.getSeatIndex(client.player);
        if (seat > 0 && (id != previousShip || seat != previousSeat)) {
            client.player.setYRot(ship.getYRot() + (seat == 1 ? -90 : 90));
            client.player.yRotO = client.player.getYRot();
        }
        previousShip = id; previousSeat = seat;
        if (ship != null) constrainHelmYaw(ship, client.player);
    }

    /**
     * Ignores other riders and wrecks. yRotO is shifted by the same correction as yRot, so the
     * frame's interpolation stays consistent instead of jumping.
     */
    public static void constrainHelmYaw(LibertadEntity ship, Entity rider) {
        Minecraft client = Minecraft.getInstance();
        if (rider != client.player || ship.isWreck()) return;
        float yaw = rider.getYRot();
        float clamped = CrewControl.viewYaw(yaw, ship.getYRot(), ship.getSeatIndex(rider),
                client.options.getCameraType().isFirstPerson());
        if (clamped != yaw) {
            rider.setYRot(clamped);
            rider.yRotO += clamped - yaw;
        }
    }

    /**
     * Seat-0 shortcut for the same view-yaw clamp.
     */
    static float helmYaw(float yaw, float bowYaw, boolean firstPerson) {
        return CrewControl.viewYaw(yaw, bowYaw, 0, firstPerson);
    }

    // Capture this frame's combined projection and model-view matrix for the HUD.
    @SubscribeEvent
    public static void captureView(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft client = Minecraft.getInstance();
        LibertadEntity ship = riding(client);
        // Because && binds tighter than ||, non-helm seats lose the projection only in solo mode;
        // in multicrew every seat keeps it.
        if (ship == null || client.screen != null || client.options.hideGui
                || ship.getSeatIndex(client.player) != 0 && !ship.multicrew()
                || event.getCamera() != client.gameRenderer.getMainCamera()) {
            projection = null;
            return;
        }
        Vec3 eye = event.getCamera().getPosition();
        // The projection matrix is copied before multiplying, so the event's own matrix is not
        // mutated; the result is projection times model-view.
        projection = new MainBatteryHud.Projection(ship.getId(), eye,
                new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix()));
    }

    // Hide SBW's vehicle crosshair and the vanilla crosshair while aboard.
    @SubscribeEvent
    public static void crosshair(RenderGuiLayerEvent.Pre event) {
        ResourceLocation id = event.getName();
        // Both crosshairs are cancelled for any seat, and only while riding a ship that is not a
        // wreck.
        if ((id.equals(SBW_VEHICLE_CROSSHAIR) || id.equals(VANILLA_CROSSHAIR)) && riding(Minecraft.getInstance()) != null)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        // Take-and-clear means one captured matrix serves at most one GUI pass, and a frame
        // without capture draws without it.
        MainBatteryHud.Projection view = projection;
        projection = null;
        Minecraft client = Minecraft.getInstance();
        LibertadEntity ship = riding(client);
        if (ship == null || client.screen != null || client.options.hideGui) return;
        int seat = ship.getSeatIndex(client.player);
        if (seat < 0) return;
        // The HUD sits above the taller of the two status stacks.
        int bottom = Math.max(client.gui.leftHeight, client.gui.rightHeight);
        CompoundTag status = ship.fireSnapshot();
        GuiGraphics gui = event.getGuiGraphics();
        // Side seats in solo mode show only a watch hint and no battery display.
        if (seat > 0 && !ship.multicrew()) {
            gui.drawCenteredString(client.font,
                    Component.translatable(seat == 1 ? "hud.libertad.port_watch" : "hud.libertad.starboard_watch")
                            .append(" · ").append(WatchCamera.hint()),
                    gui.guiWidth() / 2, MainBatteryHud.hintTop(MainBatteryHud.barTop(gui.guiHeight(), bottom)), 0xF2F5F8);
            return;
        }
        Component hint;
        if (seat == 0) {
            hint = Component.translatable(ship.multicrew() ? "hud.libertad.mode.crew" : "hud.libertad.mode.solo",
                    modeKey(client) == null ? Component.literal("—") : modeKey(client).getTranslatedKeyMessage());
            if (!ship.multicrew())
                hint = hint.copy().append(" · ").append(Component.translatable(MainBatteryHud.secondaryHintKey(status.getInt("secondary")), SECONDARIES.getTranslatedKeyMessage()));
        } else {
            hint = Component.translatable(seat == 1 ? "hud.libertad.port_guns" : "hud.libertad.starboard_guns");
        }
        // Readiness is read from "ready" for the helm and "ready1" or "ready2" for the side seats.
        // The projection is passed only if it was captured for this same ship.
        MainBatteryHud.draw(gui, client.font, ship.batteryDisplay(seat),
                status.getInt(seat == 0 ? "ready" : "ready" + seat), hint, bottom,
                view != null && view.shipId() == ship.getId() ? view : null);
    }

    /**
     * Returns null when there is no player, or the player is dead, spectating, not riding a ship,
     * or riding a wreck.
     */
    private static LibertadEntity riding(Minecraft client) {
        return client.player != null && client.player.isAlive() && !client.player.isSpectator()
                && client.player.getVehicle() instanceof LibertadEntity ship && !ship.isWreck() ? ship : null;
    }
}

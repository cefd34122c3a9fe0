/*
 * Gives a player in seat 1 or 2 of a single-crew ship an orbiting third-person view of that ship.
 * In tick, the first key press saves the current camera type, forces THIRD_PERSON_BACK and creates
 * a WatchOrbit; the second press locks the framing; the third exits. Tick also exits as soon as
 * active stops holding. While a session runs, rotation and position give the orbit's camera angles
 * and point for the matching ship and player, scroll zooms or slides the framing, and angles
 * reapplies the camera's own rotation. All session state is static and shared by these handlers.
 */
package com.telrelin.libertad.client;

import com.telrelin.libertad.ship.LibertadEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "libertad", value = Dist.CLIENT)
public final class WatchCamera {
    /**
     * The binding only responds with no screen open and while observerShip finds a ship. It
     * conflicts only with bindings that use this same context.
     */
    private enum WatchContext implements IKeyConflictContext {
        INSTANCE;

        @Override
        public boolean isActive() {
            var mc = Minecraft.getInstance();
            return mc.screen == null && observerShip(mc) != null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return this == other;
        }
    }

    /**
     * Clicks are drained only in tick, and hint shows the mapping's translated key name.
     */
    static final KeyMapping KEY = new KeyMapping("key.libertad.watch_camera",
            WatchContext.INSTANCE, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F6, "key.categories.libertad");

    /**
     * subject, operator and station record the session at entry. active compares against them, so
     * changing ship, player or seat ends the session.
     */
    private static LibertadEntity subject;
    private static Player operator;
    private static int station;
    private static WatchOrbit orbit;
    private static CameraType previousView;
    /**
     * NaN means no mouse baseline: the next cursor read only sets lastX and lastY and does not
     * move the orbit.
     */
    private static double lastX = Double.NaN, lastY;

    private WatchCamera() {}

    /**
     * Returns null unless the local player is alive, not spectating, is the camera entity and
     * rides a ship that is not removed, not a wreck and not multicrew. The player must also sit in
     * seat 1 or 2, so a seat index of 0 gives null.
     */
    private static LibertadEntity observerShip(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || !p.isAlive() || p.isSpectator()
                || mc.getCameraEntity() != p
                || !(p.getVehicle() instanceof LibertadEntity ship)
                || ship.isRemoved() || ship.isWreck() || ship.multicrew()) {
            return null;
        }
        int seat = ship.getSeatIndex(p);
        return seat == 1 || seat == 2 ? ship : null;
    }

    /**
     * The camera-type check means that switching perspective by any other means ends the session
     * on the next tick.
     */
    private static boolean active(Minecraft mc) {
        return orbit != null && operator == mc.player
                && observerShip(mc) == subject
                && subject.getSeatIndex(operator) == station
                && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK;
    }

    private static void exit(Minecraft mc) {
        // The saved view is restored only if the camera is still THIRD_PERSON_BACK, so a
        // perspective the player picked meanwhile is kept. station and previousView are not
        // cleared; a new entry overwrites them.
        if (mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK) {
            mc.options.setCameraType(previousView);
        }
        orbit = null;
        subject = null;
        operator = null;
        lastX = Double.NaN;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Runs before clicks are read, so a press in the same tick as a lost session starts a new
        // one.
        if (orbit != null && !active(mc)) exit(mc);
        boolean input = mc.screen == null && mc.isWindowActive() && !mc.isPaused();
        // Dropping the baseline while input is unavailable stops the cursor jump from a menu or
        // lost focus being applied as orbit motion.
        if (!input) lastX = Double.NaN;
        // Every queued click is consumed even when it is ignored, so presses made in a menu do not
        // fire later.
        while (KEY.consumeClick()) {
            var ship = observerShip(mc);
            if (!input || ship == null) continue;
            if (orbit == null) {
                subject = ship;
                operator = mc.player;
                station = ship.getSeatIndex(operator);
                orbit = new WatchOrbit(station);
                previousView = mc.options.getCameraType();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                // The cursor position read on the next frame becomes the baseline.
                lastX = Double.NaN;
            } else if (!orbit.locked()) {
                orbit.lock();
            } else exit(mc);
        }
    }

    static Component hint() {
        // Picks the hint for what the next press will do: enter, then frame (lock), then exit.
        String key = orbit == null ? "enter" : (orbit.locked() ? "exit" : "frame");
        return Component.translatable("hud.libertad.watch_camera." + key,
                KEY.getTranslatedKeyMessage());
    }

    /**
     * Returns null unless this ship and player are the running session. Mouse movement since the
     * previous frame orbits the camera while it is unlocked and the mouse is grabbed. Sensitivity
     * s gives base = 0.6s + 0.2 and scale = 1.2·base³; at s = 0.5 the base is 0.5 and the scale
     * 0.15, so a 100-pixel move turns the bearing 15 degrees. The vertical delta is negated unless
     * invertYMouse is set.
     */
    public static Vec2 rotation(LibertadEntity ship, Player player, float partial) {
        var mc = Minecraft.getInstance();
        if (subject != ship || operator != player || !active(mc)) return null;
        if (!orbit.locked() && mc.screen == null && mc.isWindowActive()
                && mc.mouseHandler.isMouseGrabbed()) {
            double x = mc.mouseHandler.xpos(), y = mc.mouseHandler.ypos();
            if (!Double.isNaN(lastX)) {
                double base = mc.options.sensitivity().get() * .6D + .2D;
                double scale = 1.2D * base * base * base;
                orbit.orbit((x - lastX) * scale, (y - lastY) * scale
                        * (mc.options.invertYMouse().get() ? 1.0D : -1.0D));
            }
            lastX = x;
            lastY = y;
        } else lastX = Double.NaN;
        // Yaw is measured from the ship's interpolated bow, so the view turns with the ship.
        return orbit.rotation(ship.getYaw(partial));
    }

    /**
     * Same session check as rotation; the point is placed around the ship's interpolated position
     * and yaw.
     */
    public static Vec3 position(LibertadEntity ship, Player player, float partial) {
        return subject == ship && operator == player && active(Minecraft.getInstance())
                ? orbit.position(ship.getPosition(partial), ship.getYaw(partial)) : null;
    }

    /**
     * Highest priority and cancellation keep the wheel from its usual handling during a session.
     * This happens even when the orbit is locked, where WatchOrbit.scroll ignores the input.
     * Holding Control slides the framing along the deck instead of zooming.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        var mc = Minecraft.getInstance();
        if (!active(mc) || !mc.isWindowActive() || mc.screen != null) return;
        orbit.scroll(event.getScrollDeltaY(), Screen.hasControlDown());
        event.setCanceled(true);
    }

    /**
     * Lowest priority, so it runs after other listeners and replaces any angles they set with the
     * main camera's current rotation and zero roll.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        var mc = Minecraft.getInstance();
        if (!active(mc) || event.getCamera() != mc.gameRenderer.getMainCamera()) return;
        event.setYaw(event.getCamera().getYRot());
        event.setPitch(event.getCamera().getXRot());
        event.setRoll(0F);
    }
}

/*
 * Lets the player view and steer a guided missile through its own camera while riding a vehicle.
 * Server State messages enter through receive, which saves the current camera and view type for
 * the ridden vehicle; the client tick then waits for the missile entity, switches the camera to
 * it, and every second tick sends the aim that turn builds from mouse movement. Render events pin
 * angles, position and field of view to the missile and draw a banner and crosshair, and close
 * restores the saved camera. All state is static, so one session runs at a time.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.armored.BlizzardTvNetwork;
import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardMissile;
import com.telrelin.doggiesnewvehicle.client.mixin.BlizzardCameraAccess;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
public final class BlizzardTvCamera {
    /**
     * The running session's message; null means no session.
     */
    private static BlizzardTvNetwork.State state;
    /**
     * Camera entity and view type captured when a session starts and put back by close.
     */
    private static Entity previousCamera;
    private static CameraType previousType;
    /**
     * Aim the client asks for: seeded from the missile's rotation on attach, changed by turn, and
     * sent to the server by tick.
     */
    private static float desiredYaw;
    private static float desiredPitch;
    /**
     * Ticks spent waiting for the missile to appear; more than 40 ends the session.
     */
    private static int waitTicks;
    private static int ticks;
    /**
     * Set once the camera has switched to the missile; close restores the camera only when it is
     * set.
     */
    private static boolean attached;

    private BlizzardTvCamera() {
    }

    public static void receive(BlizzardTvNetwork.State message) {
        Minecraft mc = Minecraft.getInstance();
        // An inactive message ends only the matching session, without sending a stop back to the
        // server.
        if (!message.active()) {
            if (state != null && state.session().equals(message.session())) {
                close(false);
            }
            return;
        }
        if (mc.player == null || mc.level == null || mc.player.getVehicle() == null
                || !mc.player.getVehicle().getUUID().equals(message.vehicle())) {
            return;
        }
        // A repeat of the running session is ignored rather than restarting it.
        if (state != null && state.session().equals(message.session())) {
            return;
        }
        // Ending any earlier session first restores its camera, so the values saved next are the
        // pre-missile ones.
        close(true);
        previousCamera = mc.getCameraEntity();
        previousType = mc.options.getCameraType();
        state = message;
        ticks = 0;
        waitTicks = 0;
        attached = false;
    }

    /**
     * Resolves by network id, then checks UUID and removal, so a reused id or a removed entity
     * gives null.
     */
    private static DnvBlizzardMissile missile() {
        Minecraft mc = Minecraft.getInstance();
        if (state == null || mc.level == null) {
            return null;
        }
        Entity entity = mc.level.getEntity(state.entityId());
        return entity instanceof DnvBlizzardMissile guided && entity.getUUID().equals(state.missile())
                && !entity.isRemoved() ? guided : null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (state == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Losing the player, the vehicle, window focus or the connection, or opening any screen,
        // ends the session.
        if (mc.player == null || mc.level == null || !mc.player.isAlive() || mc.player.getVehicle() == null
                || !mc.player.getVehicle().getUUID().equals(state.vehicle()) || mc.screen != null
                || !mc.isWindowActive() || mc.getConnection() == null) {
            close(true);
            return;
        }
        DnvBlizzardMissile missile = missile();
        if (missile == null) {
            // Give the missile entity a short grace period to arrive on the client before giving up.
            if (attached || ++waitTicks > 40) {
                close(true);
            }
            return;
        }
        // Seeding the aim from the missile's current rotation keeps the first control packet from
        // turning it.
        if (!attached) {
            desiredYaw = missile.getYRot();
            desiredPitch = missile.getXRot();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.setCameraEntity(missile);
            attached = true;
        }
        // If anything else has taken the camera, the session ends.
        if (mc.getCameraEntity() != missile) {
            close(true);
            return;
        }
        // ticks runs 1, 2, 3, and packets go out on 2, 4, 6, halving the send rate.
        if (++ticks % 2 == 0) {
            BlizzardTvNetwork.sendControl(new BlizzardTvNetwork.Control(
                    state.missile(), state.session(), desiredYaw, desiredPitch, false));
        }
    }

    /**
     * Adds the delta at 0.15 degrees per unit, wrapping yaw and clamping pitch to ±85; dx of 100
     * turns 15 degrees. Returns true for any attached session of the local player, even when
     * non-finite deltas are dropped.
     */
    public static boolean turn(Entity entity, double dx, double dy) {
        if (!attached || state == null || entity != Minecraft.getInstance().player) {
            return false;
        }
        if (Double.isFinite(dx) && Double.isFinite(dy)) {
            desiredYaw = Mth.wrapDegrees(desiredYaw + (float) dx * 0.15F);
            desiredPitch = Mth.clamp(desiredPitch + (float) dy * 0.15F, -85.0F, 85.0F);
        }
        return true;
    }

    /**
     * Lowest priority makes these angles the last ones set; rotLerp interpolates yaw across the
     * ±180 wrap, and roll is zeroed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        DnvBlizzardMissile missile = missile();
        if (attached && missile != null && mc.player != null
                && event.getCamera().getEntity() == missile) {
            float partial = (float) event.getPartialTick();
            event.setYaw(Mth.rotLerp(partial, missile.yRotO, missile.getYRot()));
            event.setPitch(Mth.lerp(partial, missile.xRotO, missile.getXRot()));
            event.setRoll(0.0F);
        }
    }

    /**
     * Puts the camera 0.10 above the missile's interpolated position with matching rotation; the
     * cast assumes the Camera instance implements BlizzardCameraAccess.
     */
    public static void afterSetup(Camera camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        DnvBlizzardMissile missile = missile();
        if (!attached || missile == null || mc.player == null || camera.getEntity() != missile) {
            return;
        }
        Vec3 position = missile.getPosition(partial).add(0.0, 0.10, 0.0);
        BlizzardCameraAccess access = (BlizzardCameraAccess) camera;
        access.dnv$blizzardPosition(position.x, position.y, position.z);
        access.dnv$blizzardRotation(
                Mth.rotLerp(partial, missile.yRotO, missile.getYRot()),
                Mth.lerp(partial, missile.xRotO, missile.getXRot()));
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        if (state != null && event.getAction() == GLFW.GLFW_PRESS && event.getKey() == GLFW.GLFW_KEY_ESCAPE) {
            close(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fov(ViewportEvent.ComputeFov event) {
        if (attached && missile() != null) {
            event.setFOV(60.0);
        }
    }

    @SubscribeEvent
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        // Interaction keys are cancelled for the whole session, including the wait for the
        // missile, with no hand swing.
        if (state != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        if (!attached || missile() == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics gui = event.getGuiGraphics();
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        gui.fill(0, 0, width, 22, 0xA0001018);
        gui.drawCenteredString(mc.font,
                Component.translatable("hud.doggiesnewvehicle.blizzard_tv"),
                width / 2, 7, 0xB8E8FF);
        // Crosshair of four 6-pixel arms around a 3-pixel gap, e.g. the left arm spans x-9 to x-3.
        int x = width / 2;
        int y = height / 2;
        gui.fill(x - 9, y, x - 3, y + 1, 0xDDB8E8FF);
        gui.fill(x + 3, y, x + 9, y + 1, 0xDDB8E8FF);
        gui.fill(x, y - 9, x + 1, y - 3, 0xDDB8E8FF);
        gui.fill(x, y + 3, x + 1, y + 9, 0xDDB8E8FF);
    }

    /**
     * Does nothing without a session; otherwise sends a final stop control when asked and
     * connected, then restores and clears.
     */
    private static void close(boolean informServer) {
        Minecraft mc = Minecraft.getInstance();
        if (state == null) {
            return;
        }
        if (informServer && mc.getConnection() != null) {
            BlizzardTvNetwork.sendControl(new BlizzardTvNetwork.Control(
                    state.missile(), state.session(), 0.0F, 0.0F, true));
        }
        Entity camera = mc.getCameraEntity();
        // Restores only if the camera is still the missile or null, so a camera set elsewhere is
        // left alone.
        boolean ownsCamera = attached
                && (camera == null || state.missile().equals(camera.getUUID()));
        if (ownsCamera && mc.player != null) {
            boolean leftVehicle = mc.player.getVehicle() == null
                    || !mc.player.getVehicle().getUUID().equals(state.vehicle());
            // Falls back to the player when they left the vehicle or the saved camera is removed
            // or in another level.
            Entity restored = leftVehicle || previousCamera == null || previousCamera.isRemoved()
                    || previousCamera.level() != mc.level
                    ? mc.player
                    : previousCamera;
            mc.setCameraEntity(restored);
        }
        if (ownsCamera && previousType != null) {
            mc.options.setCameraType(previousType);
        }
        state = null;
        previousCamera = null;
        previousType = null;
        attached = false;
    }

    @EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Deferred with enqueueWork, this registers receive as the client handler for State
            // messages.
            event.enqueueWork(() -> BlizzardTvNetwork.installClient(BlizzardTvCamera::receive));
        }
    }
}

/*
 * Marks the home deck for a player riding a non-carrier CubeVehicle, using two client events that
 * share static fields. After entities render, project turns the vehicle's homePoint into
 * normalised screen coordinates through the camera pose and projection matrices. It also works out
 * the bow's screen direction and the distances to show. The later GUI pass, render, reads those
 * fields and draws the countdown or guidance text. It then draws a bracketed marker with a bow
 * line, range, compass point and capture label.
 */
package com.telrelin.carriercube;

import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoRenderStage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector4f;

/** Marks the occupied aircraft's home deck point on the HUD. */
@EventBusSubscriber(modid = "dnvcarriercube", value = Dist.CLIENT)
public final class CubeHomeHud {
    private static float nx, ny, bowX, bowY;
    private static int heading, range, bowRange;
    private static CubeVehicle aircraft;

    @SubscribeEvent
    public static void project(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.getInstance();
        // This is reset every frame, so render draws nothing once the player leaves the aircraft
        // or rides a carrier.
        aircraft = null;
        if (minecraft.player == null || !(minecraft.player.getVehicle() instanceof CubeVehicle cube) || cube.carrier()) return;
        aircraft = cube;
        // A range of −1 tells render to skip the marker.
        if (!cube.bridgeView().contains("homePoint")) { range = -1; return; }
        Vec3 home = BlockPos.of(cube.bridgeView().getLong("homePoint")).getCenter();
        Vec3 relative = home.subtract(event.getCamera().getPosition());
        range = (int) Math.round(relative.length());
        // With w = 1 the pose's translation applies; after the projection, view holds clip
        // coordinates.
        Vector4f view = new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1);
        DnvNeoRenderStage.stack(event).last().pose().transform(view);
        event.getProjectionMatrix().transform(view);
        heading = cube.bridgeView().getInt("homeYaw");
        Vec3 facing = Vec3.directionFromRotation(0, heading);
        bowRange = (int) Math.round(cube.position().distanceTo(home.add(facing.scale(CubeGeometry.HALF_LENGTH))));
        // With w = 0 this is a direction, which translation does not affect.
        Vector4f bow = new Vector4f((float) facing.x, 0, (float) facing.z, 0);
        DnvNeoRenderStage.stack(event).last().pose().transform(bow);
        event.getProjectionMatrix().transform(bow);
        // These are the numerators of the change in x/w and y/w along the bow, (dx·w − x·dw), so
        // their signs give the bow's on-screen direction from the marker. Y is negated because
        // screen y grows downward.
        bowX = bow.x * view.w - view.x * bow.w;
        bowY = view.y * bow.w - bow.y * view.w;
        // The floor on |w| avoids dividing by zero, and using the absolute value keeps the signs
        // of x and y for points behind the camera.
        float w = Math.max(1e-3F, Math.abs(view.w));
        nx = view.x / w;
        ny = -view.y / w;
        if (view.w <= 0) {
            // Push targets behind the camera out past the screen edge instead of inverting them.
            float scale = 1.4F / Math.max(1e-3F, Math.max(Math.abs(nx), Math.abs(ny)));
            // Example: nx 0.2 and ny −0.5 give a scale of 2.8, so the point moves to (0.56, −1.4).
            // A point straight behind the camera is sent to the bottom edge.
            if (Math.abs(nx) + Math.abs(ny) < .001F) ny = 1.4F; else { nx *= scale; ny *= scale; }
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (aircraft == null || minecraft.player == null || minecraft.player.getVehicle() != aircraft
                || minecraft.options.hideGui || minecraft.screen != null) return;
        GuiGraphics gui = event.getGuiGraphics();
        int width = gui.guiWidth(), height = gui.guiHeight();
        int countdown = aircraft.bridgeView().getInt("countdown");
        if (countdown > 0) {
            gui.drawCenteredString(minecraft.font, Component.translatable("screen.dnvcarriercube.remaining", countdown),
                    width / 2, height / 2 - 44, 0xFFFFD273);
        }
        int guidance = aircraft.bridgeView().getInt("guidance");
        if (guidance > 0) {
            gui.drawCenteredString(minecraft.font, Component.translatable("screen.dnvcarriercube.guide" + guidance),
                    width / 2, height / 2 - 44, 0xFF9FE0CF);
        }
        // The marker is hidden on deck unless guidance is 1, and always when there is no home
        // point.
        if (aircraft.onDeck() && guidance != 1 || range < 0) return;
        // Maps −1..1 to 0..width. Example: nx 1.4 on a 400-wide GUI gives 480, which is clamped to
        // 373 so the bracket and labels stay on screen.
        int x = Mth.clamp(Math.round((nx + 1) * width / 2F), 27, width - 27);
        int y = Mth.clamp(Math.round((ny + 1) * height / 2F), 14, height - 24);
        int c = 0xFF9FE0CF;
        // Draws four corner brackets 8 pixels from the centre, with 4-pixel arms pointing back
        // toward it.
        for (int sx : new int[]{-1, 1}) for (int sy : new int[]{-1, 1}) {
            int px = x + sx * 8, py = y + sy * 8;
            gui.hLine(Math.min(px, px - sx * 4), Math.max(px, px - sx * 4), py, c);
            gui.vLine(px, Math.min(py, py - sy * 4), Math.max(py, py - sy * 4), c);
        }
        // Scaling by the GUI size undoes the aspect ratio of normalised coordinates. The dots then
        // run from 8 to 23 pixels out.
        float dx = bowX * width, dy = bowY * height;
        double length = Math.hypot(dx, dy);
        if (length > .001) for (int i = 8; i <= 23; i++) {
            int px = x + (int) Math.round(dx * i / length), py = y + (int) Math.round(dy * i / length);
            gui.fill(px, py, px + 2, py + 2, c);
        }
        String[] points = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        // Yaw 0 faces south, so index 0 is S. Yaw 90 gives index 2, W, and floorMod wraps negative
        // yaws.
        String cardinal = points[Math.floorMod(Math.round(heading / 45F), 8)];
        gui.drawCenteredString(minecraft.font, Component.translatable("screen.dnvcarriercube.home", range)
                .append(" · " + cardinal), x, y + 12, c);
        // This label shows only without guidance and within 450 blocks. It switches to the marker
        // colour once bowRange is inside the capture radius.
        if (guidance == 0 && range < 450) {
            MutableComponent bowText = Component.translatable("screen.dnvcarriercube.bow_range", bowRange, CubeGeometry.CAPTURE_RADIUS);
            int half = minecraft.font.width(bowText) / 2;
            // Clamping by half the text width keeps the label inside the screen.
            gui.drawCenteredString(minecraft.font, bowText, Mth.clamp(x, half + 1, width - half - 1),
                    Math.min(height - 10, y + 23), bowRange <= CubeGeometry.CAPTURE_RADIUS ? c : 0xFFFFD273);
        }
    }
}

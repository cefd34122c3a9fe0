/*
 * Draws the main-battery overlay: one projected aim marker per mount, a centre crosshair, a row of
 * reload bars above the hotbar, and a truncated action hint under the bars. Projection maps world
 * points to GUI pixels and pulls off-screen points back to the screen edge. The static layout
 * helpers share one vertical anchor, computed from the GUI height and the hotbar height.
 */
package com.telrelin.libertad.client;

import com.telrelin.libertad.ship.MainBatteryView;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

final class MainBatteryHud {
    private MainBatteryHud() {}

    /**
     * Holds the eye position and a clip matrix that is applied to eye-relative coordinates.
     */
    record Projection(int shipId, Vec3 eye, Matrix4f clip) {
        ScreenPoint project(Vec3 target, int width, int height) {
            Vec3 relative = target.subtract(eye);
            Vector4f projected = new Vector4f(
                            (float) relative.x,
                            (float) relative.y,
                            (float) relative.z,
                            1)
                    .mul(clip);
            // A point cannot be placed, and null is returned, if it is at or behind the eye (w
            // near zero or negative) or nearer than the near plane (z below -w).
            if (projected.w <= 1e-4F || projected.z < -projected.w) {
                return null;
            }
            float x = projected.x / projected.w;
            float y = projected.y / projected.w;
            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                return null;
            }
            // If either normalized coordinate exceeds 0.93, both are divided by the same factor so
            // the point slides to the edge along its own direction: x 1.86 and y 0.5 give clamp 2,
            // hence 0.93 and 0.25, with edge true.
            float clamp = Math.max(1, Math.max(Math.abs(x), Math.abs(y)) / 0.93F);
            return new ScreenPoint(
                    Math.round((0.5F + 0.5F * x / clamp) * width),
                    Math.round((0.5F - 0.5F * y / clamp) * height),
                    clamp > 1);
        }
    }

    record ScreenPoint(int x, int y, boolean edge) {}

    static void draw(
            GuiGraphics graphics,
            Font font,
            List<MainBatteryView> view,
            int overSea,
            Component action,
            int hotbarHeight,
            Projection projection) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Nothing at all is drawn on a very small GUI.
        if (width < 96 || height < 85) {
            return;
        }
        int top = barTop(height, hotbarHeight);
        if (projection != null) {
            for (var mount : view) {
                // Markers are kept at least 7 pixels above the bar row so they do not overlap it.
                marker(graphics, projection, mount, Math.max(7, top - 7));
            }
        }
        cross(graphics, width / 2, height / 2, 6, 0xFFF0F6FA);
        if (top < 0) {
            return;
        }
        // Cells are at most 34 pixels wide. With a 320-wide GUI and 4 mounts, 310 / 4 = 77, so
        // each cell gets 34 and the row starts at (320 - 136) / 2 = 92. Bit i of overSea is the
        // ready flag for mount i.
        int cell = Math.min(34, (width - 10) / Math.max(1, view.size()));
        int left = (width - cell * view.size()) / 2;
        for (int i = 0; i < view.size(); i++) {
            bar(graphics, left + i * cell + 4, top, cell - 8, view.get(i), (overSea & 1 << i) != 0);
        }
        graphics.drawCenteredString(
                font,
                font.plainSubstrByWidth(action.getString(), width - 10),
                width / 2,
                hintTop(top),
                0xF2F5F8);
    }

    static int barTop(int guiHeight, int hotbarHeight) {
        // With a GUI height of 240 and a hotbar of 22, max(39, 16) is 39, so the bars sit at 240 -
        // 39 - 16 = 185.
        return guiHeight - Math.max(39, hotbarHeight - 6) - 16;
    }

    static int hintTop(int barTop) {
        return barTop + 5;
    }

    /**
     * Any other stage, including 0 and negatives, falls to the enable key.
     */
    static String secondaryHintKey(int stage) {
        return switch (stage) {
            case 1 -> "hud.libertad.secondary.disable";
            case 2 -> "hud.libertad.secondary.returning";
            default -> "hud.libertad.secondary.enable";
        };
    }

    static int reloadOpacity(boolean ready, float progress) {
        // Full opacity only when the mount is ready and progress is exactly 1; otherwise 89 of
        // 255.
        return ready && progress == 1 ? 255 : 89;
    }

    private static void bar(
            GuiGraphics graphics, int left, int y, int width, MainBatteryView view, boolean ready) {
        float progress = view.progress();
        int alpha = reloadOpacity(ready, progress) << 24;
        // Floor keeps the fill short of the full width until progress is exactly 1; the rest of
        // the 2-pixel-high track is drawn as background.
        int filled = (int) Math.floor(width * progress);
        if (filled < width) {
            graphics.fill(
                    left + filled, y, left + width, y + 2, alpha | 0x0022_333F);
        }
        if (filled > 0) {
            // One color while either side is reloading, another once neither is.
            int color = view.left().reloading() || view.right().reloading()
                    ? 0x00F0CC81
                    : 0x0080D3AC;
            graphics.fill(left, y, left + filled, y + 2, alpha | color);
        }
    }

    private static void marker(
            GuiGraphics graphics,
            Projection projection,
            MainBatteryView view,
            int preferredMaxY) {
        var marker = view.marker();
        if (marker == null) {
            return;
        }
        var point = projection.project(marker.point(), graphics.guiWidth(), graphics.guiHeight());
        if (point == null) {
            return;
        }
        // Kept 6 pixels in from the sides and the top, and no lower than preferredMaxY.
        int x = Math.max(6, Math.min(point.x, graphics.guiWidth() - 6));
        int y = Math.max(6, Math.min(point.y, preferredMaxY));
        int color = switch (marker.endpoint()) {
            case RANGE -> 0xFFF5D895;
            case CONTACT -> 0xFFA9E9C5;
            case BOUNDARY, WATER -> 0xFFB1DFF7;
            case BLOCKED -> 0xFFF3AA97;
        };
        cross(graphics, x, y, 4, color);
    }

    private static void cross(GuiGraphics graphics, int x, int y, int radius, int color) {
        int black = 0xFF192731;
        // The dark 3-pixel-thick outline is drawn first so the 1-pixel colored lines sit on top.
        // Fill ends are exclusive, so each arm spans from x - radius to x + radius inclusive.
        graphics.fill(x - radius - 1, y - 1, x + radius + 2, y + 2, black);
        graphics.fill(x - 1, y - radius - 1, x + 2, y + radius + 2, black);
        graphics.fill(x - radius, y, x + radius + 1, y + 1, color);
        graphics.fill(x, y - radius, x + 1, y + radius + 1, color);
    }
}

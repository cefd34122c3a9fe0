/*
 * Draws a small vertical charge gauge beside the crosshair as stacked one-pixel rows, with rounded
 * frame corners and a fill that grows upward.
 */
package com.telrelin.doggiesnewvehicle.client;

import net.minecraft.client.gui.GuiGraphics;

public final class BlizzardChargeHud {
    private BlizzardChargeHud() {}

    /**
     * Renders a fixed-size charge bar beside the vehicle's center crosshair.
     * The fill rises from the bottom as progress goes from 0 to 1.
     */
    public static void draw(GuiGraphics graphics, int centerX, int centerY, int phase, float progress) {
        int left = centerX + 30;
        int top = centerY - 20;
        int width = 6;
        int height = 38;

        // NaN or infinite progress draws empty; otherwise it is clamped to 0..1, so 0.5 gives fill
        // = round(38 * 0.5) = 19 rows.
        float value = Float.isFinite(progress) ? Math.max(0.0f, Math.min(1.0f, progress)) : 0.0f;
        int fill = Math.round(height * value);

        // Frame, dark panel, fill and a bright highlight stripe; phase 2 switches the fill to red.
        int frameArgb = 0xdde4edf0;
        int panelArgb = 0xd016242c;
        int fillArgb = 0xff46bfea;
        int brightArgb = 0xffa2e7ff;
        if (phase == 2) {
            fillArgb = 0xffe55f62;
            brightArgb = 0xffffa2a3;
        }

        for (int y = 0; y < height + 4; y++) {
            // Inset 2 on the outermost rows and 1 on the next ones rounds the corners of the
            // 42-row frame.
            int inset = y == 0 || y == height + 3 ? 2 : (y == 1 || y == height + 2 ? 1 : 0);
            graphics.fill(left + inset, top + y, left + width + 1 - inset, top + y + 1, 100, frameArgb);
            if (y >= 2 && y < height + 2) {
                graphics.fill(left + 1, top + y, left + width, top + y + 1, 100, panelArgb);
                // With fill 19, rows 21 through 39 are filled, the bottom of the panel band 2..39.
                if (y >= height + 2 - fill) {
                    graphics.fill(left + 1, top + y, left + width, top + y + 1, 100, fillArgb);
                    graphics.fill(left + 2, top + y, left + 3, top + y + 1, 100, brightArgb);
                }
            }
        }
    }
}

// Stand-in for Superb Warfare's overlay RenderContext: what a HUD overlay draws with.
package com.atsuishio.superbwarfare.client.overlay;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

public class RenderContext {
    private final GuiGraphics guiGraphics;
    private final LocalPlayer player;
    private final float partialTick;
    private final int screenWidth;
    private final int screenHeight;

    public RenderContext(GuiGraphics guiGraphics, LocalPlayer player, float partialTick, int screenWidth, int screenHeight) {
        this.guiGraphics = guiGraphics;
        this.player = player;
        this.partialTick = partialTick;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    public LocalPlayer getPlayer() {
        return player;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}

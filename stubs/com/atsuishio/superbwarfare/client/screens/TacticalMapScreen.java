// Stand-in for Superb Warfare's TacticalMapScreen: the tactical map screen (layout state only; draws nothing).
package com.atsuishio.superbwarfare.client.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TacticalMapScreen extends Screen {
    private int mapLeft;
    private int mapTop;
    private int mapAreaW;
    private int mapAreaH;
    private float mapCenterX;
    private float mapCenterY;
    private double viewBlockX;
    private double viewBlockZ;
    private double zoom = 1;
    private Button followBtn;

    public TacticalMapScreen() {
        super(Component.translatable("screen.superbwarfare.tactical_map"));
    }

    @Override
    protected void init() {
        recomputeLayout();
    }

    private void recomputeLayout() {
        mapLeft = 10;
        mapTop = 10;
        mapAreaW = Math.max(0, width - 20);
        mapAreaH = Math.max(0, height - 20);
        mapCenterX = mapLeft + mapAreaW / 2.0F;
        mapCenterY = mapTop + mapAreaH / 2.0F;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        recomputeLayout();
        renderPositionMarkers(graphics);
    }

    private void renderPositionMarkers(GuiGraphics graphics) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}

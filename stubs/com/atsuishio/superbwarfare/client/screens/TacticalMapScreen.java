// Stand-in for Superb Warfare's TacticalMapScreen: the tactical map screen (layout state and the follow button; draws no map).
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
    private boolean follow = true;
    private final Button followBtn = Button.builder(Component.literal("F"), button -> follow = !follow).bounds(0, 0, 20, 20).build();

    public TacticalMapScreen() {
        super(Component.translatable("screen.superbwarfare.tactical_map"));
    }

    @Override
    protected void init() {
        addRenderableWidget(followBtn);
        recomputeLayout();
    }

    private void recomputeLayout() {
        // A header row above the map holds the follow button and room for the controls beside it.
        mapLeft = 10;
        mapTop = 78;
        mapAreaW = Math.max(0, width - 20);
        mapAreaH = Math.max(0, height - 88);
        mapCenterX = mapLeft + mapAreaW / 2.0F;
        mapCenterY = mapTop + mapAreaH / 2.0F;
        followBtn.setX(mapLeft);
        followBtn.setY(10);
        // Following keeps the map centred on the player.
        if (follow && minecraft != null && minecraft.player != null) {
            viewBlockX = minecraft.player.getX();
            viewBlockZ = minecraft.player.getZ();
        }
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
        return super.mouseClicked(mouseX, mouseY, button);
    }
}

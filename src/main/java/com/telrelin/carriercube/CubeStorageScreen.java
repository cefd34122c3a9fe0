/*
 * Client screen for the carrier storage menu, registered against the menu type on the mod bus. It
 * draws a bevelled grey panel and an inset frame behind every slot using solid fills only. It then
 * relies on the base container screen for items and labels, and adds hover tooltips.
 */
package com.telrelin.carriercube;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Three bay slots over the player's inventory. Purely presentational. */
@EventBusSubscriber(modid = "dnvcarriercube", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CubeStorageScreen extends AbstractContainerScreen<CubeStorageMenu> {

    /**
     * Private, and reached only through the CubeStorageScreen::new reference in setup().
     */
    private CubeStorageScreen(CubeStorageMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // A 176×148 panel fits the bay row at y 25 and the inventory from y 64 to the hotbar at
        // 122. The inventory label sits at 53, just above the first inventory row.
        this.imageWidth = 176;
        this.imageHeight = 148;
        this.inventoryLabelY = 53;
    }

    @SubscribeEvent
    public static void setup(RegisterMenuScreensEvent event) {
        event.register(CubeStorageMenu.TYPE.get(), CubeStorageScreen::new);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        // a plain flat panel and slot frames drawn with fills, no texture
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF565656);
        // The bevel comes from the fill order. A dark full panel, then a light fill short by 2
        // pixels on the right and bottom, then a grey fill inset 2 pixels on every side. This
        // leaves a light top-left edge and a dark bottom-right edge.
        g.fill(leftPos, topPos, leftPos + imageWidth - 2, topPos + imageHeight - 2, 0xFFFAFAFA);
        g.fill(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + imageHeight - 2, 0xFFC6C6C6);
        for (Slot slot : menu.slots) {
            // Starts one pixel up and left of the slot's 16-pixel item area so the 18-pixel frame
            // surrounds it.
            int sx = leftPos + slot.x - 1, sy = topPos + slot.y - 1;
            // The same layering, in reverse: white, then dark short by 1, then grey inset by 1.
            // This gives a dark top-left and a light bottom-right, so the slot looks sunken.
            g.fill(sx, sy, sx + 18, sy + 18, 0xFFFFFFFF);
            g.fill(sx, sy, sx + 17, sy + 17, 0xFF383838);
            g.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF8B8B8B);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The base render draws the background, the slots, the items and the labels. The tooltip
        // is added after it so it appears on top.
        super.render(g, mouseX, mouseY, partial);
        renderTooltip(g, mouseX, mouseY);
    }
}

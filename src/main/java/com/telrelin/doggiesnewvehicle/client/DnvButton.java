/*
 * Draws buttons with a flat look: a one-pixel border, an inner fill chosen by state, and a clipped
 * scrolling label. The builder's anonymous subclass overrides build so every built button is a
 * DnvButton through the private constructor.
 */
package com.telrelin.doggiesnewvehicle.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class DnvButton extends Button {
    private DnvButton(Builder builder) {
        super(builder);
    }

    public static Builder builder(Component label, OnPress onPress) {
        return new Builder(label, onPress) {
            @Override
            public Button build() {
                return build(DnvButton::new);
            }
        };
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int x = getX();
        int y = getY();
        boolean focused = active && isFocused();
        // The full-size fill becomes the border once the inner fill covers all but its outer
        // pixel.
        graphics.fill(x, y, x + width, y + height, focused ? 0xFF526739 : 0xFF727B66);
        if (width > 2 && height > 2) {
            // Precedence is inactive, then focused, then hovered, then normal.
            int fill = !active ? 0xFFC4C5BD
                    : focused ? 0xFF526739 : isHovered ? 0xFFDDE1D3 : 0xFFB8BCB0;
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        }
        Font font = Minecraft.getInstance().font;
        // The label is skipped when the button is too narrow or shorter than a text line plus two
        // pixels.
        if (width <= 12 || height < font.lineHeight + 2) {
            return;
        }
        // The clip sits 4 pixels in while text runs 6 pixels in; finally pops the scissor even if
        // drawing throws.
        graphics.enableScissor(x + 4, y + 1, x + width - 4, y + height - 1);
        try {
            renderScrollingString(graphics, font, getMessage(), x + 6, y, x + width - 6,
                    y + height,
                    focused ? 0xFFF3F4EC : active ? 0xFF222820 : 0xFF41483A);
        } finally {
            graphics.disableScissor();
        }
    }
}

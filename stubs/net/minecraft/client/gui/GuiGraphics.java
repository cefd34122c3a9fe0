// Stand-in for Minecraft's GuiGraphics: 2D drawing as quads (4 vertices each) into its buffer source, through a real pose stack; no rasterising.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public class GuiGraphics {
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("minecraft", "default");
    private static final ResourceLocation ITEMS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void hLine(int minX, int maxX, int y, int color) {
        fill(Math.min(minX, maxX), y, Math.max(minX, maxX) + 1, y + 1, color);
    }

    public void vLine(int x, int minY, int maxY, int color) {
        fill(x, Math.min(minY, maxY) + 1, x + 1, Math.max(minY, maxY), color);
    }

    /**
     * Empty in this stub, so nothing is clipped, while the game limits later drawing to this
     * rectangle until disableScissor.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fill(minX, minY, maxX, maxY, 0, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
        quad(RenderType.gui(), minX, minY, maxX, maxY, z, color);
    }

    /** Four one-pixel fills: top, bottom, left, right. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /** One quad per glyph (each character but spaces), and one more per glyph for the drop shadow. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        int advance = x;
        for (int i = 0; i < text.length(); i++) {
            String glyph = text.substring(i, i + 1);
            int width = font.width(glyph);
            if (!glyph.isBlank()) {
                if (dropShadow) {
                    quad(RenderType.guiTextured(FONT), advance + 1, y + 1, advance + width, y + font.lineHeight, 0, color);
                }
                quad(RenderType.guiTextured(FONT), advance, y, advance + width - 1, y + font.lineHeight - 1, 0, color);
            }
            advance += width;
        }
        return advance + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /** Font's laid-out lines carry their text. */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, String.valueOf(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    /**
     * The UV offsets, region sizes and texture size are ignored: the whole texture goes on one
     * white quad, where the game draws only the given region.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        quad(RenderType.guiTextured(texture), x, y, x + width, y + height, 0, 0xFFFFFFFF);
    }

    /** A stack's icon as one quad over its 16-pixel slot. */
    public void renderItem(ItemStack stack, int x, int y) {
        // Unlike the game, which draws the item's own model, this stub uses the block atlas for
        // every item.
        if (!stack.isEmpty()) {
            quad(RenderType.guiTextured(ITEMS), x, y, x + 16, y + 16, 0, 0xFFFFFFFF);
        }
    }

    private void quad(RenderType type, float minX, float minY, float maxX, float maxY, float z, int color) {
        Matrix4f matrix = pose.last().pose();
        VertexConsumer buffer = bufferSource.getBuffer(type);
        int alpha = color >>> 24;
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        buffer.addVertex(matrix, minX, minY, z).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, minX, maxY, z).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, maxX, maxY, z).setColor(red, green, blue, alpha);
        buffer.addVertex(matrix, maxX, minY, z).setColor(red, green, blue, alpha);
    }
}

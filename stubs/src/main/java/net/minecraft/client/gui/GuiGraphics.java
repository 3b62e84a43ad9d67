// Stands in for the host's GuiGraphics.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A recording GUI canvas: fills, blits and text are logged, one line each, not drawn. */
public class GuiGraphics {
    private final int width, height;
    private final PoseStack pose = new PoseStack();
    private final List<String> drawn = new ArrayList<>();
    private float red = 1.0f, green = 1.0f, blue = 1.0f, alpha = 1.0f;

    /**
     * The size is fixed by this constructor; the real canvas reads the scaled window size.
     */
    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    /** What was drawn, in order. */
    public List<String> drawn() {
        return drawn;
    }

    public void setColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        // Corners are logged as given; the real fill swaps them so the first is the smaller.
        drawn.add(String.format("fill %d,%d..%d,%d #%08X", x0, y0, x1, y1, color));
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth,
                     int vHeight, int textureWidth, int textureHeight) {
        drawn.add(String.format("blit %s at %d,%d size %dx%d alpha %.2f", texture, x, y, width, height, alpha));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(String.format("text \"%s\" at %d,%d #%08X", text, x, y, color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, Font.plain(text), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String plain = Font.plain(text);
        drawString(font, plain, x - font.width(plain) / 2, y, color);
    }

    /** Text over a dark backdrop as wide as the text, as the action bar draws it. */
    public int drawStringWithBackdrop(Font font, Component text, int x, int y, int width, int color) {
        fill(x - 2, y - 2, x + width + 2, y + font.lineHeight + 2, 0x80000000);
        return drawString(font, text, x, y, color);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int mouseX, int mouseY) {
        for (Component line : lines) {
            // Each line is logged at the mouse point itself; the real method draws one framed box
            // offset from the mouse and kept on screen.
            drawn.add(String.format("tooltip \"%s\" at %d,%d", Font.plain(line), mouseX, mouseY));
        }
    }

    public void renderTooltip(Font font, Component line, int mouseX, int mouseY) {
        renderTooltip(font, List.of(line), Optional.empty(), mouseX, mouseY);
    }
}

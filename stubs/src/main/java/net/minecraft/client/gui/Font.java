// Stands in for the host's Font.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** A fixed-advance font: every character is six pixels wide, lines are nine high. */
public class Font {
    public static final int ADVANCE = 6;
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(text -> text.length() * (float) ADVANCE);

    public int width(String text) {
        // Section-sign formatting codes count here as two six-pixel characters; the real font
        // gives them no width.
        return text == null ? 0 : text.length() * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(plain(text));
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** Draws the text into the buffers: a backdrop quad when the colour has alpha, then a quad per visible glyph. */
    public int drawInBatch(FormattedText text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        // The shadow flag and display mode are ignored here; the real font draws a darker copy one
        // pixel down and right when shadow is set.
        String plain = plain(text);
        if ((backgroundColor >>> 24) != 0) {
            quad(buffers.getBuffer(RenderType.textBackground()), matrix, x - 1, y - 1, x + width(plain) + 1,
                    y + lineHeight - 1, backgroundColor, light);
        }
        VertexConsumer glyphs = buffers.getBuffer(RenderType.text(DEFAULT_FONT));
        for (int i = 0; i < plain.length(); i++) {
            if (!Character.isWhitespace(plain.charAt(i))) {
                quad(glyphs, matrix, x + i * ADVANCE, y, x + i * ADVANCE + ADVANCE - 1, y + lineHeight - 1, color, light);
            }
        }
        return (int) x + width(plain);
    }

    private static void quad(VertexConsumer out, Matrix4f matrix, float x0, float y0, float x1, float y1, int color,
                             int light) {
        out.addVertex(matrix, x0, y0, 0.0f).setColor(color).setUv(0, 0).setLight(light);
        out.addVertex(matrix, x0, y1, 0.0f).setColor(color).setUv(0, 1).setLight(light);
        out.addVertex(matrix, x1, y1, 0.0f).setColor(color).setUv(1, 1).setLight(light);
        out.addVertex(matrix, x1, y0, 0.0f).setColor(color).setUv(1, 0).setLight(light);
    }

    static String plain(FormattedText text) {
        return text == null ? "" : text.getString();
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}

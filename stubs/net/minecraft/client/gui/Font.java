// Stand-in for the game's Font (net.minecraft.client.gui): fixed-width metrics so layouts measure; in-world text records one quad per line.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    /** Every glyph advances this far, as most of the game's do (five pixels and one of spacing). */
    public static final int GLYPH_WIDTH = 6;

    public final int lineHeight = 9;
    /** The glyph sheet text draws with in the world. */
    private static final ResourceLocation GLYPHS = ResourceLocation.withDefaultNamespace("font/default");

    public int width(String text) {
        return text.length() * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of {@code text} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / GLYPH_WIDTH));
    }

    /** Wraps {@code text} at spaces and line breaks into lines no wider than {@code maxWidth}. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && width(candidate) > maxWidth) {
                    lines.add(FormattedCharSequence.forward(line.toString()));
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }

    /**
     * Draws a line of text in the world: the stand-in records one quad over the line's box (its background quad
     * first, when the background colour has alpha), in the text render type. Returns where the next text would start.
     */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        VertexConsumer buffer = buffers.getBuffer(RenderType.text(GLYPHS));
        float right = x + width(text);
        if ((backgroundColor >>> 24) != 0) quad(buffer, pose, x - 1, y - 1, right, y + lineHeight, backgroundColor, packedLight);
        quad(buffer, pose, x, y, right, y + lineHeight - 1, color, packedLight);
        return (int) right + (dropShadow ? 1 : 0);
    }

    private static void quad(VertexConsumer buffer, Matrix4f pose, float x0, float y0, float x1, float y1, int color, int light) {
        buffer.addVertex(pose, x0, y0, 0).setColor(color).setUv(0, 0).setLight(light);
        buffer.addVertex(pose, x0, y1, 0).setColor(color).setUv(0, 1).setLight(light);
        buffer.addVertex(pose, x1, y1, 0).setColor(color).setUv(1, 1).setLight(light);
        buffer.addVertex(pose, x1, y0, 0).setColor(color).setUv(1, 0).setLight(light);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}

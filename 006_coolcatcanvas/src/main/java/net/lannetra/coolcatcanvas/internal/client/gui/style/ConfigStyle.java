package net.lannetra.coolcatcanvas.internal.client.gui.style;

import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The flat look shared by the styled screens: one palette per mode (dark and light), the accent of
 * the {@link ConfigTheme} in use, and the drawing helpers every styled widget paints with.
 *
 * <p>A screen calls {@link #use(ConfigTheme)} before it draws; widgets then read {@link #colors()} and
 * {@link #accent()} from here, so everything on the screen follows the same theme. */
public final class ConfigStyle {

    /** The palette of one mode. Colors are ARGB. */
    public record Colors(int background, int bar, int panel, int panelBorder, int field, int fieldBorder,
                         int button, int buttonHover, int buttonDisabled, int toggleOff, int knob, int rowHover,
                         int text, int textDim, int textMuted, int error, int warning) {
    }

    public static final Colors DARK = new Colors(0xC00C0E12, 0xFF16191E, 0xFF1C2026, 0xFF2C313A, 0xFF121418, 0xFF3A404A,
            0xFF2A2F37, 0xFF353B45, 0xFF22262C, 0xFF3A404A, 0xFFF4F6F8, 0x14FFFFFF,
            0xFFE8EEF4, 0xFFAEB6C0, 0xFF6E7781, 0xFFE5484D, 0xFFF5A524);
    public static final Colors LIGHT = new Colors(0xC0E8EBEF, 0xFFF4F5F7, 0xFFFFFFFF, 0xFFD5D9DF, 0xFFF7F8FA, 0xFFC3C8D0,
            0xFFE6E9ED, 0xFFDADEE4, 0xFFEEF0F2, 0xFFC3C8D0, 0xFFFFFFFF, 0x10000000,
            0xFF1B1F24, 0xFF4A525C, 0xFF8A929C, 0xFFD93036, 0xFFC27A00);

    private static boolean light;
    private static int accent = 0xFF5EB1FF;

    private ConfigStyle() {
    }

    /** Takes the accent of {@code theme} for what is drawn next. */
    public static void use(ConfigTheme theme) {
        accent = 0xFF000000 | theme.accent();
    }

    public static Colors colors() {
        return light ? LIGHT : DARK;
    }

    public static int accent() {
        return accent;
    }

    /** Switches between the dark and the light palette, for every styled screen. */
    public static void toggleMode() {
        light = !light;
    }

    // ---- Colors ----

    public static int withAlpha(int color, int alpha) {
        return (alpha & 0xFF) << 24 | (color & 0xFFFFFF);
    }

    /** Blends {@code from} toward {@code to} by {@code t} (0 = from, 1 = to), each channel alpha included. */
    public static int mix(int from, int to, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            result |= (Math.round(a + (b - a) * t) & 0xFF) << shift;
        }
        return result;
    }

    /** Dark or light text, whichever reads better on {@code background}. */
    public static int readableOn(int background) {
        int r = (background >> 16) & 0xFF;
        int g = (background >> 8) & 0xFF;
        int b = background & 0xFF;
        return (r * 299 + g * 587 + b * 114) / 1000 > 150 ? 0xFF1B1F24 : 0xFFFFFFFF;
    }

    // ---- Shapes ----

    public static void rect(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + height, color);
    }

    /** A one-pixel frame just inside the given box. */
    public static void outline(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y + 1, x + 1, y + height - 1, color);
        graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** A framed panel in the palette's panel color. */
    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        rect(graphics, x, y, width, height, colors().panel());
        outline(graphics, x, y, width, height, colors().panelBorder());
    }

    /** A top or bottom bar: the bar color with a hairline along its edge. */
    public static void bar(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        rect(graphics, x, y, width, height, colors().bar());
        outline(graphics, x, y, width, height, colors().panelBorder());
    }

    // ---- Text ----

    /** Draws {@code text} without shadow, cut down with an ellipsis when wider than {@code maxWidth}. */
    public static void text(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int maxWidth, int color) {
        if (maxWidth <= 0) return;
        graphics.text(font, fit(font, text.getString(), maxWidth), x, y, color, false);
    }

    /** {@link #text} centered on {@code centerX}. */
    public static void centeredText(GuiGraphicsExtractor graphics, Font font, Component text, int centerX, int y, int maxWidth, int color) {
        if (maxWidth <= 0) return;
        String shown = fit(font, text.getString(), maxWidth);
        graphics.text(font, shown, centerX - font.width(shown) / 2, y, color, false);
    }

    private static String fit(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        return font.plainSubstrByWidth(text, maxWidth - font.width("…")) + "…";
    }
}

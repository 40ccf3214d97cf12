/*
 * Holds the picked color in one ARGB field that every control reads and writes. Typing in the hex
 * box updates it only when the text parses, while a slider drag rewrites one channel and pushes
 * the re-formatted text back into the box. Clicking a slider records its channel in the drag
 * state, later drag events keep changing that channel, and the release clears it. Done hands the
 * current field to the callback and returns to the parent screen.
 */
package net.lannetra.coolcatcanvas.internal.client.config;

import java.util.Locale;
import java.util.function.IntConsumer;

import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.coolcatcanvas.internal.client.gui.style.FlatButton;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledPopup;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** The RGB color picker: a live preview swatch, one drag slider per channel (R/G/B, A when
 * alpha is allowed) and an editable hex field. Value edits and slider drags stay in sync; the
 * result is handed to {@code onDone} as an ARGB int.
 *
 * <p>Slider geometry is centralized in a handful of layout helpers
 * ({@code sliderX()}, {@code sliderWidth()}, {@code sliderY(channel)}) shared by drawing and
 * the mouse handlers, which use them to map coordinates back into values. */
public final class ColorPickerPopup extends StyledPopup {

    private static final int WIDTH = 230;
    private static final int SWATCH = 44;
    private static final int CHANNEL_HEIGHT = 14;
    private static final String[] CHANNELS = {"R", "G", "B", "A"};

    private final boolean alpha;
    private final java.util.function.IntConsumer onDone;
    private int color;
    private StyledEditBox hex;
    /**
     * Index of the channel being dragged, or -1 when no slider is held; set on a left click on a
     * track and cleared on release.
     */
    private int dragging = -1;

    public ColorPickerPopup(@Nullable Screen parent, ConfigTheme theme, Component title, int color, boolean alpha,
            java.util.function.IntConsumer onDone) {
        super(parent, title, theme);
        this.alpha = alpha;
        this.onDone = onDone;
        // Without alpha the color is forced opaque, e.g. 0x00336699 becomes 0xFF336699, so the
        // swatch and the six-digit hex text agree.
        this.color = alpha ? color : color | 0xFF000000;
    }

    private int channels() {
        return alpha ? 4 : 3;
    }

    @Override
    protected void initPopup() {
        // With alpha the four rows take 56 pixels, taller than the 44-pixel swatch, giving
        // 30+56+8+26+12 = 132; three rows take 42, so the swatch sets it at 120.
        setPanel(WIDTH, 30 + Math.max(SWATCH, channels() * CHANNEL_HEIGHT) + 8 + 26 + 12);
        hex = addRenderableWidget(new StyledEditBox(this.font, contentWidth() - 4 - 100, 20,
                Component.translatableWithFallback("coolcatlib.config.color.hex", "Hex code")));
        hex.setPosition(contentLeft(), footerButtonY());
        // Nine characters fit a '#' plus eight hex digits.
        hex.setMaxLength(9);
        hex.setValue(format());
        // Bad text only flags the box; the color keeps its last valid value, so Done still returns
        // a usable color.
        hex.setResponder(value -> {
            Integer parsed = parse(value);
            hex.setInvalid(parsed == null);
            if (parsed != null) color = parsed;
        });
        FlatButton done = addRenderableWidget(FlatButton.of(CommonComponents.GUI_DONE, 100, button -> {
            onDone.accept(color);
            minecraft.setScreen(parent);
        }).style(FlatButton.Style.PRIMARY));
        done.setPosition(contentLeft() + contentWidth() - 100, footerButtonY());
    }

    private String format() {
        // Eight digits appear only for a translucent color with alpha allowed: 0x80FF0000 gives
        // "#80FF0000", while 0xFFFF0000 gives "#FF0000".
        return alpha && (color >>> 24) != 0xFF
                ? String.format(java.util.Locale.ROOT, "#%08X", color)
                : String.format(java.util.Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    private @Nullable Integer parse(String value) {
        String digits = value.trim();
        if (digits.startsWith("#")) digits = digits.substring(1);
        if (digits.length() != 6 && !(alpha && digits.length() == 8)) return null;
        try {
            // Parsed as a long because eight digits can exceed the int range, e.g. "80FF0000"; the
            // cast keeps the low 32 bits. Six digits get full alpha.
            int parsed = (int) Long.parseLong(digits, 16);
            return digits.length() == 6 ? parsed | 0xFF000000 : parsed;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private int shift(int channel) {
        // Maps R, G, B, A (0 to 3) to bit shifts 16, 8, 0 and 24.
        return channel == 3 ? 24 : 16 - channel * 8;
    }

    private int channel(int channel) {
        return (color >>> shift(channel)) & 0xFF;
    }

    private int withChannel(int channel, int value) {
        int shift = shift(channel);
        // Clears that channel's byte and ORs in the new one: channel 1 set to 0x40 on 0xFF112233
        // gives 0xFF114033.
        return (color & ~(0xFF << shift)) | ((value & 0xFF) << shift);
    }

    // ---- Geometry ----

    private int sliderX() {
        return contentLeft() + SWATCH + 10 + 10;
    }

    private int sliderWidth() {
        // The track stops 26 pixels short of the content's right edge, which leaves room for the
        // number drawn at width + 5.
        return contentLeft() + contentWidth() - 26 - sliderX();
    }

    private int sliderY(int channel) {
        return contentTop() + 2 + channel * CHANNEL_HEIGHT;
    }

    // ---- Rendering ----

    @Override
    protected void extractPopup(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = contentLeft();
        int y = contentTop() + 2;
        // Checker-patterned swatch showing the chosen color — and its transparency, if any.
        ConfigStyle.rect(graphics, x, y, SWATCH, SWATCH, ConfigStyle.colors().fieldBorder());
        // Draws 6-pixel checker cells inside the 1-pixel border, and min() trims the last row and
        // column to fit.
        for (int cy = 0; cy < SWATCH - 2; cy += 6) {
            for (int cx = 0; cx < SWATCH - 2; cx += 6) {
                int shade = ((cx / 6 + cy / 6) % 2 == 0) ? 0xFFCCCCCC : 0xFF888888;
                graphics.fill(x + 1 + cx, y + 1 + cy, x + 1 + Math.min(cx + 6, SWATCH - 2),
                        y + 1 + Math.min(cy + 6, SWATCH - 2), shade);
            }
        }
        // The color is filled over the checker, so any alpha below 255 lets the pattern show
        // through.
        graphics.fill(x + 1, y + 1, x + SWATCH - 1, y + SWATCH - 1, color);

        int sliderX = sliderX();
        int width = sliderWidth();
        for (int channel = 0; channel < channels(); channel++) {
            int sliderY = sliderY(channel);
            ConfigStyle.text(graphics, font, Component.literal(CHANNELS[channel]), sliderX - 10, sliderY + 2, 8,
                    ConfigStyle.colors().textDim());
            // Gradient track: this channel sweeping 0..255 with the others fixed.
            int steps = Math.max(1, width / 2);
            for (int i = 0; i < steps; i++) {
                // Step i takes 255*i/(steps-1), so the first segment is 0 and the last is 255.
                int left = sliderX + i * width / steps;
                int right = sliderX + (i + 1) * width / steps;
                int shade = withChannel(channel, Math.round(255f * i / Math.max(1, steps - 1)));
                graphics.fill(left, sliderY + 3, right, sliderY + 9,
                        channel == 3 ? shade : shade | 0xFF000000);
            }
            ConfigStyle.outline(graphics, sliderX - 1, sliderY + 2, width + 2, 8, ConfigStyle.colors().fieldBorder());
            // Knob at the current value.
            int value = channel(channel);
            // Uses width - 3 so the knob at 255 stays inside the track; drag() divides by the same
            // span, which keeps the click-to-value mapping consistent with the knob.
            int knobX = sliderX + Math.round((width - 3) * value / 255f);
            ConfigStyle.rect(graphics, knobX - 1, sliderY, 5, CHANNEL_HEIGHT - 2, ConfigStyle.colors().knob());
            ConfigStyle.outline(graphics, knobX - 1, sliderY, 5, CHANNEL_HEIGHT - 2, ConfigStyle.colors().panelBorder());
            ConfigStyle.text(graphics, font, Component.literal(String.valueOf(value)), sliderX + width + 5, sliderY + 2,
                    22, ConfigStyle.colors().textMuted());
        }
    }

    // ---- Input ----

    private int channelAt(double mouseX, double mouseY) {
        // The hit area reaches 2 pixels past each end of the track. Each row spans CHANNEL_HEIGHT
        // - 1 pixels, leaving a 1-pixel gap between rows.
        if (mouseX < sliderX() - 2 || mouseX > sliderX() + sliderWidth() + 2) return -1;
        for (int channel = 0; channel < channels(); channel++) {
            int sliderY = sliderY(channel);
            if (mouseY >= sliderY && mouseY < sliderY + CHANNEL_HEIGHT - 1) return channel;
        }
        return -1;
    }

    private void drag(double mouseX) {
        // This is the knob mapping run backwards. With a width of 100, a point 50 pixels into the
        // track gives round(255*50/97) = 131. Clamping pins drags beyond either end to 0 or 255.
        int value = Mth.clamp(Math.round(255f * (float) (mouseX - sliderX()) / (sliderWidth() - 3)), 0, 255);
        color = withChannel(dragging, value);
        // Clearing the invalid flag removes any error mark left by earlier bad typing.
        hex.setValue(format());
        hex.setInvalid(false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only the left button starts a drag. Other buttons, and clicks away from the sliders,
        // fall through to the popup.
        int channel = click.button() == 0 ? channelAt(click.x(), click.y()) : -1;
        if (channel >= 0) {
            dragging = channel;
            drag(click.x());
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        if (dragging >= 0) {
            // The channel was fixed at the click, so moving the mouse off its row while dragging
            // keeps changing the same channel.
            drag(click.x());
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (dragging >= 0) {
            dragging = -1;
            return true;
        }
        return super.mouseReleased(click);
    }
}

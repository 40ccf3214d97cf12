package net.lannetra.coolcatcanvas.internal.client.gui.style;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** An {@link EditBox} that paints {@link ConfigStyle#colors() the style} — border, focus
 * accent and fill — and an optional dim placeholder hint (shown while the box is empty and
 * unfocused). */
public class StyledEditBox extends EditBox {

    private @Nullable Component placeholder;
    private boolean invalid;
    /** Set while the superclass renders, so {@code isBordered} reports no frame and vanilla
     * skips drawing its own. */
    private boolean drawingOwnFrame;

    public StyledEditBox(Font font, int width, int height, Component narration) {
        super(font, width, height, narration);
    }

    public void setPlaceholder(@Nullable Component placeholder) {
        this.placeholder = placeholder;
    }

    /** Marks the value as invalid — the border and text use the
     * {@link ConfigStyle.Colors#error() error color}. */
    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /** Declines vanilla's own frame while this box draws its own. */
    @Override
    public boolean isBordered() {
        return !drawingOwnFrame && super.isBordered();
    }

    /** While bordered, the text clip is inset past the frame so a long value stays inside
     * the border. */
    public int getInnerWidth() {
        // This uses super.isBordered(), so the 8-pixel inset follows the real border setting even
        // while isBordered() reports false during the superclass render.
        return super.isBordered() ? width - 8 : width;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) {
            return;
        }
        if (super.isBordered()) {
            // Precedence: invalid first, then focused, then hovered (only while active, mixed 40%
            // toward the accent), then the plain field border.
            int border = invalid ? ConfigStyle.colors().error()
                    : isFocused() ? ConfigStyle.accent()
                    : active && isHovered()
                            ? ConfigStyle.mix(ConfigStyle.colors().fieldBorder(), ConfigStyle.accent(), 0.4f)
                            : ConfigStyle.colors().fieldBorder();
            // The fill is drawn first and the outline over it, so the fill never covers the
            // border.
            ConfigStyle.rect(graphics, getX(), getY(), getWidth(), getHeight(),
                    active ? ConfigStyle.colors().field() : ConfigStyle.colors().buttonDisabled());
            ConfigStyle.outline(graphics, getX(), getY(), getWidth(), getHeight(), border);
        }
        // Colors are set on every render before the superclass draws, so a change to invalid or to
        // the style shows on the same frame.
        setTextColor(invalid ? ConfigStyle.colors().error() : ConfigStyle.colors().text());
        setTextColorUneditable(ConfigStyle.colors().textMuted());

        // suppress vanilla's frame: the frame, if any, was painted above
        drawingOwnFrame = true;
        // finally clears the flag even if the superclass render throws, so isBordered() is not
        // left reporting false.
        try {
            super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        } finally {
            drawingOwnFrame = false;
        }

        if (placeholder != null && getValue().isEmpty() && !isFocused()) {
            // Example: in a box 20 high the hint sits (20 - 8) / 2 = 6 pixels below the top, inset
            // 4 pixels on the left and clipped to the width minus 8.
            Font font = Minecraft.getInstance().font;
            // vertically centred and clipped to the text inset so it stays inside the border
            ConfigStyle.text(graphics, font, placeholder,
                    getX() + 4, getY() + (getHeight() - 8) / 2,
                    getWidth() - 8, ConfigStyle.colors().textMuted());
        }
    }

}

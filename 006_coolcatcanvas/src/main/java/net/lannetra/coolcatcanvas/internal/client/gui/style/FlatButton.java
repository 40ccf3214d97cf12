package net.lannetra.coolcatcanvas.internal.client.gui.style;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A flat, borderless button in the {@link ConfigStyle style}: a filled box whose color follows its
 * {@link Style} and fades toward a lighter shade while hovered, with an optional icon before the label. */
public class FlatButton extends Button {
    private static final int HEIGHT = 20;

    private Style style = Style.NORMAL;
    @Nullable private ConfigIcons.Icon icon;

    public FlatButton(int width, int height, Component message, OnPress onPress) {
        super(0, 0, width, height, message, onPress);
    }

    /** A bar-height button. */
    public static FlatButton of(Component message, int width, OnPress onPress) {
        return new FlatButton(width, HEIGHT, message, onPress);
    }

    public FlatButton style(Style style) {
        this.style = style;
        return this;
    }

    public FlatButton tooltip(Component tooltip) {
        setTooltip(Tooltip.create(tooltip));
        return this;
    }

    public FlatButton withIcon(ConfigIcons.Icon icon) {
        this.icon = icon;
        return this;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ConfigStyle.Colors colors = ConfigStyle.colors();
        int base = switch (style) {
            case NORMAL -> colors.button();
            case PRIMARY -> ConfigStyle.accent();
            case DANGER -> colors.error();
        };
        int hover = style == Style.NORMAL ? colors.buttonHover() : ConfigStyle.mix(base, 0xFFFFFFFF, 0.15f);
        float glow = ThemeEffects.ease(this, active && isHoveredOrFocused() ? 1 : 0);
        int fill = active ? ConfigStyle.mix(base, hover, glow) : colors.buttonDisabled();
        ConfigStyle.rect(graphics, getX(), getY(), width, height, fill);

        int textColor = !active ? colors.textMuted() : style == Style.NORMAL ? colors.text() : ConfigStyle.readableOn(fill);
        Font font = Minecraft.getInstance().font;
        int iconWidth = icon != null ? 10 + (getMessage().getString().isEmpty() ? 0 : 4) : 0;
        int labelWidth = Math.min(font.width(getMessage()), width - 8 - iconWidth);
        int left = getX() + (width - iconWidth - labelWidth) / 2;
        if (icon != null) icon.draw(graphics, left, getY() + (height - 10) / 2, textColor);
        ConfigStyle.text(graphics, font, getMessage(), left + iconWidth, getY() + (height - 8) / 2, labelWidth, textColor);
    }

    /** The fill a button is drawn in: plain, the theme's accent, or the error color for destructive actions. */
    public enum Style {
        NORMAL,
        PRIMARY,
        DANGER
    }
}

package net.lannetra.coolcatcanvas.internal.client.gui.style;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * An on/off switch in the {@link ConfigStyle style}: a track filled with the accent while on, and a
 * knob that slides across when the state flips. The state is read from {@code state} every frame;
 * a click runs {@code onPress}, which is expected to flip it.
 */
public class ToggleSwitch extends Button {
    private final BooleanSupplier state;

    public ToggleSwitch(int width, int height, BooleanSupplier state, OnPress onPress) {
        super(0, 0, width, height, Component.empty(), onPress);
        this.state = state;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ConfigStyle.Colors colors = ConfigStyle.colors();
        float on = ThemeEffects.ease(this, state.getAsBoolean() ? 1 : 0);
        int off = isHovered() ? ConfigStyle.mix(colors.toggleOff(), colors.text(), 0.12f) : colors.toggleOff();
        int track = active ? ConfigStyle.mix(off, ConfigStyle.accent(), on) : colors.buttonDisabled();
        ConfigStyle.rect(graphics, getX(), getY(), width, height, track);
        int knob = height - 2;
        ConfigStyle.rect(graphics, getX() + 1 + Math.round((width - 2 - knob) * on), getY() + 1, knob, knob,
            active ? colors.knob() : colors.textMuted());
    }
}

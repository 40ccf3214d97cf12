package net.lannetra.coolcatcanvas.internal.client.gui.style;

import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A small styled panel over the screen that opened it: the parent stays visible, dimmed, behind a
 * centered panel with a title; the subclass fills the content area and the footer row.
 *
 * <p>Subclasses size the panel with {@link #setPanel} in {@link #initPopup()} and draw their content in
 * {@link #extractPopup}; closing returns to the parent. */
public abstract class StyledPopup extends StyledScreen {
    private static final int PADDING = 10;
    private static final int TITLE = 30;
    private static final int FOOTER = 32;

    @Nullable protected final Screen parent;
    private int panelWidth = 200;
    private int panelHeight = 120;

    protected StyledPopup(@Nullable Screen parent, Component title, ConfigTheme theme) {
        super(title, theme);
        this.parent = parent;
    }

    @Override
    protected @Nullable Screen parentScreen() {
        return parent;
    }

    @Override
    protected final void init() {
        initPopup();
    }

    /** Sizes the panel and adds the popup's widgets. */
    protected abstract void initPopup();

    protected abstract void extractPopup(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected void setPanel(int width, int height) {
        this.panelWidth = Math.min(width, this.width - 8);
        this.panelHeight = Math.min(height, this.height - 8);
    }

    protected int panelLeft() {
        return (width - panelWidth) / 2;
    }

    protected int panelTop() {
        return (height - panelHeight) / 2;
    }

    protected int contentLeft() {
        return panelLeft() + PADDING;
    }

    protected int contentWidth() {
        return panelWidth - PADDING * 2;
    }

    protected int contentTop() {
        return panelTop() + TITLE;
    }

    /** The y of the 20-pixel buttons along the panel's bottom edge. */
    protected int footerButtonY() {
        return panelTop() + panelHeight - FOOTER;
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (parent != null) {
            // The parent, frozen under the popup; the mouse is kept off it so nothing there lights up.
            parent.extractBackground(graphics, -1, -1, partialTick);
            parent.extractRenderState(graphics, -1, -1, partialTick);
            ConfigStyle.use(theme);
        }
        ConfigStyle.rect(graphics, 0, 0, width, height, ConfigStyle.withAlpha(0xFF000000, 120));
        ConfigStyle.panel(graphics, panelLeft(), panelTop(), panelWidth, panelHeight);
        ConfigStyle.rect(graphics, contentLeft(), panelTop() + 11, 2, 10, ConfigStyle.accent());
        ConfigStyle.text(graphics, font, title.copy().withStyle(ChatFormatting.BOLD), contentLeft() + 6, panelTop() + 12,
                contentWidth() - 6, ConfigStyle.colors().text());
        extractPopup(graphics, mouseX, mouseY, partialTick);
    }
}

package net.lannetra.coolcatcanvas.internal.client.gui.style;

import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The base of the styled screens: a frame with a top bar (title, bar widgets) and a bottom bar
 * (actions) around a body, all painted with the {@link ConfigStyle style} of its {@link ConfigTheme}.
 *
 * <p>Subclasses lay their widgets out against {@link #frameLeft()}, {@link #bodyTop()} &c. and draw
 * their panels in {@link #extractPanels}, which runs under the widgets. */
public abstract class StyledScreen extends Screen {
    private static final int EDGE = 6;
    private static final int BAR = 24;
    private static final int WIDGET_HEIGHT = 20;
    private static final int MAX_WIDTH = 640;

    protected final ConfigTheme theme;

    protected StyledScreen(Component title, ConfigTheme theme) {
        super(title);
        this.theme = theme;
    }

    public ConfigTheme theme() {
        return theme;
    }

    /** Where closing this screen goes back to. */
    protected @Nullable Screen parentScreen() {
        return null;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen());
    }

    // ---- Layout ----

    protected int frameWidth() {
        return Math.min(width - EDGE * 2, MAX_WIDTH);
    }

    protected int frameLeft() {
        return (width - frameWidth()) / 2;
    }

    protected int topBarY() {
        return EDGE;
    }

    protected int bottomBarY() {
        return height - EDGE - BAR;
    }

    /** The y of a 20-pixel widget centered in the bar at {@code barY}. */
    protected int barWidgetY(int barY) {
        return barY + (BAR - WIDGET_HEIGHT) / 2;
    }

    protected int bodyTop() {
        return topBarY() + BAR + 4;
    }

    protected int bodyBottom() {
        return bottomBarY() - 4;
    }

    /** Adds the dark/light mode switch, a bar-height square at {@code x} in the top bar. */
    protected FlatButton addModeToggle(int x) {
        FlatButton toggle = addRenderableWidget(new FlatButton(WIDGET_HEIGHT, WIDGET_HEIGHT, Component.empty(),
                button -> ConfigStyle.toggleMode())
                .withIcon(ConfigIcons.MODE)
                .tooltip(Component.translatableWithFallback("coolcatlib.config.screen.mode", "Light or dark mode")));
        toggle.setPosition(x, barWidgetY(topBarY()));
        return toggle;
    }

    // ---- Drawing ----

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ConfigStyle.use(theme);
        extractPanels(graphics, mouseX, mouseY, partialTick);
    }

    /** The backdrop and both bars; subclasses draw their panels after calling this. */
    protected void extractPanels(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ConfigStyle.rect(graphics, 0, 0, width, height, ConfigStyle.colors().background());
        ConfigStyle.bar(graphics, frameLeft(), topBarY(), frameWidth(), BAR);
        ConfigStyle.bar(graphics, frameLeft(), bottomBarY(), frameWidth(), BAR);
    }

    /** The bold title at the left of the top bar, after {@code icon} — or after an accent stripe when the
     * icon draws nothing. */
    protected void extractTitle(GuiGraphicsExtractor graphics, Component title, int maxWidth, TitleIcon icon) {
        int x = frameLeft() + 6;
        int y = topBarY() + (BAR - 8) / 2;
        if (icon.draw(graphics, x, y - 1, 10)) {
            x += 14;
        } else {
            ConfigStyle.rect(graphics, x, y - 1, 2, 10, ConfigStyle.accent());
            x += 6;
        }
        ConfigStyle.text(graphics, font, title.copy().withStyle(ChatFormatting.BOLD), x, y,
                maxWidth - (x - frameLeft()), ConfigStyle.colors().text());
    }

    /** What goes before a title: draws itself {@code size} pixels square at x, y, and says whether it drew. */
    @FunctionalInterface
    protected interface TitleIcon {
        boolean draw(GuiGraphicsExtractor graphics, int x, int y, int size);
    }
}

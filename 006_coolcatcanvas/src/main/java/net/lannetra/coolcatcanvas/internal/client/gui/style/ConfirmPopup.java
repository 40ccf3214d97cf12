/*
 * Asks one confirm-or-cancel question in a popup whose panel height follows the wrapped message.
 * initPopup wraps the message, sizes the panel from the line count and puts both buttons at the
 * right end of the footer row; extractPopup then draws the wrapped lines into the content area.
 * The confirm button reports true, and Cancel or Escape both go through onClose and report false.
 * onClose here never switches screens itself, so the callback must move on to another screen.
 */
package net.lannetra.coolcatcanvas.internal.client.gui.style;

import java.util.List;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** A yes/no question over its parent: the message, a Cancel button and a confirm button (red when the
 * action destroys something). {@code callback} gets the answer — closing the popup answers no — and
 * decides which screen comes next. */
public final class ConfirmPopup extends StyledPopup {
    private static final int WIDTH = 240;
    private static final int BUTTON = 80;

    private final Component message;
    private final Component yes;
    private final boolean danger;
    private final BooleanConsumer callback;
    /**
     * Empty until initPopup runs, and it is split again on each init, so a resize rewraps the
     * message.
     */
    private List<FormattedCharSequence> lines = List.of();

    public ConfirmPopup(@Nullable Screen parent, ConfigTheme theme, Component title, Component message, Component yes,
                        boolean danger, BooleanConsumer callback) {
        super(parent, title, theme);
        this.message = message;
        this.yes = yes;
        this.danger = danger;
        this.callback = callback;
    }

    @Override
    protected void initPopup() {
        // The wrap width of 220 equals the content width, the panel's 240 less 10 of padding on
        // each side.
        lines = font.split(message, WIDTH - 20);
        // Title 30, 10 per line, then a gap of 8 and room for the footer; two lines give 30 + 20 +
        // 8 + 26 + 12 = 96. setPanel still caps this at the screen height less 8.
        setPanel(WIDTH, 30 + lines.size() * 10 + 8 + 26 + 12);
        FlatButton confirm = addRenderableWidget(FlatButton.of(yes, BUTTON, button -> callback.accept(true))
                .style(danger ? FlatButton.Style.DANGER : FlatButton.Style.PRIMARY));
        confirm.setPosition(contentLeft() + contentWidth() - BUTTON, footerButtonY());
        FlatButton cancel = addRenderableWidget(FlatButton.of(CommonComponents.GUI_CANCEL, BUTTON, button -> onClose()));
        // Cancel sits 4 pixels left of confirm, at the content's right edge less 164.
        cancel.setPosition(contentLeft() + contentWidth() - BUTTON * 2 - 4, footerButtonY());
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }

    @Override
    protected void extractPopup(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int y = contentTop() + 2;
        for (FormattedCharSequence line : lines) {
            graphics.text(font, line, contentLeft(), y, ConfigStyle.colors().textDim(), false);
            y += 10;
        }
    }
}

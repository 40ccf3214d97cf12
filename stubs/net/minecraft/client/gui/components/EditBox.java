// Stand-in for the game's EditBox (net.minecraft.client.gui.components): a one-line text field that takes typed characters.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Consumer<String> responder;

    public EditBox(Font font, int width, int height, Component message) {
        super(0, 0, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        // The stub has no filter or cursor, while the game's EditBox refuses text its filter
        // rejects and moves the cursor to the end.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    /** Types {@code text} at the end of the value, as far as the length limit lets it. */
    public void insertText(String text) {
        // The stub always appends at the end of the value, where the game's EditBox inserts at the
        // cursor and replaces any selected text.
        String joined = value + text;
        setValue(joined.length() > maxLength ? joined.substring(0, maxLength) : joined);
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public int getInnerWidth() {
        return isBordered() ? width - 8 : width;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The stub takes focus on click, where the game's EditBox places the cursor at the clicked
        // position.
        setFocused(true);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || Character.isISOControl(event.codepoint())) {
            return false;
        }
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        // Backspace is the only key the stub handles, always removing the last character, while
        // the game's EditBox also handles cursor movement, deletion, selection and the clipboard.
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
            if (!value.isEmpty()) {
                setValue(value.substring(0, value.length() - 1));
            }
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) {
            return;
        }
        if (isBordered()) {
            graphics.fill(getX() - 1, getY() - 1, getRight() + 1, getBottom() + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        }
        // The text sits inside the frame the box was made with, clipped to the inner width.
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        // The stub always shows the value's start with no cursor, where the game's EditBox scrolls
        // to keep the cursor visible and draws it.
        String shown = font.plainSubstrByWidth(value, getInnerWidth());
        if (!shown.isEmpty()) {
            graphics.text(font, shown, textX, textY, isEditable ? textColor : textColorUneditable, true);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}

/*
 * Shows a list of choices in a panel exactly as wide as the anchoring widget, drawn over a frozen
 * image of the parent screen. The panel opens downward or upward depending on the room around the
 * anchor. below, visibleRows and panelTop are worked out from the current screen size on every
 * call, and drawing and hit testing both use them, so the rows drawn and the rows clicked always
 * match. scroll is the index of the first shown choice. Wheel input moves it, and every click
 * closes the list unless the pick itself opened another screen.
 */
package net.lannetra.coolcatcanvas.internal.client.gui.style;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** A dropdown list opened over its parent screen, anchored under (or, without room, over) the widget at
 * x, y. Picking a choice hands it to {@code onPick} and returns to the parent; a click anywhere else or
 * Escape just returns. The choice's description, if any, is its tooltip. */
public final class DropdownScreen<T> extends Screen {
    private static final int ROW = 14;

    private final Screen parent;
    private final int anchorX;
    private final int anchorY;
    private final int anchorWidth;
    private final int anchorHeight;
    private final List<T> choices;
    @Nullable private final T current;
    private final Function<T, Component> name;
    private final Function<T, @Nullable Component> description;
    private final Consumer<T> onPick;
    private double scroll;

    public DropdownScreen(Screen parent, int x, int y, int width, int height, List<T> choices, @Nullable T current,
                          Function<T, Component> name, Function<T, @Nullable Component> description, Consumer<T> onPick) {
        super(Component.empty());
        this.parent = parent;
        this.anchorX = x;
        this.anchorY = y;
        this.anchorWidth = width;
        this.anchorHeight = height;
        // List.copyOf rejects null elements, so every choice can safely have equals called on it
        // when it is drawn.
        this.choices = List.copyOf(choices);
        this.current = current;
        this.name = name;
        this.description = description;
        this.onPick = onPick;
    }

    /** The screen this dropdown is drawn over, which counts as still open. */
    public Screen overlayParent() {
        return parent;
    }

    private boolean below() {
        // Opening below needs room for up to four rows plus 4, or an anchor in the top half. For
        // example, with height 240 and an anchor at y 200 with height 20, there are 20 pixels free
        // below, against the 60 needed for four rows, and 200 is not under 120, so the list opens
        // above.
        return height - (anchorY + anchorHeight) >= Math.min(choices.size(), 4) * ROW + 4 || anchorY < height / 2;
    }

    private int visibleRows() {
        int room = below() ? height - (anchorY + anchorHeight) - 6 : anchorY - 6;
        // The result is at least one row even when space is short, and never more than the choice
        // count. In the example above, the free space is 194 pixels, which allows 13 rows, so 5
        // choices give 5 rows.
        return Mth.clamp(room / ROW, 1, Math.max(1, choices.size()));
    }

    private int panelTop() {
        // When opening above, the panel of rows * 14 + 2 pixels ends exactly at the anchor's top.
        // With 5 rows that is 200 - 72 = 128.
        return below() ? anchorY + anchorHeight : anchorY - visibleRows() * ROW - 2;
    }

    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < anchorX || mouseX >= anchorX + anchorWidth) return -1;
        // The 1 skips the panel's border. floor makes a point above the panel negative, so it
        // counts as a miss.
        int row = (int) Math.floor((mouseY - panelTop() - 1) / ROW);
        if (row < 0 || row >= visibleRows()) return -1;
        int index = row + (int) scroll;
        return index < choices.size() ? index : -1;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The mouse is passed as -1, -1 so that nothing on the parent shows a hover.
        parent.extractBackground(graphics, -1, -1, partialTick);
        parent.extractRenderState(graphics, -1, -1, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int rows = visibleRows();
        int top = panelTop();
        ConfigStyle.panel(graphics, anchorX, top, anchorWidth, rows * ROW + 2);
        int hovered = rowAt(mouseX, mouseY);
        for (int row = 0; row < rows; row++) {
            int index = row + (int) scroll;
            if (index >= choices.size()) break;
            T choice = choices.get(index);
            int y = top + 1 + row * ROW;
            // When current is null, no choice is marked.
            boolean selected = choice.equals(current);
            if (index == hovered) {
                ConfigStyle.rect(graphics, anchorX + 1, y, anchorWidth - 2, ROW, ConfigStyle.colors().rowHover());
            }
            if (selected) ConfigStyle.rect(graphics, anchorX + 1, y + 3, 2, ROW - 6, ConfigStyle.accent());
            ConfigStyle.text(graphics, font, name.apply(choice), anchorX + 6, y + 3, anchorWidth - 10,
                    selected ? ConfigStyle.accent() : ConfigStyle.colors().text());
        }
        if (hovered >= 0) {
            Component tooltip = description.apply(choices.get(hovered));
            if (tooltip != null) graphics.setTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int index = rowAt(event.x(), event.y());
        // Only the left button picks, but a click with any button is consumed and closes the list.
        if (index >= 0 && event.button() == 0) {
            onPick.accept(choices.get(index));
        }
        // Picked or not, the click closes the list — unless the pick opened another screen.
        if (minecraft.screen == this) onClose();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up lowers the index. For 10 choices with 4 rows visible, the index stays within 0
        // to 6. It is kept as a double, so small deltas add up, and rows use its truncated value.
        scroll = Mth.clamp(scroll - scrollY, 0, Math.max(0, choices.size() - visibleRows()));
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The list keeps the parent's pause state, so opening it does not pause or unpause the
        // game.
        return parent.isPauseScreen();
    }
}

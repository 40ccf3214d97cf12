package net.lannetra.coolcatcanvas.api.client.render;

import java.util.function.Predicate;

import net.lannetra.coolcatcanvas.internal.client.gui.ElementOutlineRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;

import org.jetbrains.annotations.Nullable;

/**
 * A frame drawn around a GUI element: {@code thickness} pixels of {@code color} (ARGB) just outside its bounds.
 * <p>
 * Attach one to a widget with {@link #attach}; it is then drawn over the widget every frame the widget is visible
 * (and the optional condition holds), until {@link #detach detached} or the widget is discarded.
 *
 * @param color     ARGB color of the frame
 * @param thickness width of the frame in GUI pixels
 */
public record Outline(int color, int thickness) {

    /** Draws the frame around the box at ({@code x}, {@code y}) of the given size. */
    public void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x - thickness, y - thickness, x + width + thickness, y, color);
        graphics.fill(x - thickness, y + height, x + width + thickness, y + height + thickness, color);
        graphics.fill(x - thickness, y, x, y + height, color);
        graphics.fill(x + width, y, x + width + thickness, y + height, color);
    }

    /** Outlines {@code widget}, replacing any outline it had. */
    public void attach(AbstractWidget widget) {
        ElementOutlineRenderer.set(widget, this, null);
    }

    /** Outlines {@code widget} while {@code when} holds for it. */
    public void attach(AbstractWidget widget, Predicate<? super AbstractWidget> when) {
        ElementOutlineRenderer.set(widget, this, when);
    }

    /** Removes the outline of {@code widget}, if it has one. */
    public static void detach(AbstractWidget widget) {
        ElementOutlineRenderer.remove(widget);
    }

    /** The outline attached to {@code widget}, if any. */
    @Nullable
    public static Outline of(AbstractWidget widget) {
        return ElementOutlineRenderer.get(widget);
    }

    /** Removes every outline. */
    public static void detachAll() {
        ElementOutlineRenderer.clear();
    }
}

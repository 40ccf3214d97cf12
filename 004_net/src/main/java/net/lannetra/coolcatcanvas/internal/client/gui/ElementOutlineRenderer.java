package net.lannetra.coolcatcanvas.internal.client.gui;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.lannetra.coolcatcanvas.api.client.render.Outline;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;

import org.jetbrains.annotations.Nullable;

/** The element outlines behind {@link Outline}: a widget → outline table, each outline drawn
 * over its widget's bounds. */
public final class ElementOutlineRenderer {

    /** Entries expire with their widget — discarded widgets drop their entries. */
    private static final Map<AbstractWidget, Entry> OUTLINES = new WeakHashMap<>();

    private ElementOutlineRenderer() {
    }

    /**
     * Replaces any outline already set for this widget. A null condition means the outline is
     * always drawn.
     */
    public static void set(AbstractWidget widget, Outline outline, @Nullable Predicate<? super AbstractWidget> when) {
        OUTLINES.put(widget, new Entry(outline, when));
    }

    public static void remove(AbstractWidget widget) {
        OUTLINES.remove(widget);
    }

    @Nullable
    public static Outline get(AbstractWidget widget) {
        Entry entry = OUTLINES.get(widget);
        return entry != null ? entry.outline : null;
    }

    public static void clear() {
        OUTLINES.clear();
    }

    /** Draws the widget's outline over its bounds, if one is set and its condition holds. */
    public static void render(AbstractWidget widget, GuiGraphicsExtractor graphics) {
        // With no outlines set, this returns before any lookup, and hidden widgets never get an
        // outline.
        if (OUTLINES.isEmpty() || !widget.visible) {
            return;
        }
        Entry entry = OUTLINES.get(widget);
        // The condition is tested on every render, so it can switch the outline on and off without
        // setting it again.
        if (entry == null || entry.when != null && !entry.when.test(widget)) {
            return;
        }
        entry.outline.draw(graphics, widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
    }

    private record Entry(Outline outline, @Nullable Predicate<? super AbstractWidget> when) {
    }
}

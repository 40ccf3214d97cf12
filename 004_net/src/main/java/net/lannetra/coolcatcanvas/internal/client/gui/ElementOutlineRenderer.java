package net.lannetra.coolcatcanvas.internal.client.gui;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.lannetra.coolcatcanvas.api.client.render.Outline;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/** The element outlines behind {@link Outline}: a widget → outline table, each outline drawn
 * over its widget's bounds. */
public final class ElementOutlineRenderer {

    /** Entries expire with their widget — discarded widgets drop their entries. */
    private static final Map<class_339, Entry> OUTLINES = new WeakHashMap<>();

    private ElementOutlineRenderer() {
    }

    public static void set(class_339 widget, Outline outline, @Nullable Predicate<? super class_339> when) {
        OUTLINES.put(widget, new Entry(outline, when));
    }

    public static void remove(class_339 widget) {
        OUTLINES.remove(widget);
    }

    @Nullable
    public static Outline get(class_339 widget) {
        Entry entry = OUTLINES.get(widget);
        return entry != null ? entry.outline : null;
    }

    public static void clear() {
        OUTLINES.clear();
    }

    /** Draws the widget's outline over its bounds, if one is set and its condition holds. */
    public static void render(class_339 widget, class_332 graphics) {
        if (OUTLINES.isEmpty() || !widget.field_22764) {
            return;
        }
        Entry entry = OUTLINES.get(widget);
        if (entry == null || entry.when != null && !entry.when.test(widget)) {
            return;
        }
        entry.outline.draw(graphics, widget.method_46426(), widget.method_46427(), widget.method_25368(), widget.method_25364());
    }

    private record Entry(Outline outline, @Nullable Predicate<? super class_339> when) {
    }
}

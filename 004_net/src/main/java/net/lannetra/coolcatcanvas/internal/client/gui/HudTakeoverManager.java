package net.lannetra.coolcatcanvas.internal.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.lannetra.coolcatcanvas.api.client.gui.HudTakeover;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Registry and drawing of the HUD takeovers. */
public final class HudTakeoverManager {

    private record Entry(BooleanSupplier active, HudTakeover.View view) {
    }

    /** Insertion-ordered: views are drawn in registration order. */
    private static final Map<class_2960, Entry> ENTRIES = new LinkedHashMap<>();

    private HudTakeoverManager() {
    }

    public static void register(class_2960 id, BooleanSupplier active, HudTakeover.View view) {
        // putIfAbsent keeps the first registration. A duplicate id throws instead of replacing it.
        if (ENTRIES.putIfAbsent(id, new Entry(active, view)) != null) {
            throw new IllegalArgumentException("HUD takeover " + id + " is already registered");
        }
    }

    public static boolean unregister(class_2960 id) {
        return ENTRIES.remove(id) != null;
    }

    /** Draws every active view and reports whether any was active. A throwing view is logged
     * with its id and unregistered, which ends this pass. */
    public static boolean extract(class_332 graphics, class_9779 deltaTracker) {
        if (ENTRIES.isEmpty()) {
            return false;
        }
        boolean taken = false;
        for (Map.Entry<class_2960, Entry> entry : ENTRIES.entrySet()) {
            try {
                if (!entry.getValue().active().getAsBoolean()) {
                    continue;
                }
                // The result is true once any condition holds, even if that view then throws.
                taken = true;
                entry.getValue().view().extract(graphics, deltaTracker);
            } catch (RuntimeException e) {
                CoolCatCanvas.LOGGER.error("HUD takeover {} failed and was removed", entry.getKey(), e);
                // After a failure, the views after this one are skipped until the next pass, and
                // the result covers only the views reached.
                ENTRIES.remove(entry.getKey());
                // the map was modified, so iteration cannot continue
                break;
            }
        }
        return taken;
    }
}

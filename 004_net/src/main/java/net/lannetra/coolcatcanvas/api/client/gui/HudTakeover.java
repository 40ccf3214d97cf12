package net.lannetra.coolcatcanvas.api.client.gui;

import java.util.function.BooleanSupplier;

import net.lannetra.coolcatcanvas.internal.client.gui.HudTakeoverManager;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Lets UIs replace a HUD element with a custom view while a condition holds.
 */
public final class HudTakeover {

    private HudTakeover() {
    }

    /**
     * A render-only view that is drawn in place of the taken-over HUD element.
     */
    @FunctionalInterface
    public interface View {
        void extract(class_332 graphics, class_9779 partialTick);
    }

    /**
     * Registers a takeover under {@code id} that is in effect while {@code active} returns {@code true}.
     */
    public static void register(class_2960 id, BooleanSupplier active, View view) {
        // Registrations are keyed by id, and that id is what unregister takes; how a repeated id
        // is handled is up to HudTakeoverManager.
        HudTakeoverManager.register(id, active, view);
    }

    /**
     * Passes the boolean from HudTakeoverManager.unregister through unchanged.
     */
    public static boolean unregister(class_2960 id) {
        return HudTakeoverManager.unregister(id);
    }
}

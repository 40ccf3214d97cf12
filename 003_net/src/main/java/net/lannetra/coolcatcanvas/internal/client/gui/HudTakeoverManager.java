/*
 * Keeps takeovers keyed by id in registration order. Each frame, render asks every takeover
 * whether it is active and draws the active ones in that order. A second registration of the same
 * id is rejected, and a takeover that throws is logged and dropped.
 */
package net.lannetra.coolcatcanvas.internal.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.lannetra.coolcatcanvas.api.client.gui.HudTakeover;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.ResourceLocation;

/**
 * Registry for {@link HudTakeover}s. See {@link HudTakeover} for the contract.
 */
public final class HudTakeoverManager {
    private record Entry(BooleanSupplier active, HudTakeover.View view) {}

    /**
     * LinkedHashMap so render visits takeovers in the order they were registered.
     */
    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();

    private HudTakeoverManager() {}

    public static void register(ResourceLocation id, BooleanSupplier active, HudTakeover.View view) {
        // putIfAbsent keeps the first entry on a duplicate id, so the original takeover stays
        // registered when this throws.
        if (ENTRIES.putIfAbsent(id, new Entry(active, view)) != null) {
            throw new IllegalArgumentException("HUD takeover " + id + " is already registered");
        }
    }

    public static boolean unregister(ResourceLocation id) {
        return ENTRIES.remove(id) != null;
    }

    /**
     * Renders every active takeover and reports whether the HUD was taken over.
     * A takeover that throws is removed and rendering stops for this frame.
     */
    public static boolean render(GuiGraphicsExtractor graphics, float partialTick) {
        boolean taken = false;
        for (Map.Entry<ResourceLocation, Entry> entry : ENTRIES.entrySet()) {
            try {
                if (!entry.getValue().active().getAsBoolean()) continue;
                // Set before drawing, so a view that throws still counts as having taken over the
                // HUD this frame.
                taken = true;
                entry.getValue().view().render(graphics, partialTick);
                continue;
            } catch (RuntimeException exception) {
                CoolCatCanvas.LOGGER.error("HUD takeover {} failed and was removed", entry.getKey(), exception);
                ENTRIES.remove(entry.getKey());
            }
            // Only reached after the catch: the entry was just removed from the map being
            // iterated, so the loop must stop before the iterator advances again.
            break;
        }
        return taken;
    }
}

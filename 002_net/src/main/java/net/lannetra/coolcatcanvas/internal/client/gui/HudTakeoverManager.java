package net.lannetra.coolcatcanvas.internal.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.lannetra.coolcatcanvas.api.client.gui.HudTakeover;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.ResourceLocation;

/** Renders the registered HUD takeovers that are active. */
public final class HudTakeoverManager {
    private record Entry(BooleanSupplier active, HudTakeover.View view) {}

    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();

    private HudTakeoverManager() {}

    /**
     * Registers one takeover under a globally unique id.
     *
     * @param active whether the takeover should render this frame.
     * @param view the takeover renderer.
     * @throws IllegalArgumentException if the id is already registered.
     */
    public static void register(ResourceLocation id, BooleanSupplier active, HudTakeover.View view) {
        if (ENTRIES.putIfAbsent(id, new Entry(active, view)) != null)
            throw new IllegalArgumentException("HUD takeover " + id + " is already registered");
    }

    /** Removes a previously registered takeover; returns whether one existed. */
    public static boolean unregister(ResourceLocation id) {
        return ENTRIES.remove(id) != null;
    }

    /**
     * Renders every active takeover in registration order. A takeover whose callbacks fail is
     * removed and the remaining ones are skipped for this frame.
     *
     * @return whether any takeover was active.
     */
    public static boolean extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        boolean taken = false;
        for (Map.Entry<ResourceLocation, Entry> entry : ENTRIES.entrySet()) {
            try {
                if (!entry.getValue().active().getAsBoolean()) continue;
                taken = true;
                entry.getValue().view().extract(graphics, deltaTracker);
            } catch (RuntimeException e) {
                CoolCatCanvas.LOGGER.error("HUD takeover {} failed and was removed", entry.getKey(), e);
                ENTRIES.remove(entry.getKey());
                // Stop iterating: the map was modified.
                break;
            }
        }
        return taken;
    }
}

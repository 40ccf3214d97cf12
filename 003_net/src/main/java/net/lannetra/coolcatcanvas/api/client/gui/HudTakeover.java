package net.lannetra.coolcatcanvas.api.client.gui;

import java.util.function.BooleanSupplier;

import net.lannetra.coolcatcanvas.internal.client.gui.HudTakeoverManager;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.ResourceLocation;

/**
 * Fullscreen HUD views.
 * <p>
 * Unlike per-element components and panels, these cover the whole screen while active.
 *
 * <pre>{@code
 * HudTakeover.register(id(), show::isShowing,
 *         (GuiGraphicsExtractor gg, float partial) -> myMapWidget.render(gg, partial));
 * }</pre>
 */
public final class HudTakeover {
    /**
     * This is a static facade and is never instantiated.
     */
    private HudTakeover() {
    }

    /**
     * The per-frame HUD body — draw the whole screen's worth of content.
     * {@code partialTick} is the frame's interpolation factor.
     */
    @FunctionalInterface
    public interface View {
        void render(GuiGraphicsExtractor graphics, float partialTick);
    }

    /**
     * Install a view.
     *
     * @param id     unique id of this takeover
     * @param active per-frame gate — return {@code true} to show the view this frame
     * @param view   render body drawn when active
     * @see #unregister
     */
    public static void register(final ResourceLocation id, final BooleanSupplier active, final View view) {
        // This only forwards. Handling of a repeated id or a false gate is left to
        // HudTakeoverManager.
        HudTakeoverManager.register(id, active, view);
    }

    /**
     * Remove a binding.
     *
     * @param id id the view was registered under
     * @return {@code true} if it was registered
     */
    public static boolean unregister(final ResourceLocation id) {
        // The result comes straight from the manager; false means nothing was registered under
        // that id.
        return HudTakeoverManager.unregister(id);
    }
}

package net.lannetra.coolcatcanvas.internal.client.gui;

/**
 * A stack of pushed opacity layers.
 *
 * <p>Each layer either applies to everything or to items only; {@link #everything} and
 * {@link #items} report the combined opacity, and {@link #fade} applies it to an ARGB color.
 */
public final class GuiOpacity {
    /** The deepest nesting {@link #push} accepts. */
    private static final int DEPTH = 32;

    /** The opacity of each pushed layer. */
    private static final float[] OPACITY = new float[DEPTH];
    /**
     * Each array has one slot per layer. Slots at or above depth are stale and never read.
     */
    private static final boolean[] ITEMS_ONLY = new boolean[DEPTH];

    /** The number of pushed layers. */
    private static int depth = 0;

    private GuiOpacity() {}

    /**
     * Exposes the opacity saved for one item.
     */
    public interface FadedItem {
        float coolcatlib$opacity();
    }

    /**
     * Pushes one opacity layer.
     *
     * @param opacity the multiplier for this layer.
     * @param itemsOnly {@code true} if only items should be affected.
     */
    public static void push(float opacity, boolean itemsOnly) {
        // Capacity is fixed, so a 33rd push without a pop throws instead of growing.
        if (depth >= DEPTH)
            throw new IllegalStateException("ItemOpacityRenderer: opacity pushed " + DEPTH + " deep without a pop");
        OPACITY[depth] = opacity;
        ITEMS_ONLY[depth] = itemsOnly;
        depth++;
    }

    /** Pops the most recent layer. Must be paired with a {@link #push}. */
    public static void pop() {
        if (depth == 0) throw new IllegalStateException("ItemOpacityRenderer: opacity popped without a push");
        depth--;
    }

    /** The combined opacity of all layers that are not items-only. */
    public static float everything() {
        float opacity = 1.0f;
        // Layers of 0.5 for everything and 0.5 for items only give 0.5 here and 0.25 from items().
        for (int i = 0; i < depth; i++) if (!ITEMS_ONLY[i]) opacity *= OPACITY[i];
        return opacity;
    }

    /** The combined opacity of all layers, as applied to items. */
    public static float items() {
        float opacity = 1.0f;
        for (int i = 0; i < depth; i++) opacity *= OPACITY[i];
        return opacity;
    }

    /**
     * Multiplies an ARGB color's alpha by the opacity of all non-items-only layers.
     *
     * <p>For text, a resulting alpha under 5 snaps to fully transparent.
     *
     * @param argb the color to fade.
     * @param text {@code true} for text, which gets the floor above.
     */
    public static int fade(int argb, boolean text) {
        if (depth == 0) return argb;
        float opacity = everything();
        // An opacity of 1 or more returns the color unchanged, so it never raises alpha.
        if (opacity >= 1.0f) return argb;
        // The unsigned shift keeps alpha in 0..255. With alpha 200 and opacity 0.5 the result is
        // 100.
        int alpha = Math.round((argb >>> 24) * opacity);
        // With alpha 8 and opacity 0.5 the result is 4, which becomes 0 for text.
        if (text && alpha < 5) alpha = 0;
        // Precedence groups this as (alpha << 24) | (argb & 0xFFFFFF), so the RGB bits pass
        // through unchanged.
        return alpha << 24 | argb & 0xFFFFFF;
    }
}

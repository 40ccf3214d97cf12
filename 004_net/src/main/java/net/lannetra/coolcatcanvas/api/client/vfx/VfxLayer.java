package net.lannetra.coolcatcanvas.api.client.vfx;

/**
 * Where a draw sorts relative to other draws in the same frame.
 *
 * @param order  stacking order
 * @param sorted whether primitives are sorted instead of drawn in submission order
 */
public record VfxLayer(int order, boolean sorted) {

    public static final VfxLayer DEFAULT = new VfxLayer(0, false);

    /**
     * An unsorted layer at order. Equivalent to new VfxLayer(order, false).
     */
    public static VfxLayer of(int order) {
        return new VfxLayer(order, false);
    }

    /** A layer with sorting enabled. */
    public static VfxLayer sorted(int order) {
        return new VfxLayer(order, true);
    }
}

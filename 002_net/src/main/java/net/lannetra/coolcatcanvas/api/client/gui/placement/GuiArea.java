package net.lannetra.coolcatcanvas.api.client.gui.placement;

/**
 * A rectangle of the GUI, in scaled GUI pixels, and what put it there.
 *
 * @param x      left edge
 * @param y      top edge
 * @param width  width, positive
 * @param height height, positive
 * @param kind   where the area comes from
 */
public record GuiArea(int x, int y, int width, int height, Kind kind) {
    /** Where an area comes from. */
    public enum Kind {
        /** Something the frame drew there. */
        DRAWN
    }
}

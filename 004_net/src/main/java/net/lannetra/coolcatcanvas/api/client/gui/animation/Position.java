package net.lannetra.coolcatcanvas.api.client.gui.animation;

/**
 * A component's top-left corner on the screen, in GUI pixels.
 *
 * @param x left edge
 * @param y top edge
 */
public record Position(int x, int y) {
}

package net.lannetra.coolcatcanvas.api.client.gui.placement;

/**
 * The corner, edge middle or center of the screen a component is placed against.
 */
public enum ScreenAnchor {
    TOP_LEFT(Side.START, Side.START),
    TOP_CENTER(Side.CENTER, Side.START),
    TOP_RIGHT(Side.END, Side.START),
    CENTER_LEFT(Side.START, Side.CENTER),
    CENTER(Side.CENTER, Side.CENTER),
    CENTER_RIGHT(Side.END, Side.CENTER),
    BOTTOM_LEFT(Side.START, Side.END),
    BOTTOM_CENTER(Side.CENTER, Side.END),
    BOTTOM_RIGHT(Side.END, Side.END);

    private enum Side { START, CENTER, END }

    private final Side horizontal;
    private final Side vertical;

    ScreenAnchor(Side horizontal, Side vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /**
     * The left edge of a component {@code width} wide, held {@code padding} pixels in from the anchored side.
     */
    public int getX(int screenWidth, int width, int padding) {
        return place(horizontal, screenWidth, width, padding);
    }

    /**
     * The top edge of a component {@code height} tall, held {@code padding} pixels in from the anchored side.
     */
    public int getY(int screenHeight, int height, int padding) {
        return place(vertical, screenHeight, height, padding);
    }

    /**
     * {@code x} moved {@code offset} pixels out toward the anchored side (not at all for a centered anchor).
     */
    public int computeOffsetX(int x, int offset) {
        return shift(horizontal, x, offset);
    }

    /**
     * {@code y} moved {@code offset} pixels out toward the anchored side (not at all for a centered anchor).
     */
    public int computeOffsetY(int y, int offset) {
        return shift(vertical, y, offset);
    }

    private static int place(Side side, int screenSize, int size, int padding) {
        return switch (side) {
            case START -> padding;
            case CENTER -> (screenSize - size) / 2;
            case END -> screenSize - size - padding;
        };
    }

    private static int shift(Side side, int position, int offset) {
        return switch (side) {
            case START -> position - offset;
            case CENTER -> position;
            case END -> position + offset;
        };
    }
}

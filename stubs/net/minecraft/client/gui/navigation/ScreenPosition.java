// Stand-in for the game's ScreenPosition (net.minecraft.client.gui.navigation): a point in GUI pixels.
package net.minecraft.client.gui.navigation;

public record ScreenPosition(int x, int y) {
    /** The position one pixel over in {@code direction}. */
    public ScreenPosition step(ScreenDirection direction) {
        return switch (direction) {
            case UP -> new ScreenPosition(x, y - 1);
            case DOWN -> new ScreenPosition(x, y + 1);
            case LEFT -> new ScreenPosition(x - 1, y);
            case RIGHT -> new ScreenPosition(x + 1, y);
        };
    }
}

// Stand-in for the game's ScreenRectangle (net.minecraft.client.gui.navigation): a rectangle in GUI pixels.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(ScreenPosition position, int width, int height) {
    public ScreenRectangle(int left, int top, int width, int height) {
        this(new ScreenPosition(left, top), width, height);
    }

    public int left() {
        return position.x();
    }

    public int top() {
        return position.y();
    }

    public int right() {
        return left() + width;
    }

    public int bottom() {
        return top() + height;
    }
}

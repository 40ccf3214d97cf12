// Stand-in for the game's ColoredRectangleRenderState (net.minecraft.client.renderer.state.gui): one filled rectangle.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public record ColoredRectangleRenderState(int x0, int y0, int x1, int y1, int color) implements GuiElementRenderState {
    @Override
    public ScreenRectangle bounds() {
        return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
    }
}

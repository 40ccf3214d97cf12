// Stand-in for the game's GuiTextRenderState (net.minecraft.client.renderer.state.gui): one line of GUI text.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public record GuiTextRenderState(String text, int x, int y, int width, int color, boolean shadow) {
    public ScreenRectangle bounds() {
        return new ScreenRectangle(x, y, width, 9);
    }
}

// Stand-in for the game's GuiElementRenderState (net.minecraft.client.renderer.state.gui): a flat GUI draw, such as a filled rectangle.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface GuiElementRenderState {
    ScreenRectangle bounds();
}

// Stand-in for the game's PictureInPictureRenderState (net.minecraft.client.renderer.state.gui.pip): a view drawn into a GUI rectangle.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface PictureInPictureRenderState {
    ScreenRectangle bounds();
}

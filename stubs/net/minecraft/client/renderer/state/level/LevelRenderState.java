// Stand-in for the game's LevelRenderState (net.minecraft.client.renderer.state.level): the level as this frame draws it.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}

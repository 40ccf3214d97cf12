// Stand-in for the game's GameRenderState (net.minecraft.client.renderer.state): what this frame draws.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
}

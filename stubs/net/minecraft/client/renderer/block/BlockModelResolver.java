// Stand-in for the game's BlockModelResolver (net.minecraft.client.renderer.block): fills a render state with a block
// state's model.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
    private final ModelManager models;

    public BlockModelResolver(ModelManager models) {
        this.models = models;
    }

    public void update(BlockModelRenderState state, BlockState block, BlockDisplayContext context) {
        state.quads = models.getBlockStateModelSet().get(block).quads();
    }
}

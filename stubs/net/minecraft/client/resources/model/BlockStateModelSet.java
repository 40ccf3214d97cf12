// Stand-in for the game's BlockStateModelSet (net.minecraft.client.resources.model): the model of each block state.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private static final BlockStateModel CUBE = BlockStateModel.cube(ChunkSectionLayer.SOLID);

    public BlockStateModel get(BlockState state) {
        // Any MODEL-shaped state gets one shared cube, unlike the game.
        return state.getRenderShape() == RenderShape.MODEL ? CUBE : BlockStateModel.EMPTY;
    }
}

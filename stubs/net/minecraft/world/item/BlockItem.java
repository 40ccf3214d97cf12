// Stand-in for the game's BlockItem (net.minecraft.world.item): an item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return true;
    }
}

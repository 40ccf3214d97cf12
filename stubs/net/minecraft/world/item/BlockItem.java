// Stand-in for the game's BlockItem (net.minecraft.world.item): an item that places a block.
package net.minecraft.world.item;

import net.lannetra.coolcatcore.api.event.v2.common.BlockEvents;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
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

    /** Places the item's block where the context says. {@return whether it was placed} */
    public boolean place(BlockPlaceContext context) {
        return placeBlock(context, block.defaultBlockState());
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        // CoolCatLib's BlockItemMixin, at the head: a PLACE listener may refuse the placement.
        Level level = context.getLevel();
        if (!level.isClientSide() && BlockEvents.PLACE.hasListeners()
                && BlockEvents.PLACE.invoker().onPlace(level, context.getClickedPos(), state, context.getPlayer(),
                        context.getItemInHand()).isInterrupt()) {
            return false;
        }
        return level.setBlock(context.getClickedPos(), state, 11);
    }
}

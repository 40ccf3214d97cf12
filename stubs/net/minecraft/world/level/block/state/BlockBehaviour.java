// Stand-in for the game's BlockBehaviour (net.minecraft.world.level.block.state): only the base of block states.
package net.minecraft.world.level.block.state;

import net.lannetra.coolcatcore.api.block.ExtendedBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase {
        public abstract Block getBlock();

        protected abstract BlockState asState();

        public boolean is(Block block) {
            return getBlock() == block;
        }

        public boolean hasBlockEntity() {
            return getBlock() instanceof EntityBlock;
        }

        /**
         * The block at {@code pos} is being replaced by {@code newState}: a block entity that does not go on
         * with the new block is removed.
         */
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            // The program's block state mixin hooks in here: an extended block entity hears of its removal first.
            if (!level.isClientSide() && hasBlockEntity() && !is(newState.getBlock())
                    && level.getBlockEntity(pos) instanceof ExtendedBlockEntity extendedBlockEntity) {
                extendedBlockEntity.preRemoveSideEffects(pos, asState());
            }
            // Done inline here; the game calls the block's own onRemove, which blocks may
            // override.
            if (hasBlockEntity() && !newState.is(getBlock())) {
                level.removeBlockEntity(pos);
            }
        }
    }
}

// Stand-in for the game's Block (net.minecraft.world.level.block): a kind of block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.IdMapper;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Block {
    /** The ids block states are sent by. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final BlockState defaultBlockState = new BlockState(this);

    public BlockState defaultBlockState() {
        return defaultBlockState;
    }

    /** Drops {@code stack} as an item at the center of {@code pos}, on the server. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!level.isClientSide() && !stack.isEmpty()) {
            ItemEntity item = new ItemEntity(level, stack);
            item.setPos(Vec3.atCenterOf(pos));
            level.addEntity(item);
        }
    }
}

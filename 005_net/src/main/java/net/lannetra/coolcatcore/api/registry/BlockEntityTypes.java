package net.lannetra.coolcatcore.api.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity types.
 */
public final class BlockEntityTypes {
    private BlockEntityTypes() {
    }

    /**
     * Creates the block entity placed at a position.
     */
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}

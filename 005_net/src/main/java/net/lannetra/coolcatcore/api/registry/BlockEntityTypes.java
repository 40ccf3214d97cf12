package net.lannetra.coolcatcore.api.registry;

import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity types.
 */
public final class BlockEntityTypes {
    private BlockEntityTypes() {
    }

    /** A block entity type made by {@code factory}, valid on {@code blocks}. */
    public static <T extends BlockEntity> BlockEntityType<T> create(Factory<? extends T> factory, Block... blocks) {
        return CommonServices.get().createBlockEntityType(factory, blocks);
    }

    /**
     * Creates the block entity placed at a position.
     */
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}

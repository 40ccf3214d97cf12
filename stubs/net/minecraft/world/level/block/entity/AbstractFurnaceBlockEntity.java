// Stand-in for the game's AbstractFurnaceBlockEntity (net.minecraft.world.level.block.entity): a furnace's block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity blockEntity) {
    }

    private static int getTotalCookTime(Level level, AbstractFurnaceBlockEntity furnace) {
        return 200;
    }
}

// Stand-in for the game's FarmBlock (net.minecraft.world.level.block): farmland.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FarmBlock extends Block {
    public static void turnToDirt(Entity entity, BlockState state, Level level, BlockPos pos) {
    }
}

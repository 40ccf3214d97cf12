// Stand-in for the game's EnderMan (net.minecraft.world.entity.monster): the enderman and its goal of leaving the
// block it carries.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EnderMan extends Mob {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    static class EndermanLeaveBlockGoal {
        private final EnderMan enderman;

        EndermanLeaveBlockGoal(EnderMan enderman) {
            this.enderman = enderman;
        }

        private boolean canPlaceBlock(Level level, BlockPos pos, BlockState carriedState, BlockState blockState,
                                      BlockState belowState, BlockPos belowPos) {
            return true;
        }
    }
}

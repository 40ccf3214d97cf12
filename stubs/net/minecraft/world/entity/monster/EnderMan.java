// Stand-in for the game's EnderMan (net.minecraft.world.entity.monster): the enderman and its goal of leaving the
// block it carries.
package net.minecraft.world.entity.monster;

import net.lannetra.coolcatcore.api.event.v2.common.BlockEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EnderMan extends Mob {
    private final EndermanLeaveBlockGoal leaveBlockGoal = new EndermanLeaveBlockGoal(this);
    private BlockState carriedBlock;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public void setCarriedBlock(BlockState state) {
        carriedBlock = state;
    }

    public BlockState getCarriedBlock() {
        return carriedBlock;
    }

    /** One tick; on the server an enderman carrying a block tries to leave it. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && carriedBlock != null) {
            leaveBlockGoal.tick();
        }
    }

    static class EndermanLeaveBlockGoal {
        private final EnderMan enderman;

        EndermanLeaveBlockGoal(EnderMan enderman) {
            this.enderman = enderman;
        }

        /** Leaves the carried block where the enderman stands (the game picks a random spot near it). */
        public void tick() {
            Level level = enderman.level();
            BlockPos pos = enderman.blockPosition();
            BlockPos belowPos = pos.below();
            BlockState carried = enderman.getCarriedBlock();
            if (canPlaceBlock(level, pos, carried, level.getBlockState(pos), level.getBlockState(belowPos), belowPos)) {
                level.setBlock(pos, carried, 3);
                enderman.setCarriedBlock(null);
            }
        }

        private boolean canPlaceBlock(Level level, BlockPos pos, BlockState carriedState, BlockState blockState,
                                      BlockState belowState, BlockPos belowPos) {
            boolean canPlace = blockState.isAir();
            // CoolCatLib's EndermanLeaveBlockGoalMixin, at the return: a PLACE listener may keep the block.
            if (canPlace && !level.isClientSide() && BlockEvents.PLACE.hasListeners()
                    && BlockEvents.PLACE.invoker().onPlace(level, pos, carriedState, enderman, ItemStack.EMPTY).isInterrupt()) {
                return false;
            }
            return canPlace;
        }
    }
}

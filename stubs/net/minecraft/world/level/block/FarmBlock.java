// Stand-in for the game's FarmBlock (net.minecraft.world.level.block): farmland, trampled to dirt by a falling entity.
package net.minecraft.world.level.block;

import net.lannetra.coolcatcore.api.event.v2.common.BlockEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FarmBlock extends Block {
    /** A living entity falling more than half a block onto the farmland tramples it (the game rolls for it). */
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {
        if (!level.isClientSide() && fallDistance > 0.5F && entity instanceof LivingEntity) {
            turnToDirt(entity, state, level, pos);
        }
    }

    public static void turnToDirt(Entity entity, BlockState state, Level level, BlockPos pos) {
        // CoolCatLib's FarmBlockMixin, at the head: a TRAMPLE listener may keep the farmland.
        if (entity != null && level instanceof ServerLevel serverLevel && BlockEvents.TRAMPLE.hasListeners()
                && BlockEvents.TRAMPLE.invoker().onTrample(serverLevel, pos, state, entity).isInterrupt()) {
            return;
        }
        level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
    }
}

/*
 * Lets BlockEvents.PLACE listeners stop an enderman from setting down the block it carries.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.api.event.v2.common.BlockEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.entity.monster.EnderMan$EndermanLeaveBlockGoal")
public abstract class EndermanLeaveBlockGoalMixin {

    @Shadow
    @Final
    private EnderMan enderman;

    /**
     * Runs at RETURN so vanilla's own checks decide first; listeners are asked only when vanilla
     * already answered true.
     */
    @Inject(method = "canPlaceBlock", at = @At("RETURN"), cancellable = true)
    private void coolcatlib$mayPlace(Level level, BlockPos pos, BlockState carriedState, BlockState blockState, BlockState belowState, BlockPos belowPos, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() && !level.isClientSide()) {
            if (BlockEvents.PLACE.hasListeners()) {
                // Passes the enderman as the placer and an empty stack, since no item is involved;
                // an interrupt turns the answer to false, so no block is placed at that position.
                if (BlockEvents.PLACE.invoker().onPlace(level, pos, carriedState, this.enderman, ItemStack.EMPTY).isInterrupt()) {
                    cir.setReturnValue(false);
                }
            }
        }
    }

}

/*
 * Calls preRemoveSideEffects on block entities that implement ExtendedBlockEntity at the start of
 * BlockState.onRemove, before the rest of that method runs. The block entity is read with
 * getBlockEntity at that point.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.api.block.ExtendedBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseMixin {

    /**
     * BlockStateBase is itself the state, so the shadowed asState returns the state this hook runs
     * on.
     */
    @Shadow
    protected abstract BlockState asState();

    @Inject(method = "onRemove", at = @At("HEAD"))
    private void coolcatlib$preRemoveSideEffects(Level level, BlockPos pos, BlockState newState, boolean movedByPiston, CallbackInfo ci) {
        BlockState self = this.asState();
        // Needs the server side, a state that has a block entity, and a new state of a different
        // block; a property change within the same block does not count as removal.
        if (!level.isClientSide() && self.hasBlockEntity() && !self.is(newState.getBlock())) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // A missing block entity fails the instanceof check, as does any block entity that
            // does not implement ExtendedBlockEntity, and both are ignored.
            if (blockEntity instanceof ExtendedBlockEntity extendedBlockEntity) {
                extendedBlockEntity.preRemoveSideEffects(pos, self);
            }
        }
    }
}

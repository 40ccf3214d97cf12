/*
 * Gives BlockEvents.PLACE listeners a veto over placing a block from an item on the server.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.api.event.v2.common.BlockEvents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
public abstract class BlockItemMixin {

    /**
     * Runs at HEAD, before the block is set, with the level, the clicked position, the state about
     * to be placed, the context's player and the held stack.
     */
    @Inject(method = "placeBlock", at = @At("HEAD"), cancellable = true)
    private void coolcatlib$beforePlace(BlockPlaceContext context, BlockState state, CallbackInfoReturnable<Boolean> cir) {
        Level level = context.getLevel();
        if (!level.isClientSide()) {
            if (BlockEvents.PLACE.hasListeners()) {
                if (BlockEvents.PLACE.invoker().onPlace(level, context.getClickedPos(), state, context.getPlayer(), context.getItemInHand()).isInterrupt()) {
                    // Returning false ends placeBlock early, so the caller treats the placement as
                    // failed; on the client no event fires and placement goes ahead.
                    cir.setReturnValue(false);
                }
            }
        }
    }
}

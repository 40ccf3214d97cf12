/*
 * Lets BlockEvents.TRAMPLE listeners cancel farmland turning into dirt when an entity causes it on
 * a server level.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.api.event.v2.common.BlockEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FarmBlock.class)
public abstract class FarmBlockMixin {

    @Inject(method = "turnToDirt", at = @At("HEAD"), cancellable = true)
    private static void coolcatlib$trample(@Nullable Entity entity, BlockState state, Level level, BlockPos pos, CallbackInfo ci) {
        // A change with no entity behind it skips the event, as does any level that is not a
        // ServerLevel.
        if (entity != null && level instanceof ServerLevel serverLevel) {
            if (BlockEvents.TRAMPLE.hasListeners()) {
                if (BlockEvents.TRAMPLE.invoker().onTrample(serverLevel, pos, state, entity).isInterrupt()) {
                    // Cancelling at HEAD leaves the farmland untouched.
                    ci.cancel();
                }
            }
        }
    }
}

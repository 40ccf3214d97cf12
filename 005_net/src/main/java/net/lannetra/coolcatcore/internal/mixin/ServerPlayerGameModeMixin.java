/*
 * Wraps the server's block-destroy method with a start hook and an end hook into BlockDrops, and
 * passes one value between them through a MixinExtras shared local that lives only for that single
 * call.
 */
package net.lannetra.coolcatcore.internal.mixin;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.lannetra.coolcatcore.internal.event.BlockDrops;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A player's break holds the block's drops to its end, so that the experience popped after them joins the
 * {@code BlockEvents.DROPS} event.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class ServerPlayerGameModeMixin {
    @Shadow
    protected ServerLevel level;

    @Inject(method = "destroyBlock", at = @At("HEAD"))
    private void coolcatlib$breaking(BlockPos pos, CallbackInfoReturnable<Boolean> cir,
            @Share("outer") LocalRef<BlockPos> outer) {
        // Whatever BlockDrops.breaking returns is kept in the "outer" slot, which the RETURN
        // injector of this same call reads back.
        outer.set(BlockDrops.breaking(pos));
    }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void coolcatlib$broken(BlockPos pos, CallbackInfoReturnable<Boolean> cir,
            @Share("outer") LocalRef<BlockPos> outer) {
        // Runs at each return of destroyBlock, whether the break succeeded or not, and hands back
        // the value stored at HEAD; an exception thrown out of destroyBlock skips this hook.
        BlockDrops.broken(this.level, pos, outer.get());
    }
}

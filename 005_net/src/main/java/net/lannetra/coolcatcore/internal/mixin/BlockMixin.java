/*
 * Routes block drops through BlockDrops. The list that getDrops returns inside dropResources goes
 * to BlockDrops.hold, and hold's return value is what dropResources goes on to spawn. The drops
 * held at that position are released at the end of dropResources. Experience popped at a position
 * can also be held, and the vanilla orb spawn is then canceled.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.List;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.lannetra.coolcatcore.internal.event.BlockDrops;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds a broken block's drops and experience for {@code BlockEvents.DROPS}; they are let go at the end of
 * {@code dropResources}, or at the end of a player's break ({@code ServerPlayerGameModeMixin}).
 */
@Mixin(Block.class)
public abstract class BlockMixin {
    @ModifyExpressionValue(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;"
            + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;"
            + "Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Block;"
            + "getDrops(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/server/level/ServerLevel;"
            + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;"
            + "Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)Ljava/util/List;"))
    private static List<ItemStack> coolcatlib$holdDrops(List<ItemStack> drops, BlockState state, Level level, BlockPos pos,
            @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        // getDrops takes a ServerLevel, so the level at this call is already a server level and
        // the cast matches that.
        return BlockDrops.hold((ServerLevel) level, pos, state, entity, tool, drops);
    }

    @Inject(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;"
            + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;"
            + "Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("TAIL"))
    private static void coolcatlib$releaseDrops(BlockState state, Level level, BlockPos pos,
            @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool, CallbackInfo ci) {
        // On a client level the release is skipped, since nothing is held for it.
        if (level instanceof ServerLevel serverLevel) {
            BlockDrops.release(serverLevel, pos);
        }
    }

    /**
     * Canceling at HEAD stops vanilla from spawning the orbs when BlockDrops takes the amount.
     * When holdExperience returns false, the experience drops as usual.
     */
    @Inject(method = "popExperience", at = @At("HEAD"), cancellable = true)
    private void coolcatlib$holdExperience(ServerLevel level, BlockPos pos, int amount, CallbackInfo ci) {
        if (BlockDrops.holdExperience(level, pos, amount)) {
            ci.cancel();
        }
    }
}

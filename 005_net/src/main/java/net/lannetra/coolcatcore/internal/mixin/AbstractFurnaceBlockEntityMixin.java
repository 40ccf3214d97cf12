/*
 * Brackets two furnace methods, the server tick and the total cook time lookup, with
 * RecipeMatching.enter and RecipeMatching.exit, passing the furnace block entity as context and no
 * player. Any recipe lookup made inside those methods therefore runs between an enter call and its
 * exit call. Each HEAD injection has a RETURN partner on the same method, and dropping either half
 * leaves the enter and exit calls unbalanced.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.internal.event.RecipeMatching;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractFurnaceBlockEntity.class)
public abstract class AbstractFurnaceBlockEntityMixin {
    @Inject(method = "serverTick", at = @At("HEAD"))
    private static void coolcatlib$enterTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity blockEntity, CallbackInfo ci) {
        RecipeMatching.enter(blockEntity, null);
    }

    @Inject(method = "serverTick", at = @At("RETURN"))
    private static void coolcatlib$exitTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity blockEntity, CallbackInfo ci) {
        RecipeMatching.exit();
    }

    /**
     * getTotalCookTime is static, so the furnace comes from its parameter and not from this.
     */
    @Inject(method = "getTotalCookTime", at = @At("HEAD"))
    private static void coolcatlib$enterCookTime(Level level, AbstractFurnaceBlockEntity furnace, CallbackInfoReturnable<Integer> cir) {
        RecipeMatching.enter(furnace, null);
    }

    @Inject(method = "getTotalCookTime", at = @At("RETURN"))
    private static void coolcatlib$exitCookTime(Level level, AbstractFurnaceBlockEntity furnace, CallbackInfoReturnable<Integer> cir) {
        RecipeMatching.exit();
    }
}

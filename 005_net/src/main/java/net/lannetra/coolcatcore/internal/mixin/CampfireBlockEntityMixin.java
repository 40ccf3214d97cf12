/*
 * Wraps the campfire's cooking tick and its recipe lookup for a single item with
 * RecipeMatching.enter and exit, passing the campfire block entity as context and no player. Every
 * HEAD hook has a RETURN partner on the same method, keeping enter and exit calls paired.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.Optional;

import net.lannetra.coolcatcore.internal.event.RecipeMatching;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CampfireBlockEntity.class)
public abstract class CampfireBlockEntityMixin {
    /**
     * cookTick is static, so the campfire arrives as a parameter.
     */
    @Inject(method = "cookTick", at = @At("HEAD"))
    private static void coolcatlib$enterCook(Level level, BlockPos pos, BlockState state, CampfireBlockEntity blockEntity, CallbackInfo ci) {
        RecipeMatching.enter(blockEntity, null);
    }

    @Inject(method = "cookTick", at = @At("RETURN"))
    private static void coolcatlib$exitCook(Level level, BlockPos pos, BlockState state, CampfireBlockEntity blockEntity, CallbackInfo ci) {
        RecipeMatching.exit();
    }

    /**
     * getCookableRecipe is an instance method that takes the item to be cooked, so here the block
     * entity is this.
     */
    @Inject(method = "getCookableRecipe", at = @At("HEAD"))
    private void coolcatlib$enterPlace(ItemStack item, CallbackInfoReturnable<Optional<RecipeHolder<CampfireCookingRecipe>>> cir) {
        // The cast goes through Object because the compiler sees this as the mixin class, which it
        // will not cast directly to CampfireBlockEntity.
        RecipeMatching.enter((CampfireBlockEntity)(Object) this, null);
    }

    @Inject(method = "getCookableRecipe", at = @At("RETURN"))
    private void coolcatlib$exitPlace(ItemStack item, CallbackInfoReturnable<Optional<RecipeHolder<CampfireCookingRecipe>>> cir) {
        RecipeMatching.exit();
    }
}

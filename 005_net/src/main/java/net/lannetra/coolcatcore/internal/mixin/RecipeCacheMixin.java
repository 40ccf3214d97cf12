/*
 * Marks the span of every RecipeCache.get call for RecipeMatching: enterUnasked runs at its head
 * and exit at each return. Whatever RecipeMatching does during recipe matching can therefore tell
 * that the match happens inside a cache lookup.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.Optional;

import net.lannetra.coolcatcore.internal.event.RecipeMatching;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeCache;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RecipeCache.class)
public abstract class RecipeCacheMixin {
    @Inject(method = "get", at = @At("HEAD"))
    private void coolcatlib$enter(Level level, CraftingInput input,
            CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> cir) {
        RecipeMatching.enterUnasked();
    }

    @Inject(method = "get", at = @At("RETURN"))
    private void coolcatlib$exit(Level level, CraftingInput input,
            CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> cir) {
        // Runs on each normal return of get. An exception thrown out of get skips it.
        RecipeMatching.exit();
    }
}

/*
 * Lets the library veto recipe lookups. After getRecipeFor has found a recipe, the result is kept
 * only if RecipeMatching.allows accepts it for the level. Otherwise an empty Optional is returned,
 * and callers behave as if nothing matched the input.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.Optional;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.lannetra.coolcatcore.internal.event.RecipeMatching;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A recipe found for an input is asked of {@code RecipeEvents.MATCH}, for the menu or block matching it. */
@Mixin(RecipeManager.class)
public abstract class RecipeManagerMixin {
    @ModifyReturnValue(method = "getRecipeFor(Lnet/minecraft/world/item/crafting/RecipeType;"
            + "Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/world/level/Level;"
            + "Lnet/minecraft/world/item/crafting/RecipeHolder;)Ljava/util/Optional;", at = @At("RETURN"))
    private <T extends Recipe<?>> Optional<RecipeHolder<T>> coolcatlib$allowed(Optional<RecipeHolder<T>> found,
            RecipeType<T> type, RecipeInput input, Level level, @Nullable RecipeHolder<T> lastRecipe) {
        // filter leaves an empty result empty, so allows is only asked when a recipe was found.
        // The input and the lastRecipe hint play no part in the decision.
        return found.filter(recipe -> RecipeMatching.allows(level, recipe));
    }
}

// Stand-in for the game's RecipeManager (net.minecraft.world.item.crafting): the server's recipes, matched against
// inputs.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.lannetra.coolcatcore.internal.event.RecipeMatching;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /** Replaces every recipe (the game loads them from the data packs). */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        this.recipes.clear();
        recipes.forEach(this.recipes::add);
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
                                                                                            Level level) {
        return getRecipeFor(type, input, level, (RecipeHolder<T>) null);
    }

    /** The last recipe if it still matches, else the first of the type that matches. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
                                                                                            Level level, RecipeHolder<T> lastRecipe) {
        Optional<RecipeHolder<T>> found = lastRecipe != null && lastRecipe.value().matches(input, level)
                ? Optional.of(lastRecipe)
                : getRecipesFor(type, input, level).stream().findFirst();
        // CoolCatLib's RecipeManagerMixin, at the return: a MATCH listener may refuse the recipe.
        return found.filter(recipe -> RecipeMatching.allows(level, recipe));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input,
                                                                                         Level level) {
        List<RecipeHolder<T>> found = new ArrayList<>();
        for (RecipeHolder<?> recipe : recipes) {
            if (recipe.value().getType() == type && ((T) recipe.value()).matches(input, level)) {
                found.add((RecipeHolder<T>) recipe);
            }
        }
        return found;
    }
}

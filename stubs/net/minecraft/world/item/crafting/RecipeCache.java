// Stand-in for the game's RecipeCache (net.minecraft.world.item.crafting): the crafter's recipe lookups.
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.lannetra.coolcatcore.internal.event.RecipeMatching;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class RecipeCache {
    /** The crafting recipe matching the input (the game keeps the last lookups). */
    public Optional<RecipeHolder<CraftingRecipe>> get(Level level, CraftingInput input) {
        // CoolCatLib's RecipeCacheMixin, at the head: the crafter's lookups are not asked of MATCH listeners.
        RecipeMatching.enterUnasked();
        Optional<RecipeHolder<CraftingRecipe>> recipe = ((ServerLevel) level).getServer().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level);
        // CoolCatLib's RecipeCacheMixin, at the return.
        RecipeMatching.exit();
        return recipe;
    }
}

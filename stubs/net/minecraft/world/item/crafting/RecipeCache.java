// Stand-in for the game's RecipeCache (net.minecraft.world.item.crafting): the crafter's last recipe lookups.
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.world.level.Level;

public class RecipeCache {
    public Optional<RecipeHolder<CraftingRecipe>> get(Level level, CraftingInput input) {
        return Optional.empty();
    }
}

// Stand-in for the game's StonecutterRecipe (net.minecraft.world.item.crafting): a stonecutter recipe.
package net.minecraft.world.item.crafting;

public interface StonecutterRecipe extends Recipe<RecipeInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.STONECUTTING;
    }
}

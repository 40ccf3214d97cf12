// Stand-in for the game's SmeltingRecipe (net.minecraft.world.item.crafting): a furnace recipe.
package net.minecraft.world.item.crafting;

public interface SmeltingRecipe extends Recipe<RecipeInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.SMELTING;
    }
}

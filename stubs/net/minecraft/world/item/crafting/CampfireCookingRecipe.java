// Stand-in for the game's CampfireCookingRecipe (net.minecraft.world.item.crafting): a campfire recipe.
package net.minecraft.world.item.crafting;

public interface CampfireCookingRecipe extends Recipe<RecipeInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.CAMPFIRE_COOKING;
    }
}

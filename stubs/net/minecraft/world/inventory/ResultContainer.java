// Stand-in for the game's ResultContainer (net.minecraft.world.inventory): the result slot of a menu and the recipe
// that filled it.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ResultContainer extends SimpleContainer {
    private RecipeHolder<?> recipeUsed;

    public ResultContainer() {
        super(1);
    }

    public RecipeHolder<?> getRecipeUsed() {
        return recipeUsed;
    }

    public void setRecipeUsed(RecipeHolder<?> recipe) {
        this.recipeUsed = recipe;
    }
}

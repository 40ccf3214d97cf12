package net.lannetra.coolcatcore.api.brewing.forge;

import net.lannetra.coolcatcore.api.brewing.IBrewingRecipe;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.brewing.BrewingRecipe;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * This class serves as a bridge between {@link IBrewingRecipe}, which is the recipe
 * introduced by Cool Cat Core, and the one used by Forge,
 * {@link BrewingRecipe}. Every check and the output are delegated to the wrapped recipe.
 */
@ApiStatus.Internal
public class ForgeBrewingRecipe extends BrewingRecipe {

    private final IBrewingRecipe recipe;

    public ForgeBrewingRecipe(IBrewingRecipe recipe) {
        // The Forge constructor is given the wrapped recipe's input, ingredient and output, but
        // the overrides below route every check and the output back to the wrapped recipe.
        super(recipe.input(), recipe.ingredient(), recipe.output());
        this.recipe = recipe;
    }

    @Override
    public boolean isInput(@NotNull ItemStack input) {
        return recipe.isInput(input);
    }

    @Override
    public boolean isIngredient(@NotNull ItemStack ingredient) {
        return recipe.isIngredient(ingredient);
    }

    @Override
    public @NotNull ItemStack getOutput(@NotNull ItemStack input, @NotNull ItemStack ingredient) {
        return recipe.getOutput(input, ingredient);
    }
}

// Stand-in for Forge's IBrewingRecipe (net.minecraftforge.common.brewing): a brewing stand recipe.
package net.minecraftforge.common.brewing;

import net.minecraft.world.item.ItemStack;

public interface IBrewingRecipe {
    boolean isInput(ItemStack input);

    boolean isIngredient(ItemStack ingredient);

    /** The output for the two stacks, or an empty stack when they do not make this recipe. */
    ItemStack getOutput(ItemStack input, ItemStack ingredient);
}

package net.lannetra.coolcatcore.api.brewing;

import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * A brewing stand recipe: an input (the bottle), an ingredient and the output they brew. The checks
 * and the output can be overridden for recipes that look at more than the items.
 */
public interface IBrewingRecipe {

    /** Adds {@code recipe} to the brewing stand's recipes. */
    static void register(IBrewingRecipe recipe) {
        CommonServices.get().registerBrewingRecipe(recipe);
    }

    /** The stacks accepted as the input. */
    Ingredient input();

    /** The stacks accepted as the ingredient. */
    Ingredient ingredient();

    /** What the recipe brews. */
    ItemStack output();

    default boolean isInput(ItemStack input) {
        return input().test(input);
    }

    default boolean isIngredient(ItemStack ingredient) {
        return ingredient().test(ingredient);
    }

    /** The output for the two stacks, or an empty stack when they do not make this recipe. */
    default ItemStack getOutput(ItemStack input, ItemStack ingredient) {
        return isInput(input) && isIngredient(ingredient) ? output().copy() : ItemStack.EMPTY;
    }
}

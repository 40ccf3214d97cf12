// Stand-in for the game's SingleRecipeInput (net.minecraft.world.item.crafting): one item, as furnaces, campfires
// and stonecutters match it.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SingleRecipeInput(ItemStack item) implements RecipeInput {
    @Override
    public ItemStack getItem(int index) {
        return item;
    }

    @Override
    public int size() {
        return 1;
    }
}

// Stand-in for the game's CraftingMenu (net.minecraft.world.inventory): the crafting table's menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId) {
        super(null, containerId);
    }

    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player, CraftingContainer container,
                                                  ResultContainer resultSlots, RecipeHolder<CraftingRecipe> recipeHolder) {
    }
}

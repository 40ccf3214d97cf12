// Stand-in for the game's StonecutterMenu (net.minecraft.world.inventory): the stonecutter's menu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;

public class StonecutterMenu extends AbstractContainerMenu {
    private final Level level;
    private final DataSlot selectedRecipeIndex = new DataSlot();
    private List<RecipeHolder<StonecutterRecipe>> recipes = new ArrayList<>();
    final Slot resultSlot = new Slot(new SimpleContainer(1), 0);

    public StonecutterMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(null, containerId);
        this.level = playerInventory.player.level();
    }

    private boolean isValidRecipeIndex(int recipeIndex) {
        return recipeIndex >= 0 && recipeIndex < recipes.size();
    }

    private void setupResultSlot() {
    }
}

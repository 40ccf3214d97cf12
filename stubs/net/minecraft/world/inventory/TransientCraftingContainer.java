// Stand-in for the game's TransientCraftingContainer (net.minecraft.world.inventory): the crafting grid of a menu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/**
 * Holds a crafting grid; unlike the game's, it keeps no menu, so setting an item tells none.
 */
public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    private final int width;
    private final int height;

    public TransientCraftingContainer(int width, int height) {
        super(width * height);
        this.width = width;
        this.height = height;
    }

    @Override
    public CraftingInput asCraftInput() {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < getContainerSize(); slot++) {
            items.add(getItem(slot));
        }
        return new CraftingInput(width, height, items);
    }
}

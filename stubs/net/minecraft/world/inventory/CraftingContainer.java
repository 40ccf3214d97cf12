// Stand-in for the game's CraftingContainer (net.minecraft.world.inventory): a crafting grid.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container {
    CraftingInput asCraftInput();
}

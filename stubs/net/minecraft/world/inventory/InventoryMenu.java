// Stand-in for the game's InventoryMenu (net.minecraft.world.inventory): the player's own inventory, always open
// underneath any other menu.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(null, 0);
    }
}

// Stand-in for the game's AnvilMenu (net.minecraft.world.inventory): the anvil's menu and its cost.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends ItemCombinerMenu {
    private final DataSlot cost = new DataSlot();

    public AnvilMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(null, containerId, playerInventory, access);
    }

    @Override
    public void createResult() {
    }

    public int getCost() {
        return cost.get();
    }
}

// Stand-in for the game's MenuProvider (net.minecraft.world): makes the menu a player opens.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    Component getDisplayName();

    /** The server's menu for {@code player}, or null to open none. */
    AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);
}

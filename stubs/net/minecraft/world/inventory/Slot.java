// Stand-in for the game's Slot (net.minecraft.world.inventory): one slot of a menu over a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int index;

    public Slot(Container container, int index) {
        this.container = container;
        this.index = index;
    }

    public ItemStack getItem() {
        return container.getItem(index);
    }

    public void set(ItemStack stack) {
        container.setItem(index, stack);
    }

    /** The player took {@code stack} out of the slot. */
    public void onTake(Player player, ItemStack stack) {
    }
}

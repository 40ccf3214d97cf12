// Stand-in for the game's AbstractContainerMenu (net.minecraft.world.inventory): an open container menu and its slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<Slot> slots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int slotId) {
        return slots.get(slotId);
    }

    /** Sets a slot's item, as a click does; the slot's container tells the menu it changed. */
    public void setItem(int slotId, int stateId, ItemStack stack) {
        Slot slot = getSlot(slotId);
        slot.set(stack);
        slotsChanged(slot.container);
    }

    public void slotsChanged(Container container) {
    }

    /** A button of the menu was clicked (a stonecutter's recipe). {@return whether the click did something} */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Sends the slots that changed to the player watching; the stand-in's menus are read directly. */
    public void broadcastChanges() {
    }

    public MenuType<?> getType() {
        return menuType;
    }
}

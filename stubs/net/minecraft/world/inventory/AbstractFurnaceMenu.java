// Stand-in for the game's AbstractFurnaceMenu (net.minecraft.world.inventory): a furnace's menu over its input, fuel
// and result slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    public static final int RESULT_SLOT = 2;

    protected AbstractFurnaceMenu(MenuType<?> menuType, int containerId, Container container) {
        super(menuType, containerId);
        addSlot(new Slot(container, 0));
        addSlot(new Slot(container, 1));
        addSlot(new FurnaceResultSlot(container, RESULT_SLOT));
    }
}

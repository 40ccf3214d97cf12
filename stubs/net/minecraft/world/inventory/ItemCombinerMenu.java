// Stand-in for the game's ItemCombinerMenu (net.minecraft.world.inventory): a menu combining two inputs into a
// result (anvil, smithing table).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;
    protected final Player player;
    protected final Container inputSlots = new SimpleContainer(2);
    protected final ResultContainer resultSlots = new ResultContainer();

    /** Slots 0 and 1 are the inputs, slot 2 the result. */
    public ItemCombinerMenu(MenuType<?> menuType, int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(menuType, containerId);
        this.access = access;
        this.player = playerInventory.player;
        addSlot(new Slot(inputSlots, 0));
        addSlot(new Slot(inputSlots, 1));
        // No player inventory slots are added, unlike the game's menu.
        addSlot(new Slot(resultSlots, 0));
    }

    public abstract void createResult();

    /** Changed inputs make the result anew. */
    @Override
    public void slotsChanged(Container container) {
        if (container == inputSlots) {
            createResult();
        }
    }
}

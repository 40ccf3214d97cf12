// Stand-in for the game's AnvilMenu (net.minecraft.world.inventory): the anvil's menu and its cost.
package net.minecraft.world.inventory;

import net.lannetra.coolcatcore.api.event.v2.common.EnchantEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends ItemCombinerMenu {
    private final DataSlot cost = new DataSlot();

    public AnvilMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(null, containerId, playerInventory, access);
    }

    /** Two stacks of one item combine into the left one, for one level (the game repairs and merges enchantments). */
    @Override
    public void createResult() {
        ItemStack left = inputSlots.getItem(0);
        ItemStack right = inputSlots.getItem(1);
        boolean combines = !left.isEmpty() && !right.isEmpty() && left.getItem() == right.getItem();
        resultSlots.setItem(0, combines ? left.copy() : ItemStack.EMPTY);
        cost.set(combines ? 1 : 0);
        // CoolCatLib's AnvilMenuMixin, at the return: an ANVIL_RESULT listener may replace the result.
        ItemStack resultStack = resultSlots.getItem(0);
        if (!resultStack.isEmpty() && !player.level().isClientSide() && EnchantEvents.ANVIL_RESULT.hasListeners()) {
            EnchantEvents.ANVIL_RESULT.invoker().onAnvilResult(player, left, right, resultStack).ifInterrupt(result -> {
                resultSlots.setItem(0, result);
                if (result.isEmpty()) {
                    cost.set(0);
                }
            });
        }
    }

    public int getCost() {
        return cost.get();
    }
}

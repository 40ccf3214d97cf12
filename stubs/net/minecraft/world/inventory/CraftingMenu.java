// Stand-in for the game's CraftingMenu (net.minecraft.world.inventory): the crafting table's menu.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.lannetra.coolcatcore.api.event.v2.common.RecipeEvents;
import net.lannetra.coolcatcore.internal.event.RecipeMatching;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Shows the crafting table menu: a result slot over a 3x3 grid, matched again on the server
 * whenever a slot changes. Unlike the game's menu, it has no player inventory slots and sends no
 * slot packet to the player after matching.
 */
public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player player;

    /** Slot 0 is the result, slots 1 to 9 the grid. */
    public CraftingMenu(int containerId, Inventory playerInventory) {
        super(null, containerId);
        this.player = playerInventory.player;
        addSlot(new ResultSlot(craftSlots, resultSlots, 0));
        for (int slot = 0; slot < 9; slot++) {
            addSlot(new Slot(craftSlots, slot));
        }
    }

    /** A changed grid is matched anew. */
    @Override
    public void slotsChanged(Container container) {
        slotChangedCraftingGrid(this, player.level(), player, craftSlots, resultSlots, null);
    }

    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player, CraftingContainer container,
                                                  ResultContainer resultSlots, RecipeHolder<CraftingRecipe> recipeHolder) {
        // CoolCatLib's CraftingMenuMixin, at the head: the matching below is the player's.
        RecipeMatching.enter(null, player);
        if (!level.isClientSide()) {
            CraftingInput input = container.asCraftInput();
            ItemStack itemstack = ItemStack.EMPTY;
            Optional<RecipeHolder<CraftingRecipe>> optional = ((ServerLevel) level).getServer().getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, input, level, recipeHolder);
            if (optional.isPresent()) {
                resultSlots.setRecipeUsed(optional.get());
                itemstack = optional.get().value().assemble(input, level.registryAccess());
            }
            // CoolCatLib's CraftingMenuMixin, where the result is first read: a CRAFT_RESULT listener may replace it.
            RecipeHolder<?> recipe = resultSlots.getRecipeUsed();
            if (!itemstack.isEmpty() && recipe != null && RecipeEvents.CRAFT_RESULT.hasListeners()) {
                itemstack = RecipeEvents.CRAFT_RESULT.invoker().onCraftResult(player, recipe, container.asCraftInput(), itemstack)
                        .getInterrupt().orElse(itemstack);
            }
            resultSlots.setItem(0, itemstack);
        }
        // CoolCatLib's CraftingMenuMixin, at the return.
        RecipeMatching.exit();
    }
}

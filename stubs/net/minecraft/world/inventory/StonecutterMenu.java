// Stand-in for the game's StonecutterMenu (net.minecraft.world.inventory): the stonecutter's menu: an input, the
// recipes it can be cut by, and the chosen one's result.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.common.RecipeEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;

public class StonecutterMenu extends AbstractContainerMenu {
    private final Level level;
    private final DataSlot selectedRecipeIndex = new DataSlot();
    private List<RecipeHolder<StonecutterRecipe>> recipes = new ArrayList<>();
    private final Container container = new SimpleContainer(1);
    final Slot inputSlot;
    final Slot resultSlot;
    private final Player player;

    /** Slot 0 is the input, slot 1 the result. */
    public StonecutterMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(null, containerId);
        this.level = playerInventory.player.level();
        this.inputSlot = addSlot(new Slot(container, 0));
        this.resultSlot = addSlot(new Slot(new SimpleContainer(1), 0));
        // CoolCatLib's StonecutterMenuMixin, at the return: the player is remembered.
        this.player = playerInventory.player;
    }

    private boolean isValidRecipeIndex(int recipeIndex) {
        return recipeIndex >= 0 && recipeIndex < recipes.size();
    }

    /** Chooses the recipe {@code id} of the list. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (isValidRecipeIndex(id)) {
            selectedRecipeIndex.set(id);
            setupResultSlot();
        }
        return true;
    }

    /** A new input lists the recipes it can be cut by, none chosen. */
    @Override
    public void slotsChanged(Container container) {
        selectedRecipeIndex.set(-1);
        resultSlot.set(ItemStack.EMPTY);
        recipes = level.isClientSide() ? new ArrayList<>() : ((ServerLevel) level).getServer().getRecipeManager()
                .getRecipesFor(RecipeType.STONECUTTING, new SingleRecipeInput(inputSlot.getItem()), level);
    }

    private void setupResultSlot() {
        int index = selectedRecipeIndex.get();
        // CoolCatLib's StonecutterMenuMixin, at the head: a MATCH listener may refuse the chosen recipe.
        if (level instanceof ServerLevel serverLevel && RecipeEvents.MATCH.hasListeners() && !recipes.isEmpty()
                && isValidRecipeIndex(index)
                && RecipeEvents.MATCH.invoker().onMatch(serverLevel, recipes.get(index), null, player).isInterrupt()) {
            resultSlot.set(ItemStack.EMPTY);
            broadcastChanges();
            return;
        }
        resultSlot.set(!recipes.isEmpty() && isValidRecipeIndex(index)
                ? recipes.get(index).value().assemble(new SingleRecipeInput(inputSlot.getItem()), level.registryAccess())
                : ItemStack.EMPTY);
        broadcastChanges();
    }
}

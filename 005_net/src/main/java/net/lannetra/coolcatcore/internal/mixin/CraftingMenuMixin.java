/*
 * Hooks the crafting table's grid change handler in two ways. Paired HEAD and RETURN injections
 * bracket the whole call with RecipeMatching.enter and exit, passing the crafting player and no
 * block entity. A variable hook lets CRAFT_RESULT listeners replace the computed result before the
 * handler goes on to use it.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.api.event.v2.common.RecipeEvents;
import net.lannetra.coolcatcore.internal.event.RecipeMatching;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CraftingMenu.class)
public abstract class CraftingMenuMixin {

    @Inject(method = "slotChangedCraftingGrid", at = @At("HEAD"))
    private static void coolcatlib$enterMatch(AbstractContainerMenu menu, Level level, Player player, CraftingContainer container, ResultContainer resultSlots, @Nullable RecipeHolder<CraftingRecipe> recipeHolder, CallbackInfo ci) {
        RecipeMatching.enter(null, player);
    }

    @Inject(method = "slotChangedCraftingGrid", at = @At("RETURN"))
    private static void coolcatlib$exitMatch(AbstractContainerMenu menu, Level level, Player player, CraftingContainer container, ResultContainer resultSlots, @Nullable RecipeHolder<CraftingRecipe> recipeHolder, CallbackInfo ci) {
        RecipeMatching.exit();
    }

    /**
     * Captures the first ItemStack local where the method first reads it, after it has been
     * assigned; the returned stack is written back into that local.
     */
    @ModifyVariable(method = "slotChangedCraftingGrid", ordinal = 0, at = @At(value = "LOAD", ordinal = 0))
    private static ItemStack coolcatlib$craftResult(ItemStack original, AbstractContainerMenu menu, Level level, Player player, CraftingContainer container, ResultContainer resultSlots, @Nullable RecipeHolder<CraftingRecipe> recipeHolder) {
        // The recipe comes from the result container's recorded recipe, not from the recipeHolder
        // parameter; if none is recorded, the stack passes through unchanged.
        RecipeHolder<?> recipe = resultSlots.getRecipeUsed();
        // Empty results and a missing recipe skip the event, as does an event with no listeners.
        if (!original.isEmpty() && recipe != null && RecipeEvents.CRAFT_RESULT.hasListeners()) {
            // Listeners get the player, the recipe and the grid contents; without an interrupt
            // value the original stack is returned.
            return RecipeEvents.CRAFT_RESULT.invoker().onCraftResult(player, recipe, container.asCraftInput(), original).getInterrupt().orElse(original);
        }
        return original;
    }
}

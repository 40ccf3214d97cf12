/*
 * Records the menu's player at construction. Then, on the server, the selected stonecutter recipe
 * is checked against RecipeEvents.MATCH each time the result slot would be filled. When a listener
 * interrupts, the result slot is emptied, the change is pushed to clients, and vanilla's
 * setupResultSlot is skipped.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.common.RecipeEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@code RecipeEvents.MATCH} deny a stonecutter recipe. Cancelling the
 * {@code setupResultSlot} call leaves the preview slot empty instead.
 */
@Mixin(StonecutterMenu.class)
public abstract class StonecutterMenuMixin {
    @Shadow @Final private Level level;
    @Shadow @Final private DataSlot selectedRecipeIndex;
    @Shadow private List<RecipeHolder<StonecutterRecipe>> recipes;
    @Shadow @Final Slot resultSlot;
    @Shadow protected abstract boolean isValidRecipeIndex(int recipeIndex);

    /**
     * Set when the three-argument constructor returns and passed to every MATCH call as the acting
     * player.
     */
    @Unique private Player coolcatlib$player;

    @Inject(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;"
            + "Lnet/minecraft/world/inventory/ContainerLevelAccess;)V", at = @At("RETURN"))
    private void coolcatlib$rememberPlayer(int containerId, Inventory inventory,
            ContainerLevelAccess access, CallbackInfo ci) {
        this.coolcatlib$player = inventory.player;
    }

    @Inject(method = "setupResultSlot", at = @At("HEAD"), cancellable = true)
    private void coolcatlib$match(CallbackInfo ci) {
        // Client-side menus, and server menus with no listener, fall through to vanilla unchanged.
        if (!(this.level instanceof ServerLevel level) || !RecipeEvents.MATCH.hasListeners()) return;
        int index = this.selectedRecipeIndex.get();
        // Guards recipes.get against an empty list or an index the menu itself treats as invalid,
        // such as -1 when nothing is selected.
        if (this.recipes.isEmpty() || !this.isValidRecipeIndex(index)) return;
        if (RecipeEvents.MATCH.invoker()
                .onMatch(level, this.recipes.get(index), null, this.coolcatlib$player).isInterrupt()) {
            // Clearing the slot and broadcasting at once updates clients right away. Cancelling
            // afterwards keeps vanilla from refilling the slot with the recipe's result.
            this.resultSlot.set(ItemStack.EMPTY);
            ((AbstractContainerMenu) (Object) this).broadcastChanges();
            ci.cancel();
        }
    }
}

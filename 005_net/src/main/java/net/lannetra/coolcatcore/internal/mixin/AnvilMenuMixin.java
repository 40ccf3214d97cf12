/*
 * Lets ANVIL_RESULT listeners replace the item the anvil computes. After createResult fills result
 * slot 0, the hook passes the player, both input slots and that result to the listeners on the
 * server side. An interrupt value is written back into the result slot.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.api.event.v2.common.EnchantEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AnvilMenu.class)
public abstract class AnvilMenuMixin extends ItemCombinerMenu {

    @Shadow
    @Final
    private DataSlot cost;

    /**
     * Exists only so the class compiles against ItemCombinerMenu's constructor; Mixin does not
     * apply it to AnvilMenu.
     */
    private AnvilMenuMixin(MenuType<?> menuType, int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(menuType, containerId, playerInventory, access);
    }

    @Inject(method = "createResult", at = @At("RETURN"))
    private void coolcatlib$result(CallbackInfo ci) {
        ItemStack resultStack = this.resultSlots.getItem(0);
        // Empty results are skipped, so listeners never see a blank output, and the client side
        // keeps the vanilla result.
        if (!resultStack.isEmpty() && !this.player.level().isClientSide()) {
            if (EnchantEvents.ANVIL_RESULT.hasListeners()) {
                EnchantEvents.ANVIL_RESULT.invoker().onAnvilResult(this.player, this.inputSlots.getItem(0), this.inputSlots.getItem(1), resultStack).ifInterrupt(result -> {
                    this.resultSlots.setItem(0, result);
                    // An empty replacement also resets the level cost to 0, so the anvil shows no
                    // price for an output that does not exist.
                    if (result.isEmpty()) {
                        this.cost.set(0);
                    }
                });
            }
        }
    }
}

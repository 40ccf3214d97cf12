/*
 * Passes the item an automatic crafter has just assembled to CRAFT_RESULT listeners, and uses an
 * interrupt value in its place.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.Optional;

import net.lannetra.coolcatcore.api.event.v2.common.RecipeEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(CrafterBlock.class)
public abstract class CrafterBlockMixin {

    /**
     * Modifies the first ItemStack local right after assemble assigns it, so the rest of
     * dispenseFrom uses the replacement.
     */
    @ModifyVariable(method = "dispenseFrom", ordinal = 0, at = @At(value = "INVOKE_ASSIGN", target = "Lnet/minecraft/world/item/crafting/CraftingRecipe;assemble(Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack coolcatlib$craftResult(ItemStack original, BlockState state, ServerLevel level, BlockPos pos) {
        if (!original.isEmpty() && RecipeEvents.CRAFT_RESULT.hasListeners()) {
            // The recipe holder is not a parameter here, so it is looked up again from the
            // crafter's current grid; if the block entity is not a crafter, the original stands.
            if (level.getBlockEntity(pos) instanceof CrafterBlockEntity crafterBlockEntity) {
                CraftingInput input = crafterBlockEntity.asCraftInput();
                Optional<RecipeHolder<CraftingRecipe>> optional = CrafterBlock.getPotentialResults(level, input);
                // The player argument is null because no player does the crafting; with no
                // matching recipe or no interrupt, the assembled stack is kept.
                return optional.map(craftingRecipe -> RecipeEvents.CRAFT_RESULT.invoker().onCraftResult(null, craftingRecipe, input, original).getInterrupt().orElse(original)).orElse(original);
            }
        }
        return original;
    }
}
